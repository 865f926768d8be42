package com.ralvotec.security.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralvotec.security.AppRun;
import com.ralvotec.security.wizard.WizardStartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private AppRun run;

	@Before
	public void start() throws Exception {
		run = new AppRun();
	}

	@After
	public void stop() {
		run.close();
	}

	@Test
	public void firstStartOpensTheWizard() {
		run.grantStartPermissions();
		Activity splash = run.launch();
		Activity screen = run.settle(splash);
		assertEquals(WizardStartActivity.class, screen.getClass());
		assertTrue(splash.isFinishing());
		System.out.println(AppRun.visibleTexts(screen));
	}
}
