/*
 * Drives MainActivity on its week tab the way a user would and checks the action bar title and the
 * rows the visible week page draws. Each test first saves events through CalendarEvents, then
 * starts the activity with startOnWeekPage() or by hand, so close() always has a controller to
 * shut down. The tests then compare what days() reads off the screen with strings built by row(),
 * time() and title(). Those expected strings are made from the same default locale and time zone
 * as the screen. Tasks.idle() follows every save, tab change and swipe, so background work has
 * finished before anything is asserted.
 */
package app.events.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.CalendarEvents.EventData;
import me.lam.calendarplus.CalendarPlusApplication;
import me.lam.calendarplus.R;
import me.lam.calendarplus.Tasks;
import me.lam.calendarplus.activities.EventActivity;
import me.lam.calendarplus.activities.MainActivity;
import provider.RepeatType;

/**
 * The week page of MainActivity, used as a person does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeekPageTest {

    /**
     * Assigned by each test when it starts the activity; close() dereferences it, so every test
     * must start one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs the activity through its end of life and then drains queued tasks, so work from this
     * test cannot reach the next one.
     */
    @After
    public void close() {
        controller.pause().stop().destroy();
        Tasks.idle();
    }

    /** Midnight of the Sunday of this week, moved by the given days. */
    private static Calendar sunday(int addDays) {
        // Reads the default time zone at call time, so after aPickedDayShowsItsOwnWeek changes the
        // zone, later calls use the new zone.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Midnight is set first, then the date steps back to Sunday and forward by addDays. On a
        // Wednesday (DAY_OF_WEEK 4), addDays 0 adds 1 - 4 = -3 days and lands on Sunday; addDays 3
        // adds 0 and stays on Wednesday.
        day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK) + addDays);
        return day;
    }

    /**
     * The start is midnight plus whole hours of milliseconds, the same sum time() formats, so
     * expected and shown times agree. The idle lets the store finish before the activity reads it.
     */
    private static EventData save(String title, Calendar day, int hour, long length, RepeatType repeat) {
        EventData event = new EventData(day.getTimeInMillis() + hour * 3600000L);
        event.endTime = event.beginTime + length;
        event.title = title;
        event.color = 0xFF2E7D32;
        event.repeat = repeat;
        CalendarEvents.saveEvent(RuntimeEnvironment.getApplication(), event);
        Tasks.idle();
        return event;
    }

    private void startOnWeekPage() {
        // setup() opens the activity on its default tab; the week page appears only once tab 1 is
        // selected.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Tasks.idle();
        activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        Tasks.idle();
    }

    /**
     * Takes the first WeekPagerFragment found among the activity's fragments and fails the test if
     * there is none.
     */
    private WeekPagerFragment weekPage() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WeekPagerFragment) {
                return (WeekPagerFragment) fragment;
            }
        }
        throw new AssertionError("no week page");
    }

    /** The day rows of the week shown. */
    private RecyclerView shownWeek() {
        // The pager keeps neighbouring weeks alive as child fragments; only the current page has
        // its user-visible hint set, and its root view is the list of day rows.
        for (Fragment fragment : weekPage().getChildFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return (RecyclerView) fragment.getView();
            }
        }
        throw new AssertionError("no week shown");
    }

    /** "number weekday: event, event" for each row. */
    private List<String> days() {
        // Reads only rows attached as child views, so the seven-row checks depend on all seven
        // fitting in the configured screen size.
        RecyclerView week = shownWeek();
        List<String> days = new ArrayList<>();
        for (int i = 0; i < week.getChildCount(); i++) {
            View row = week.getChildAt(i);
            StringBuilder day = new StringBuilder(text(row, R.id.day_number) + " " + text(row, R.id.day_name) + ":");
            RecyclerView events = row.findViewById(R.id.day_event_list);
            for (int j = 0; j < events.getChildCount(); j++) {
                // The first event follows the colon after a space and later ones after ", ". text1
                // holds the time or all-day label and text2 the title, matching the layout row()
                // expects.
                day.append(j == 0 ? " " : ", ").append(text(events.getChildAt(j), android.R.id.text1))
                        .append(" ").append(text(events.getChildAt(j), android.R.id.text2));
            }
            days.add(day.toString());
        }
        return days;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * With no events the result ends at the colon with no trailing space, as days() gives for an
     * empty row. For example, "12 Wed:".
     */
    private static String row(Calendar day, String... events) {
        String text = day.get(Calendar.DAY_OF_MONTH) + " "
                + day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + ":";
        return events.length == 0 ? text : text + " " + String.join(", ", events);
    }

    /**
     * For a week running from 28 December to 3 January, the years differ and both ends get the
     * full date; otherwise Saturday is formatted without its year.
     */
    private static String title(Calendar sunday) {
        Calendar saturday = (Calendar) sunday.clone();
        saturday.add(Calendar.DAY_OF_MONTH, 6);
        // the year is left off the end only when both ends fall in one year
        return DateFormat.getDateInstance().format(sunday.getTime()) + " - "
                + (sunday.get(Calendar.YEAR) != saturday.get(Calendar.YEAR) ? DateFormat.getDateInstance().format(saturday.getTime())
                : DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), saturday.getTimeInMillis(), DateUtils.FORMAT_NO_YEAR));
    }

    private static String time(Calendar day, int hour) {
        return DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), day.getTimeInMillis() + hour * 3600000L, DateUtils.FORMAT_SHOW_TIME);
    }

    @Test
    public void showsThisWeeksDaysWithTheirEventsFromSunday() {
        Calendar today = Calendar.getInstance();
        // 0 for Sunday through 6 for Saturday, matching both sunday() offsets and row positions.
        int todayIndex = today.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        save("Dentist", sunday(todayIndex), 9, 3600000L, RepeatType.DOES_NOT_REPEAT);
        // Starts at Wednesday midnight and lasts exactly 86400000 ms, which the page shows with
        // the all-day label instead of a time.
        save("Holiday", sunday(3), 0, 86400000L, RepeatType.DOES_NOT_REPEAT);
        startOnWeekPage();

        assertEquals(title(sunday(0)), String.valueOf(activity.getSupportActionBar().getTitle()));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            List<String> events = new ArrayList<>();
            // The all-day entry is added before Dentist, so if today is Wednesday the expected row
            // lists it first, as the page does.
            if (i == 3) {
                events.add(activity.getString(R.string.event_all_day) + " Holiday");
            }
            if (i == todayIndex) {
                events.add(time(sunday(i), 9) + " Dentist");
            }
            expected.add(row(sunday(i), events.toArray(new String[0])));
        }
        assertEquals(expected, days());

        RecyclerView week = shownWeek();
        for (int i = 0; i < 7; i++) {
            View row = week.getChildAt(i);
            // Sunday and Saturday use the same colour for number and name, while weekdays use
            // separate colours for the two.
            int color = i == 0 ? R.color.text_sunday : i == 6 ? R.color.text_saturday : R.color.text_weekday_number;
            assertEquals(ContextCompat.getColor(activity, color), ((TextView) row.findViewById(R.id.day_number)).getCurrentTextColor());
            color = i == 0 ? R.color.text_sunday : i == 6 ? R.color.text_saturday : R.color.text_weekday_name;
            assertEquals(ContextCompat.getColor(activity, color), ((TextView) row.findViewById(R.id.day_name)).getCurrentTextColor());
            // Days other than today keep the marker INVISIBLE rather than GONE.
            assertEquals(i == todayIndex ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.today_marker).getVisibility());
        }
    }

    @Test
    public void swipingShowsTheNextWeekWithItsEventsAndEachRepetition() {
        // A daily 30-minute event from this Sunday, so every day of next week should show it.
        save("Stretch", sunday(0), 7, 1800000L, RepeatType.EVERY_DAY);
        // sunday(9) is next week's Tuesday, row index 2 once swiped.
        save("Meeting", sunday(9), 14, 3600000L, RepeatType.DOES_NOT_REPEAT);
        startOnWeekPage();

        // The pager is looked up by android.R.id.custom inside the week page's view.
        swipeToNext((ViewPager) weekPage().getView().findViewById(android.R.id.custom));

        assertEquals(title(sunday(7)), String.valueOf(activity.getSupportActionBar().getTitle()));
        List<String> expected = new ArrayList<>();
        for (int i = 7; i < 14; i++) {
            String stretch = time(sunday(i), 7) + " Stretch";
            // On Tuesday the 07:00 Stretch comes before the 14:00 Meeting, so the expected row
            // lists them in time order.
            expected.add(i == 9 ? row(sunday(i), stretch, time(sunday(i), 14) + " Meeting") : row(sunday(i), stretch));
        }
        assertEquals(expected, days());
    }

    @Test
    public void tappingAnEventOpensItAndSavingOrDeletingRefreshesTheWeek() {
        save("Dentist", sunday(2), 9, 3600000L, RepeatType.DOES_NOT_REPEAT);
        startOnWeekPage();

        // Row 2 is Tuesday; its only event is Dentist.
        RecyclerView events = shownWeek().getChildAt(2).findViewById(R.id.day_event_list);
        events.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());
        // The opened event travels as a Serializable extra keyed by the EventData class name, and
        // carries the stored id used for the delete below.
        EventData opened = (EventData) intent.getSerializableExtra(EventData.class.getName());
        assertEquals("Dentist", opened.title);

        save("Lunch", sunday(4), 12, 3600000L, RepeatType.DOES_NOT_REPEAT);
        // The activity is not restarted, so this shows the shown week updating itself when an
        // event is saved elsewhere.
        assertEquals(row(sunday(4), time(sunday(4), 12) + " Lunch"), days().get(4));

        CalendarEvents.deleteEvent(activity, opened.id);
        Tasks.idle();
        assertEquals(row(sunday(2)), days().get(2));
    }

    @Test
    public void aPickedDayShowsItsOwnWeek() {
        // The default zone is replaced for this test and restored in finally, so other tests keep
        // the machine's zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // the spring change on the side of today that no autumn change comes between
            ZoneRules rules = ZoneId.of("America/New_York").getRules();
            ZoneOffsetTransition change = rules.nextTransition(Instant.now());
            int weeks = 1;
            // If the next change is not a gap it is the autumn one, so the spring change lies
            // behind today. Then the previous transition is taken, and the week beside it is taken
            // on the earlier side.
            if (!change.isGap()) {
                change = rules.previousTransition(Instant.now());
                weeks = -1;
            }
            // The local date just before the change is the day clocks jump.
            LocalDate changeDay = change.getDateTimeBefore().toLocalDate();
            Calendar weekAcross = sunday(0);
            // Starts from a midnight Calendar and sets the change day plus or minus seven days.
            // Calendar rolls an overflowing day into the next month, so a day of 33 becomes an
            // early date of the following month.
            weekAcross.set(changeDay.getYear(), changeDay.getMonthValue() - 1, changeDay.getDayOfMonth() + 7 * weeks);
            // Snaps back to that week's Sunday, as sunday() does.
            weekAcross.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - weekAcross.get(Calendar.DAY_OF_WEEK));
            // Started by hand, not with startOnWeekPage(), so the date can be picked before the
            // week tab opens.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            Tasks.idle();
            activity = controller.get();

            // a Wednesday picked while the month page shows
            Calendar picked = (Calendar) weekAcross.clone();
            picked.add(Calendar.DAY_OF_MONTH, 3);
            // Set before switching tabs, so the week page must open on the picked week, not the
            // current one.
            CalendarPlusApplication.getInstance().setSelectedDate(picked);
            ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
            Tasks.idle();
            assertEquals(title(weekAcross), String.valueOf(activity.getSupportActionBar().getTitle()));
            // the week of the change itself still ends on its Saturday
            weekAcross.add(Calendar.DAY_OF_MONTH, -7 * weeks);
            picked = (Calendar) weekAcross.clone();
            picked.add(Calendar.DAY_OF_MONTH, 3);
            CalendarPlusApplication.getInstance().setSelectedDate(picked);
            Tasks.idle();
            assertEquals(title(weekAcross), String.valueOf(activity.getSupportActionBar().getTitle()));

            // a Thursday two weeks back, picked while the week page shows
            CalendarPlusApplication.getInstance().setSelectedDate(sunday(-10));
            Tasks.idle();
            assertEquals(title(sunday(-14)), String.valueOf(activity.getSupportActionBar().getTitle()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Drags the pager half a page on and lets go, as a finger does. */
    private static void swipeToNext(ViewPager pager) {
        // Ten steps of a twentieth of the width drag half a page toward the next week. The
        // negative sign moves content left, as a finger swiping forward does.
        pager.beginFakeDrag();
        for (int step = 0; step < 10; step++) {
            pager.fakeDragBy(-pager.getWidth() / 20f);
        }
        pager.endFakeDrag();
        // Advances the main looper by a second so the settling animation after release can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Called directly so the scroller reaches its end and the pager settles on the new page
        // before rows are read.
        pager.computeScroll();
        pager.computeScroll();
        Tasks.idle();
    }
}
