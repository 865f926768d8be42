package com.ralvotec.security.safebrowser;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.safebrowser.activities.BrowserActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's accessibility service: reads the web address that another browser app shows and,
 * while browser override is on, opens the in-app browser on a new address that the address rule
 * refuses, where the refusal is shown.
 */
public class SafeBrowserService extends AccessibilityService {

	/** The address asked last: the events that show it again don't ask again. */
	private String asked = null;

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getPackageName() == null || !SITGlobalSettings.getBrowserOverrideStatus(this)
				|| !isBrowser(event.getPackageName().toString()))
			return;
		final String address = address(event);
		if (address == null || address.equals(asked))
			return;
		asked = address;
		new Thread(() -> {
			if (BrowserActivity.refusal(this, address) != 0)
				startActivity(new Intent(this, BrowserActivity.class).setData(Uri.parse(address))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}).start();
	}

	/** A package that opens web addresses. */
	private boolean isBrowser(String packageName) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://")).setPackage(packageName);
		return getPackageManager().resolveActivity(view, 0) != null;
	}

	/** The web address that the event's text, or its source node's text, is; null if none. */
	private static String address(AccessibilityEvent event) {
		List<CharSequence> texts = new ArrayList<CharSequence>(event.getText());
		AccessibilityNodeInfo source = event.getSource();
		if (source != null)
			texts.add(source.getText());
		for (CharSequence text : texts) {
			String shown = text == null ? "" : text.toString().trim();
			if (Patterns.WEB_URL.matcher(shown).matches())
				return shown.contains("://") ? shown : "http://" + shown;
		}
		return null;
	}

	@Override
	public void onInterrupt() {
	}
}
