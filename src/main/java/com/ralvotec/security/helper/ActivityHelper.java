package com.ralvotec.security.helper;

import android.app.Activity;

import com.ralvotec.security.R;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.dao.ActivityDao;

/**
 * Notes the account this device is registered to in the activity monitor's log.
 */
public class ActivityHelper {

	/**
	 * onlyWhenMonitored: write the entry only while the activity monitor is on; otherwise always.
	 */
	public static void update(Activity activity, boolean onlyWhenMonitored) {
		String entry = activity.getString(R.string.wizard_registered_log,
				ApplicationSettings.getInstance().get(activity, ApplicationSettings.KEY_USERNAME));
		if (onlyWhenMonitored)
			ActivityDao.getInstance().recordActivityIfEnabled(activity, entry, System.currentTimeMillis());
		else
			ActivityDao.getInstance().recordActivity(activity, entry, System.currentTimeMillis());
	}
}
