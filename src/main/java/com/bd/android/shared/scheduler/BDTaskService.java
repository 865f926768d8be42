/*
 * Runs when GcmNetworkManager fires a task that BDTaskScheduler scheduled. It looks up the task's
 * JSON record by tag, rebuilds the broadcast from the stored action, request code and payload, and
 * sends it to the app's own package. One-off records are removed as the task runs. When Play
 * services asks the service to restore tasks, it replays the records through the scheduler.
 */
package com.bd.android.shared.scheduler;

import android.content.Context;
import android.content.Intent;

import com.bd.android.shared.Utils;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used in conjunction with GcmTaskService and allows us to schedule a task using {@link BDTaskScheduler}
 * This service waits until the scheduled task runs and then obtains the parameters attached to it and uses them
 * to fill in the Intent and prepare it to be broadcast.
 */
public class BDTaskService extends GcmTaskService {

	private static final String LOG_TAG = BDTaskService.class.getSimpleName();

   @Override
   public int onRunTask(TaskParams taskParams) {
       // Success is reported even when no application context is available, in which case nothing
       // is sent.
       int result = GcmNetworkManager.RESULT_SUCCESS;

       Context context = getApplicationContext();
       if (context != null) {
           String tag = taskParams.getTag();

           Utils.logError(LOG_TAG, "onRunTask(..) tag = " + tag);

           if (tag == null)
               return GcmNetworkManager.RESULT_FAILURE;

           String params = BDTaskScheduler.getInstance(context).getTaskParams(tag);
           // The record is read before clearOneOffTask removes it; reversing these two calls would
           // make every one-off task fail for lack of params.
           BDTaskScheduler.getInstance(context).clearOneOffTask(tag);

           if (null == params)
               result = GcmNetworkManager.RESULT_FAILURE;
           else {
               Intent intent = new Intent();
               String action = (String) getJsonValue("action", params);

               if (action == null)
                   return GcmNetworkManager.RESULT_FAILURE;

               intent.setAction(action);
               intent.setPackage(context.getPackageName());

               Object code = getJsonValue("code", params);

               if (code != null)
                   intent.putExtra("request_code", (int) code);

               String payload = (String) getJsonValue("data", params);
               if(payload != null)
                   intent.putExtra("payload", payload);

               context.sendBroadcast(intent);

               Utils.logError(LOG_TAG, "sendBroadcast(..) tag = " + tag);
           }
       }

       return result;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
       return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onInitializeTasks() {
       super.onInitializeTasks();
       // GcmTaskService calls this when its scheduled tasks have been dropped, for example after
       // the app or Play services is updated; the scheduler then rebuilds each recorded task.
       BDTaskScheduler.getInstance(getApplicationContext()).rescheduleTasks();
   }

   /**
    * Parses the whole JSON on each call and returns null for a missing key or unparsable text;
    * onRunTask treats null as failure only for the action.
    */
   private Object getJsonValue(String key, String json) {
       try {
           JSONObject object = new JSONObject(json);

           return object.opt(key);
       } catch (JSONException ignore) {
           Utils.logError(LOG_TAG, "getValue(..) " + ignore.getMessage());
       }

       return null;
   }
}
