/*
 * Drives CreateOrEditEventActivity the way a person would, typing into fields, opening picker
 * dialogs by clicking their rows and pressing the done menu item. It then reads the saved events
 * back through CalendarEvents.loadEventList. Each activity built through open is recorded and
 * paused, stopped and destroyed after the test. UI steps only idle the main looper, which is
 * enough for dialogs and fragment transactions, while done and the event loads call Tasks.idle
 * because saving and loading run in the background. Dates come from at(), with zero-based months
 * and no seconds, so they can be compared to stored times exactly.
 */
package me.lam.calendarplus.activities;

import static java.util.Calendar.FEBRUARY;
import static java.util.Calendar.JANUARY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.borax12.materialdaterangepicker.time.BetterRadialPickerLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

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
import org.robolectric.shadows.ShadowAlarmManager;

import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.CalendarEvents.EventData;
import me.lam.calendarplus.CalendarPlusBroadcastReceiver;
import me.lam.calendarplus.CalendarPlusIntentService;
import me.lam.calendarplus.R;
import me.lam.calendarplus.Tasks;
import provider.RepeatType;

/** The editor as a person fills it in: the form, its pickers and the done action. */
@RunWith(RobolectricTestRunner.class)
public class CreateOrEditEventActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers to tear down in close(); an activity built outside open must be destroyed by its
     * own test.
     */
    private final List<ActivityController<CreateOrEditEventActivity>> opened = new ArrayList<>();

    @Before
    public void settle() {
        // Starts queuing AsyncTasks and waits out the application's startup work before any test
        // step.
        Tasks.idle();
    }

    @After
    public void close() {
        // Each recorded activity goes through pause, stop and destroy, so none stays alive into
        // the next test.
        for (ActivityController<CreateOrEditEventActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * clear() zeroes the seconds, milliseconds and every other field first. at(2030, JANUARY, 10,
     * 9, 30) is 10 January 2030 at 09:30:00.000 local time, and the month is zero-based, as the
     * Calendar constants are.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * Passes the event as a serializable extra under its class name, runs the activity through
     * create, start and resume, and records the controller for close().
     */
    private CreateOrEditEventActivity open(EventData event) {
        Intent intent = new Intent(app, CreateOrEditEventActivity.class).putExtra(EventData.class.getName(), event);
        opened.add(Robolectric.buildActivity(CreateOrEditEventActivity.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the row, then idles so the dialog's fragment transaction is committed. The dialog is
     * looked up by tag among the children of the fragment in fragment_container; a tag that is not
     * there gives null.
     */
    private static DialogFragment tap(CreateOrEditEventActivity activity, int id, String dialogTag) {
        activity.findViewById(id).performClick();
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentByTag(dialogTag);
    }

    private static void type(CreateOrEditEventActivity activity, int id, String text) {
        activity.<EditText>findViewById(id).setText(text);
    }

    private static String text(CreateOrEditEventActivity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    /** Taps the picker row that reads the given text. */
    private static void choose(CreateOrEditEventActivity activity, int id, String dialogTag, String row) {
        // Scans the list from the top until a row reads exactly that text.
        ListView list = ((AlertDialog) tap(activity, id, dialogTag).getDialog()).getListView();
        int position = 0;
        while (!row.equals(list.getItemAtPosition(position))) {
            position++;
        }
        // Clicks with a fresh row view, the position doubling as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void pickDate(CreateOrEditEventActivity activity, int id, String dialogTag, int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) tap(activity, id, dialogTag);
        // Sets the picker's day, with a zero-based month, and then presses its OK button to commit
        // the choice to the form.
        picker.onDayOfMonthSelected(year, month, day);
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
    }

    private static void pickTimes(CreateOrEditEventActivity activity, int hour, int minute, int hourEnd, int minuteEnd) {
        // The start and end times share one dialog opened from date_area.
        AlertDialog dialog = (AlertDialog) tap(activity, R.id.date_area, "BetterTimePickerDialog").getDialog();
        ViewGroup layout = (ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom);
        // Descends through the first children of the custom view until it reaches
        // BetterRadialPickerLayout, whose first and second children are the start and end pickers.
        while (!(layout instanceof BetterRadialPickerLayout)) {
            layout = (ViewGroup) layout.getChildAt(0);
        }
        TimePicker start = (TimePicker) layout.getChildAt(0);
        TimePicker end = (TimePicker) layout.getChildAt(1);
        start.setHour(hour);
        start.setMinute(minute);
        end.setHour(hourEnd);
        end.setMinute(minuteEnd);
        // The times reach the form only through the positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void done(CreateOrEditEventActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.done);
        // Saving runs in the background, so Tasks.idle must finish it before anything is read
        // back.
        Tasks.idle();
    }

    @SuppressWarnings("unchecked")
    private ArrayList<EventData> stored() {
        // A one-slot array lets the callback store the bundle; Tasks.idle runs the load so the
        // slot is filled before KEY_EVENTS is read.
        Bundle[] result = new Bundle[1];
        CalendarEvents.loadEventList(app, bundle -> result[0] = bundle);
        Tasks.idle();
        return (ArrayList<EventData>) result[0].getSerializable("KEY_EVENTS");
    }

    /**
     * The fields a person can set, in a fixed order, leaving out the id, so a stored event can be
     * compared with an expected list.
     */
    private static List<Object> values(EventData e) {
        return Arrays.asList(e.title, e.color, e.beginTime, e.endTime, e.notificationTime, e.location, e.note, e.url,
                e.repeat, e.endRepeatTime);
    }

    @Test
    public void createsAnEventWithThePickedValues() {
        // Starts from midnight of 10 January 2030, so the picked times fall on that day.
        CreateOrEditEventActivity activity = open(new EventData(at(2030, JANUARY, 10, 0, 0)));
        type(activity, R.id.title_edit, "Dentist");
        choose(activity, R.id.color_icon, "EventColorPickerDialogFragment", "Tomato");
        pickTimes(activity, 9, 30, 10, 45);
        // With a 9:30 start, this sets the reminder to 9:15, as checked below.
        choose(activity, R.id.notification_area, "EventNotificationPickerDialogFragment", "15 minutes before");
        type(activity, R.id.location_edit, "Main St 1");
        type(activity, R.id.note_edit, "bring the card");
        type(activity, R.id.url_edit, "http://dentist.example");
        done(activity);

        ArrayList<EventData> events = stored();
        assertEquals(1, events.size());
        // The colour is stored as the resolved colour value, and an event that does not repeat has
        // endRepeatTime 0.
        assertEquals(Arrays.asList("Dentist", app.getColor(R.color.event_tomato), at(2030, JANUARY, 10, 9, 30),
                at(2030, JANUARY, 10, 10, 45), at(2030, JANUARY, 10, 9, 15), "Main St 1", "bring the card",
                "http://dentist.example", RepeatType.DOES_NOT_REPEAT, 0L), values(events.get(0)));
        // A successful save closes the editor.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesAnAllDayWeeklyEventUntilThePickedEndAndRefusesAnEndBeforeTheStart() {
        CreateOrEditEventActivity activity = open(new EventData(at(2030, JANUARY, 10, 0, 0)));
        // All day is switched on first, so the picked date stands for whole days.
        activity.findViewById(R.id.all_day_switch).performClick();
        pickDate(activity, R.id.date_area, "BetterDatePickerDialog", 2030, JANUARY, 14);
        choose(activity, R.id.repeat_area, "EventRepeatPickerDialogFragment", "Every week");

        // A repeat end of 13 January lies before the 14 January start, so the field stays empty
        // and a snackbar explains why.
        pickDate(activity, R.id.repeat_end_edit, "BetterRepeatEndPickerDialog", 2030, JANUARY, 13);
        assertEquals("", text(activity, R.id.repeat_end_edit));
        assertEquals(activity.getString(R.string.repeat_end_day_after),
                text(activity, com.google.android.material.R.id.snackbar_text));
        pickDate(activity, R.id.repeat_end_edit, "BetterRepeatEndPickerDialog", 2030, FEBRUARY, 11);
        done(activity);

        EventData event = stored().get(0);
        // The all-day event runs from midnight to the next midnight, and the repeat end is stored
        // as midnight of the picked day.
        assertEquals(Arrays.asList(at(2030, JANUARY, 14, 0, 0), at(2030, JANUARY, 15, 0, 0), RepeatType.EVERY_WEEK,
                at(2030, FEBRUARY, 11, 0, 0)), Arrays.asList(event.beginTime, event.endTime, event.repeat, event.endRepeatTime));
        assertTrue(CalendarEvents.isAllDayEvent(event));

        // moved a week earlier, it may end before the day it began on
        activity = open(event);
        pickDate(activity, R.id.date_area, "BetterDatePickerDialog", 2030, JANUARY, 7);
        // An end on 9 January is after the new 7 January start, so it is accepted.
        pickDate(activity, R.id.repeat_end_edit, "BetterRepeatEndPickerDialog", 2030, JANUARY, 9);
        done(activity);
        event = stored().get(0);
        assertEquals(Arrays.asList(at(2030, JANUARY, 7, 0, 0), at(2030, JANUARY, 9, 0, 0)),
                Arrays.asList(event.beginTime, event.endRepeatTime));
        // back to timed, it starts on its first date again, after that end, and the end is dropped
        activity = open(event);
        // Starts on 31 December and ends the repeat on 2 January.
        pickDate(activity, R.id.date_area, "BetterDatePickerDialog", 2029, Calendar.DECEMBER, 31);
        pickDate(activity, R.id.repeat_end_edit, "BetterRepeatEndPickerDialog", 2030, JANUARY, 2);
        activity.findViewById(R.id.all_day_switch).performClick();
        // Switching all day off clears the end that no longer fits the start.
        assertEquals("", text(activity, R.id.repeat_end_edit));
    }

    @Test
    public void aPickerLeftOpenWorksAfterTheAppWasInTheBackground() {
        Intent intent = new Intent(app, CreateOrEditEventActivity.class).putExtra(EventData.class.getName(),
                new EventData(at(2030, JANUARY, 10, 9, 0)));
        ActivityController<CreateOrEditEventActivity> controller = Robolectric.buildActivity(CreateOrEditEventActivity.class, intent).setup();
        // Leaves the reminder picker open when the app goes into the background.
        tap(controller.get(), R.id.notification_area, "EventNotificationPickerDialogFragment");
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        // the system keeps a stopped activity's state as a parcel, and brings the activity back from it
        Parcel parcel = Parcel.obtain();
        // Writing the state to a parcel and reading it back drops anything that could not be
        // parcelled, as a real restore would.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        state = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // This first activity is not recorded, so it is destroyed here.
        controller.destroy();
        // Rebuilds the activity from the restored state and records it, so close() tears it down;
        // it is the only entry in opened.
        opened.add(Robolectric.buildActivity(CreateOrEditEventActivity.class, intent).setup(state));
        CreateOrEditEventActivity activity = opened.get(0).get();
        // The restored dialog is found again under the tag it had before.
        ListView list = ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentByTag("EventNotificationPickerDialogFragment")).getDialog()).getListView();
        // Row 3 reads "15 minutes before", as the form checks next.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        idle();
        assertEquals("15 minutes before", text(activity, R.id.notification_view));
        done(activity);
        EventData event = stored().get(0);
        // The restored picker still sets the reminder to 15 minutes, or 900000 ms, before the
        // start.
        assertEquals(event.beginTime - 15 * 60000, event.notificationTime);
    }

    @Test
    public void editsAnEventAndSavesOnlyAChange() {
        EventData event = new EventData(at(2030, JANUARY, 10, 9, 0));
        event.endTime = at(2030, JANUARY, 10, 10, 0);
        event.title = "Dentist";
        event.location = "Main St 1";
        event.note = "bring the card";
        event.url = "http://dentist.example";
        event.repeat = RepeatType.DOES_NOT_REPEAT;
        // Saves straight through CalendarEvents, so the editor opens an event that already has an
        // id.
        CalendarEvents.saveEvent(app, event);
        Tasks.idle();
        // Reads the event back so it carries the id it was stored under.
        EventData saved = stored().get(0);
        List<EventData> changes = new ArrayList<>();
        // Counts the updated events the app reports; adding and deleting are not checked.
        CalendarEvents.EventListener listener = new CalendarEvents.EventListener() {
            @Override
            public void onEventChanged(EventData originalEvent, EventData updatedEvent) {
                changes.add(updatedEvent);
            }

            @Override
            public void onEventDeleted(EventData event) {
            }

            @Override
            public void onEventAdded(EventData event) {
            }
        };
        // The listener is removed in the finally block, so a failed check does not leave it
        // registered.
        CalendarEvents.addListener(listener);
        try {
            CreateOrEditEventActivity activity = open(saved);
            assertEquals(Arrays.asList("Dentist", "Main St 1", "bring the card", "http://dentist.example"),
                    Arrays.asList(text(activity, R.id.title_edit), text(activity, R.id.location_edit),
                            text(activity, R.id.note_edit), text(activity, R.id.url_edit)));
            // Done with nothing changed still closes the editor but reports no change.
            done(activity);
            assertTrue(activity.isFinishing());
            assertTrue(changes.isEmpty());

            activity = open(saved);
            type(activity, R.id.location_edit, "Main St 2");
            done(activity);
            // One edited field gives exactly one reported change.
            assertEquals(1, changes.size());
            saved.location = "Main St 2";
            // Only the location differs from the first save.
            assertEquals(values(saved), values(stored().get(0)));
            assertTrue(activity.isFinishing());
        } finally {
            CalendarEvents.removeListener(listener);
        }
    }

    @Test
    public void anEmptyTitleSavesAnUntitledEvent() {
        // Lets canScheduleExactAlarms report true for the reminder below, since this test has no
        // such setup of its own.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        CreateOrEditEventActivity activity = open(new EventData(at(2030, JANUARY, 10, 0, 0)));
        // A reminder at the start time gives the event an alarm to fire below.
        choose(activity, R.id.notification_area, "EventNotificationPickerDialogFragment", "At time of event");
        done(activity);
        // An empty title field is saved as an empty or null title.
        assertTrue(TextUtils.isEmpty(stored().get(0).title));

        // its reminder reads "(No title)". Robolectric drops the <data> of manifest intent filters, so the
        // alarm's intent is handed to the receiver as the system would deliver it.
        new CalendarPlusBroadcastReceiver().onReceive(app, shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().operation).getSavedIntent());
        // Runs the service the receiver started, and Tasks.idle then runs its background work.
        Robolectric.buildService(CalendarPlusIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Tasks.idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification shows the no-title string in place of the empty title.
        assertEquals(app.getString(R.string.event_no_title), notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
