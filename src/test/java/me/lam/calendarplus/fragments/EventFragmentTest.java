/*
 * Tests EventActivity, the screen that shows one event. Each test saves events through
 * CalendarEvents, reads the stored copy back from the day's list, and opens EventActivity with
 * that copy as an extra keyed by EventData's class name, then checks the texts and visibility of
 * its rows. Every opened controller is kept in `opened`, so close() pauses, stops and destroys
 * each one after the test. Times are fixed days in June 2030 in local time, so the weekdays and
 * dates in the assertions do not depend on the run date.
 */
package me.lam.calendarplus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.CalendarEvents.EventData;
import me.lam.calendarplus.R;
import me.lam.calendarplus.Tasks;
import me.lam.calendarplus.activities.EventActivity;
import provider.RepeatType;

@RunWith(RobolectricTestRunner.class)
public class EventFragmentTest {

    /**
     * The Context for saving and reading events and for building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<EventActivity>> opened = new ArrayList<>();

    @Before
    public void settle() {
        Tasks.idle();
    }

    @After
    public void close() {
        for (ActivityController<EventActivity> controller : opened) {
            // Driven through the rest of the lifecycle, so no activity stays running into the next
            // test.
            controller.pause().stop().destroy();
        }
    }

    private static long at(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so seconds and milliseconds are 0; at(5, 10) is June 5
        // 2030 10:00 and at(6, 0) is that day's midnight.
        calendar.clear();
        calendar.set(2030, Calendar.JUNE, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    /** Saves the event and returns it as the day's list hands it on: the stored occurrence. */
    private EventData save(String title, long begin, long end) {
        // Only times, title, color and repeat are set here, which the assertions show as "No
        // reminder" and "-" rows.
        EventData event = new EventData(begin);
        event.endTime = end;
        event.title = title;
        event.color = 0xFF3949AB;
        event.repeat = RepeatType.DOES_NOT_REPEAT;
        return save(event);
    }

    private EventData save(EventData event) {
        CalendarEvents.saveEvent(app, event);
        Tasks.idle();
        // The copy from getEventsOnDay is what the day list would pass on, with whatever the store
        // adds; the first event on that day with the same title is returned, or null when none
        // matches.
        for (Object stored : CalendarEvents.getEventsOnDay(app, event.beginTime)) {
            if (((EventData) stored).title.equals(event.title)) {
                return (EventData) stored;
            }
        }
        return null;
    }

    private EventActivity open(EventData event) {
        // The key is EventData's class name; the editor test reads its extra under the same key.
        Intent intent = new Intent(app, EventActivity.class).putExtra(EventData.class.getName(), event);
        ActivityController<EventActivity> controller = Robolectric.buildActivity(EventActivity.class, intent).setup();
        // Recorded before idling, so close() destroys it even if a later step fails.
        opened.add(controller);
        Tasks.idle();
        return controller.get();
    }

