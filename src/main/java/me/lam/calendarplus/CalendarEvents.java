/*
 * Keeps calendar events in a content-provider table through EventQuery and EventWriter, and turns
 * stored rows into dated occurrences, day lists, reminder alarms, notifications and export files.
 * Each stored row holds the first occurrence of an event. An occurrence is a copy shifted by a
 * whole number of days kept in its private repeatDays field, and the save and update paths
 * subtract that offset again before writing. Every database step runs in an AsyncTask: writes use
 * the serial executor and reads use the thread pool, and results return on the main thread through
 * ResultCallback bundles or the static listener list. Reminders flow from syncEvents through
 * loadExpandedEvents to SyncAlarmsTask and scheduleAlarm; a fired alarm comes back into
 * showAlarmNotification, which reloads the row with loadEvent and posts the notification.
 */
package me.lam.calendarplus;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import provider.EventCursor;
import provider.EventQuery;
import provider.EventWriter;
import provider.RepeatType;

import me.lam.calendarplus.activities.EventActivity;

/**
 * Declared abstract and holding only static members and nested types, so it cannot be instantiated
 * directly and acts as a namespace for the event API.
 */
public abstract class CalendarEvents {

    /**
     * Process-wide list of listeners shared by every task. addListener skips entries already
     * present by equals, and the notify methods walk it from onPostExecute, which runs on the main
     * thread. Entries are strong references that stay until removeListener drops them.
     */
    private static final ArrayList<EventListener> listeners = new ArrayList<>();

    /**
     * Orders events by begin time ascending, then end time ascending, then by last update time
     * with the most recently updated first. The expanded and per-day lists are sorted with it, so
     * the position finders can stop at the first match.
     */
    private static final Comparator<EventData> eventComparator = new Comparator<CalendarEvents.EventData>() {

        @Override
        public int compare(EventData event1, EventData event2) {

            // Compare begin time
            final int value = (int) (event1.beginTime - event2.beginTime);

            // Equal begin times fall through to the end time, e.g. two events at 09:00 ending at
            // 10:00 and 11:00 sort in that order.
            if (value == 0) {
                // Compare end time
                final int valueCloser = (int) (event1.endTime - event2.endTime);
                if (valueCloser == 0) {

                    final int valueUpdate = (int) (event1.lastUpdateTime - event2.lastUpdateTime);
                    if (valueUpdate == 0) {

                        return 0;
                    } else {
                        // The third key runs the other way from the first two: a larger
                        // lastUpdateTime returns -1 and so comes first.
                        return event1.lastUpdateTime > event2.lastUpdateTime ? -1 : 1;
                    }
                } else {
                    return event1.endTime <= event2.endTime ? -1 : 1;
                }
            } else {
                // An earlier begin wins whatever the end times, e.g. 09:00 to 18:00 sorts before
                // 10:00 to 10:30.
                return event1.beginTime <= event2.beginTime ? -1 : 1;
            }
        }
    };

