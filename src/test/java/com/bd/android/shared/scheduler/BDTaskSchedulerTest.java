/*
 * Tests the alarm-based task scheduler and the service that replays tasks stored in its
 * preferences. setUp clears the scheduler singleton by reflection so it is rebuilt with each
 * test's application, then keeps the shadow AlarmManager and the preference file that holds task
 * records. The fire helper triggers an alarm and returns the newest broadcast, which is how each
 * test sees what a task delivers.
 */
package com.bd.android.shared.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BDTaskSchedulerTest {

    /**
     * Action of the broadcasts under test; record keys below are built from it with .one_off and
     * .periodic suffixes.
     */
    private static final String ACTION = "com.ralvotec.security.TEST_TASK";

    private Application app;
    private ShadowAlarmManager alarms;
    private SharedPreferences records;

    @Before
    public void setUp() throws Exception {
        // The scheduler keeps the first context for the process; each test has a new application.
        Field instance = BDTaskScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        records = app.getSharedPreferences("BDTaskScheduler.preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void oneOffTaskDeliversItsBroadcastWithPayloadThroughTheAlarm() {
        long now = System.currentTimeMillis();
        BDTaskScheduler.getInstance(app).scheduleOneOffTask(7, ACTION, "scan-all", 300, true);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 300 seconds is 300000 ms; the window up to 360000 ms allows the trigger to land up to a
        // minute later.
        assertTrue(alarm.triggerAtTime >= now + 300_000 && alarm.triggerAtTime < now + 360_000);
        Intent delivered = fire(alarm);
        assertEquals(ACTION, delivered.getAction());
        // The request code and payload arrive as the request_code and payload extras.
        assertEquals(7, delivered.getIntExtra("request_code", -1));
        assertEquals("scan-all", delivered.getStringExtra("payload"));
    }

    @Test
    public void schedulingAgainReplacesTheAlarmAndPeriodicTasksRepeat() {
        BDTaskScheduler scheduler = BDTaskScheduler.getInstance(app);
        scheduler.scheduleOneOffTask(7, ACTION, "first", 300, false);
        scheduler.scheduleOneOffTask(8, ACTION, "second", 60, false, false);
        // The second call has a different code yet still leaves one alarm: it replaces the first,
        // whose payload never arrives.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("second", fire(alarms.peekNextScheduledAlarm()).getStringExtra("payload"));

        scheduler.schedulePeriodicTask(9, ACTION + ".daily", null, 86400, 3600, true, false);
        ShadowAlarmManager.ScheduledAlarm periodic = alarms.peekNextScheduledAlarm();
        // The 86400-second period becomes a repeating interval of 86,400,000 ms.
        assertEquals(86_400_000, periodic.interval);
        Intent delivered = fire(periodic);
        assertEquals(9, delivered.getIntExtra("request_code", -1));
        // A null payload adds no payload extra at all.
        assertFalse(delivered.hasExtra("payload"));
    }

    @Test
    public void serviceRunsAStoredTaskAsTheAlarmWouldAndReschedulesTheRest() throws Exception {
        // Records are JSON strings keyed by task tag; the entry under other has none of a task's
        // fields, and only one alarm is scheduled later.
        records.edit()
                .putString(ACTION + ".one_off", record(5, ACTION, "payload-1", 120, null))
                .putString(ACTION + ".periodic", record(6, ACTION + ".weekly", "payload-2", 604800, 3600L))
                .putString("other", "{\"action\":\"ignored\"}")
                .commit();
        BDTaskService service = Robolectric.buildService(BDTaskService.class).create().get();

        // The run looks up the record by its tag and broadcasts it, and the one-off record is then
        // removed, so running the same tag again fails.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, service.onRunTask(new TaskParams(ACTION + ".one_off")));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent delivered = sent.get(sent.size() - 1);
        assertEquals(5, delivered.getIntExtra("request_code", -1));
        assertEquals("payload-1", delivered.getStringExtra("payload"));
        assertFalse(records.contains(ACTION + ".one_off"));
        assertEquals(GcmNetworkManager.RESULT_FAILURE, service.onRunTask(new TaskParams(ACTION + ".one_off")));

        // With the one-off gone, rescheduling leaves only the weekly task, whose 604800 seconds
        // become 604,800,000 ms.
        service.onInitializeTasks();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm weekly = alarms.peekNextScheduledAlarm();
        assertEquals(604_800_000, weekly.interval);
        assertEquals("payload-2", fire(weekly).getStringExtra("payload"));
    }

    private static String record(int code, String action, String payload, long interval, Long flex) throws Exception {
        // flex is null for the one-off record, and org.json drops a key whose put value is null.
        return new JSONObject().put("code", code).put("data", payload).put("action", action)
                .put("interval", interval).put("flex", flex).put("network_required", false).toString();
    }

    private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
