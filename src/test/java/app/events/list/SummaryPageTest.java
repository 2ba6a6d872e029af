/*
 * Robolectric tests for MainActivity's summary page, opened as tab 2, and its two inner tabs: a
 * by-date list of every occurrence and a recently updated list of stored events. Events are saved
 * through CalendarEvents before the activity starts or while it runs. Rows are read by binding
 * each adapter position into a fresh holder, so rows off screen count too. The tests also check
 * taps that start EventActivity, restarts that keep the chosen tab, and the today action that
 * scrolls back to today's rows.
 */
package app.events.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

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
import me.lam.calendarplus.R;
import me.lam.calendarplus.Tasks;
import me.lam.calendarplus.activities.EventActivity;
import me.lam.calendarplus.activities.MainActivity;
import provider.RepeatType;

/**
 * The summary page of MainActivity with its two tabs, used as a person does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SummaryPageTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void close() {
        // Also called mid-test to restart the activity; the @After run then ends the second one.
        controller.pause().stop().destroy();
        Tasks.idle();
    }

    private static Calendar today(int addDays) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, addDays);
        return day;
    }

    /**
     * Returns the event so a test can keep using it after saving.
     */
    private static EventData save(EventData event) {
        CalendarEvents.saveEvent(RuntimeEnvironment.getApplication(), event);
        Tasks.idle();
        return event;
    }

    private static EventData event(String title, int day, int hour, RepeatType repeat) {
        // Begins hour hours after midnight of the day that lies day days from today.
        EventData event = new EventData(today(day).getTimeInMillis() + hour * 3600000L);
        event.endTime = event.beginTime + 3600000L;
        event.title = title;
        event.color = 0xFF2E7D32;
        event.repeat = repeat;
        return event;
    }

    /** Today, two other days and a weekly event from ten weeks ago to two weeks ahead. */
    private static void saveSome() {
        save(event("Dentist", 0, 10, RepeatType.DOES_NOT_REPEAT));
        save(event("Lunch", 2, 12, RepeatType.DOES_NOT_REPEAT));
        save(event("Review", -5, 15, RepeatType.DOES_NOT_REPEAT));
        EventData yoga = event("Yoga", -70, 7, RepeatType.EVERY_WEEK);
        // The end is midnight of day 14, yet expectedByDate lists a Yoga on day 14 at 7:00, so an
        // occurrence on the end day is expected.
        yoga.endRepeatTime = today(14).getTimeInMillis();
        save(yoga);
    }

    private void startOnSummaryPage() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Tasks.idle();
        activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        // Lets the switch to tab 2, the summary page, settle before tests read it.
        Tasks.idle();
    }

    private CalendarSummaryFragment summary() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CalendarSummaryFragment) {
                return (CalendarSummaryFragment) fragment;
            }
        }
        throw new AssertionError("no summary page");
    }

    private View tab(Class<? extends Fragment> type) {
        // The two list tabs are child fragments of the summary page.
        for (Fragment fragment : summary().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private RecyclerView list(Class<? extends Fragment> type) {
        return tab(type).findViewById(android.R.id.custom);
    }

    /** Each row as the list binds it: "date header | title" or "title | updated". */
    private List<String> rows(Class<? extends Fragment> type) {
        RecyclerView list = list(type);
        List<String> rows = new ArrayList<>();
        // A hidden list counts as no rows, as when nothing is saved.
        if (list.getVisibility() != View.VISIBLE) {
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is bound into a new holder of view type 0, so all rows are read, not
            // only those laid out.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            TextView header = holder.itemView.findViewById(android.R.id.custom);
            TextView hint = holder.itemView.findViewById(android.R.id.hint);
            String title = ((TextView) holder.itemView.findViewById(android.R.id.title)).getText().toString();
            // A hint marks a recently updated row; otherwise a visible header marks the first row
            // of a date.
            rows.add(hint != null ? title + " | " + hint.getText()
                    : header.getVisibility() == View.VISIBLE ? header.getText() + " | " + title : title);
        }
        return rows;
    }

    private static String header(int day) {
        return DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), today(day).getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
    }

    /** The by-date rows of saveSome, and the index of today's first one. */
    private static List<String> expectedByDate() {
        // TreeMap keeps day offsets ascending. Yoga is added first on each of its days, so on day
        // 0 it precedes Dentist, as 7:00 precedes 10:00.
        TreeMap<Integer, List<String>> days = new TreeMap<>();
        for (int day = -70; day <= 14; day += 7) {
            days.computeIfAbsent(day, d -> new ArrayList<>()).add("Yoga");
        }
        days.computeIfAbsent(-5, d -> new ArrayList<>()).add("Review");
        days.computeIfAbsent(0, d -> new ArrayList<>()).add("Dentist");
        days.computeIfAbsent(2, d -> new ArrayList<>()).add("Lunch");
        List<String> rows = new ArrayList<>();
        days.forEach((day, titles) -> {
            // Only a date's first row carries its header.
            rows.add(header(day) + " | " + titles.get(0));
            rows.addAll(titles.subList(1, titles.size()));
        });
        return rows;
    }

    private boolean todaysFirstRowShownAfterScrolling() {
        // The 15 dates are -70 to -7 in steps of 7, then -5, 0, 2, 7 and 14. Eleven header rows
        // come before today's, so position is 11.
        int position = expectedByDate().indexOf(header(0) + " | Yoga");
        LinearLayoutManager layout = (LinearLayoutManager) list(DayEventsFragment.class).getLayoutManager();
        // A first visible position above 0 shows the list moved off the top; the range check shows
        // today's first row on screen.
        return layout.findFirstVisibleItemPosition() > 0 && layout.findFirstVisibleItemPosition() <= position
                && position <= layout.findLastVisibleItemPosition();
    }

    private boolean todayShown() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.action_today).isVisible();
    }

    @Test
    public void byDateListsEveryOccurrenceUnderItsDateAndScrollsToToday() {
        startOnSummaryPage();
        assertEquals(activity.getString(R.string.event_summary), String.valueOf(activity.getSupportActionBar().getTitle()));
        // With nothing saved, the empty view shows and the list is hidden.
        assertEquals(View.VISIBLE, tab(DayEventsFragment.class).findViewById(android.R.id.empty).getVisibility());
        assertEquals(List.of(), rows(DayEventsFragment.class));
        close();

        saveSome();
        startOnSummaryPage();
        assertEquals(View.GONE, tab(DayEventsFragment.class).findViewById(android.R.id.empty).getVisibility());
        assertEquals(expectedByDate(), rows(DayEventsFragment.class));
        assertTrue(todaysFirstRowShownAfterScrolling());
    }

    @Test
    public void recentlyUpdatedListsStoredEventsWithTheirUpdateTimeAndTheTabIsKept() {
        saveSome();
        startOnSummaryPage();
        TabLayout tabs = summary().getView().findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        Tasks.idle();

        List<String> rows = rows(UpcomingEventsFragment.class);
        // Four rows, because the weekly event is one stored event however many days it covers.
        assertEquals(4, rows.size());
        for (String title : List.of("Dentist", "Lunch", "Review", "Yoga")) {
            // Update times are relative and recent, e.g. "Dentist | 5 seconds ago".
            assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.matches(title + " \\| \\d+ (second|minute)s? ago")));
        }

        close();
        startOnSummaryPage();
        ViewPager tabPager = summary().getView().findViewById(android.R.id.custom);
        // Tab 1, chosen before the restart, is still selected.
        assertEquals(1, tabPager.getCurrentItem());
    }

    @Test
    public void tappingARowOpensItAndAddingChangingOrDeletingRefreshesBothLists() {
        save(event("Dentist", 0, 10, RepeatType.DOES_NOT_REPEAT));
        startOnSummaryPage();

        list(DayEventsFragment.class).getChildAt(0).findViewById(R.id.container).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());
        EventData dentist = (EventData) intent.getSerializableExtra(EventData.class.getName());
        assertEquals("Dentist", dentist.title);

        // Saved while the page is open, the event appears without a restart.
        save(event("Lunch", 1, 12, RepeatType.DOES_NOT_REPEAT));
        assertEquals(List.of(header(0) + " | Dentist", header(1) + " | Lunch"), rows(DayEventsFragment.class));
        assertEquals(2, rows(UpcomingEventsFragment.class).size());

        // The test expects row 0 to be Dentist, since the renamed event has to be the day-0 one.
        list(UpcomingEventsFragment.class).getChildAt(0).performClick();
        dentist = (EventData) shadowOf(activity).getNextStartedActivity().getSerializableExtra(EventData.class.getName());
        dentist.title = "Dentist at 11";
        // One hour later, 10:00 to 11:00, on the same day.
        dentist.beginTime += 3600000L;
        dentist.endTime += 3600000L;
        save(dentist);
        assertEquals(List.of(header(0) + " | Dentist at 11", header(1) + " | Lunch"), rows(DayEventsFragment.class));
        // The edited event moves to the top of the updated list.
        assertTrue(rows(UpcomingEventsFragment.class).toString(), rows(UpcomingEventsFragment.class).get(0).startsWith("Dentist at 11 | "));

        CalendarEvents.deleteEvent(activity, dentist.id);
        Tasks.idle();
        assertEquals(List.of(header(1) + " | Lunch"), rows(DayEventsFragment.class));
        assertEquals(1, rows(UpcomingEventsFragment.class).size());
    }

    @Test
    public void todayActionScrollsTheListBackToToday() {
        saveSome();
        startOnSummaryPage();
        assertTrue(todayShown());
        // Scrolls to the top first so the today action has a scroll to make.
        list(DayEventsFragment.class).scrollToPosition(0);
        Tasks.idle();
        assertEquals(0, ((LinearLayoutManager) list(DayEventsFragment.class).getLayoutManager()).findFirstVisibleItemPosition());

        shadowOf(activity).clickMenuItem(R.id.action_today);
        // Two seconds let the list's scroll run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Tasks.idle();
        assertTrue(todaysFirstRowShownAfterScrolling());
    }
}
