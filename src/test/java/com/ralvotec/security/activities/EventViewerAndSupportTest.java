/*
 * Drives the app with Robolectric from an unlocked dashboard to check two screens. The
 * event-viewer test stores two timed records through ActivityDao and opens the monitor. It then
 * checks the order of the rows, clearing the list, and the record that the monitor switch adds.
 * The support test clicks both link buttons; each is expected to start BrowserActivity with its
 * address and the mainAppSignal extra. It then follows the phone-number span through the runtime
 * permission request to an ACTION_CALL intent.
 */
package com.ralvotec.security.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotec.security.AppRun;
import com.ralvotec.security.R;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.dao.ActivityDao;
import com.ralvotec.security.model.ActivityRecord;
import com.ralvotec.security.safebrowser.activities.BrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The event viewer's list, clearing and monitor switch; Support's links and its call. */
@RunWith(RobolectricTestRunner.class)
public class EventViewerAndSupportTest {

	/**
	 * AppRun is a JUnit rule; each test reaches the application under test through run.app and
	 * uses the rule's helpers.
	 */
	@Rule
	public final AppRun run = new AppRun();

	/**
	 * Reads the model object at a list position from the adapter, so the checks do not depend on
	 * how the row view renders it; the cast expects ActivityRecord items.
	 */
	private static ActivityRecord row(ListView list, int position) {
		return (ActivityRecord) list.getAdapter().getItem(position);
	}

	@Test
	public void recordedEventsAreListedNewestFirstAndClear() {
		// The later timestamp, 2000 against 1000, is what should put the install record at
		// position 0, since the list is expected newest first.
		ActivityDao.getInstance().recordActivity(run.app, "Scan finished: no threats", 1000L);
		ActivityDao.getInstance().recordActivity(run.app, "App installed: Notes", 2000L);
		// The shared DashboardTest helpers reach an unlocked dashboard, and the monitor tile then
		// opens the event viewer.
		Activity viewer = DashboardTest.tap(DashboardTest.unlock(run), R.id.mainActivityMonitor);
		ListView list = (ListView) viewer.findViewById(R.id.custom_lv_events);
		// The adapter is only set once loading ends, so the test waits up to 2000 ms instead of
		// reading a null adapter.
		AppRun.waitFor(() -> list.getAdapter() != null, 2000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("App installed: Notes", row(list, 0).getDescription());
		// Inflates row 1 with no recycled view, to check that the row layout itself shows the
		// description and not only the model.
		TextView shown = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.eventDescription);
		assertEquals("Scan finished: no threats", shown.getText().toString());

		viewer.findViewById(R.id.myActivityHeaderClearButton).performClick();
		// Clearing asks for confirmation; only pressing accept in the dialog that holds it empties
		// both the list and the stored records.
		DashboardTest.dialogWith(R.id.acceptButton).findViewById(R.id.acceptButton).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(ActivityDao.getInstance().getActivities(viewer).isEmpty());

		// Switching the monitor off is expected to be logged itself. The list refills
		// asynchronously with one record whose text joins three strings: the label, the state
		// label and OFF.
		viewer.findViewById(R.id.activityMonitorOnOff).performClick();
		assertFalse(SITGlobalSettings.getActivityMonitor(run.app));
		AppRun.waitFor(() -> list.getAdapter().getCount() == 1, 2000);
		assertEquals(run.app.getString(R.string.activity_monitor_txt_lbl) + run.app.getString(R.string.activity_monitor_state_lbl)
				+ run.app.getString(R.string.OFF), row(list, 0).getDescription());
	}

	@Test
	public void supportsLinksOpenTheBrowserOnTheirAddressAndTheNumberIsCalledOnceAllowed() {
		Activity support = DashboardTest.tap(DashboardTest.unlock(run), R.id.mainMenuSupport);
		// The two arrays are parallel: button i must open address i.
		int[] buttons = {R.id.btnview_guides, R.id.btnview_faqtips};
		String[] addresses = {"http://www.vendor.example/support/app/android-how-to-guides/", "http://www.vendor.example/support/app/android-faqs/"};
		for (int i = 0; i < 2; i++) {
			support.findViewById(buttons[i]).performClick();
			// getNextStartedActivity consumes the recorded intent, so each pass of the loop sees
			// only the intent its own click started.
			Intent browser = shadowOf(support).getNextStartedActivity();
			assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
			assertEquals(addresses[i], browser.getDataString());
			assertTrue(browser.getBooleanExtra("mainAppSignal", false));
		}

		TextView call = (TextView) support.findViewById(R.id.btn_callfree);
		Spanned text = (Spanned) call.getText();
		// The call text carries a clickable span, and its first span must cover exactly the phone
		// number.
		ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
		assertEquals("1-555-010-0100", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
		// Without CALL_PHONE granted, clicking the span must request the permission instead of
		// dialling.
		link.onClick(call);
		assertEquals(9820, shadowOf(support).getLastRequestedPermission().requestCode);
		// Consuming that recorded intent lets the next read return the dial intent.
		shadowOf(support).getNextStartedActivity(); // the system's permission dialog

		// Robolectric shows no real dialog, so the permission is granted on the shadow and the
		// result is delivered by hand, with the same request code that was just requested.
		shadowOf(run.app).grantPermissions(Manifest.permission.CALL_PHONE);
		support.onRequestPermissionsResult(9820, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent dial = shadowOf(support).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:1-555-010-0100", dial.getDataString());
	}
}
