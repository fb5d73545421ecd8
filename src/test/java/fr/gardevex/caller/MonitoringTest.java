/*
 * Robolectric tests of background monitoring. The first test checks the master switch on the main
 * screen. Turning it on starts CallerService, which posts a foreground notification and sets one
 * alarm at the soonest time any recipient is due. Turning it off sends a STOP that cancels the
 * alarm and stops the service. The other tests save recipients, call AlarmReceiver.scheduleNext
 * and fire that alarm through the shadow AlarmManager. They then run the main looper so the call
 * intent and the delayed hang-up take place.
 */
package fr.gardevex.caller;

import static fr.gardevex.caller.TestSupport.click;
import static fr.gardevex.caller.TestSupport.launchMain;
import static fr.gardevex.caller.TestSupport.saveRecipient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    /** Runs the service the way Android would for the intent the switch sent. */
    private ServiceController<CallerService> runStartedService() {
        // Robolectric only records the intent passed to startService, so this pops the one the
        // switch sent and the test builds the service itself.
        Intent intent = shadowOf(app).getNextStartedService();
        // create then startCommand(flags 0, startId 1) mirrors the service lifecycle, so
        // onStartCommand receives the START or STOP action under test.
        return Robolectric.buildService(CallerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void masterSwitchStartsAndStopsMonitoring() {
        // Taken before anything is saved, so the expected trigger shares its base with the
        // service's own clock reading; the 5 s tolerance at the alarm check covers the gap.
        long now = System.currentTimeMillis();
        Recipient interval = saveRecipient("Alice", "+33600000001", "call", "");
        // saveRecipient has already stored the recipient, so the interval only reaches storage
        // through the second addOrUpdateRecipient call below.
        interval.setIntervalMinutes(20);
        prefs.addOrUpdateRecipient(interval);
        Recipient cron = saveRecipient("Bob", "+33600000002", "call", "");
        cron.setUseAdvancedCron(true);
        cron.setCronExpression("*/7 * * * *");
        prefs.addOrUpdateRecipient(cron);
        long expected = Math.min(now + 20 * 60_000L, CronEvaluator.getNextTriggerMillis("*/7 * * * *", now));
        MainActivity main = launchMain();

        click(main, R.id.switch_master);
        assertTrue(prefs.isMasterActive());
        assertTrue(prefs.getLogs().contains("ACTIVÉE"));
        ServiceController<CallerService> service = runStartedService();
        assertEquals("fr.gardevex.caller.START", service.getIntent().getAction());
        // Exactly one notification is posted, the service's foreground one.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        assertEquals(R.drawable.ic_stat_ping, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());
        // One alarm for both recipients, not one per recipient.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(expected, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime, 5_000);

        // The second click turns the switch off; the service is then run again, this time with the
        // STOP intent.
        click(main, R.id.switch_master);
        ServiceController<CallerService> stop = runStartedService();
        assertEquals("fr.gardevex.caller.STOP", stop.getIntent().getAction());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(shadowOf(stop.get()).isStoppedBySelf());
    }

    @Test
    public void alarmPingsTheDueEnabledRecipientThenSetsTheNext() {
        // Without CALL_PHONE the call path fails with a toast and no call, as the permission test
        // in PingTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
        prefs.setMasterActive(true);
        // One hour ago, so Due is already due when the alarm rings, and Off would be too if its
        // disabled flag were ignored.
        long past = System.currentTimeMillis() - 3_600_000L;
        Recipient off = saveRecipient("Off", "+33600000009", "call", "");
        off.setEnabled(false);
        off.setLastCallTimestamp(past);
        prefs.addOrUpdateRecipient(off);
        Recipient due = saveRecipient("Due", "+33600000001", "call", "");
        due.setLastCallTimestamp(past);
        // Three seconds of ringing, matched by the idleFor(3 s) below that lets the delayed
        // hang-up run and save the timestamp.
        due.setRingDurationSeconds(3);
        prefs.addOrUpdateRecipient(due);

        AlarmReceiver.scheduleNext(app);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(alarm);
        // Runs the work the receiver posted to the main thread, which starts the call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:+33600000001", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Index 0 is Off, saved first: its timestamp is unchanged, proving disabled recipients are
        // skipped.
        assertEquals(past, prefs.getRecipients().get(0).getLastCallTimestamp());
        long pinged = prefs.getRecipients().get(1).getLastCallTimestamp();
        assertTrue(pinged > past);
        assertTrue(prefs.getLogs().contains("cron"));
        // Due has no interval set, and the next alarm lands exactly 30 minutes after its ping
        // time.
        assertEquals(pinged + 30 * 60_000L, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmPingsANeverCalledIntervalRecipientWhenItsFirstAlarmRings() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
        prefs.setMasterActive(true);
        // No last-call timestamp is set, so this recipient has never been called.
        Recipient fresh = saveRecipient("Neuf", "+33600000003", "call", "");
        fresh.setIntervalMinutes(15);
        prefs.addOrUpdateRecipient(fresh);

        AlarmReceiver.scheduleNext(app);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // fireAlarm only delivers the intent. Moving the clock to the trigger time makes the
        // receiver see now = last scheduling + 15 min, so the never-called recipient counts as
        // due.
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:+33600000003", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
