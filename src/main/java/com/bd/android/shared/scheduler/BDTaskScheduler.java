/*
 * Schedules broadcasts to the app's own receivers, either once after a delay or repeatedly,
 * through GcmNetworkManager when Google Play services is available and through AlarmManager
 * otherwise. A public schedule call first tries the enqueue path, which records the task's
 * parameters as JSON in private SharedPreferences under the tag action plus ".one_off" or
 * ".periodic". If Play services is not reported available, the alarm path sets an alarm and
 * removes that record. BDTaskService reads these records when a task runs, and rescheduleTasks
 * replays them, so only tasks held by GcmNetworkManager are replayed. All delays and intervals are
 * in seconds.
 */
package com.bd.android.shared.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.bd.android.shared.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;


import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allow us to schedule tasks such as broadcast periodically or in the future. To schedule tasks you will have to
 * use GcmNetworkManager when you have google play services and AlarmManager when you don't the class takes care of all this
 * in the background an helps with the registering of the task.
 */

public class BDTaskScheduler {

	public final static long ONE_MINUTE_IN_SECONDS = TimeUnit.MINUTES.toSeconds(1);

	private GcmNetworkManager gcmNetworkManager = null;

	/**
	 * Maps each task tag to its JSON parameters; a key present here is what isScheduled treats as
	 * already scheduled.
	 */
	private SharedPreferences prefs = null;

	private Context context = null;

	private static BDTaskScheduler  instance = null;

	private GoogleApiAvailability apiAvailability = null;

	private BDTaskScheduler(final Context context) {
		gcmNetworkManager = GcmNetworkManager.getInstance(context);
		prefs = context.getSharedPreferences("BDTaskScheduler.preferences", Context.MODE_PRIVATE);
		this.context = context;

		apiAvailability = GoogleApiAvailability.getInstance();
	}

	/**
	 * Creates one shared instance on first use; the context from the first call is kept, and
	 * contexts passed later are ignored.
	 */
	public static BDTaskScheduler getInstance(final Context context) {
		if (instance == null)
			instance = new BDTaskScheduler(context);

		return instance ;
	}

	private int enqueueOneOffTask(final int requestCode, final String action, final String payload,
						final long windowStart, boolean requireNetwork, boolean conditionDischarging) {
		Utils.logError("BD_TASK", "GcmNetworkManager scheduleOneOffTask(..) action = " + action);

		String tag = action + ".one_off";
		int resultCode = ConnectionResult.SUCCESS;

		// When the tag is already recorded, this returns success and changes nothing, unless
		// conditionDischarging is set; in that case the task is rebuilt and replaces the existing
		// one through setUpdateCurrent.
		if (isScheduled(tag) && !conditionDischarging) return resultCode;

		if(apiAvailability == null)
			return ConnectionResult.API_UNAVAILABLE;

		// Example: a windowStart of 300 gives an execution window from 300 to 360 seconds from
		// now.
		long windowEnd = windowStart + ONE_MINUTE_IN_SECONDS;
		OneoffTask oneoffTask = new OneoffTask.Builder().setService(BDTaskService.class)
				.setTag(tag)
				.setExecutionWindow(windowStart, windowEnd)
				.setRequiredNetwork(requireNetwork ? Task.NETWORK_STATE_CONNECTED : Task.NETWORK_STATE_ANY)
				.setPersisted(false)
				.setUpdateCurrent(true)
				.setRequiresCharging(conditionDischarging)
				.build();

		// The record is written before Play services is checked; if that check fails, the alarm
		// fallback removes it again through cancelTask.
		prefs.edit()
				.putString(tag, buildTaskParams(requestCode, action, payload, windowStart, -1, requireNetwork))
				.apply();

		// A missing receiver is only logged, but more than one receiver for the action throws
		// IllegalStateException out of the schedule call.
		if(!hasSingleReceiver(action))
			Utils.logError("BD_TASK", "GcmNetworkManager scheduleOneOffTask(..) NO RECEIVER!!");

		resultCode = apiAvailability.isGooglePlayServicesAvailable(context);

		if (resultCode == ConnectionResult.SUCCESS){
			gcmNetworkManager.schedule(oneoffTask);
			// Once GcmNetworkManager holds the task, any alarm left by an earlier fallback for the
			// same action is cancelled so that it does not fire as well.
			cancelAlarm(action);
		}

		return resultCode;
	}

	private void cancelAlarm(final String action){
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent ai = new Intent(action).setPackage(context.getPackageName());
		// FLAG_NO_CREATE returns null instead of creating an intent when none matches; matching
		// ignores extras, so any pending broadcast for this action and package is found.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, ai, PendingIntent.FLAG_NO_CREATE);

		if(pi != null)
			am.cancel(pi);
	}

	private void cancelTask(String tag){
		Utils.logError("BD_TASK", "cancelTask(..) tag = " + tag);
		// Only tags that have a record are cancelled in GcmNetworkManager; the record is removed
		// too, so isScheduled reports false afterwards.
		if(prefs.contains(tag)){
			gcmNetworkManager.cancelTask(tag, BDTaskService.class);
			prefs.edit().remove(tag).apply();
			Utils.logError("BD_TASK", "cancelTask(..) tag = " + tag + "is contained in prefs");
		}
	}

