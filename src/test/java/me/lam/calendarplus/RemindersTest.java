/*
 * Tests the reminder path from a saved event to an alarm, a notification and the event screen.
 * Events are saved through the helpers of CalendarEventsTest, and the alarms they leave in the
 * shadow AlarmManager are read back as comparable strings. An alarm is fired by handing its saved
 * intent to CalendarPlusBroadcastReceiver, after which the services the receiver started are run
 * by hand. Each test gets a fresh instance, so begin is recomputed, and Tasks.idle must run first
 * and after every call that starts background work.
 */
package me.lam.calendarplus;

import static me.lam.calendarplus.CalendarEventsTest.event;
import static me.lam.calendarplus.CalendarEventsTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import me.lam.calendarplus.CalendarEvents.EventData;
import me.lam.calendarplus.activities.EventActivity;
import provider.RepeatType;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * One minute in milliseconds, the unit of every time the tests build.
     */
    private static final long MINUTE = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * A start three days ahead, so reminders set minutes or a day before it still lie in the
     * future when they are scheduled.
     */
    private final long begin = inThreeDaysAtTen();

    @Before
    public void grantExactAlarms() {
        // Lets canScheduleExactAlarms report true for the code under test, and then lets Tasks
        // start queuing AsyncTasks and wait out the application's own startup work.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Tasks.idle();
    }

    /**
     * Local time three days from now at exactly 10:00:00.000; called on a Monday at 15:20, it
     * returns Thursday 10:00.
     */
    private static long inThreeDaysAtTen() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 3);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * A one-off or repeating event at begin whose reminder fires lead milliseconds earlier; a lead
     * of 15 * MINUTE gives 9:45.
     */
    private EventData reminder(String title, RepeatType repeat, long lead) {
        EventData event = event(title, repeat, begin);
        event.notificationTime = begin - lead;
        return event;
    }

    private static EventData stored(String title) {
        // Takes the first stored event with that title; get() throws if none matches, which fails
        // the test.
        return CalendarEventsTest.stored().stream().filter(event -> title.equals(event.title)).findFirst().get();
    }

    /**
     * Renders each scheduled alarm as "type trigger data", in ScheduledAlarm's natural order, so a
     * whole list can be compared with strings from alarm().
     */
    private List<String> scheduled() {
        return alarms.getScheduledAlarms().stream().sorted().map(alarm -> alarm.type + " " + alarm.triggerAtTime + " "
                + shadowOf(alarm.operation).getSavedIntent().getData()).collect(Collectors.toList());
    }

    private static String alarm(EventData event, long time) {
        return AlarmManager.RTC_WAKEUP + " " + time + " calendarplus://event/" + event.id + "/" + time;
    }

    /** Runs the services the receiver started, as the system would, then their work. */
    private void runStartedServices() {
        // Lets the receiver's own work finish, so every service it starts is already queued.
        Tasks.idle();
        // Takes the started-service intents one at a time until none are left, and runs each
        // through create and onStartCommand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(CalendarPlusIntentService.class, intent).create().startCommand(0, 1);
        }
        // The services' background work runs only now, and the wake lock below must have been
        // released by the end of it.
        Tasks.idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startsFromTheManifest() {
        // The application built from the manifest must be the one the app keeps as its instance.
        assertSame(app, CalendarPlusApplication.getInstance());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Startup writes the default preferences: the default language value and the lunar
        // calendar switched on.
        assertEquals(app.getString(R.string.value_default), preferences.getString(app.getString(R.string.key_language), null));
        assertTrue(preferences.getBoolean(app.getString(R.string.lunar_calendar), false));
    }

    @Test
    public void theAlarmFollowsTheReminder() {
        // a sync that finds no event at all leaves the alarms as they are, so another event stays
        save(event("no reminder", RepeatType.DOES_NOT_REPEAT, begin), reminder("meeting", RepeatType.DOES_NOT_REPEAT, 15 * MINUTE));
        EventData meeting = stored("meeting");
        // Only the event that has a reminder gets an alarm, at 9:45 for a 10:00 start.
        assertEquals(Arrays.asList(alarm(meeting, begin - 15 * MINUTE)), scheduled());

        meeting.notificationTime = begin - 60 * MINUTE;
        // Saving a new lead replaces the alarm instead of adding a second one.
        save(meeting);
        assertEquals(Arrays.asList(alarm(meeting, begin - 60 * MINUTE)), scheduled());

        CalendarEvents.deleteEvent(app, meeting.id);
        // The deletion's background work must finish before its alarm is gone.
        Tasks.idle();
        assertEquals(Arrays.asList(), scheduled());

        // a daily event begun long ago still gets its next alarm
        EventData daily = reminder("daily", RepeatType.EVERY_DAY, 15 * MINUTE);
        // Moves begin, end and reminder back 400 days together, keeping the 15 minute lead.
        daily.beginTime -= 400 * DateUtils.DAY_IN_MILLIS;
        daily.endTime -= 400 * DateUtils.DAY_IN_MILLIS;
        daily.notificationTime -= 400 * DateUtils.DAY_IN_MILLIS;
        save(daily);
        // Walks back a day at a time while the earlier day is still not in the past. Now Monday
        // 12:00 and begin Thursday 10:00 give Thursday 9:45, then Wednesday, then Tuesday; Monday
        // 9:45 is past, so Tuesday 9:45 is expected.
        long next = begin - 15 * MINUTE;
        while (next - DateUtils.DAY_IN_MILLIS >= System.currentTimeMillis()) {
            next -= DateUtils.DAY_IN_MILLIS;
        }
        // Only the first alarm is checked.
        assertEquals(alarm(stored("daily"), next), scheduled().get(0));
    }

    @Test
    public void theAlarmPostsANotificationThatOpensTheEvent() {
        // the weekly event began two weeks before the occurrence reminded of
        EventData weekly = reminder("day before", RepeatType.EVERY_WEEK, DateUtils.DAY_IN_MILLIS);
        // Shifts the weekly event back two weeks, so the occurrence at begin is its third,
        // reminded of a day ahead.
        weekly.beginTime -= 14 * DateUtils.DAY_IN_MILLIS;
        weekly.endTime -= 14 * DateUtils.DAY_IN_MILLIS;
        weekly.notificationTime -= 14 * DateUtils.DAY_IN_MILLIS;
        save(reminder("minutes before", RepeatType.DOES_NOT_REPEAT, 15 * MINUTE), weekly);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Long> relayed = new ArrayList<>();
        // Records the id of each EventData that the event screen passes on by local broadcast.
        BroadcastReceiver relay = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(((EventData) intent.getSerializableExtra(EventData.class.getName())).id);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(relay, new IntentFilter("me.lam.calendarplus.ACTION_NEW_ON_NEW_INTENT"));
        List<String> titles = Arrays.asList("minutes before", "day before");
        // Fires each event's alarm in turn and runs its service before the next one, so both
        // notifications are posted.
        for (String title : titles) {
            EventData event = stored(title);
            // Picks the alarm whose URI has this event's id as its first path segment.
            Intent fired = alarms.getScheduledAlarms().stream().sorted().map(alarm -> shadowOf(alarm.operation).getSavedIntent())
                    .filter(intent -> intent.getData().getPathSegments().get(0).equals(String.valueOf(event.id))).findFirst().get();
            // Robolectric's sendBroadcast ignores the data of manifest filters; the package manager matches them
            assertEquals(CalendarPlusBroadcastReceiver.class.getName(),
                    app.getPackageManager().queryBroadcastReceivers(fired, 0).get(0).activityInfo.name);
            // Delivers the alarm's intent the way the system would, after the manifest match
            // above.
            new CalendarPlusBroadcastReceiver().onReceive(app, fired);
            runStartedServices();
        }
        // with all of them posted, each notification opens its own event
        ActivityController<EventActivity> screen = null;
        for (String title : titles) {
            EventData event = stored(title);
            // Each notification is posted under its event id, cast to int.
            Notification notification = shadowOf(notifications).getNotification((int) event.id);
            assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
            // Both texts show the date and time of begin, so the weekly one names its current
            // occurrence and not its first date.
            assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith(DateUtils.formatDateTime(app, begin,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR)));
            assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)
                    .contains(DateUtils.formatDateTime(app, begin, DateUtils.FORMAT_SHOW_TIME)));
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            if (screen == null) {
                // The first tap starts EventActivity from the notification's intent and shows that
                // event.
                screen = Robolectric.buildActivity(EventActivity.class, tap).setup();
                assertEquals(event.id, screen.get().getEvent().id);
            } else {
                // a tap while the event screen is on top reaches it as a new intent
                screen.newIntent(tap);
                // The screen hands the new event on by local broadcast, so the last id relayed
                // must be this event's.
                Tasks.idle();
                assertEquals(event.id, (long) relayed.get(relayed.size() - 1));
            }
        }
        // The second tap left both notifications in place.
        assertEquals(2, shadowOf(notifications).size());
        // Unregisters the relay so it does not stay with LocalBroadcastManager after this test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(relay);
    }

    @Test
    public void bootCompletedSchedulesTheAlarmsAgain() {
        save(reminder("meeting", RepeatType.DOES_NOT_REPEAT, 15 * MINUTE));
        // Keeps the alarm list to compare against after the reboot.
        List<String> before = scheduled();
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Cancels the only alarm through its PendingIntent, as a reboot would clear it.
        app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        assertEquals(Arrays.asList(), scheduled());

        // The manifest receiver picks up the boot broadcast and starts a service that schedules
        // again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedServices();
        // The rebuilt alarms must match the ones before in type, time and URI.
        assertEquals(before, scheduled());
    }

    @Test
    public void theBackupAgentCopiesTheEventDatabase() {
        ApplicationInfo info = app.getApplicationInfo();
        // The manifest names the backup agent and allows backup.
        assertEquals(CalendarPlusBackupAgent.class.getName(), info.backupAgentName);
        assertTrue((info.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0);

        // Saving creates the event database.
        save(event("meeting", RepeatType.DOES_NOT_REPEAT, begin));
        CalendarPlusBackupAgent agent = new CalendarPlusBackupAgent();
        // Gives the agent the application as its base context through BackupAgent's hidden attach
        // method, as the system does before onCreate.
        ReflectionHelpers.callInstanceMethod(agent, "attach", ClassParameter.from(Context.class, app));
        agent.onCreate();
        // After onCreate the agent has copied the database to calendarplus.db in its own files
        // directory.
        assertTrue(new File(agent.getFilesDir(), "calendarplus.db").isFile());
    }
}
