/*
 * Titleless dialog whose window, once shown, is as wide as a fraction of the screen's shorter side
 * and as tall as its content. The fraction is 0.55 on tablets, 0.85 on screens denser than 1.5,
 * and 1 otherwise; setContentView computes the width and show applies it.
 */
package com.ralvotec.security.common;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralvotec.security.R;

@TargetApi(8)
public class AutosizeDialog extends Dialog {

	/**
	 * Static and rewritten by every constructor, so a dialog uses the factor of the latest dialog
	 * built at the time its content is set.
	 */
	public static float WIDTH_FACTOR;
	/**
	 * -1 equals MATCH_PARENT, the width applied if show runs before any setContentView.
	 */
	private int width = -1;

	public AutosizeDialog(Context context) {
		super(context);
		WIDTH_FACTOR = calculateWidthFactor(context);
		// Must come before setContentView, since the window refuses feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public AutosizeDialog(Context context, int theme) {
		super(context, theme);
		WIDTH_FACTOR = calculateWidthFactor(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	private static float calculateWidthFactor(Context c) {
		if (c.getResources().getBoolean(R.bool.isTablet)) {
			return 0.55f;
		}

		if (c.getResources().getDisplayMetrics().density > 1.5f) {
			return 0.85f;
		}

		return 1f;
	}

	private int getMinWidth(Context context) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;

		// The shorter side keeps the width the same across rotation: at 1080x1920 pixels with
		// factor 0.85 the dialog is (int)(1080 * 0.85) = 918 pixels wide.
		return width < height ? width : height;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		width = getMinWidth(getContext());
		width = (int) (width * WIDTH_FACTOR);

		super.setContentView(view);
	}

	@Override
	@TargetApi(8)
	public void show() {
		super.show();

		getWindow()
				.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	public void showSystemDialog() {
		// TYPE_SYSTEM_ALERT lets the window show above other apps without an activity, which needs
		// the SYSTEM_ALERT_WINDOW permission.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		show();
	}
}