	private boolean hasSingleReceiver(String action){
		Intent queryIntent = new Intent(action);
		queryIntent.setPackage(context.getPackageName());
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(queryIntent, 0);

		if(receivers == null) return false;
		else if(receivers.size() > 1)
			throw new IllegalStateException(new Throwable("Too many receivers listen after this action = \"" + action + "\""));
		else
			return receivers.size() == 1;
	}

	private boolean isScheduled(String tag){
		return prefs.contains(tag);
	}

	public synchronized void scheduleOneOffTask(final int requestCode, final String action, final String payload,
										 long windowStart, boolean requireNetwork, boolean conditionDischarging) {
		// In debug mode every one-off task runs about one minute out, whatever delay was asked
		// for.
		if(Utils.debugMode)
			windowStart = ONE_MINUTE_IN_SECONDS;
		if(enqueueOneOffTask(requestCode, action, payload, windowStart, requireNetwork, conditionDischarging) != ConnectionResult.SUCCESS)
			scheduleOneOffAlarm(requestCode, action, payload, windowStart);
	}

	public synchronized void scheduleOneOffTask(final int requestCode, final String action, final String payload,
												 long windowStart, boolean requireNetwork){
		scheduleOneOffTask(requestCode, action, payload, windowStart, requireNetwork, false);
	}

	private void scheduleOneOffAlarm(final int requestCode, final String action, final String payload, final long windowStart){
		Utils.logError("BD_TASK", "AlarmManager scheduleOneOffTask(..) action = " + action);

		Intent ai = taskIntent(requestCode, action, payload);
		// Request code 0 with FLAG_UPDATE_CURRENT gives one pending broadcast per action, so
		// scheduling the same action again moves the alarm and replaces its request_code and
		// payload extras.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, ai, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Converts the delay in seconds to an absolute wall-clock time; for example, 300 becomes
		// now plus 300000 ms.
		long startDelay = TimeUnit.SECONDS.toMillis(windowStart) + System.currentTimeMillis();

		try {
			am.set(AlarmManager.RTC, startDelay, pi);
		} catch ( SecurityException e) {
			Utils.logError("BD_TASK", "SecurityException: " + Arrays.toString(e.getStackTrace()));
		}
		// Drops the record and any GcmNetworkManager task for this tag, so the task lives only as
		// an alarm and rescheduleTasks does not replay it.
		cancelTask(action + ".one_off");
	}

	public synchronized void schedulePeriodicTask(final int requestCode, final String action, final String payload,
									   long interval, long flex, boolean requireNetwork, boolean conditionDischarging) {
		if(Utils.debugMode){
			interval = TimeUnit.MINUTES.toSeconds(10);
			flex = TimeUnit.MINUTES.toSeconds(8);
		}
		if(enqueuePeriodicTask(requestCode, action, payload, interval, flex, requireNetwork, conditionDischarging) != ConnectionResult.SUCCESS)
			schedulePeriodicAlarm(requestCode, action, payload, interval);
	}