    /**
     * Decides whether the event's repeat rule lands on the local calendar day of dateToCheck,
     * using only the event's begin time and repeat type. No lower or upper bound is checked: an
     * EVERY_DAY event matches any day, even before it starts or after its end of repetition, so
     * expandEventsOnDay relies on buildDayQuery to limit the rows first. A null repeat makes the
     * switch throw NullPointerException.
     */
    public static boolean isOccurringOn(final long dateToCheck,
            final EventData event) {
        // Calendar.getInstance uses the default time zone, so every field compared below is a
        // local date.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dateToCheck);

        Calendar dateToCheckCalendar = day;

        Calendar eventDate = Calendar.getInstance();
        eventDate.setTimeInMillis(event.beginTime);

        int currentYear = dateToCheckCalendar.get(Calendar.YEAR);
        int eventYear = eventDate.get(Calendar.YEAR);

        int currentDay = dateToCheckCalendar.get(Calendar.DAY_OF_YEAR);
        int eventDay = eventDate.get(Calendar.DAY_OF_YEAR);

        int currentMonth = dateToCheckCalendar.get(Calendar.MONTH);
        int eventMonth = eventDate.get(Calendar.MONTH);

        int currentDayOfMonth = dateToCheckCalendar.get(Calendar.DAY_OF_MONTH);
        // A day past the end of the checked month falls on its last day, as the occurrences that
        // loadExpandedEvents makes with Calendar.add do, e.g. a 31 January event on 28 February.
        int eventDayOfMonth = Math.min(eventDate.get(Calendar.DAY_OF_MONTH), dateToCheckCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        int currentDayOfWeek = dateToCheckCalendar.get(Calendar.DAY_OF_WEEK);
        int eventDayOfWeek = eventDate.get(Calendar.DAY_OF_WEEK);

        switch (event.repeat) {

            // A one-off event matches only its own year and day of year, e.g. begin 3 Mar 2024
            // 10:00 matches any time on 3 Mar 2024 and nothing in 2025.
            case DOES_NOT_REPEAT:

                if (currentYear == eventYear && currentDay == eventDay) {
                    return true;
                }
                break;
            case EVERY_DAY:
                return true;
            // Weekly matching looks only at the weekday, so any Tuesday matches an event that
            // began on a Tuesday.
            case EVERY_WEEK:

                if (currentDayOfWeek == eventDayOfWeek) {
                    return true;
                }
                break;
            // Monthly matching uses the clamped day of month, so an event on the 31st matches 30
            // April and 28 or 29 February.
            case EVERY_MONTH:

                if (currentDayOfMonth == eventDayOfMonth) {
                    return true;
                }
                break;
            // Example: an event on 29 Feb 2024 checked on 28 Feb 2025. February 2025 has 28 days,
            // so eventDayOfMonth clamps to 28, the months are equal and the result is true.
            case EVERY_YEAR:

                // Yearly matching compares month and day, so a leap day earlier in the year does
                // not move the date.
                if (currentMonth == eventMonth && currentDayOfMonth == eventDayOfMonth) {
                    return true;
                }
                break;
        }
        // Reached when a one-off, weekly, monthly or yearly rule misses the day.
        return false;
    }

    /**
     * Saves the given event: inserts it when it has no id yet, otherwise
     * updates the stored event.
     *
     * @param context
     *            The caller's context.
     * @param event
     *            The event to save.
     */
    public static void saveEvent(final Context context, final EventData event) {

        // Id 0 marks an event that was never inserted. Both tasks run on SERIAL_EXECUTOR, the
        // process-wide serial queue, so saves, updates and deletes are applied one at a time in
        // the order they were submitted.
        if (event.id == 0) {

            new SaveEventTask(context).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new EventData[]{event});
        } else {

            new UpdateEventTask(context).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new EventData[]{event});
        }
    }

    /**
     * True only when both times sit exactly on local midnight and are exactly 86,400,000 ms apart.
     * Example: 5 May 00:00 to 6 May 00:00 passes; 5 May 00:00 to 7 May 00:00 fails on the
     * difference and 5 May 00:00 to 6 May 00:01 fails on the minute.
     */
    public static boolean isMidnightOneDayApart(final Calendar start,
            final Calendar end) {

        int startHr = start.get(Calendar.HOUR_OF_DAY);
        int endHr = end.get(Calendar.HOUR_OF_DAY);

        int startMin = start.get(Calendar.MINUTE);
        int endMin = end.get(Calendar.MINUTE);

        int startSec = start.get(Calendar.SECOND);
        int endSec = end.get(Calendar.SECOND);

        int startMil = start.get(Calendar.MILLISECOND);
        int endMil = end.get(Calendar.MILLISECOND);

        long millisecondsDifference = end.getTimeInMillis()
                - start.getTimeInMillis();

        // All eight clock fields must be zero before the difference is checked, so a 24-hour span
        // from noon to noon is not treated as all-day.
        if (startHr == 0 && endHr == 0 && startMin == 0 && endMin == 0
                && startSec == 0 && endSec == 0 && startMil == 0
                && endMil == 0 && millisecondsDifference == TimeUnit.MILLISECONDS
                        .convert(1, TimeUnit.DAYS)) {

            return true;
        }

        return false;
    }

    /**
     * Builds two Calendars from the event's begin and end and defers to isMidnightOneDayApart, so
     * only single-day all-day events qualify.
     */
    public static boolean isAllDayEvent(final EventData event) {

        Calendar calStart = Calendar.getInstance();
        calStart.setTimeInMillis(event.beginTime);

        Calendar calEnd = Calendar.getInstance();
        calEnd.setTimeInMillis(event.endTime);

        if (CalendarEvents.isMidnightOneDayApart(calStart, calEnd)) {

            return true;
        }

        return false;
    }

    /**
     * Rebuilds the stored row's begin by stepping the occurrence back repeatDays days and asks
     * whether that rule still hits the occurrence's own day. Example: a weekly row on Monday 3 Mar
     * shown as its 10 Mar occurrence (repeatDays 7) gives true; if the occurrence was moved to
     * Tuesday 11 Mar, the rebuilt Monday rule no longer matches and the result is false.
     */
    public static boolean matchesOriginalDay(final EventData event) {

        EventData originalEvent = new EventData();
        originalEvent.repeat = event.repeat;
        originalEvent.beginTime = event.beginTime
                - TimeUnit.DAYS.toMillis(event.repeatDays);

        return CalendarEvents.isOccurringOn(event.beginTime, originalEvent);
    }

    /**
     * Null entries are skipped. The deleted and changed variants below follow the same loop.
     */
    private static void notifyAdded(EventData event) {
        for (EventListener listener : listeners) {
            if (listener != null) {
                listener.onEventAdded(event);
            }
        }
    }

    private static void notifyDeleted(EventData event) {
        for (EventListener listener : listeners) {
            if (listener != null) {
                listener.onEventDeleted(event);
            }
        }
    }

    /**
     * Either argument can be null, because UpdateEventTask passes the two slots of its result
     * array as they are, and a slot stays null when the row was not found or not written.
     */
    private static void notifyChanged(EventData originalEvent, EventData updatedEvent) {
        for (EventListener listener : listeners) {
            if (listener != null) {
                listener.onEventChanged(originalEvent, updatedEvent);
            }
        }
    }

    /**
     * Handles a fired reminder. The intent carries the alarm URI string under the Uri class name
     * as extra key. Its path segments are parsed, the stored row is reloaded, its rule is checked
     * against the day of the occurrence, and a notification describing that occurrence is posted.
     */
    public static void showAlarmNotification(final Context context, final Intent intent) {

        // The URI's host is not a path segment, so the alarm URI that scheduleAlarm builds yields
        // exactly two segments here: the event id, then the notification time in ms.
        List path = Uri.parse(intent.getStringExtra(Uri.class.getName())).getPathSegments();

        // Send notification
        if (path.size() == 2) {

            // Long.parseLong throws NumberFormatException if either segment is not a number, so a
            // malformed URI ends this method before any load starts.
            final long eventId = Long.parseLong("" + path.get(0));
            final long eventTimeMillis = Long.parseLong("" + path.get(1));

            // loadEvent runs on the thread pool, and this callback runs on the main thread once
            // LoadEventTask has read the row.
            CalendarEvents.loadEvent(context, eventId, new ResultCallback() {

                @Override
                public void onResult(Bundle result) {

                    // The do/while(false) lets each check break out to completeWakefulIntent
                    // below, so the wake lock taken for the alarm is released whether or not a
                    // notification is posted.
                    do {
                        // LoadEventTask puts this key whenever its context is alive, and its value
                        // is null when the row is gone or marked deleted.
                        if (result.containsKey("KEY_EVENT")) {

                            EventData event = (EventData) result.getSerializable("KEY_EVENT");
                            if (event != null) {

                                // The event loaded is the stored row, so this checks whether its
                                // repeat rule still hits the day of the occurrence, the alarm time
                                // plus the stored reminder lead. An alarm left over from an edited
                                // rule posts nothing.
                                if (!CalendarEvents.isOccurringOn(event.notificationTime > 0 ? eventTimeMillis + (event.beginTime - event.notificationTime) : eventTimeMillis, event)) {

                                    // Example: stored begin 3 Mar 09:00 with a reminder at 08:45.
                                    // The alarm for 10 Mar 08:45 checks 10 Mar 09:00, which a
                                    // weekly rule on that weekday accepts. A daily row edited into
                                    // a weekly one would fail here.
                                    break;
                                }

                                CalendarEvents.createNotificationChannel(context);

                                // Create notification. The text tells the occurrence reminded
                                // of, as far from the stored row as its alarm time is.
                                long occurrenceShift = event.notificationTime > 0 ? eventTimeMillis - event.notificationTime : 0;
                                // Continuing the example, occurrenceShift is 10 Mar 08:45 minus 3
                                // Mar 08:45, which is seven days, so the text shows 10 Mar 09:00
                                // and the end moved by the same amount.
                                Calendar beginTime = Calendar.getInstance();
                                beginTime.setTimeInMillis(event.beginTime + occurrenceShift);

                                Calendar endTime = Calendar.getInstance();
                                endTime.setTimeInMillis(event.endTime + occurrenceShift);

                                // Only the day of year is compared, so begin and end on the same
                                // date select the single-date form with a time range.
                                int beginDay = beginTime.get(Calendar.DAY_OF_YEAR);
                                int endDay = endTime.get(Calendar.DAY_OF_YEAR);

                                StringBuilder builder = new StringBuilder();
                                // The all-day test runs on the unshifted row. Its text shows the
                                // weekday, date and year, with no times.
                                if (CalendarEvents.isAllDayEvent(event)) {

                                    builder.append(DateUtils.formatDateTime(context,
                                            beginTime.getTimeInMillis(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_SHOW_WEEKDAY
                                                    | DateUtils.FORMAT_SHOW_YEAR));

                                } else if (beginDay == endDay) {

                                    // A same-day event shows the date once, then the start and end
                                    // clock times joined by " - ", e.g. date followed by 09:00 -
                                    // 10:00.
                                    builder.append(DateUtils.formatDateTime(context,
                                            beginTime.getTimeInMillis(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_SHOW_WEEKDAY
                                                    | DateUtils.FORMAT_SHOW_YEAR));
                                    builder.append(" ");
                                    builder.append(DateUtils.formatDateTime(context,
                                            beginTime.getTimeInMillis(),
                                            DateUtils.FORMAT_SHOW_TIME));
                                    builder.append(" - ");
                                    builder.append(DateUtils.formatDateTime(context,
                                            endTime.getTimeInMillis(),
                                            DateUtils.FORMAT_SHOW_TIME));

                                } else {

                                    // An event that spans days shows a date and time at each end,
                                    // with the year on the begin side only.
                                    builder.append(DateUtils.formatDateTime(context,
                                            beginTime.getTimeInMillis(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_SHOW_YEAR
                                                    | DateUtils.FORMAT_SHOW_TIME));
                                    builder.append(" - ");
                                    builder.append(DateUtils.formatDateTime(context,
                                            endTime.getTimeInMillis(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_SHOW_TIME));
                                }

                                // The builder takes the same channel id that
                                // createNotificationChannel registers, which API 26 and later need
                                // before the post can show. DEFAULT_ALL asks for the default
                                // sound, vibration and lights. An empty title falls back to the
                                // no_title string.
                                final NotificationCompat.Builder noti =
                                        new NotificationCompat.Builder(context, context.getString(R.string.general_events_2))
                                                .setDefaults(NotificationCompat.DEFAULT_ALL)
                                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                                        context.getApplicationInfo().icon))
                                                .setSmallIcon(R.drawable.actionbar_notification_icon)
                                                .setContentTitle(TextUtils.isEmpty(event.title)
                                                        ? context.getString(R.string.no_title) : event.title)
                                                .setContentText(builder.toString())
                                                .setAutoCancel(true);

                                // The extra is the stored row reloaded by id, not the shifted
                                // occurrence, so its repeatDays is 0 when it reaches
                                // EventActivity.
                                Intent data = new Intent(context, EventActivity.class);
                                data.putExtra(EventData.class.getName(), event);

                                // The request code is the event id, so each event has its own
                                // PendingIntent, and FLAG_UPDATE_CURRENT swaps in the latest
                                // extra. The notification is posted under the same id, so a later
                                // occurrence replaces an earlier one still showing, and
                                // cancelNotification clears it by that id.
                                noti.setContentIntent(PendingIntent.getActivity(
                                        context, (int) eventId, data,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)));

                                // Post the notification.
                                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                                        .notify((int) eventId, noti.build());
                            }
                        }
                    } while (false);

                    // Releases the wake lock held for the alarm broadcast. It runs after a post
                    // and after every break above.
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                }
            });
        }
    }

    /**
     * Reads at most the first row of the cursor into a decoded EventData, closes the cursor, and
     * returns null when there is no row. repeatDays stays 0 because the result is the stored row
     * itself.
     */
    private static EventData readEvent(EventCursor cursor) {

        EventData event = null;

        if (cursor.moveToNext()) {
            event = new EventData();
            event.id = cursor.getId();
            event.color = cursor.getColor();
            event.beginTime = cursor.getBeginTimeMillis();
            event.endTime = cursor.getEndTimeMillis();
            // A null column becomes 0, the value the rest of the class treats as none: the writers
            // store NULL for any value of 0 or less.
            event.endRepeatTime = (cursor.getEndRepeatTimeMillis() == null ? 0 : cursor.getEndRepeatTimeMillis());
            event.notificationTime = (cursor.getNotificationTimeMillis() == null ? 0 : cursor.getNotificationTimeMillis());
            event.lastUpdateTime = cursor.getLastUpdateTimeMillis();

            // Text columns hold Base64 of the text's bytes in the default charset, the same form
            // the writers produce. Null or empty columns leave the field null.
            if (!TextUtils.isEmpty(cursor.getTitle())) {
                event.title = new String(Base64.decode(cursor.getTitle(), 0));
            }

            if (!TextUtils.isEmpty(cursor.getLocation())) {
                event.location = new String(Base64.decode(cursor.getLocation(), 0));
            }

            if (!TextUtils.isEmpty(cursor.getUrl())) {
                event.url = new String(Base64.decode(cursor.getUrl(), 0));
            }

            if (!TextUtils.isEmpty(cursor.getNote())) {
                event.note = new String(Base64.decode(cursor.getNote(), 0));
            }

            event.repeat = cursor.getRepeat();
        }

        // The cursor is closed on both paths, so callers pass a fresh query result and must not
        // reuse it.
        cursor.close();

        return event;
    }

    /**
     * Turns the rows matched by buildDayQuery into occurrences on the day of millis. Each row is
     * tested with isOccurringOn, shifted by whole days from its stored begin day to the queried
     * day, decoded and collected. The cursor is closed and the list is sorted with
     * eventComparator.
     */
    private static ArrayList expandEventsOnDay(long millis, EventCursor cursor) {

        Calendar originalTime = Calendar.getInstance();
        Calendar tempTime = Calendar.getInstance();

        ArrayList eventList = new ArrayList();
        while (cursor.moveToNext()) {

            EventData temp = new EventData();
            temp.beginTime = cursor.getBeginTimeMillis();
            temp.repeat = cursor.getRepeat();

            // Only begin time and repeat are filled before the test, because isOccurringOn reads
            // no other field; rows that fail are skipped before any decoding.
            if (!CalendarEvents.isOccurringOn(millis, temp)) {

                continue;
            }

            // Both Calendars are cut to local midnight so the offset counts calendar days rather
            // than the hours between the two clock times.
            originalTime.setTimeInMillis(millis);
            originalTime.set(Calendar.HOUR_OF_DAY, 0);
            originalTime.set(Calendar.MINUTE, 0);
            originalTime.set(Calendar.SECOND, 0);
            originalTime.set(Calendar.MILLISECOND, 0);

            tempTime.setTimeInMillis(cursor.getBeginTimeMillis());
            tempTime.set(Calendar.HOUR_OF_DAY, 0);
            tempTime.set(Calendar.MINUTE, 0);
            tempTime.set(Calendar.SECOND, 0);
            tempTime.set(Calendar.MILLISECOND, 0);

            // The matching event keeps the repeat type read above
            EventData event = temp;
            event.id = cursor.getId();
            event.color = cursor.getColor();

            // Whole days between the two local midnights. Example: stored begin 3 Mar 09:00,
            // queried 10 Mar gives 7, so the occurrence begins 10 Mar 09:00. Rounded, since a
            // daylight saving change makes one of the days 23 or 25 hours long.
            event.repeatDays = Math.round((originalTime.getTimeInMillis() - tempTime.getTimeInMillis())
                    / (double) TimeUnit.DAYS.toMillis(1));

            // The same whole-day offset moves begin, end, reminder and last update, so durations
            // and reminder lead times match the stored row.
            long offset = TimeUnit.DAYS.toMillis(event.repeatDays);

            event.beginTime = cursor.getBeginTimeMillis() + offset;
            event.endTime = cursor.getEndTimeMillis() + offset;
            // The end of repetition is an absolute limit and is not shifted.
            event.endRepeatTime = (cursor.getEndRepeatTimeMillis() == null ? 0 : cursor.getEndRepeatTimeMillis());
            // Shifting the reminder gives each occurrence its own notificationTime, which equals,
            // hashCode and the alarm URI use to tell occurrences apart.
            event.notificationTime = (cursor.getNotificationTimeMillis() == null ? 0 : cursor.getNotificationTimeMillis() + offset);
            // lastUpdateTime is shifted too, so the comparator's third key and
            // findPositionByLastUpdate see the occurrence's date rather than the real update time.
            event.lastUpdateTime = cursor.getLastUpdateTimeMillis() + offset;

            if (!TextUtils.isEmpty(cursor.getTitle())) {
                event.title = new String(Base64.decode(cursor.getTitle(), 0));
            }

            if (!TextUtils.isEmpty(cursor.getLocation())) {
                event.location = new String(Base64.decode(cursor.getLocation(), 0));
            }

            if (!TextUtils.isEmpty(cursor.getUrl())) {
                event.url = new String(Base64.decode(cursor.getUrl(), 0));
            }

            if (!TextUtils.isEmpty(cursor.getNote())) {
                event.note = new String(Base64.decode(cursor.getNote(), 0));
            }

            eventList.add(event);
        }

        cursor.close();

        // Sorting here means a caller gets a day list in begin order, with ties broken as
        // eventComparator defines.
        Collections.sort(eventList, eventComparator);

        return eventList;
    }

    /**
     * Decodes every row of the cursor as stored, without expansion, in cursor order. repeatDays
     * stays 0 and the cursor is closed.
     */
    private static ArrayList readAllEvents(EventCursor events) {

        ArrayList eventList = new ArrayList();
        while (events.moveToNext()) {

            EventData event = new EventData();
            event.id = events.getId();
            event.color = events.getColor();
            event.beginTime = events.getBeginTimeMillis();
            event.endTime = events.getEndTimeMillis();
            event.endRepeatTime = (events.getEndRepeatTimeMillis() == null ? 0 : events.getEndRepeatTimeMillis());
            event.notificationTime = (events.getNotificationTimeMillis() == null ? 0 : events.getNotificationTimeMillis());

            if (!TextUtils.isEmpty(events.getTitle())) {
                event.title = new String(Base64.decode(events.getTitle(), 0));
            }

            if (!TextUtils.isEmpty(events.getLocation())) {
                event.location = new String(Base64.decode(events.getLocation(), 0));
            }

            if (!TextUtils.isEmpty(events.getUrl())) {
                event.url = new String(Base64.decode(events.getUrl(), 0));
            }

            if (!TextUtils.isEmpty(events.getNote())) {
                event.note = new String(Base64.decode(events.getNote(), 0));
            }

            event.repeat = events.getRepeat();
            event.lastUpdateTime = events.getLastUpdateTimeMillis();

            eventList.add(event);
        }

        events.close();

        return eventList;
    }

    /**
     * The duplicate test uses equals, and the list is a plain ArrayList with no locking.
     */
    public static void addListener(EventListener listener) {

        if (!listeners.contains(listener)) {

            listeners.add(listener);
        }
    }

    /**
     * Serializable so it can travel in Bundles and Intent extras. repeatDays is private but not
     * transient, so an occurrence keeps its offset through a round trip to another component, and
     * the insert and update paths can map it back to the stored row.
     */
    public static class EventData implements Serializable {

        /**
         * 0 until the insert's returned URI supplies the row id; saveEvent routes on this value.
         */
        public long id;

        /**
         * Stored and restored unchanged; import and export use 0 when the value is missing.
         */
        public int color;

        /**
         * Epoch ms. For an occurrence this is the stored begin plus repeatDays whole days.
         */
        public long beginTime;

        public long endTime;

        /**
         * Epoch ms of the last day of repetition, or 0 for no end. The expander stops after the
         * local end of that day, and buildDayQuery drops rows whose limit is before the queried
         * day.
         */
        public long endRepeatTime;

        /**
         * Absolute reminder time in epoch ms, or 0 for none. scheduleAlarm only sets alarms for
         * values not yet in the past.
         */
        public long notificationTime;

        /**
         * Set to the current time on every insert and update, kept from the file on import, and
         * shifted with occurrences.
         */
        public long lastUpdateTime;

        /**
         * Plain text in this object; only the database columns hold the Base64 form.
         */
        public String title;

        public String location;

        public String url;

        public String note;

        /**
         * Its ordinal is what export files carry, and import turns it back with
         * RepeatType.values().
         */
        public RepeatType repeat;

        /**
         * Whole days between the stored row's begin day and this occurrence, e.g. 14 for the third
         * weekly occurrence. The insert and update paths subtract it so the database keeps the
         * first occurrence.
         */
        private long repeatDays;

        /**
         * Only this class can build a blank event; other code must start from a begin time.
         */
        private EventData() {

        }

        public EventData(long beginTime) {

            this.beginTime = beginTime;
        }

        /**
         * Identity is the id plus notificationTime. Two occurrences of a weekly event with a
         * reminder differ by seven days of notificationTime and are unequal. Without a reminder
         * both hold 0 and compare equal, which SyncAlarmsTask relies on when it checks which
         * alarms to cancel.
         */
        @Override
        @SuppressWarnings("RedundantIfStatement")
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            EventData eventData = (EventData) o;

            if (id != eventData.id) {
                return false;
            }
            if (notificationTime != eventData.notificationTime) {
                return false;
            }

            return true;
        }

        /**
         * Folds each long into an int the way Long.hashCode does and combines only the two fields
         * equals uses, so equal events hash alike.
         */
        @Override
        public int hashCode() {
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + (int) (notificationTime ^ (notificationTime >>> 32));
            return result;
        }
    }

    /**
     * Updates one stored event in the background and returns a two-slot array: the row as it was
     * before the write, and the written event. The array is then handed to the changed listeners
     * on the main thread.
     */
    private static final class UpdateEventTask extends AsyncTask<Object, Void, Object> {

        /**
         * Held weakly so a queued task does not keep an Activity alive. Every step rereads it and
         * stops quietly once it is cleared, a pattern each task below repeats.
         */
        private final WeakReference contextRef;

        public UpdateEventTask(Context context) {

            contextRef = new WeakReference(context);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // saveEvent passes an EventData[] as the whole varargs array, and since that is
            // already an Object[] it arrives here as is, so the cast holds.
            return updateEvent((EventData[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyUpdated((EventData[]) result);
        }

        /**
         * Steps: check the inputs, read the live stored row, choose how far to shift the edited
         * times back toward the stored base date, write every column, and fill the second slot
         * only if the update touched a row.
         */
        protected final EventData[] updateEvent(EventData... events) {
            // Default to no data
            final EventData[] evtData = new EventData[2];

            // Fetch the context and events
            Context context = (Context) contextRef.get();
            // Only the first element is used; saveEvent always passes exactly one.
            final EventData event = events[0];

            // If there is not a valid context or event, do nothing
            if (context == null || event == null) {
                return evtData;
            }

            // Only a stored event can be updated
            if (event.id == 0) {
                // Precondition: the event must have been inserted. saveEvent sends id 0 to
                // SaveEventTask instead, so this only fires for a direct call.
                throw new RuntimeException();
            }

            // Build the query
            final EventQuery query = new EventQuery()
                    .id(event.id).and()
                    .isDeleted(false);

            // Query the database for the stored event
            final EventData currentEvent = CalendarEvents.readEvent(query.query(context.getContentResolver()));
            // A missing or soft-deleted row leaves both slots null and writes nothing. The same
            // query then serves as the update's selection, so only that live row changes.
            if (currentEvent != null) {

                // The first slot holds the decoded pre-edit row, which listeners receive as the
                // original event.
                evtData[0] = currentEvent;

                // Create the updated data
                final EventWriter dbWriter = new EventWriter();
                dbWriter.putColor(event.color);

                // Save the original begin date
                long daysApart = 0;
                // millisecondsApart is subtracted from begin, end and reminder below. Leaving it 0
                // stores the edited occurrence's own times, making that date the row's new base;
                // the first two branches do that when the repeat type changes between two
                // repeating kinds or when repetition is switched off.
                long millisecondsApart = 0;

                // Check if we should keep the days apart
                if (currentEvent.repeat != RepeatType.DOES_NOT_REPEAT && event.repeat != RepeatType.DOES_NOT_REPEAT && currentEvent.repeat != event.repeat) {
                    // Do not keep the days apart
                } else if (currentEvent.repeat != RepeatType.DOES_NOT_REPEAT && event.repeat == RepeatType.DOES_NOT_REPEAT) {
                    // Do not keep the days apart
                } else {
                    // Check if the new and old match the original date
                    Calendar oldDateTime = Calendar.getInstance();
                    // Both dates are cut to local midnight, so only a change of day, not of clock
                    // time, decides whether the offset is kept.
                    oldDateTime.setTimeInMillis(currentEvent.beginTime);
                    oldDateTime.set(Calendar.HOUR_OF_DAY, 0);
                    oldDateTime.set(Calendar.MINUTE, 0);
                    oldDateTime.set(Calendar.SECOND, 0);
                    oldDateTime.set(Calendar.MILLISECOND, 0);

                    Calendar newDateTime = Calendar.getInstance();
                    // The edited begin minus the occurrence's offset shows where the edit lands
                    // relative to the stored row.
                    newDateTime.setTimeInMillis(event.beginTime - TimeUnit.DAYS.toMillis(event.repeatDays));
                    newDateTime.set(Calendar.HOUR_OF_DAY, 0);
                    newDateTime.set(Calendar.MINUTE, 0);
                    newDateTime.set(Calendar.SECOND, 0);
                    newDateTime.set(Calendar.MILLISECOND, 0);

                    // Example: weekly row 3 Mar 09:00, occurrence 10 Mar (repeatDays 7) edited to
                    // 10 Mar 10:00 gives 3 Mar, which matches, so the row becomes 3 Mar 10:00.
                    // Moving it to 11 Mar gives 4 Mar, no match, and the row is rebased to 11 Mar
                    // 10:00.
                    if (oldDateTime.getTimeInMillis() == newDateTime.getTimeInMillis()) {
                        // Keep days apart
                        daysApart = event.repeatDays;
                        millisecondsApart = TimeUnit.DAYS.toMillis(daysApart);
                    }
                }

                dbWriter.putBeginTimeMillis(event.beginTime - millisecondsApart);
                dbWriter.putEndTimeMillis(event.endTime - millisecondsApart);

                // The end of repetition is written unshifted, with 0 or less stored as NULL.
                if (event.endRepeatTime <= 0) {

                    dbWriter.putEndRepeatTimeMillisNull();
                } else {

                    dbWriter.putEndRepeatTimeMillis(event.endRepeatTime);
                }

                if (event.notificationTime <= 0) {

                    dbWriter.putNotificationTimeMillisNull();
                } else {

                    // The reminder moves with the begin, so the lead time set in the edit is kept.
                    dbWriter.putNotificationTimeMillis(event.notificationTime - millisecondsApart);
                }

                dbWriter.putLastUpdateTimeMillis(System.currentTimeMillis());

                if (TextUtils.isEmpty(event.title)) {

                    dbWriter.putTitleNull();
                } else {

                    // getBytes uses the default charset, the same one readEvent and the loaders
                    // decode with, and empty text becomes NULL.
                    dbWriter.putTitle(Base64.encodeToString(event.title.getBytes(), 0));
                }

                if (TextUtils.isEmpty(event.location)) {

                    dbWriter.putLocationNull();
                } else {

                    dbWriter.putLocation(Base64.encodeToString(event.location.getBytes(), 0));
                }

                if (TextUtils.isEmpty(event.url)) {

                    dbWriter.putUrlNull();
                } else {

                    dbWriter.putUrl(Base64.encodeToString(event.url.getBytes(), 0));
                }

                if (TextUtils.isEmpty(event.note)) {

                    dbWriter.putNoteNull();
                } else {

                    dbWriter.putNote(Base64.encodeToString(event.note.getBytes(), 0));
                }

                dbWriter.putRepeat(event.repeat);
                // Marked dirty because every list loader and the export only return rows with
                // isDirty true.
                dbWriter.putIsDirty(true);

                // Update the event in the database
                if (dbWriter.update(context.getContentResolver(), query) > 0) {

                    // The second slot is the caller's object with the occurrence times as edited,
                    // not the shifted values written to the row.
                    evtData[1] = event;
                }
            }

            return evtData;
        }

        /**
         * Skips when the context is gone or the result is missing. Listener exceptions are
         * printed, so one failing listener does not crash onPostExecute, though it stops the
         * listeners after it.
         */
        protected final void notifyUpdated(EventData[] evtData) {
            // Do nothing if the context is invalid
            if ((Context) contextRef.get() == null || evtData == null) {
                return;
            }

            // Notify listeners that the event changed
            try {
                CalendarEvents.notifyChanged(evtData[0], evtData[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Soft-deletes one event by id and tells the deleted listeners on the main thread.
     */
    private static final class DeleteEventTask extends AsyncTask<Object, Void, Object> {

        private final WeakReference contextRef;

        public DeleteEventTask(Context context) {

            contextRef = new WeakReference(context);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteEvent((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyDeleted((EventData) result);
        }

        protected final EventData deleteEvent(Long... ids) {
            // Fetch the context and events
            final Context context = (Context) contextRef.get();
            // Only the first id is used; deleteEvent always passes exactly one.
            final long id = (long) ids[0];

            // If there is not a valid context or event, do nothing
            if (context != null) {
                // Build the query
                EventQuery query = new EventQuery()
                        .id(id).and()
                        .isDeleted(false);

                // Query the database for the event to delete
                final EventData currentEvent = CalendarEvents.readEvent(query.query(context.getContentResolver()));
                // The row is kept and only flagged deleted and dirty. Every query here filters
                // isDeleted false, so the row drops out of all lists, and the next alarm sync
                // cancels its alarms once its occurrences leave the expanded list.
                if (currentEvent != null) {
                    // Mark the event for deletion
                    EventWriter dbWriter = new EventWriter();
                    dbWriter.putIsDirty(true);
                    dbWriter.putIsDeleted(true);

                    // Store the deletion mark in the database
                    if (dbWriter.update(context.getContentResolver(), query) > 0) {
                        // Returns the row as read before the flag was set, so listeners get its
                        // decoded fields.
                        return currentEvent;
                    }
                }
            }

            // A null result makes notifyDeleted skip the listeners.
            return null;
        }

        protected final void notifyDeleted(EventData currentEvent) {
            // Do nothing if the context is invalid
            if ((Context) contextRef.get() == null || currentEvent == null) {
                return;
            }

            // Notify the listeners that an event was deleted
            try {
                CalendarEvents.notifyDeleted(currentEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a new event in the background and reports it to the added listeners on the main
     * thread.
     */
    private static final class SaveEventTask extends AsyncTask<Object, Void, Object> {

        private final WeakReference contextRef;

        public SaveEventTask(Context context) {

            contextRef = new WeakReference(context);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return insertEvent((EventData[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyListeners((EventData) result);
        }

        protected final EventData insertEvent(EventData... events) {
            // Fetch the context and events
            Context context = (Context) contextRef.get();
            // Only the first element is used; saveEvent always passes exactly one.
            EventData event = events[0];

            // If there is not a valid context or event, do nothing
            if (context == null || event == null) {
                return null;
            }

            // Do not allow an event that already has an id
            if (event.id != 0) {
                // Precondition: id 0. saveEvent sends stored events to UpdateEventTask, so this
                // only fires for a direct call.
                throw new RuntimeException();
            }

            // Save the event to the database
            final EventWriter dbWriter = new EventWriter();
            dbWriter.putColor(event.color);
            // Subtracting the offset stores the first occurrence. A new event has repeatDays 0; an
            // occurrence saved as new, e.g. 10 Mar with repeatDays 7, is stored as 3 Mar.
            dbWriter.putBeginTimeMillis(event.beginTime - TimeUnit.DAYS.toMillis(event.repeatDays));
            dbWriter.putEndTimeMillis(event.endTime - TimeUnit.DAYS.toMillis(event.repeatDays));

            if (event.endRepeatTime <= 0) {

                dbWriter.putEndRepeatTimeMillisNull();
            } else {

                dbWriter.putEndRepeatTimeMillis(event.endRepeatTime);
            }

            if (event.notificationTime <= 0) {

                dbWriter.putNotificationTimeMillisNull();
            } else {

                // The reminder shifts by the same offset as the begin, keeping its lead time.
                dbWriter.putNotificationTimeMillis(event.notificationTime - TimeUnit.DAYS.toMillis(event.repeatDays));
            }

            dbWriter.putLastUpdateTimeMillis(System.currentTimeMillis());

            if (TextUtils.isEmpty(event.title)) {

                dbWriter.putTitleNull();
            } else {

                dbWriter.putTitle(Base64.encodeToString(event.title.getBytes(), 0));
            }

            if (TextUtils.isEmpty(event.location)) {

                dbWriter.putLocationNull();
            } else {

                dbWriter.putLocation(Base64.encodeToString(event.location.getBytes(), 0));
            }

            if (TextUtils.isEmpty(event.url)) {

                dbWriter.putUrlNull();
            } else {

                dbWriter.putUrl(Base64.encodeToString(event.url.getBytes(), 0));
            }

            if (TextUtils.isEmpty(event.note)) {

                dbWriter.putNoteNull();
            } else {

                dbWriter.putNote(Base64.encodeToString(event.note.getBytes(), 0));
            }

            dbWriter.putRepeat(event.repeat);
            dbWriter.putIsDirty(true);
            // Inserted rows are set live explicitly, since every query filters on this flag.
            dbWriter.putIsDeleted(false);

            // The insert returns the new row's URI, and parseId reads its last segment. A value of
            // 0 or less raises an unchecked exception on the background thread.
            long evtId = ContentUris.parseId(dbWriter.insert(context.getContentResolver()));
            if (evtId <= 0) {
                throw new RuntimeException();
            }

            // The id is written into the caller's own object, so a later saveEvent with it takes
            // the update path.
            event.id = evtId;

            return event;
        }

        protected final void notifyListeners(EventData event) {
            // Do nothing if the context is invalid
            if ((Context) contextRef.get() == null || event == null) {
                return;
            }

            // Notify the listeners that an event was added
            try {
                CalendarEvents.notifyAdded(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes every dirty, live row to a serialized list of maps at the given location and reports
     * the outcome with a notification.
     */
    private static final class ExportTask extends AsyncTask<Object, Void, Object> {

        private final WeakReference contextRef;

        /**
         * A content URI string on API 29 (Q) and later, a file path before that. It is also the
         * format argument of the result message.
         */
        private final String path;

        public ExportTask(Context context, String path) {

            contextRef = new WeakReference(context);
            this.path = path;
        }

        /**
         * On API 29 and later the list is serialized into memory and copied to a stream from the
         * ContentResolver; earlier it is written to a file, which must not already exist. Any
         * failure is rethrown as a RuntimeException for exportInBackground to catch.
         */
        private void writeList(Context context, List list, String path) throws IOException {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ObjectOutputStream oos = null;
                ByteArrayOutputStream bos = null;
                OutputStream output = null;
                try {
                    bos = new ByteArrayOutputStream();
                    oos = new ObjectOutputStream(bos);
                    // writeUnshared matches the readUnshared call ImportTask uses on the same API
                    // levels.
                    oos.writeUnshared(list);
                    output = context.getContentResolver().openOutputStream(Uri.parse(path));
                    output.write(bos.toByteArray());
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                } finally {
                    if (oos != null) {
                        oos.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                }
            } else {
                ObjectOutputStream writer = null;
                FileOutputStream file = null;
                try {
                    // An existing file is never overwritten: it raises an exception, the export
                    // reports failure and nothing is written.
                    File limitedFile = new File(path);
                    if (limitedFile.exists()) {
                        throw new RuntimeException();
                    } else {
                        file = new FileOutputStream(limitedFile, false);
                        writer = new ObjectOutputStream(file);
                        writer.writeObject(list);
                    }
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                } finally {
                    if (file != null) {
                        file.close();
                    }
                    if (writer != null) {
                        writer.close();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return exportInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showExportResult((Boolean) result);
        }

        /**
         * Returns true only when storage is mounted, the context is alive for the whole run, at
         * least one row exists and writeList completes.
         */
        protected final Boolean exportInBackground(Void... data) {

            // Check if the external storage is available
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                // Fetch the context
                Context context = (Context) contextRef.get();
                if (context != null) {
                    // Load a list of all events
                    final List events = new ArrayList();

                    // Rows with isDirty false are not exported, the same filter the list loaders
                    // apply.
                    EventCursor all = new EventQuery()
                            .isDirty(true).and()
                            .isDeleted(false)
                            .query(context.getContentResolver());

                    while (all.moveToNext()) {
                        // If the context is collected mid-loop, the loop stops and the context
                        // check below then ends the export as a failure.
                        if ((Context) contextRef.get() == null) {
                            break;
                        }

                        // Keys are names that ImportTask reads back. Values are raw column values,
                        // so text stays Base64 and the nullable reminder and end-of-repetition
                        // values may be null, which the import treats as missing.
                        Map<String, Object> event = new HashMap<String, Object>();
                        event.put("color", all.getColor());
                        event.put("begin_time_millis", all.getBeginTimeMillis());
                        event.put("end_time_millis", all.getEndTimeMillis());
                        event.put("end_repeat_time_millis", all.getEndRepeatTimeMillis());
                        event.put("notification_time_millis", all.getNotificationTimeMillis());
                        event.put("last_update_time_millis", all.getLastUpdateTimeMillis());
                        event.put("title", all.getTitle());
                        event.put("location", all.getLocation());
                        event.put("url", all.getUrl());
                        event.put("note", all.getNote());
                        // The repeat type travels as its ordinal, so reordering RepeatType changes
                        // the meaning of files already written.
                        event.put("repeat", all.getRepeat().ordinal());
                        event.put("is_dirty", all.getIsDirty());
                        event.put("is_deleted", all.getIsDeleted());

                        events.add(event);
                    }

                    all.close();

                    // Fetch the activity context
                    final Context act = (Context) contextRef.get();

                    // If the context is valid
                    if (act != null) {
                        // Check if we have any events
                        if (events.size() > 0) {
                            // An empty list writes nothing and reports failure.
                            try {
                                // Write the list of events to the export path
                                writeList(act, events, path);

                                // The export was successful
                                return true;
                            } catch (Exception e) {
                                // Do nothing
                            }
                        }
                    }
                }
            }

            // The export failed
            return false;
        }

        /**
         * Builds the notification text from msg1 or msg_fail1 with the path as format argument. A
         * null result or a collected context shows nothing.
         */
        protected final void showExportResult(Boolean result) {

            Context act = (Context) contextRef.get();

            // Check if the activity context is valid
            if (act != null && result != null) {
                // Show the result of the export
                try {
                    CalendarEvents.showNotification(act, act.getString(result.booleanValue() ? R.string.msg1 : R.string.msg_fail1, path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads a serialized list of maps from the given location, inserts each map as a new row and
     * reports the events to the added listeners and in a notification.
     */
    private static final class ImportTask extends AsyncTask<Object, Void, Object> {

        private final WeakReference contextRef;

        private final String path;

        public ImportTask(Context context, String path) {

            contextRef = new WeakReference(context);
            this.path = path;
        }

        /**
         * Class names allowed in an import stream. Number is listed because the descriptors of
         * Integer and Long name it as their superclass and resolveClass is asked about it too. Any
         * other class, including EventData or an array, ends the read.
         */
        private static final List<String> EVENT_FILE_CLASSES = Arrays.asList(
                "java.util.ArrayList",
                "java.util.HashMap",
                "java.lang.String",
                "java.lang.Number",
                "java.lang.Integer",
                "java.lang.Long",
                "java.lang.Boolean");

        /**
         * Returns an ObjectInputStream that checks every class descriptor against the allow-list
         * before resolving it.
         */
        private static ObjectInputStream openEventStream(InputStream in) throws IOException {
            return new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // The InvalidClassException stops deserialization; readFile swallows it and
                    // returns null.
                    if (!EVENT_FILE_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in event file");
                    }
                    return super.resolveClass(desc);
                }
            };
        }

        /**
         * Returns the deserialized list, or null when the stream cannot be opened or read. A
         * stored object that is not a List throws ClassCastException at the final cast, which
         * buildEvents catches.
         */
        @SuppressWarnings("unchecked")
        private List readFile(Context context, String path) {

            Object object = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ObjectInputStream input = null;
                InputStream in = null;
                try {
                    ContentResolver resolver = context.getContentResolver();
                    Uri uri = Uri.parse(path);
                    in = resolver.openInputStream(uri);
                    input = openEventStream(in);
                    // readUnshared matches the writeUnshared call in ExportTask on the same API
                    // levels.
                    object = input.readUnshared();
                    input.close();
                } catch (Throwable e) {
                    // Import failed
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ObjectInputStream reader = null;
                FileInputStream file = null;
                try {
                    file = new FileInputStream(path);
                    reader = openEventStream(file);
                    object = reader.readObject();
                } catch (Throwable e) {
                    // Import failed
                } finally {
                    try {
                        if (file != null) {
                            file.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return (List) object;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return buildEvents((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyImported((List) result);
        }

        /**
         * Returns the inserted events, or null when the context is gone or any step throws. Rows
         * inserted before a failure stay in the table while the result reports failure.
         */
        protected final List buildEvents(Void... data) {
            // Fetch the activity context
            Context context = (Context) contextRef.get();

            // If the context is not valid, do nothing
            if (context == null) {
                return null;
            }

            // Import the events
            List importedEvents = null;
            // A null list from readFile throws on iterator() and lands in the catch, so an
            // unreadable file yields null.
            try {
                // Create a list to hold the imported events
                importedEvents = new ArrayList();

                // Read the events to import from the file
                List eventList = readFile(context, path);

                // Create a database writer for the events
                EventWriter dbWriter = new EventWriter();

                // Iterate through the list of events
                Iterator events = eventList.iterator();
                // One writer is reused for every row. Both branches of every field below set a
                // value, so nothing from a previous map carries into the next insert.
                while (events.hasNext()) {
                    // An element that is not a map throws ClassCastException and fails the whole
                    // import.
                    Map<String, Object> map = (Map<String, Object>) events.next();

                    // If the context is collected mid-import the loop stops, and the events
                    // inserted so far are still returned.
                    Context act = (Context) contextRef.get();
                    if (act == null) {
                        break;
                    }

                    EventData event = new EventData();

                    // Each field is read through toString, so any boxed number parses. A missing
                    // or empty value falls back to a default; non-numeric text throws
                    // NumberFormatException and fails the import.
                    if (map.get("color") == null || TextUtils.isEmpty(map.get("color").toString())) {
                        dbWriter.putColor(0);
                        event.color = 0;
                    } else {
                        dbWriter.putColor(Integer.parseInt(map.get("color").toString()));
                        event.color = Integer.parseInt(map.get("color").toString());
                    }

                    // A missing begin time stores 0 rather than NULL.
                    if (map.get("begin_time_millis") == null || TextUtils.isEmpty(map.get("begin_time_millis").toString())) {
                        dbWriter.putBeginTimeMillis(0);
                        event.beginTime = 0;
                    } else {
                        dbWriter.putBeginTimeMillis(Long.parseLong(map.get("begin_time_millis").toString()));
                        event.beginTime = Long.parseLong(map.get("begin_time_millis").toString());
                    }

                    if (map.get("end_time_millis") == null || TextUtils.isEmpty(map.get("end_time_millis").toString())) {
                        dbWriter.putEndTimeMillis(0);
                        event.endTime = 0;
                    } else {
                        dbWriter.putEndTimeMillis(Long.parseLong(map.get("end_time_millis").toString()));
                        event.endTime = Long.parseLong(map.get("end_time_millis").toString());
                    }

                    // A missing end of repetition becomes a NULL column and 0 in the event, as for
                    // a row that never had one.
                    if (map.get("end_repeat_time_millis") == null || TextUtils.isEmpty(map.get("end_repeat_time_millis").toString())) {
                        dbWriter.putEndRepeatTimeMillisNull();
                        event.endRepeatTime = 0;
                    } else {
                        dbWriter.putEndRepeatTimeMillis(Long.parseLong(map.get("end_repeat_time_millis").toString()));
                        event.endRepeatTime = Long.parseLong(map.get("end_repeat_time_millis").toString());
                    }

                    if (map.get("notification_time_millis") == null || TextUtils.isEmpty(map.get("notification_time_millis").toString())) {
                        dbWriter.putNotificationTimeMillisNull();
                        event.notificationTime = 0;
                    } else {
                        dbWriter.putNotificationTimeMillis(Long.parseLong(map.get("notification_time_millis").toString()));
                        event.notificationTime = Long.parseLong(map.get("notification_time_millis").toString());
                    }

                    // The exported update time is kept instead of the current time, so the
                    // comparator's tie-breaking follows the source data.
                    if (map.get("last_update_time_millis") == null || TextUtils.isEmpty(map.get("last_update_time_millis").toString())) {
                        dbWriter.putLastUpdateTimeMillis(0);
                        event.lastUpdateTime = 0;
                    } else {
                        dbWriter.putLastUpdateTimeMillis(Long.parseLong(map.get("last_update_time_millis").toString()));
                        event.lastUpdateTime = Long.parseLong(map.get("last_update_time_millis").toString());
                    }

                    if (map.get("title") == null || TextUtils.isEmpty(map.get("title").toString())) {
                        dbWriter.putTitleNull();
                        event.title = null;
                    } else {
                        // The text is written back exactly as read. The export copied the stored
                        // column value, so the encoded form goes back in unchanged.
                        dbWriter.putTitle(map.get("title").toString());
                        event.title = map.get("title").toString();
                    }

                    if (map.get("location") == null || TextUtils.isEmpty(map.get("location").toString())) {
                        dbWriter.putLocationNull();
                        event.location = null;
                    } else {
                        dbWriter.putLocation(map.get("location").toString());
                        event.location = map.get("location").toString();
                    }

                    if (map.get("url") == null || TextUtils.isEmpty(map.get("url").toString())) {
                        dbWriter.putUrlNull();
                        event.url = null;
                    } else {
                        dbWriter.putUrl(map.get("url").toString());
                        event.url = map.get("url").toString();
                    }

                    if (map.get("note") == null || TextUtils.isEmpty(map.get("note").toString())) {
                        dbWriter.putNoteNull();
                        event.note = null;
                    } else {
                        dbWriter.putNote(map.get("note").toString());
                        event.note = map.get("note").toString();
                    }

                    if (map.get("repeat") == null || TextUtils.isEmpty(map.get("repeat").toString())) {
                        dbWriter.putRepeat(RepeatType.DOES_NOT_REPEAT);
                        event.repeat = RepeatType.DOES_NOT_REPEAT;
                    } else {
                        // The ordinal indexes RepeatType.values(); an index out of range throws
                        // and fails the import.
                        dbWriter.putRepeat(RepeatType.values()[Integer.parseInt(map.get("repeat").toString())]);
                        event.repeat = RepeatType.values()[Integer.parseInt(map.get("repeat").toString())];
                    }

                    // A missing flag defaults to dirty, so the row shows up in the list loaders.
                    if (map.get("is_dirty") == null || TextUtils.isEmpty(map.get("is_dirty").toString())) {
                        dbWriter.putIsDirty(true);
                    } else {
                        dbWriter.putIsDirty(Boolean.parseBoolean(map.get("is_dirty").toString()));
                    }

                    // A missing flag defaults to live; a true value imports a row that every query
                    // hides.
                    if (map.get("is_deleted") == null || TextUtils.isEmpty(map.get("is_deleted").toString())) {
                        dbWriter.putIsDeleted(false);
                    } else {
                        dbWriter.putIsDeleted(Boolean.parseBoolean(map.get("is_deleted").toString()));
                    }

                    // Every map becomes a new row with a fresh id, and nothing is matched against
                    // existing rows, so importing the same file twice stores its events twice.
                    long evtId = ContentUris.parseId(dbWriter.insert(act.getContentResolver()));
                    if (evtId <= 0) {
                        throw new RuntimeException();
                    }

                    event.id = evtId;

                    importedEvents.add(event);
                }
            } catch (Exception e) {
                // The import failed
                importedEvents = null;
            }

            return importedEvents;
        }

        /**
         * A null or empty result shows the msg_fail2 message. Otherwise each event is sent to the
         * added listeners and msg2 is shown, both with the path as format argument.
         */
        protected final void applyImported(List result) {
            // Show the result of the restore
            try {
                Context act = (Context) contextRef.get();

                // If the context is not valid, do nothing
                if (act == null) {
                    return;
                }

                String message;
                if (result != null && result.size() > 0) {
                    // Notify the listeners that events were restored
                    for (Object object : result) {
                        CalendarEvents.notifyAdded((EventData) object);
                    }

                    // Display a success message
                    message = act.getString(R.string.msg2, path);
                } else {
                    // Display an error message
                    message = act.getString(R.string.msg_fail2, path);
                }

                // Show the result of the import
                CalendarEvents.showNotification(act, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removal matches by equals, the same test addListener uses.
     */
    public static void removeListener(EventListener listener) {

        if (listeners.contains(listener)) {

            listeners.remove(listener);
        }
    }

    /**
     * Clears any posted reminder for the event, then reloads every occurrence and resynchronizes
     * all alarms. An alarm is cancelled only when the sync finds its occurrence gone.
     */
    public static void refreshAlarm(final Context context, final EventData event) {

        CalendarEvents.cancelNotification(context, event);
        CalendarEvents.syncEvents(context, null);
    }

    /**
     * Selects live rows that either begin on the local day of millis, or began by its start and
     * repeat. Both kinds must also have no end of repetition or one not before the day's start.
     * Example for 10 Mar: a one-off on 10 Mar 15:00 and a weekly row from 3 Mar match; a weekly
     * row ending 9 Mar does not.
     */
    private static EventQuery buildDayQuery(long millis) {

        // Calculate the start of the given day
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.setTimeInMillis(millis);
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);

        // Calculate the end of the given day
        final Calendar endOfDay = Calendar.getInstance();
        // The day's end is its start plus 24 hours, used as an exclusive upper bound for one-off
        // begins.
        endOfDay.setTimeInMillis(startOfDay.getTimeInMillis()
                + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));

        // A single null value matches events without an end of repetition
        Long[] noEndRepeat = new Long[1];

        // Build the query
        return new EventQuery()
                .openParen().beginTimeMillisGtEq(startOfDay.getTimeInMillis()).and()
                .beginTimeMillisLt(endOfDay.getTimeInMillis()).and()
                .isDeleted(false)
                .or().beginTimeMillisLtEq(startOfDay.getTimeInMillis()).and()
                .repeatNot(RepeatType.DOES_NOT_REPEAT).and().isDeleted(false)
                .closeParen().and().openParen().endRepeatTimeMillisGtEq(startOfDay.getTimeInMillis()).or()
                .endRepeatTimeMillis(noEndRepeat)
                .closeParen();
    }

    /**
     * Runs on the thread pool, so it can overlap writes on the serial queue; the callback gets a
     * bundle with KEY_EVENT on the main thread.
     */
    private static void loadEvent(Context context, long id, ResultCallback callback) {

        new LoadEventTask(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{id});
    }

    /**
     * Rebuilds exactly the intent scheduleAlarm uses: the same action, a URI holding the id and
     * notification time, the same package and request code 0. The PendingIntent therefore matches
     * the scheduled one, and alarms for other occurrences, whose URIs differ, are left alone.
     */
    private static void cancelAlarm(final Context context, final EventData event) {

        // setPackage limits the broadcast to this application's own package.
        final Intent intent = new Intent("me.lam.calendarplus.ALARM", Uri.parse("calendarplus://event/" + event.id + "/" + event.notificationTime));
        intent.setPackage("me.lam.calendarplus");
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Sets an exact wake-up alarm at the event's reminder time. A reminder already in the past, or
     * 0 for none, sets nothing. FLAG_UPDATE_CURRENT returns the same PendingIntent for the same
     * occurrence, so setting it again replaces the pending alarm rather than adding a second.
     */
    private static void scheduleAlarm(final Context context, final EventData event) {

        Calendar notificationTime = Calendar.getInstance();
        final long currentTimeMillis = System.currentTimeMillis();

        if (event.notificationTime >= currentTimeMillis) {

            // Create a pending intent for the notification
            final Intent intent = new Intent("me.lam.calendarplus.ALARM", Uri.parse("calendarplus://event/" + event.id + "/" + event.notificationTime));
            intent.setPackage("me.lam.calendarplus");
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

            // Create a Calendar instance for the notification time
            notificationTime.setTimeInMillis(event.notificationTime);

            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // API 22 and below take the plain exact alarm. From API 31 (S) an app without
            // exact-alarm permission gets nothing, so reminders are silently skipped there.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Before API 23 there is no idle-aware exact alarm
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationTime.getTimeInMillis(), pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !alarmManager.canScheduleExactAlarms()) {
                // Exact alarms are not permitted, so nothing is scheduled
                return;
            } else {
                // Exact alarms are allowed: fire even while the device is idle
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notificationTime.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * Cancels by the event id cast to int, the same id showAlarmNotification posts under.
     * Exceptions are printed.
     */
    private static void cancelNotification(final Context context, final EventData event) {

        try {
            // Cancel the notification and remove it from the notification
            // manager
            ((NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) event.id);
        } catch (final Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Reloads every expanded occurrence and hands the whole list to SyncAlarmsTask. A non-null
     * intent is a wakeful broadcast whose wake lock is released once the load returns.
     */
    public static void syncEvents(final Context context, final Intent intent) {

        CalendarEvents.loadExpandedEvents(context, new ResultCallback() {

            @Override
            public void onResult(Bundle result) {

                do {
                    if (result.containsKey("KEY_EVENTS")) {

                        final ArrayList events = (ArrayList) result.getSerializable("KEY_EVENTS");
                        // An empty or missing list does nothing at all, so alarms set by earlier
                        // runs stay.
                        if (events == null || events.size() == 0) {

                            break;
                        }

                        // The serial executor queues the sync behind pending writes and keeps two
                        // syncs from running at once over lastSynced.
                        new SyncAlarmsTask(context).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (EventData[]) events.toArray(new EventData[events.size()]));
                    }
                } while (false);

                // refreshAlarm passes null, since it does not come from a broadcast.
                if (intent != null) {

                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                }
            }
        });
    }

    /**
     * Brings alarms in line with the latest expanded list: cancels those whose occurrence is gone,
     * schedules the list's reminders, and records the list for the next run.
     */
    private static final class SyncAlarmsTask extends AsyncTask<Object, Void, Object> {

        private final WeakReference contextRef;

        /**
         * Static and shared by every run in the process. It starts empty after a process restart,
         * so the first run then cancels nothing.
         */
        private static final List lastSynced = Collections.synchronizedList(new ArrayList());

        public SyncAlarmsTask(Context context) {

            contextRef = new WeakReference(context);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return syncAlarms((EventData[]) params);
        }

        /**
         * Runs the whole body inside do/while(false) so an empty input can break out early.
         */
        protected final Void syncAlarms(EventData... events) {

            do {
                if (events == null || events.length == 0) {
                    break;
                }

                // An occurrence is gone when no current entry is equal to it under
                // EventData.equals, meaning the same id and notificationTime. Its alarm is
                // cancelled through the matching intent.
                if (!lastSynced.isEmpty()) {

                    // Copied into an ArrayList so contains can be called for each old entry.
                    ArrayList currentEvents = new ArrayList(Arrays.asList(events));

                    for (Object event : lastSynced) {

                        if (!currentEvents.contains(event)) {

                            Context context = (Context) contextRef.get();
                            if (context != null) {

                                CalendarEvents.cancelAlarm(context, (EventData) event);
                            }
                        }
                    }
                }

                int i = 0;
                for (EventData event : events) {
                    // At most 300 alarms are set per run. Entries past that are still recorded in
                    // lastSynced. Past reminders set no alarm and are not counted.
                    if (i >= 300) {
                        break;
                    }

                    Context context = (Context) contextRef.get();
                    if (context != null) {

                        CalendarEvents.scheduleAlarm(context, event);
                    }

                    if (event.notificationTime >= System.currentTimeMillis()) {
                        i++;
                    }
                }

                // The recorded list is the full input, including entries past the 300-alarm limit.
                lastSynced.clear();
                lastSynced.addAll(Arrays.asList(events));
            } while (false);

            return null;
        }
    }

    /**
     * Finds the position, in a given list, of the first event whose lastUpdateTime falls on the
     * local day of dayMillis.
     */
    private static final class FindUpdatedPositionTask extends AsyncTask<Object, Void, Object> {

        private final WeakReference contextRef;

        private final long dayMillis;

        private final ResultCallback callback;

        public FindUpdatedPositionTask(Context context, long dayMillis,
                                       ResultCallback callback) {

            contextRef = new WeakReference(context);
            this.dayMillis = dayMillis;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return findIndexByUpdate((EventData[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Bundle) result);
        }

        /**
         * Puts KEY_POSITION only when a match exists, so a caller that finds the key missing knows
         * no event matched; a collected context returns an empty bundle.
         */
        protected final Bundle findIndexByUpdate(EventData... events) {

            Bundle bundle = new Bundle();

            do {
                if ((Context) contextRef.get() == null) {
                    break;
                }

                // CalendarDay.from reads the local year, month and day, and equals compares those
                // three, so clock times play no part.
                final CalendarDay day = CalendarDay.from(
                        new Date(dayMillis));

                final Calendar localCal = Calendar.getInstance();

                int index = 0;
                for (EventData event : events) {

                    localCal.setTimeInMillis(event.lastUpdateTime);
                    if (day
                            .equals(CalendarDay.from(localCal))) {

                        // The loop stops at the first match, which in a list sorted by
                        // eventComparator is its earliest entry for that day.
                        bundle.putInt("KEY_POSITION", index);

                        break;
                    }

                    index++;
                }
            } while (false);

            return bundle;
        }

        /**
         * Calls the callback on the main thread unless the context is gone; callback exceptions
         * are printed.
         */
        protected final void deliverResult(Bundle result) {

            do {
                if ((Context) contextRef.get() == null) {
                    break;
                }

                if (callback != null) {
                    try {
                        callback.onResult(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } while (false);
        }
    }

    /**
     * Finds the position, in a given list, of the first event that begins on the local day of
     * dayMillis, e.g. to scroll a sorted list to that day.
     */
    private static final class FindPositionTask extends AsyncTask<Object, Void, Object> {

        private final WeakReference contextRef;

        private final long dayMillis;

        private final ResultCallback callback;

        public FindPositionTask(Context context, long dayMillis,
                ResultCallback callback) {

            contextRef = new WeakReference(context);
            this.dayMillis = dayMillis;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return findIndexOnDay((EventData[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Bundle) result);
        }

        /**
         * Same search as findIndexByUpdate but on beginTime; on a list sorted by begin time the
         * match is the earliest event of the day.
         */
        protected final Bundle findIndexOnDay(EventData... events) {

            Bundle bundle = new Bundle();

            do {
                if ((Context) contextRef.get() == null) {
                    break;
                }

                final CalendarDay day = CalendarDay.from(
                        new Date(dayMillis));

                final Calendar localCal = Calendar.getInstance();

                int index = 0;
                for (EventData event : events) {

                    localCal.setTimeInMillis(event.beginTime);
                    if (day
                            .equals(CalendarDay.from(localCal))) {

                        bundle.putInt("KEY_POSITION", index);

                        break;
                    }

                    index++;
                }
            } while (false);

            return bundle;
        }

        protected final void deliverResult(Bundle result) {

            do {
                if ((Context) contextRef.get() == null) {
                    break;
                }

                if (callback != null) {
                    try {
                        callback.onResult(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } while (false);
        }
    }

    /**
     * Queued on SERIAL_EXECUTOR behind any pending insert or update.
     */
    public static void deleteEvent(final Context context, final long id) {

        new DeleteEventTask(context).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Long[]{id});
    }

    /**
     * Runs on the thread pool, so it may read while writes on the serial queue are still pending.
     */
    public static void exportEvents(final Context context, final String filePath) {

        new ExportTask(context, filePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Runs on the thread pool; it inserts rows directly rather than through the serial write
     * queue.
     */
    public static void importEvents(final Context context, final String filePath) {

        new ImportTask(context, filePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * eventList must hold only EventData, otherwise toArray throws ArrayStoreException on the
     * calling thread.
     */
    public static void findPositionOnDay(Context context, ArrayList eventList,
            long dayMillis, ResultCallback callback) {

        new FindPositionTask(context, dayMillis, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (EventData[]) eventList.toArray(new EventData[eventList.size()]));
    }

    /**
     * Same preconditions as findPositionOnDay; the match is made on lastUpdateTime instead of
     * beginTime.
     */
    public static void findPositionByLastUpdate(Context context, ArrayList eventList, long dayMillis, ResultCallback callback) {

        new FindUpdatedPositionTask(context, dayMillis, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (EventData[]) eventList.toArray(new EventData[eventList.size()]));
    }

    /**
     * Loads one live event by id and returns it to a callback.
     */
    private static final class LoadEventTask extends AsyncTask<Object, Void, Object> {

        private final WeakReference contextRef;

        private final ResultCallback callback;

        public LoadEventTask(Context context, ResultCallback callback) {

            contextRef = new WeakReference(context);
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadSingle((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Bundle) result);
        }

        /**
         * The bundle holds KEY_EVENT only when the context is alive, and its value is null when no
         * live row has that id.
         */
        protected final Bundle loadSingle(Long... ids) {

            // Create the bundle to store the results in
            final Bundle bundle = new Bundle();

            final Context context = (Context) contextRef.get();
            final long id = (long) ids[0];

            if (context != null) {

                EventQuery query = new EventQuery()
                        .id(id).and()
                        .isDeleted(false);

                bundle.putSerializable("KEY_EVENT", CalendarEvents.readEvent(query.query(context.getContentResolver())));
            }

            return bundle;
        }

        /**
         * Calls the callback on the main thread unless the context is gone; callback exceptions
         * are printed.
         */
        protected final void deliverResult(final Bundle result) {

            // Check if the activity context is valid
            if ((Context) contextRef.get() == null) {
                // Do nothing if the context is invalid
                return;
            }

            // Return the results if the listener is valid
            if (callback != null) {
                try {
                    callback.onResult(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts a plain text message on the events channel, used for export and import results.
     */
    private static void showNotification(Context context, String content) {

        // Create notification
        CalendarEvents.createNotificationChannel(context);

        // PRIORITY_MAX and the default vibration apply on systems before API 26; later the
        // channel's importance rules. BigTextStyle shows the whole message, and the content intent
        // is an empty Intent. The id is the current time cast to int, so each message gets its own
        // notification.
        @SuppressWarnings("deprecation")
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, context.getString(R.string.general_events_2))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                context.getApplicationInfo().icon))
                        .setSmallIcon(R.drawable.actionbar_notification_icon)
                        .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                        .setContentText(content)
                        .setTicker(content)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)));

        // Show the notification
        ((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) System.currentTimeMillis(),
                    builder.build());
    }

    /**
     * Registers the events channel on API 26 (O) and later and does nothing earlier. Re-creating a
     * channel with the same id keeps the existing one and only updates its name and description,
     * so calling this before every post is harmless.
     */
    private static void createNotificationChannel(final Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.general_events);
            String description = context.getString(R.string.general_events_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(context.getString(R.string.general_events_2), name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Receives changes made by the write and import tasks, always from onPostExecute and so on the
     * main thread. onEventChanged may get null arguments.
     */
    public interface EventListener {
        void onEventChanged(EventData originalEvent, EventData updatedEvent);
        void onEventDeleted(EventData event);
        void onEventAdded(EventData event);
    }

    /**
     * Receives a task's result bundle on the main thread. The keys used are KEY_EVENT, KEY_EVENTS
     * and KEY_POSITION.
     */
    public interface ResultCallback {
        void onResult(Bundle result);
    }

    /**
     * Expands every dirty, live row into dated occurrences and returns the sorted list to a
     * callback.
     */
    private static final class LoadExpandedEventsTask extends AsyncTask<Object, Void, Object> {

        private final WeakReference contextRef;

        private final ResultCallback callback;

        public LoadExpandedEventsTask(Context context, ResultCallback callback) {

            contextRef = new WeakReference(context);
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadExpanded((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Bundle) result);
        }

        /**
         * Each repeating row yields occurrences from its first date up to a fixed horizon beyond
         * today, past ones included, cut short by the end of repetition. Only rows with isDeleted
         * false and isDirty true are read. Any exception leaves KEY_EVENTS out of the bundle.
         */
        protected final Bundle loadExpanded(Void... data) {

            final Bundle bundle = new Bundle();
            try {
                final Context context = (Context) contextRef.get();

                final ArrayList events = new ArrayList();
                if (context != null) {

                    // Create instances of calendar to calculate event dates and times
                    EventData event;
                    Calendar originalDate = Calendar.getInstance();
                    Calendar occurrenceDate = Calendar.getInstance();
                    Calendar endRepeatLimit = Calendar.getInstance();
                    // Today at local midnight is the base for the elapsed-day count of every row.
                    Calendar currentDate = Calendar.getInstance();

                    // Set the hour, minute, second and millisecond to zero
                    currentDate.set(Calendar.HOUR_OF_DAY, 0);
                    currentDate.set(Calendar.MINUTE, 0);
                    currentDate.set(Calendar.SECOND, 0);
                    currentDate.set(Calendar.MILLISECOND, 0);

                    // Load all events from the database
                    final EventCursor all = new EventQuery()
                            .isDeleted(false).and()
                            .isDirty(true)
                            .query(context.getContentResolver());

                    // Iterate through all of the users events
                    while (all.moveToNext()) {
                        // Set the event original begin time
                        originalDate.setTimeInMillis(all.getBeginTimeMillis());

                        // Set the hour, minute, second and millisecond to zero
                        originalDate.set(Calendar.HOUR_OF_DAY, 0);
                        originalDate.set(Calendar.MINUTE, 0);
                        originalDate.set(Calendar.SECOND, 0);
                        originalDate.set(Calendar.MILLISECOND, 0);

                        // Calculate the number of days the event occurred from now
                        long repeatDays = TimeUnit.DAYS.convert(currentDate.getTimeInMillis() - originalDate.getTimeInMillis(), TimeUnit.MILLISECONDS);
                        // Whole days from the stored begin's midnight to today's, truncated by
                        // TimeUnit. Example: a begin 400 days ago gives 400. A future begin gives
                        // a negative count, clamped to 0 so the loop still covers the full
                        // horizon.
                        if (repeatDays < 0) {

                            repeatDays = 0;
                        }

                        // Check the event repeat type
                        switch (all.getRepeat()) {
                            // The yearly count is elapsed years plus five. Example: 400 days gives
                            // 400/365 = 1, plus 5 makes 6 occurrences, i from 0 to 5.
                            case EVERY_YEAR:
                                // Pregenerate events for the next five years
                                repeatDays = (repeatDays / 365) + 5;

                                // Iterate through the years
                                for (long i = 0; i < repeatDays; i++) {
                                    // Move the date forward by i years
                                    occurrenceDate.setTimeInMillis(all.getBeginTimeMillis());
                                    // Calendar.add keeps the day of month and clamps it where
                                    // needed, so 29 Feb plus one year lands on 28 Feb, the same
                                    // day isOccurringOn matches.
                                    occurrenceDate.add(Calendar.YEAR, (int) i);

                                    // Set the hour, minute, second and millisecond
                                    occurrenceDate.set(Calendar.HOUR_OF_DAY, 0);
                                    occurrenceDate.set(Calendar.MINUTE, 0);
                                    occurrenceDate.set(Calendar.SECOND, 0);
                                    occurrenceDate.set(Calendar.MILLISECOND, 0);

                                    // Create a clone of the repeat event
                                    event = new EventData();
                                    event.id = all.getId();
                                    // repeatDays is measured in rounded days between the two
                                    // midnights, so the begin clock time carries over unchanged.
                                    event.color = all.getColor();

                                    // Calculate how many days apart the new date is from the original date,
                                    // rounded as a daylight saving change shortens or lengthens a day
                                    event.repeatDays = Math.round((occurrenceDate.getTimeInMillis() - originalDate.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));

                                    // Convert the 'repeatDays' to milliseconds
                                    long ms = TimeUnit.DAYS.toMillis(event.repeatDays);

                                    // Set the begin and end time for the new event
                                    event.beginTime = all.getBeginTimeMillis() + ms;
                                    event.endTime = all.getEndTimeMillis() + ms;
                                    // The limit is the last millisecond of the local day of the
                                    // end of repetition, so an occurrence on that day is kept.
                                    // Example: end 20 May keeps an occurrence on 20 May at 22:00
                                    // and stops at 21 May.
                                    if (all.getEndRepeatTimeMillis() != null) {
                                        // Set the end date
                                        endRepeatLimit.setTimeInMillis(all.getEndRepeatTimeMillis());

                                        // Set the hour, minute, second and millisecond
                                        endRepeatLimit.set(Calendar.HOUR_OF_DAY, endRepeatLimit.getMaximum(Calendar.HOUR_OF_DAY));
                                        endRepeatLimit.set(Calendar.MINUTE, endRepeatLimit.getMaximum(Calendar.MINUTE));
                                        endRepeatLimit.set(Calendar.SECOND, endRepeatLimit.getMaximum(Calendar.SECOND));
                                        endRepeatLimit.set(Calendar.MILLISECOND, endRepeatLimit.getMaximum(Calendar.MILLISECOND));

                                        // The break leaves only the for loop, because later
                                        // iterations are later still; the switch then ends at its
                                        // own break.
                                        if (event.beginTime > endRepeatLimit.getTimeInMillis()) {
                                            break;
                                        }
                                    }

                                    // The end of repetition is copied unshifted, as in
                                    // expandEventsOnDay.
                                    event.endRepeatTime = (all.getEndRepeatTimeMillis() == null ? 0 : all.getEndRepeatTimeMillis());
                                    // The reminder moves with the occurrence, which gives each
                                    // occurrence its own alarm URI and its own identity under
                                    // equals.
                                    event.notificationTime = (all.getNotificationTimeMillis() == null ? 0 : all.getNotificationTimeMillis() + ms);
                                    event.lastUpdateTime = all.getLastUpdateTimeMillis() + ms;

                                    if (!TextUtils.isEmpty(all.getTitle())) {
                                        event.title = new String(Base64.decode(all.getTitle(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getLocation())) {
                                        event.location = new String(Base64.decode(all.getLocation(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getUrl())) {
                                        event.url = new String(Base64.decode(all.getUrl(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getNote())) {
                                        event.note = new String(Base64.decode(all.getNote(), 0));
                                    }

                                    event.repeat = all.getRepeat();
                                    events.add(event);
                                }
                                break;
                            // The monthly count is elapsed 30-day blocks plus sixty months.
                            // Example: 400 days gives 13, plus 60 makes 73 occurrences, reaching
                            // about five years past today.
                            case EVERY_MONTH:
                                // Pregenerate events for the next five years
                                repeatDays = (repeatDays / 30) + 60;

                                // Iterate through the months
                                for (long i = 0; i < repeatDays; i++) {
                                    // Move the date forward by i months
                                    occurrenceDate.setTimeInMillis(all.getBeginTimeMillis());
                                    // Adding whole months clamps the day, so a 31 Jan event falls
                                    // on 28 or 29 Feb and 30 Apr, the clamped day isOccurringOn
                                    // also uses.
                                    occurrenceDate.add(Calendar.MONTH, (int) i);

                                    // Set the hour, minute, second and millisecond
                                    occurrenceDate.set(Calendar.HOUR_OF_DAY, 0);
                                    occurrenceDate.set(Calendar.MINUTE, 0);
                                    occurrenceDate.set(Calendar.SECOND, 0);
                                    occurrenceDate.set(Calendar.MILLISECOND, 0);

                                    // Create a clone of the repeat event
                                    event = new EventData();
                                    event.id = all.getId();
                                    event.color = all.getColor();

                                    // Calculate how many days apart the new date is from the original date,
                                    // rounded as a daylight saving change shortens or lengthens a day
                                    event.repeatDays = Math.round((occurrenceDate.getTimeInMillis() - originalDate.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));

                                    // Convert the 'repeatDays' to milliseconds
                                    long ms = TimeUnit.DAYS.toMillis(event.repeatDays);

                                    // Set the begin and end time for the new event
                                    event.beginTime = all.getBeginTimeMillis() + ms;
                                    event.endTime = all.getEndTimeMillis() + ms;
                                    if (all.getEndRepeatTimeMillis() != null) {
                                        // Set the end date
                                        endRepeatLimit.setTimeInMillis(all.getEndRepeatTimeMillis());

                                        // Set the hour, minute, second and millisecond
                                        endRepeatLimit.set(Calendar.HOUR_OF_DAY, endRepeatLimit.getMaximum(Calendar.HOUR_OF_DAY));
                                        endRepeatLimit.set(Calendar.MINUTE, endRepeatLimit.getMaximum(Calendar.MINUTE));
                                        endRepeatLimit.set(Calendar.SECOND, endRepeatLimit.getMaximum(Calendar.SECOND));
                                        endRepeatLimit.set(Calendar.MILLISECOND, endRepeatLimit.getMaximum(Calendar.MILLISECOND));

                                        if (event.beginTime > endRepeatLimit.getTimeInMillis()) {
                                            break;
                                        }
                                    }

                                    event.endRepeatTime = (all.getEndRepeatTimeMillis() == null ? 0 : all.getEndRepeatTimeMillis());
                                    event.notificationTime = (all.getNotificationTimeMillis() == null ? 0 : all.getNotificationTimeMillis() + ms);
                                    event.lastUpdateTime = all.getLastUpdateTimeMillis() + ms;

                                    if (!TextUtils.isEmpty(all.getTitle())) {
                                        event.title = new String(Base64.decode(all.getTitle(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getLocation())) {
                                        event.location = new String(Base64.decode(all.getLocation(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getUrl())) {
                                        event.url = new String(Base64.decode(all.getUrl(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getNote())) {
                                        event.note = new String(Base64.decode(all.getNote(), 0));
                                    }

                                    event.repeat = all.getRepeat();
                                    events.add(event);
                                }
                                break;
                            // The weekly count is elapsed weeks plus 256, about 4.9 years ahead.
                            // Steps are a fixed 7 days of milliseconds, with no Calendar
                            // arithmetic.
                            case EVERY_WEEK:
                                // Pregenerate events for roughly the next five years
                                repeatDays = (repeatDays / 7) + 256;

                                // Iterate through the weeks
                                for (long i = 0; i < repeatDays; i++) {
                                    // Create a clone of the repeated event
                                    event = new EventData();
                                    event.id = all.getId();
                                    event.color = all.getColor();

                                    // Configure the new cloned event
                                    event.repeatDays = (7 * i);

                                    // Convert the 'repeatDays' to milliseconds
                                    final long ms = TimeUnit.DAYS.toMillis(event.repeatDays);

                                    // Set the begin and end time for the new event
                                    event.beginTime = all.getBeginTimeMillis() + ms;
                                    event.endTime = all.getEndTimeMillis() + ms;
                                    if (all.getEndRepeatTimeMillis() != null) {
                                        // Set the end date
                                        endRepeatLimit.setTimeInMillis(all.getEndRepeatTimeMillis());

                                        // Set the hour, minute, second and millisecond
                                        endRepeatLimit.set(Calendar.HOUR_OF_DAY, endRepeatLimit.getMaximum(Calendar.HOUR_OF_DAY));
                                        endRepeatLimit.set(Calendar.MINUTE, endRepeatLimit.getMaximum(Calendar.MINUTE));
                                        endRepeatLimit.set(Calendar.SECOND, endRepeatLimit.getMaximum(Calendar.SECOND));
                                        endRepeatLimit.set(Calendar.MILLISECOND, endRepeatLimit.getMaximum(Calendar.MILLISECOND));

                                        if (event.beginTime > endRepeatLimit.getTimeInMillis()) {
                                            break;
                                        }
                                    }

                                    event.endRepeatTime = (all.getEndRepeatTimeMillis() == null ? 0 : all.getEndRepeatTimeMillis());
                                    event.notificationTime = (all.getNotificationTimeMillis() == null ? 0 : all.getNotificationTimeMillis() + ms);
                                    event.lastUpdateTime = all.getLastUpdateTimeMillis() + ms;

                                    if (!TextUtils.isEmpty(all.getTitle())) {
                                        event.title = new String(Base64.decode(all.getTitle(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getLocation())) {
                                        event.location = new String(Base64.decode(all.getLocation(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getUrl())) {
                                        event.url = new String(Base64.decode(all.getUrl(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getNote())) {
                                        event.note = new String(Base64.decode(all.getNote(), 0));
                                    }

                                    event.repeat = all.getRepeat();
                                    events.add(event);
                                }
                                break;
                            // The daily count is elapsed days plus 365. Example: a begin 10 days
                            // ago gives 375 occurrences, i from 0 to 374.
                            case EVERY_DAY:
                                // Pregenerate events for the next year
                                repeatDays = repeatDays + 365;

                                // Iterate through the days
                                for (long i = 0; i < repeatDays; i++) {
                                    // Create a clone of the repeated event
                                    event = new EventData();
                                    event.id = all.getId();
                                    event.color = all.getColor();

                                    // Configure the new cloned event
                                    event.repeatDays = i;

                                    // Convert the 'repeatDays' to milliseconds
                                    final long ms = TimeUnit.DAYS.toMillis(event.repeatDays);

                                    // Set the begin and end time for the new event
                                    event.beginTime = all.getBeginTimeMillis() + ms;
                                    event.endTime = all.getEndTimeMillis() + ms;
                                    if (all.getEndRepeatTimeMillis() != null) {
                                        // Set the end date
                                        endRepeatLimit.setTimeInMillis(all.getEndRepeatTimeMillis());

                                        // Set the hour, minute, second and millisecond
                                        endRepeatLimit.set(Calendar.HOUR_OF_DAY, endRepeatLimit.getMaximum(Calendar.HOUR_OF_DAY));
                                        endRepeatLimit.set(Calendar.MINUTE, endRepeatLimit.getMaximum(Calendar.MINUTE));
                                        endRepeatLimit.set(Calendar.SECOND, endRepeatLimit.getMaximum(Calendar.SECOND));
                                        endRepeatLimit.set(Calendar.MILLISECOND, endRepeatLimit.getMaximum(Calendar.MILLISECOND));

                                        if (event.beginTime > endRepeatLimit.getTimeInMillis()) {
                                            break;
                                        }
                                    }

                                    event.endRepeatTime = (all.getEndRepeatTimeMillis() == null ? 0 : all.getEndRepeatTimeMillis());
                                    event.notificationTime = (all.getNotificationTimeMillis() == null ? 0 : all.getNotificationTimeMillis() + ms);
                                    event.lastUpdateTime = all.getLastUpdateTimeMillis() + ms;

                                    if (!TextUtils.isEmpty(all.getTitle())) {
                                        event.title = new String(Base64.decode(all.getTitle(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getLocation())) {
                                        event.location = new String(Base64.decode(all.getLocation(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getUrl())) {
                                        event.url = new String(Base64.decode(all.getUrl(), 0));
                                    }
                                    if (!TextUtils.isEmpty(all.getNote())) {
                                        event.note = new String(Base64.decode(all.getNote(), 0));
                                    }

                                    event.repeat = all.getRepeat();
                                    events.add(event);
                                }
                                break;
                            // A one-off row is copied once, unshifted, with repeatDays 0, whether
                            // it is past or future.
                            case DOES_NOT_REPEAT:
                                // Create a clone of the repeat event
                                event = new EventData();
                                event.id = all.getId();
                                event.color = all.getColor();
                                event.beginTime = all.getBeginTimeMillis();
                                event.endTime = all.getEndTimeMillis();
                                event.endRepeatTime = (all.getEndRepeatTimeMillis() == null ? 0
                                        : all.getEndRepeatTimeMillis());
                                event.notificationTime = (all.getNotificationTimeMillis() == null ? 0
                                        : all.getNotificationTimeMillis());
                                event.lastUpdateTime = all.getLastUpdateTimeMillis();

                                if (!TextUtils.isEmpty(all.getTitle())) {
                                    event.title = new String(Base64.decode(all.getTitle(), 0));
                                }

                                if (!TextUtils.isEmpty(all.getLocation())) {
                                    event.location = new String(Base64.decode(all.getLocation(), 0));
                                }

                                if (!TextUtils.isEmpty(all.getUrl())) {
                                    event.url = new String(Base64.decode(all.getUrl(), 0));
                                }

                                if (!TextUtils.isEmpty(all.getNote())) {
                                    event.note = new String(Base64.decode(all.getNote(), 0));
                                }

                                event.repeat = all.getRepeat();
                                events.add(event);
                                break;
                        }
                    }

                    // Close the cursor
                    all.close();

                    // Sorted so syncEvents and the list callers get the eventComparator order.
                    Collections.sort(events, eventComparator);
                }

                // Place the generated events in the bundle
                bundle.putSerializable("KEY_EVENTS", events);
            } catch (Exception e) {
                // On an exception the bundle is returned without KEY_EVENTS, which syncEvents
                // checks for.
                e.printStackTrace();
            }

            return bundle;
        }

        /**
         * Calls the callback on the main thread unless the context is gone; callback exceptions
         * are printed.
         */
        protected final void deliverResult(final Bundle result) {

            // Check if the activity context is valid
            if ((Context) contextRef.get() == null) {
                // Do nothing if the context is invalid
                return;
            }

            // Return the results if the listener is valid
            if (callback != null) {
                try {
                    callback.onResult(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the occurrences for one day in the background and returns them under KEY_EVENTS.
     */
    private static final class LoadDayEventsTask extends AsyncTask<Object, Void, Object> {

        /**
         * Reference to the original activity context.
         */
        private final WeakReference contextRef;

        /**
         * The result callback for the loaded events.
         */
        private final ResultCallback callback;

        /**
         * Constructs a new task for asynchronous loading.
         *
         * @param context
         *            The caller's context.
         * @param callback
         *            The result callback to invoke when the events have been
         *            loaded.
         */
        public LoadDayEventsTask(Context context, ResultCallback callback) {

            contextRef = new WeakReference(context);
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadDayEvents((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Bundle) result);
        }

        /**
         * Runs buildDayQuery for the given day and passes the cursor to expandEventsOnDay, which
         * closes it. A collected context returns an empty bundle.
         */
        protected final Bundle loadDayEvents(Long... millis) {

            // Create the bundle to store the results in
            final Bundle bundle = new Bundle();

            // Fetch the activity context
            final Context context = (Context) contextRef.get();
            final long dayMillis = millis[0];

            // Check if the activity context is valid
            if (context != null) {
                // Create the expanded event list
                final ArrayList events = CalendarEvents.expandEventsOnDay(
                        dayMillis,
                        buildDayQuery(dayMillis).query(context.getContentResolver()));

                // Place the generated events in the bundle
                bundle.putSerializable("KEY_EVENTS", events);
            }

            return bundle;
        }

        protected final void deliverResult(final Bundle result) {

            // Check if the activity context is valid
            if ((Context) contextRef.get() == null) {
                // Do nothing if the context is invalid
                return;
            }

            // Return the results if the callback is valid
            if (callback != null) {

                try {
                    callback.onResult(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The synchronous form of loadEventsOnDay: the query and expansion run on the calling thread,
     * and the list comes back sorted.
     */
    public static ArrayList getEventsOnDay(final Context context,
            long dayMillis) {

        // Create the expanded event list
        return CalendarEvents.expandEventsOnDay(dayMillis, buildDayQuery(dayMillis).query(context.getContentResolver()));
    }

    /**
     * The callback gets the day's occurrences under KEY_EVENTS on the main thread.
     */
    public static void loadEventsOnDay(Context context, long dayMillis,
            ResultCallback callback) {

        new LoadDayEventsTask(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{dayMillis});
    }

    /**
     * Runs on the thread pool. The callback gets every expanded occurrence under KEY_EVENTS, or a
     * bundle without that key after a failure.
     */
    public static void loadExpandedEvents(final Context context, ResultCallback callback) {

        new LoadExpandedEventsTask(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Loads all dirty, live rows as stored, without expansion.
     */
    private static final class LoadEventsTask extends AsyncTask<Object, Void, Object> {

        private final WeakReference contextRef;

        private final ResultCallback callback;

        public LoadEventsTask(Context context, ResultCallback callback) {

            contextRef = new WeakReference(context);
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAll((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Bundle) result);
        }

        /**
         * The list goes in the bundle even when the context is gone, as an empty list.
         */
        protected final Bundle loadAll(Void... events) {

            // Create the bundle to store the results in
            final Bundle bundle = new Bundle();

            // Fetch the activity context
            final Context context = (Context) contextRef.get();

            // Create the all event list
            final ArrayList eventList = new ArrayList();

            if (context != null) {
                eventList.addAll(CalendarEvents.readAllEvents(new EventQuery()
                        .isDeleted(false).and()
                        .isDirty(true)
                        .query(context.getContentResolver())));
            }

            // Place the generated events in the bundle
            bundle.putSerializable("KEY_EVENTS", eventList);

            return bundle;
        }

        protected final void deliverResult(final Bundle result) {

            if ((Context) contextRef.get() == null) {
                return;
            }

            if (callback != null) {
                try {
                    callback.onResult(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The callback gets the stored rows under KEY_EVENTS in cursor order, each with repeatDays 0.
     */
    public static void loadEventList(final Context context, ResultCallback callback) {

        new LoadEventsTask(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