    private static String text(EventActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Order: action-bar title, reminder, repetition, location, URL, notes; tests compare whole
     * lists in this order.
     */
    private static List<String> fields(EventActivity activity) {
        return Arrays.asList(activity.getSupportActionBar().getTitle().toString(), text(activity, R.id.reminder_text),
                text(activity, R.id.repetition_text), text(activity, R.id.location_text), text(activity, R.id.url_text),
                text(activity, R.id.notes_text));
    }

    /**
     * isShown is true only when the view and each of its ancestors are visible.
     */
    private static boolean shown(EventActivity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void showsTimedAllDayAndRepeatingEvents() {
        EventData timed = new EventData(at(5, 10));
        timed.endTime = at(5, 11);
        timed.title = "Dentist";
        // 15 * 60000 ms is fifteen minutes before the start, shown as "15 minutes before".
        timed.notificationTime = at(5, 10) - 15 * 60000;
        timed.repeat = RepeatType.DOES_NOT_REPEAT;
        timed.location = "Main St 1";
        timed.url = "http://dentist.example";
        timed.note = "Bring the card";
        EventActivity activity = open(save(timed));
        assertEquals(Arrays.asList("Dentist", "15 minutes before", "Does not repeat", "Main St 1",
                "http://dentist.example", "Bring the card"), fields(activity));
        assertEquals("Wednesday, June 5, 2030", text(activity, R.id.date_text));
        // The time formatter may put a narrow no-break space before AM or PM; it is replaced with
        // a plain space before comparing.
        assertEquals(Arrays.asList("10:00 AM", "11:00 AM"), Arrays.asList(text(activity, R.id.from_text).replace('\u202f', ' '),
                text(activity, R.id.to_text).replace('\u202f', ' ')));
        assertFalse(shown(activity, R.id.all_day_text));
        assertFalse(shown(activity, R.id.repetition_end_row));

        // Midnight June 6 to midnight June 7 is shown as all-day: the all-day text carries the
        // date while the timed date row is hidden, and unset fields show "-".
        activity = open(save("Holiday", at(6, 0), at(7, 0)));
        assertEquals(Arrays.asList("Holiday", "No reminder", "Does not repeat", "-", "-", "-"), fields(activity));
        assertEquals("Thursday, June 6, 2030", text(activity, R.id.all_day_text));
        assertFalse(shown(activity, R.id.date_text));
        assertTrue(shown(activity, R.id.all_day_text));

        EventData weekly = new EventData(at(7, 9));
        weekly.endTime = at(7, 10);
        weekly.title = "Choir";
        // A reminder at 9:00 the day before a 9:00 start is 24 hours earlier, shown as "1 day
        // before".
        weekly.notificationTime = at(6, 9);
        weekly.repeat = RepeatType.EVERY_WEEK;
        // The repeat end date gets its own row, which stays hidden for the non-repeating event
        // above.
        weekly.endRepeatTime = at(28, 0);
        activity = open(save(weekly));
        assertEquals(Arrays.asList("Choir", "1 day before", "Every week", "-", "-", "-"), fields(activity));
        assertTrue(shown(activity, R.id.repetition_end_row));
        assertEquals("Friday, June 28, 2030", text(activity, R.id.repetition_end_text));
    }

    @Test
    public void keepsItsEventWhenRecreatedAndFollowsANewIntent() {
        open(save("Dentist", at(5, 10), at(5, 11)));
        // recreate() returns a controller over a new instance; the title shows the event survives
        // recreation.
        ActivityController<EventActivity> controller = opened.get(0).recreate();
        assertEquals("Dentist", fields(controller.get()).get(0));

        // A new intent carrying another event must switch the open screen to that event.
        controller.newIntent(new Intent(app, EventActivity.class).putExtra(EventData.class.getName(),
                save("Holiday", at(6, 0), at(7, 0))));
        Tasks.idle();
        assertEquals(Arrays.asList("Holiday", "Thursday, June 6, 2030"),
                Arrays.asList(fields(controller.get()).get(0), text(controller.get(), R.id.all_day_text)));
    }

    @Test
    public void editOpensTheEditorAndShowsTheSavedValues() {
        EventActivity activity = open(save("Dentist", at(5, 10), at(5, 11)));
        // as on a device: starting an activity the manifest does not declare fails
        shadowOf(app).checkActivities(true);
        // The edit entry is clicked as a view; the intent it starts must name the editor by class
        // and carry the event under the same key.
        activity.findViewById(R.id.menu_edit_event).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(app, "me.lam.calendarplus.activities.CreateOrEditEventActivity"), editor.getComponent());
        EventData edited = (EventData) editor.getSerializableExtra(EventData.class.getName());
        assertEquals("Dentist", edited.title);

        edited.title = "Doctor";
        edited.location = "High St 2";
        // Saving the edited copy while the screen stays open must refresh it without reopening.
        CalendarEvents.saveEvent(app, edited);
        Tasks.idle();
        assertEquals(Arrays.asList("Doctor", "No reminder", "Does not repeat", "High St 2", "-", "-"), fields(activity));
    }

    @Test
    public void deleteAsksFirst() {
        EventData event = save("Dentist", at(5, 10), at(5, 11));
        EventActivity activity = open(event);
        activity.findViewById(R.id.menu_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete this event?", shadowOf(dialog).getMessage().toString());
        // Cancelling keeps both the screen and the stored event; only the positive button deletes
        // and finishes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Tasks.idle();
        assertFalse(activity.isFinishing());
        assertEquals(1, CalendarEvents.getEventsOnDay(app, event.beginTime).size());

        activity.findViewById(R.id.menu_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Tasks.idle();
        assertTrue(activity.isFinishing());
        assertTrue(CalendarEvents.getEventsOnDay(app, event.beginTime).isEmpty());
    }

    @Test
    public void locationOpensTheMapsAppOnlyWhenInstalled() {
        EventData event = new EventData(at(5, 10));
        event.endTime = at(5, 11);
        event.title = "Dentist";
        event.repeat = RepeatType.DOES_NOT_REPEAT;
        event.location = "Main St 1";
        event = save(event);
        // With no app for geo links, the row is not clickable.
        assertFalse(open(event).findViewById(R.id.location_row).isClickable());

        // Registers an activity whose filter takes ACTION_VIEW with the default category on geo
        // data; a new screen is opened afterward, since the first was built before it existed.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.apps.maps.MapsActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
        EventActivity activity = open(event);
        View row = activity.findViewById(R.id.location_row);
        assertTrue(row.isClickable());
        row.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The location is URL-encoded into the geo query, a space becoming %20, and the intent is
        // pinned to the package registered above.
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "geo:0,0?q=Main%20St%201", "com.google.android.apps.maps"),
                Arrays.asList(intent.getAction(), intent.getDataString(), intent.getPackage()));
    }
}
