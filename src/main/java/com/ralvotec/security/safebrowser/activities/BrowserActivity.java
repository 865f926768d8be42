package com.ralvotec.security.safebrowser.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.common.TransferHelper;
import com.ralvotec.security.dao.UrlDao;

/**
 * The in-app browser: shows and loads the address it is given (intent data) and each link
 * followed from there, unless the address rule refuses it. Opened from the app's own screens
 * (mainAppSignal) it locks with the app; opened by the accessibility service it shows the refusal
 * without the lock screen.
 */
public class BrowserActivity extends SITBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		autoLockEnabled = getIntent().getBooleanExtra("mainAppSignal", false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		WebView page = (WebView) findViewById(R.id.browserPage);
		page.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				open(url);
				return true;
			}
		});
		open(String.valueOf(getIntent().getData()));
	}

	/** Asks the rule off the UI thread, then loads the address and shows it, or shows the refusal. */
	private void open(final String address) {
		new Thread(() -> {
			final int refusal = refusal(this, address);
			runOnUiThread(() -> {
				TextView bar = (TextView) findViewById(R.id.browserAddress);
				if (refusal != 0) {
					bar.setText(getString(refusal, address));
					return;
				}
				bar.setText(address);
				((WebView) findViewById(R.id.browserPage)).loadUrl(address);
			});
		}).start();
	}

	/**
	 * The one rule for a web address: refused while parental control is on and lists the address
	 * or its site, or while web security is on and the address service rates it malicious or
	 * phishing. Returns the refusal's string (the address is its argument), 0 when allowed. Asks
	 * the network: never call it on the UI thread.
	 */
	public static int refusal(Context context, String address) {
		if (SITGlobalSettings.getParentalStatus(context)) {
			String site = Uri.parse(address).getHost();
			UrlDao blocked = UrlDao.getInstance();
			if (blocked.containsUrl(context, address) || (site != null && blocked.containsUrl(context, site)))
				return R.string.browser_blocked_msg;
		}
		if (SITGlobalSettings.getWebSecurity(context)) {
			byte rating = TransferHelper.isMaliciousAddress(context, address, (byte) 3);
			if (rating == 1 || rating == 2)
				return R.string.browser_dangerous_msg;
		}
		return 0;
	}
}
