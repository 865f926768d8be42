/*
 * Checks the pixel width AutosizeDialog gives its window when shown, on three screen
 * configurations set by @Config qualifiers.
 */
package com.ralvotec.security.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AutosizeDialogTest {

	/**
	 * Shows the dialog with an empty view in a newly set-up activity and reads the width from the
	 * window attributes, which is in pixels, not dp.
	 */
	private static int shownWidth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AutosizeDialog dialog = new AutosizeDialog(activity);
		dialog.setContentView(new View(activity));
		dialog.show();
		return dialog.getWindow().getAttributes().width;
	}

	@Test
	@Config(qualifiers = "w400dp-h700dp-mdpi")
	public void phoneDialogTakesTheShortSide() {
		// At mdpi one dp is one pixel, so the whole 400dp side is 400 pixels.
		assertEquals(400, shownWidth());
	}

	@Test
	@Config(qualifiers = "w400dp-h700dp-xxhdpi")
	public void denseScreenDialogTakesMostOfTheShortSide() {
		// At xxhdpi the 400dp side is 1200 pixels, and 85 percent of that is 1020.
		assertEquals((int) (1200 * 0.85f), shownWidth());
	}

	@Test
	@Config(qualifiers = "sw800dp-w800dp-h1280dp-mdpi")
	public void tabletDialogTakesJustOverHalf() {
		// On the sw800dp mdpi screen, 55 percent of 800 pixels is 440.
		assertEquals((int) (800 * 0.55f), shownWidth());
	}
}
