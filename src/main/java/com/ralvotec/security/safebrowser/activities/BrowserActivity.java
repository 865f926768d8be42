package com.ralvotec.security.safebrowser.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.dao.UrlDao;

/**
 * The in-app browser: shows and loads the address it is given (intent data) and each link
 * followed from there, unless parental control is on and lists that address or its site.
 */
public class BrowserActivity extends SITBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		WebView page = (WebView) findViewById(R.id.browserPage);
		page.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return !show(url);
			}
		});
		String address = String.valueOf(getIntent().getData());
		if (show(address))
			page.loadUrl(address);
	}

	/** Puts the address in the address bar, or the refusal when it is blocked; true when allowed. */
	private boolean show(String address) {
		TextView bar = (TextView) findViewById(R.id.browserAddress);
		if (isBlocked(address)) {
			bar.setText(getString(R.string.browser_blocked_msg, address));
			return false;
		}
		bar.setText(address);
		return true;
	}

	private boolean isBlocked(String address) {
		if (!SITGlobalSettings.getParentalStatus(this))
			return false;
		String site = Uri.parse(address).getHost();
		UrlDao blocked = UrlDao.getInstance();
		return blocked.containsUrl(this, address) || (site != null && blocked.containsUrl(this, site));
	}
}
