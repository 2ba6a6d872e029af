/*
 * Exercises CalendarEvents against EventProvider under Robolectric. It covers saving, changing and
 * deleting events, listing a day's occurrences of repeating events, expanding repeats into one
 * list, finding list positions, and export and import with their notifications. A listener
 * registered before each test records the added, changed and deleted callbacks in three lists the
 * assertions read. Callback-style loaders are run through result(), which drains Tasks and returns
 * the Bundle they delivered. at() builds times in the default zone, so tests that change the zone
 * restore it in finally.
 */
package me.lam.calendarplus;

import static java.util.Calendar.JANUARY;
import static java.util.Calendar.FEBRUARY;
import static java.util.Calendar.MARCH;
import static java.util.Calendar.APRIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import me.lam.calendarplus.CalendarEvents.EventData;
import provider.EventProvider;
import provider.RepeatType;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {

    /**
     * Gives export and import tests files that are removed after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so these lists start empty every time.
     */
    private final List<EventData> added = new ArrayList<>();
    private final List<EventData[]> changed = new ArrayList<>();
    private final List<EventData> deleted = new ArrayList<>();

    private final CalendarEvents.EventListener listener = new CalendarEvents.EventListener() {
        @Override
        public void onEventChanged(EventData originalEvent, EventData updatedEvent) {
            // Stores the original and updated event as a pair, so tests can read the old and new
            // values of one change.
            changed.add(new EventData[] {originalEvent, updatedEvent});
        }

        @Override
        public void onEventDeleted(EventData event) {
            deleted.add(event);
        }

        @Override
        public void onEventAdded(EventData event) {
            added.add(event);
        }
    };

    @Before
    public void listen() {
        // Pending work is drained before the listener is registered, so callbacks from work queued
        // earlier are not recorded.
        Tasks.idle();
        CalendarEvents.addListener(listener);
    }

    @After
    public void stopListening() {
        CalendarEvents.removeListener(listener);
    }

    /**
     * month is Calendar's 0-based constant. clear() zeroes minutes, seconds and milliseconds, so
     * two calls with the same arguments give equal times.
     */
    static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    static EventData event(String title, RepeatType repeat, long begin) {
        EventData event = new EventData(begin);
        event.endTime = begin + 3600000;
        event.title = title;
        event.repeat = repeat;
        return event;
    }

    /**
     * A single idle after all saves lets them finish before the caller reads the store.
     */
    static void save(EventData... events) {
        for (EventData event : events) {
            CalendarEvents.saveEvent(RuntimeEnvironment.getApplication(), event);
        }
        Tasks.idle();
    }

    private static Bundle result(Consumer<CalendarEvents.ResultCallback> call) {
        // A one-element array lets the lambda store the Bundle. It stays null if the callback has
        // not run by the end of the idle.
        Bundle[] out = new Bundle[1];
        call.accept(bundle -> out[0] = bundle);
        Tasks.idle();
        return out[0];
    }

    @SuppressWarnings("unchecked")
    static ArrayList<EventData> events(Consumer<CalendarEvents.ResultCallback> call) {
        return (ArrayList<EventData>) result(call).getSerializable("KEY_EVENTS");
    }

    static ArrayList<EventData> stored() {
        return events(callback -> CalendarEvents.loadEventList(RuntimeEnvironment.getApplication(), callback));
    }

    static List<String> titles(List<EventData> events) {
        return events.stream().map(event -> event.title).collect(Collectors.toList());
    }

    /**
     * Leaves out id and lastUpdateTime, so events re-created by import still compare equal to the
     * originals.
     */
    static String describe(EventData e) {
        return Arrays.asList(e.title, e.location, e.note, e.url, e.color, e.beginTime, e.endTime, e.endRepeatTime,
                e.notificationTime, e.repeat).toString();
    }

    static List<String> describe(List<EventData> events) {
        return events.stream().map(CalendarEventsTest::describe).collect(Collectors.toList());
    }

    /**
     * The EXTRA_TEXT of every notification posted so far, in the order the shadow returns them.
     */
    private List<String> messages() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()).collect(Collectors.toList());
    }

    @Test
    public void savesChangesAndDeletesAnEvent() {
        EventData event = event("Dentist", RepeatType.DOES_NOT_REPEAT, at(2030, JANUARY, 10, 10));
        event.location = "Main St 1";
        event.note = "bring the card";
        event.url = "http://dentist.example";
        event.color = 0xFF1E88E5;
        event.notificationTime = event.beginTime - 900000;
        save(event);
        EventData saved = added.get(0);
        // The id is assigned on the first save and is visible on the event given to onEventAdded.
        assertTrue(saved.id > 0);
        assertEquals(describe(Arrays.asList(saved)), describe(stored()));

        saved.title = "Doctor";
        saved.beginTime += 3600000;
        saved.endTime += 3600000;
        // Saving an event that already has an id counts as a change, and the listener receives the
        // old and new versions.
        save(saved);
        assertEquals("Dentist", changed.get(0)[0].title);
        assertEquals("Doctor", changed.get(0)[1].title);
        EventData reloaded = stored().get(0);
        assertEquals(Arrays.asList("Doctor", saved.beginTime, saved.endTime, "Main St 1"),
                Arrays.asList(reloaded.title, reloaded.beginTime, reloaded.endTime, reloaded.location));

        CalendarEvents.deleteEvent(app, saved.id);
        Tasks.idle();
        assertEquals(saved.id, deleted.get(0).id);
        assertEquals("Doctor", deleted.get(0).title);
        assertTrue(stored().isEmpty());
        // Queried straight from the provider: the deleted row is still there, flagged is_deleted,
        // while stored() hides it.
        try (Cursor rows = app.getContentResolver().query(EventProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(1, rows.getInt(rows.getColumnIndexOrThrow("is_deleted")));
        }
    }

    private List<String> titlesOn(long day) {
        ArrayList<EventData> events = CalendarEvents.getEventsOnDay(app, day);
        for (EventData event : events) {
            // Each occurrence comes back with its begin moved onto the asked day, so its midnight
            // must equal day.
            assertEquals(day, at(year(event.beginTime), month(event.beginTime), dayOf(event.beginTime), 0));
        }
        return titles(events);
    }

    static int year(long millis) {
        return field(millis, Calendar.YEAR);
    }

    static int month(long millis) {
        return field(millis, Calendar.MONTH);
    }

    static int dayOf(long millis) {
        return field(millis, Calendar.DAY_OF_MONTH);
    }

    static int field(long millis, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(field);
    }

    @Test
    public void listsTheOccurrencesOfADay() {
        EventData allDay = event("all day", RepeatType.DOES_NOT_REPEAT, at(2030, JANUARY, 11, 0));
        allDay.endTime = at(2030, JANUARY, 12, 0);
        EventData daily = event("daily", RepeatType.EVERY_DAY, at(2030, JANUARY, 1, 8));
        daily.endRepeatTime = at(2030, JANUARY, 5, 0);
        EventData monthly = event("monthly", RepeatType.EVERY_MONTH, at(2030, JANUARY, 10, 11));
        monthly.endRepeatTime = at(2030, MARCH, 1, 0);
        save(event("plain", RepeatType.DOES_NOT_REPEAT, at(2030, JANUARY, 10, 10)), allDay, daily,
                event("weekly", RepeatType.EVERY_WEEK, at(2030, JANUARY, 3, 9)), monthly,
                event("yearly", RepeatType.EVERY_YEAR, at(2029, JANUARY, 10, 12)),
                event("yearly in March", RepeatType.EVERY_YEAR, at(2031, MARCH, 1, 12)),
                event("on the 31st", RepeatType.EVERY_MONTH, at(2030, JANUARY, 31, 8)),
                event("leap day", RepeatType.EVERY_YEAR, at(2028, FEBRUARY, 29, 7)));

        // Occurrences are sorted by time of day: weekly 09:00, plain 10:00, monthly 11:00, yearly
        // 12:00.
        assertEquals(Arrays.asList("weekly", "plain", "monthly", "yearly"), titlesOn(at(2030, JANUARY, 10, 0)));
        assertEquals(Arrays.asList("all day"), titlesOn(at(2030, JANUARY, 11, 0)));
        // The daily repeat ends on 5 January, so 4 January shows it and 6 January shows nothing.
        assertEquals(Arrays.asList("daily"), titlesOn(at(2030, JANUARY, 4, 0)));
        assertEquals(Arrays.asList(), titlesOn(at(2030, JANUARY, 6, 0)));
        assertEquals(Arrays.asList("weekly"), titlesOn(at(2030, JANUARY, 17, 0)));
        assertEquals(Arrays.asList("monthly"), titlesOn(at(2030, FEBRUARY, 10, 0)));
        assertEquals(Arrays.asList(), titlesOn(at(2030, MARCH, 10, 0)));
        assertEquals(Arrays.asList("yearly"), titlesOn(at(2031, JANUARY, 10, 0)));
        // The yearly event starts in 2029, so no occurrence falls in the year before.
        assertEquals(Arrays.asList(), titlesOn(at(2028, JANUARY, 10, 0)));
        // a leap year moves 1 March one day further into the year
        assertEquals(Arrays.asList("yearly in March"), titlesOn(at(2032, MARCH, 1, 0)));
        // a day the month lacks falls on its last day, where the reminders are set
        assertEquals(Arrays.asList("leap day", "on the 31st", "weekly"), titlesOn(at(2030, FEBRUARY, 28, 0)));
        // 15:00 picks the same day as its midnight, so any time within a day selects the whole
        // day.
        assertEquals(Arrays.asList("weekly", "plain", "monthly", "yearly"),
                titles(events(callback -> CalendarEvents.loadEventsOnDay(app, at(2030, JANUARY, 10, 15), callback))));
    }

    @Test
    public void expandsListsAndFindsPositions() {
        EventData daily = event("daily", RepeatType.EVERY_DAY, at(2030, JANUARY, 1, 8));
        daily.endRepeatTime = at(2030, JANUARY, 5, 0);
        save(event("plain", RepeatType.DOES_NOT_REPEAT, at(2030, JANUARY, 10, 10)), daily);

        ArrayList<EventData> all = events(callback -> CalendarEvents.loadExpandedEvents(app, callback));
        // The daily event is expanded into five occurrences, 1 to 5 January, so the 5 January end
        // day is included; then comes plain.
        assertEquals(Arrays.asList("daily", "daily", "daily", "daily", "daily", "plain"), titles(all));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 10), all.stream().map(e -> dayOf(e.beginTime)).collect(Collectors.toList()));
        // The plain event on 10 January sits at index 5 after the five daily occurrences; 7
        // January has no occurrence, so no position is put in the Bundle.
        assertEquals(5, result(callback -> CalendarEvents.findPositionOnDay(app, all, at(2030, JANUARY, 10, 0), callback))
                .getInt("KEY_POSITION"));
        assertFalse(result(callback -> CalendarEvents.findPositionOnDay(app, all, at(2030, JANUARY, 7, 0), callback))
                .containsKey("KEY_POSITION"));

        ArrayList<EventData> list = stored();
        assertEquals(Arrays.asList("plain", "daily"), titles(list));
        assertEquals(0, result(callback -> CalendarEvents.findPositionByLastUpdate(app, list, System.currentTimeMillis(),
                callback)).getInt("KEY_POSITION"));
        assertFalse(result(callback -> CalendarEvents.findPositionByLastUpdate(app, list, at(2030, JANUARY, 10, 0),
                callback)).containsKey("KEY_POSITION"));
    }

    @Test
    public void aRepetitionKeepsItsDayAfterTheSpringChange() {
        TimeZone zone = TimeZone.getDefault();
        // clocks go forward on 10 March 2030 there
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            save(event("weekly", RepeatType.EVERY_WEEK, at(2030, MARCH, 6, 9)),
                    event("monthly", RepeatType.EVERY_MONTH, at(2030, JANUARY, 10, 11)));
            // The weekly event from Wednesday 6 March still falls on 13 March after the clocks
            // jump.
            assertEquals(Arrays.asList("weekly"), titlesOn(at(2030, MARCH, 13, 0)));
            // January through April each give one monthly occurrence, each still on the 10th,
            // though March 10th is a 23-hour day.
            assertEquals(Arrays.asList(10, 10, 10, 10), events(callback -> CalendarEvents.loadExpandedEvents(app, callback))
                    .stream().filter(e -> e.repeat == RepeatType.EVERY_MONTH && year(e.beginTime) == 2030 && month(e.beginTime) <= APRIL)
                    .map(e -> dayOf(e.beginTime)).collect(Collectors.toList()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void exportsAndImportsEvents() throws Exception {
        EventData weekly = event("weekly", RepeatType.EVERY_WEEK, at(2030, JANUARY, 3, 9));
        weekly.endRepeatTime = at(2030, MARCH, 1, 0);
        weekly.notificationTime = weekly.beginTime - 600000;
        weekly.color = 0xFFE53935;
        EventData plain = event("plain", RepeatType.DOES_NOT_REPEAT, at(2030, JANUARY, 10, 10));
        plain.location = "Hall";
        plain.note = "note";
        plain.url = "http://example.org";
        save(weekly, plain);
        // Export is tested with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> before = describe(stored());
        // Kept to show that import restores the stored update times rather than stamping new ones.
        List<Long> updated = stored().stream().map(e -> e.lastUpdateTime).collect(Collectors.toList());

        String file = Uri.fromFile(folder.newFile("events.calendarplus")).toString();
        CalendarEvents.exportEvents(app, file);
        Tasks.idle();
        // The success message is the only notification so far.
        assertEquals(Arrays.asList(app.getString(R.string.msg1, file)), messages());

        // Deleting the database and re-creating the provider leaves an empty store for the import
        // to fill.
        app.deleteDatabase("calendarplus.db");
        Robolectric.buildContentProvider(EventProvider.class).create("me.lam.calendarplus.provider");
        assertTrue(stored().isEmpty());
        String other = Uri.fromFile(new File(folder.getRoot(), "empty.calendarplus")).toString();
        // With no events stored, exporting posts msg_fail1 for the new path.
        CalendarEvents.exportEvents(app, other);
        Tasks.idle();
        assertTrue(messages().contains(app.getString(R.string.msg_fail1, other)));

        CalendarEvents.importEvents(app, file);
        Tasks.idle();
        assertTrue(messages().contains(app.getString(R.string.msg2, file)));
        assertEquals(before, describe(stored()));
        assertEquals(updated, stored().stream().map(e -> e.lastUpdateTime).collect(Collectors.toList()));
        // Two events came from save() and two more from the import.
        assertEquals(4, added.size());

        // Importing the path whose export failed posts msg_fail2.
        CalendarEvents.importEvents(app, other);
        Tasks.idle();
        assertTrue(messages().contains(app.getString(R.string.msg_fail2, other)));
    }

    @Test
    public void aRepeatEndsAfterItsLastDay() {
        EventData weekly = event("weekly", RepeatType.EVERY_WEEK, at(2030, JANUARY, 3, 10));
        // The end is midnight of 17 January, yet the 10:00 occurrence that day still shows, so the
        // end day is included and the next week's is not.
        weekly.endRepeatTime = at(2030, JANUARY, 17, 0);
        save(weekly);
        assertEquals(Arrays.asList("weekly"), titlesOn(at(2030, JANUARY, 17, 0)));
        assertEquals(Arrays.asList(), titlesOn(at(2030, JANUARY, 24, 0)));
        assertEquals(Arrays.asList(3, 10, 17), events(callback -> CalendarEvents.loadExpandedEvents(app, callback)).stream()
                .map(e -> dayOf(e.beginTime)).collect(Collectors.toList()));
    }

    @Test
    public void editingAnOccurrenceKeepsTheFirstDayUnlessItMoves() {
        save(event("weekly", RepeatType.EVERY_WEEK, at(2030, JANUARY, 3, 10)));
        EventData occurrence = (EventData) CalendarEvents.getEventsOnDay(app, at(2030, JANUARY, 17, 0)).get(0);
        occurrence.beginTime += 3600000;
        occurrence.endTime += 3600000;
        // Shifting the 17 January occurrence by an hour changes the time but keeps the series on
        // its first day, 3 January.
        save(occurrence);
        // The changed callback's original is the stored series starting on 3 January, not the
        // occurrence that was edited.
        assertEquals(at(2030, JANUARY, 3, 10), changed.get(0)[0].beginTime);
        assertEquals(at(2030, JANUARY, 3, 11), stored().get(0).beginTime);

        occurrence = (EventData) CalendarEvents.getEventsOnDay(app, at(2030, JANUARY, 24, 0)).get(0);
        // Moving an occurrence from Thursday to Friday changes the day, and the stored start
        // follows it to 25 January.
        occurrence.beginTime = at(2030, JANUARY, 25, 11);
        occurrence.endTime = at(2030, JANUARY, 25, 12);
        save(occurrence);
        assertEquals(at(2030, JANUARY, 25, 11), stored().get(0).beginTime);
    }

    @Test
    public void importRejectsAFileHoldingAnotherClass() throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("title", "dGl0bGU=");
        map.put("begin_time_millis", at(2030, JANUARY, 3, 10));
        map.put("end_time_millis", at(2030, JANUARY, 3, 11));
        File file = folder.newFile("list.calendarplus");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // The file holds a LinkedList of maps instead of the type export writes, so import
            // must refuse it.
            out.writeObject(new LinkedList<>(Arrays.asList(map)));
        }
        CalendarEvents.importEvents(app, Uri.fromFile(file).toString());
        Tasks.idle();
        assertTrue(messages().contains(app.getString(R.string.msg_fail2, Uri.fromFile(file).toString())));
        // On rejection no event is added and nothing reaches the store.
        assertTrue(added.isEmpty());
        assertTrue(stored().isEmpty());
    }
}
