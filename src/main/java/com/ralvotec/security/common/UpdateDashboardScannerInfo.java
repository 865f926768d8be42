/*
 * Maps the stored scanner state to a status string and background colour for the Dashboard's
 * protection row, applies both and shows the row's options view; screens without that row are left
 * untouched.
 */
package com.ralvotec.security.common;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.model.ScannerState;

/**
 * Shows the scanner state on the Dashboard's protection row: its status text and the colour the
 * protection tab uses for the same state.
 */
public class UpdateDashboardScannerInfo {

	public static void process(Activity activity) {
		View row = activity.findViewById(R.id.mainProtection);
		// Returning here lets any activity call this, whether it is the Dashboard or not.
		if (row == null)
			return;
		View options = row.findViewById(R.id.mainMenuItemOptions);
		TextView status = (TextView) row.findViewById(R.id.mainMenuItemStatusTextLeft);
		ScannerState state = SITGlobalSettings.getScannerState(activity);
		int text;
		int colour;
		switch (state) {
		case SUCCESS:
			text = R.string.scanner_state_success;
			colour = 0xFF83C452;
			break;
		case CAUTION:
			text = R.string.scanner_state_caution;
			colour = 0xFFFFAC00;
			break;
		case INFECTED:
			text = R.string.scanner_state_infected;
			colour = 0xFFE50000;
			break;
		// NONE lands here and takes the ordinary row background from resources rather than a fixed
		// colour.
		default:
			text = R.string.scanner_state_none;
			colour = activity.getResources().getColor(R.color.row_background);
		}
		status.setText(text);
		row.setBackgroundColor(colour);
		options.setVisibility(View.VISIBLE);
	}
}