	private void schedulePeriodicAlarm(final int requestCode, final String action, final String payload, long interval){
		Utils.logError("BD_TASK", "AlarmManager periodicWithAM(..) action = " + action);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent ai = taskIntent(requestCode, action, payload);
		// FLAG_CANCEL_CURRENT cancels the existing pending broadcast for this action, so a
		// repeating alarm that still holds it can no longer fire, and then creates a new one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, ai, PendingIntent.FLAG_CANCEL_CURRENT);
		long repeatIntervalInMillis = TimeUnit.SECONDS.toMillis(interval);

		try {
			// The first run comes one interval from now and then repeats inexactly; for example,
			// an interval of 3600 gives 3600000 ms for both the start offset and the repeat.
			am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + repeatIntervalInMillis,
											repeatIntervalInMillis, pi);
		} catch ( SecurityException e){
			Utils.logError("BD_TASK", "SecurityException: " + Arrays.toString(e.getStackTrace()));
		}
		cancelTask(action + ".periodic");
	}

	/**
	 * The broadcast of a task on the alarm path: the same action, package and request_code and
	 * payload extras that BDTaskService sends on the GcmNetworkManager path.
	 */
	private Intent taskIntent(final int requestCode, final String action, final String payload) {
		Intent ai = new Intent(action).setPackage(context.getPackageName()).putExtra("request_code", requestCode);
		return payload == null ? ai : ai.putExtra("payload", payload);
	}

	/* for better easiness of reschedule part we will gather params data for each schedule and parse it in reschedule */
	private String buildTaskParams(final int requestCode, final String action, final String payload,
								   long interval, long flex, boolean networkRequired) {
		// Missing values drop out of the JSON, because org.json's put removes a key given null. A
		// null payload leaves no "data" key, and the flex of -1 that one-off tasks pass leaves no
		// "flex" key. One-off tasks store their window start under "interval".
		JSONObject taskParams = new JSONObject();

		try {
			taskParams.put("code", requestCode);
			taskParams.put("data", payload);
			taskParams.put("action", action);
			taskParams.put("interval", interval);
			taskParams.put("flex", -1 == flex ? null : flex);
			taskParams.put("network_required", networkRequired);
		} catch (JSONException e) {
			// Returning null here makes SharedPreferences.Editor.putString remove the tag instead
			// of storing a record.
			return null;
		}

		return taskParams.toString();
	}

	private int enqueuePeriodicTask(final int requestCode, final String action, final String payload,
					long interval, long flex, boolean requireNetwork, boolean conditionDischarging) {
		Utils.logError("BD_TASK", "GcmNetworkManager schedulePeriodicTask(..) action = " + action);

		String tag = action + ".periodic";
		int resultCode = ConnectionResult.SUCCESS;

		if (isScheduled(tag) && !conditionDischarging) return resultCode;

		if(apiAvailability == null)
			return ConnectionResult.API_UNAVAILABLE;

		PeriodicTask task = new PeriodicTask.Builder().setService(BDTaskService.class)
				.setPeriod(interval)
				.setFlex(flex)
				.setTag(tag)
				.setUpdateCurrent(true)
				.setRequiredNetwork(requireNetwork ? Task.NETWORK_STATE_CONNECTED : Task.NETWORK_STATE_ANY)
				.setPersisted(false)
				.setRequiresCharging(conditionDischarging)
				.build();

		prefs.edit().putString(tag, buildTaskParams(requestCode, action, payload, interval, flex, requireNetwork)).apply();

		if(!hasSingleReceiver(action))
			Utils.logError("BD_TASK" , "GcmNetworkManager schedulePeriodicTask(..) NO RECEIVER for action = "
					+ action + " !!!");

		resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS){
			gcmNetworkManager.schedule(task);
			cancelAlarm(action);
		}

		return resultCode;
	}

	/**
	 * Returns the JSON record for a tag, or null when there is none; BDTaskService reads it to
	 * build the broadcast.
	 */
	String getTaskParams(String tag) {
		return prefs.getString(tag, null);
	}

	void rescheduleTasks() {
		Utils.logError("BD_TASK", "rescheduleTasks(..)");

		// Walks every recorded tag; the tag's suffix decides which kind of task is rebuilt, and
		// records without an action are skipped.
		Set<String> keys = prefs.getAll().keySet();

		for (String tag : keys) {
			String taskParams = getTaskParams(tag);

			if (taskParams == null)
				continue;

			try {
				JSONObject object = new JSONObject(taskParams);
				int requestCode = object.optInt("code");
				String action = object.optString("action");

				if (action.isEmpty())
					continue;

				String payload = !object.has("data") ? null : object.getString("data");
				long interval = object.optLong("interval");
				boolean requireNetwork = object.optBoolean("network_required");


				if (tag.endsWith(".periodic")) { // prevents unknown (or missing) data to be rescheduled.
					// Periodic records missing any of these three keys are skipped rather than
					// scheduled with defaults; for instance, flex is absent when -1 was stored.
					if (!object.has("network_required") || !object.has("interval") || !object.has("flex"))
						continue;

					reschedulePeriodicTask(requestCode, action, payload, interval, object.optLong("flex"), requireNetwork);
				} else if (tag.endsWith(".one_off")) {

					// One-off records fill gaps instead: a missing network flag becomes true, and
					// a missing start becomes 900 seconds.
					if (!object.has("network_required"))
						requireNetwork = true;
					if (!object.has("interval"))
						interval = TimeUnit.MINUTES.toSeconds(15); // Default interval = 15 min.

					// The stored value is the original delay, so a replayed one-off task waits
					// that long again, counted from now.
					rescheduleOneOffTask(requestCode, action, payload, interval, requireNetwork);
				}
			} catch (JSONException ex) {
				Utils.logError("BD_TASK", "rescheduleTasks(..) " + ex.getMessage());
			}
		}
	}

	private void reschedulePeriodicTask(int requestCode, final String action, final String payload,
										long interval, long flex, boolean requireNetwork){
		// Removing the record first stops enqueuePeriodicTask from returning early on isScheduled,
		// so the task really is scheduled again.
		cancelTask(action + ".periodic");
		schedulePeriodicTask(requestCode, action, payload, interval, flex, requireNetwork, false);
	}

	private void rescheduleOneOffTask(int requestCode, final String action, final String payload,
										long windowStart, boolean requireNetwork){
		cancelTask(action + ".one_off");
		scheduleOneOffTask(requestCode, action, payload, windowStart, requireNetwork);
	}

	/**
	 * Called when a task runs: one-off records are dropped so the same action can be scheduled
	 * again, while periodic records stay for later runs and replays.
	 */
	protected void clearOneOffTask(final String tag) {
		if (tag.endsWith(".one_off"))
			prefs.edit().remove(tag).apply();
	}
}
