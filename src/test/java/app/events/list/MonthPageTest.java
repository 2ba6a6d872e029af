/*
 * Robolectric tests that drive MainActivity's month page as a user would. Events are saved through
 * CalendarEvents and the activity is started. The tests then tap, long-press and swipe day cells
 * and check the action bar title, the selection, the day dialog and the intents started. A day's
 * cell is found by asking each CheckedTextView for its date through reflection. What the calendar
 * draws is captured with a Recorder canvas to read cell fills and texts. start() sets the shared
 * controller, activity and calendarView, and Tasks.idle() follows each change so background work
 * ends before the assertions.
 */
package app.events.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prolificinteractive.materialcalendarview.BetterMaterialCalendarView;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import lunar.LunarCalendar;
import lunar.SubtitleFormatter;
import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.R;
import me.lam.calendarplus.Tasks;
import me.lam.calendarplus.activities.CreateOrEditEventActivity;
import me.lam.calendarplus.activities.EventActivity;
import me.lam.calendarplus.activities.MainActivity;
import provider.RepeatType;

/**
 * The month page and the day dialog, used through MainActivity as a person does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MonthPageTest {

    /** Records the texts drawn, with where they are drawn, and the colours of the rects. */
    private static final class Recorder extends Canvas {
        /**
         * Parallel to places: the text at index i was drawn at places.get(i).
         */
        final List<String> texts = new ArrayList<>();
        final List<float[]> places = new ArrayList<>();
        final List<Integer> rectColors = new ArrayList<>();

        /**
         * 720 by 1280 px matches the configured 360 by 640 dp screen at xhdpi, two pixels per dip.
         */
        Recorder() {
            super(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            // Only the start..end slice is kept, the part actually drawn.
            texts.add(text.subSequence(start, end).toString());
            places.add(new float[]{x, y});
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // Keeps only the colour, in draw order, which is what fillsOf compares.
            rectColors.add(paint.getColor());
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BetterMaterialCalendarView calendarView;

    @After
    public void close() {
        // Also called inside theAppReopensOnThePageLeftLast, which then builds a new controller,
        // so this @After run destroys the second activity.
        controller.pause().stop().destroy();
        Tasks.idle();
    }

    private static Calendar today(int addDays) {
        Calendar day = Calendar.getInstance();
        // Midnight is set first, then the day shift. Adding to DAY_OF_MONTH rolls over months, so
        // on Jan 30 an addDays of 3 gives Feb 2.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, addDays);
        return day;
    }

    private static void save(String title, Calendar day, int hour) {
        // Begins hour hours after the day's midnight, e.g. hour 9 adds 32,400,000 ms; the L suffix
        // makes the product a long.
        CalendarEvents.EventData event = new CalendarEvents.EventData(day.getTimeInMillis() + hour * 3600000L);
        event.endTime = event.beginTime + 3600000L;
        event.title = title;
        event.color = 0xFF2E7D32;
        event.repeat = RepeatType.DOES_NOT_REPEAT;
        CalendarEvents.saveEvent(RuntimeEnvironment.getApplication(), event);
        // Waits for the save to finish so the next step sees the event.
        Tasks.idle();
    }

    private void start() {
        // as on a device: starting an activity the manifest does not declare fails
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // setup() takes the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Tasks.idle();
        activity = controller.get();
        // Relies on the calendar view being the first child of the month page's root view.
        calendarView = (BetterMaterialCalendarView) ((ViewGroup) month().getView()).getChildAt(0);
    }

    private CalendarMonthlyFragment month() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CalendarMonthlyFragment) {
                return (CalendarMonthlyFragment) fragment;
            }
        }
        throw new AssertionError("no month page");
    }

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private static String monthTitle(Calendar day) {
        // FORMAT_NO_MONTH_DAY leaves month and year, the form the action bar title is compared
        // against.
        return DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), day.getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY);
    }

    /** The cell of the day in the shown month, in the calendar view's coordinates. */
    private Rect cell(Calendar day) {
        CheckedTextView dayView = dayView(day);
        Rect cell = new Rect(0, 0, dayView.getWidth(), dayView.getHeight());
        // Shifts the rect by each parent's offset, so the cell ends up in calendar view
        // coordinates, like the recorded text positions.
        calendarView.offsetDescendantRectToMyCoords(dayView, cell);
        return cell;
    }

    private CheckedTextView dayView(Calendar day) {
        CheckedTextView found = find(calendarView, CalendarDay.from(day));
        assertNotNull("no cell for " + day.getTime(), found);
        return found;
    }

    private CheckedTextView find(View view, CalendarDay day) {
        if (view instanceof CheckedTextView) {
            Rect cell = new Rect(0, 0, view.getWidth(), view.getHeight());
            calendarView.offsetDescendantRectToMyCoords(view, cell);
            try {
                // getMethod finds only public methods; setAccessible lets invoke work when the
                // declaring class itself is not public.
                Method getDate = view.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                // The bounds check keeps only a cell that lies horizontally inside the calendar
                // view. Cells on pages scrolled off to either side have left below 0 or right past
                // the width, so a date also shown on a neighbouring page is skipped.
                return day.equals(getDate.invoke(view)) && cell.left >= 0 && cell.right <= calendarView.getWidth()
                        ? (CheckedTextView) view : null;
            } catch (ReflectiveOperationException e) {
                // A reflection failure fails the test instead of counting as no match.
                throw new AssertionError(e);
            }
        }
        // Searches depth first; the first matching cell wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckedTextView found = find(((ViewGroup) view).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The colours the day's cell fills. */
    private List<Integer> fillsOf(Calendar day) {
        Recorder recorder = new Recorder();
        // Draws only this cell's view, so the recorded fills belong to it alone.
        dayView(day).draw(recorder);
        return recorder.rectColors;
    }

    /** The lines drawn in the day's cell below its number. */
    private List<String> linesIn(Calendar day) {
        Recorder recorder = new Recorder();
        // The whole calendar is drawn and texts are kept by position, so text drawn over the cell
        // by any view counts.
        calendarView.draw(recorder);
        Rect cell = cell(day);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < recorder.texts.size(); i++) {
            // The y is the text's baseline, so a line counts when its baseline falls inside the
            // cell. Rect.contains excludes the right and bottom edges.
            if (cell.contains((int) recorder.places.get(i)[0], (int) recorder.places.get(i)[1])) {
                lines.add(recorder.texts.get(i));
            }
        }
        return lines;
    }

    private ViewPager monthPager() {
        for (int i = 0; ; i++) {
            // Returns the first ViewPager among the calendar view's children.
            if (calendarView.getChildAt(i) instanceof ViewPager) {
                return (ViewPager) calendarView.getChildAt(i);
            }
        }
    }

    /** Drags the pager half a page on and lets go, as a finger does. */
    private static void swipeToNext(ViewPager pager) {
        pager.beginFakeDrag();
        for (int step = 0; step < 10; step++) {
            // Each step moves a twentieth of the content width to the left, toward the next page,
            // so ten steps drag half a page. With 720 px and no padding, that is 36 px a step and
            // 360 px in all.
            pager.fakeDragBy(-(pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight()) / 20f);
        }
        pager.endFakeDrag();
        // the frames that let the page settle, whose drawing asks the pager to scroll on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each call advances the pager's scroller as a drawn frame would.
        pager.computeScroll();
        pager.computeScroll();
        Tasks.idle();
    }

    private MonthPagerDialog dayDialog() {
        // The day dialog lives among the month page's child fragments; null means it is not open,
        // which the tap test checks.
        for (Fragment fragment : month().getChildFragmentManager().getFragments()) {
            if (fragment instanceof MonthPagerDialog) {
                return (MonthPagerDialog) fragment;
            }
        }
        return null;
    }

    private EventsDialog shownDay() {
        for (Fragment fragment : dayDialog().getChildFragmentManager().getFragments()) {
            // The dialog's pager also creates neighbouring day pages, and the user-visible hint
            // picks the one on screen.
            if (fragment instanceof EventsDialog && fragment.getUserVisibleHint()) {
                return (EventsDialog) fragment;
            }
        }
        throw new AssertionError("no day page shown");
    }

    private static List<String> rows(EventsDialog page) {
        // Reads only the attached children, so rows not laid out are missing.
        RecyclerView list = page.getView().findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    private boolean todayShown() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Visible only when the page is away from today.
        return toolbar.getMenu().findItem(R.id.action_today).isVisible();
    }

    @Test
    public void opensOnTodaysMonthWithTodayAndSelectionMarkedAndTitlesInCells() {
        save("Dentist", today(0), 9);
        start();

        assertEquals(monthTitle(today(0)), title());
        assertEquals(CalendarDay.from(today(0)), calendarView.getSelectedDate());
        int weekday = ContextCompat.getColor(activity, R.color.event_flag_weekday);
        // Today's cell is filled at 20% alpha of the weekday colour and the selection at 60%; the
        // selection fill is drawn first.
        int todayColor = month().adjustAlpha(weekday, 0.2f);
        int selectionColor = month().adjustAlpha(weekday, 0.6f);
        assertEquals(List.of(selectionColor, todayColor), fillsOf(today(0)));
        // Tomorrow is neither today nor selected, so its cell draws no fill.
        assertEquals(List.of(), fillsOf(today(1)));
        // the lunar line (festival or lunar day) comes first, then the event's title
        String lunar = SubtitleFormatter.formatFestival(today(0), new LunarCalendar(activity));
        // An empty festival string means the day has none, so the lunar day is expected instead.
        if (lunar.isEmpty()) {
            lunar = SubtitleFormatter.formatLunar(today(0), new LunarCalendar(activity));
        }
        List<String> expected = new ArrayList<>(List.of(lunar, "Dentist"));
        assertEquals(expected, linesIn(today(0)));
        // an event saved while the month is shown joins its cell
        save("Gym", today(0), 18);
        expected.add("Gym");
        assertEquals(expected, linesIn(today(0)));
    }

    @Test
    public void swipingAndTappingMoveTheSelectionAndASecondTapOpensTheDayDialog() {
        start();
        Calendar next = today(0);
        // The first of next month, the date the swipe is expected to show and select.
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);

        swipeToNext(monthPager());
        assertEquals(CalendarDay.from(next), calendarView.getCurrentDate());
        assertEquals(monthTitle(next), title());
        // Swiping to a month moves the selection to its first day.
        assertEquals(CalendarDay.from(next), calendarView.getSelectedDate());

        next.set(Calendar.DAY_OF_MONTH, 10);
        // A tap on a day that is not selected only selects it.
        dayView(next).performClick();
        Tasks.idle();
        assertTrue(dayView(next).isChecked());
        assertEquals(null, dayDialog());

        // A second tap on the selected day opens the day dialog.
        dayView(next).performClick();
        Tasks.idle();
        assertTrue(dayDialog().getDialog().isShowing());
        Toolbar toolbar = shownDay().getView().findViewById(R.id.toolbar);
        // The dialog's toolbar title is the date in the default locale's medium form.
        assertEquals(DateFormat.getDateInstance().format(next.getTime()), toolbar.getTitle());
    }

    @Test
    public void dayDialogListsTheDaySwipesToTheNextAndOpensAnEventOrTheEditor() {
        save("Dentist", today(0), 9);
        // An untitled event, to check the placeholder row.
        save("", today(0), 14);
        save("Lunch", today(1), 12);
        start();

        // today is selected from the start, so one tap opens its dialog
        dayView(today(0)).performClick();
        Tasks.idle();
        Toolbar toolbar = shownDay().getView().findViewById(R.id.toolbar);
        assertEquals(SubtitleFormatter.format(activity, today(0), new LunarCalendar(activity)), toolbar.getSubtitle());
        // Rows follow begin time, 9:00 then 14:00, and the empty title shows as event_no_title.
        assertEquals(List.of("Dentist", activity.getString(R.string.event_no_title)), rows(shownDay()));

        // The dialog's root view is its pager, swiped like the month pager.
        swipeToNext((ViewPager) dayDialog().getView());
        assertEquals(List.of("Lunch"), rows(shownDay()));
        // Moving through the dialog also moves the calendar's selection.
        assertEquals(CalendarDay.from(today(1)), calendarView.getSelectedDate());

        RecyclerView list = shownDay().getView().findViewById(R.id.list);
        list.getChildAt(0).performClick();
        // getNextStartedActivity takes the intent off the queue, so the later call sees the next
        // one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());
        // The event travels as a serializable extra keyed by the EventData class name.
        assertEquals("Lunch", ((CalendarEvents.EventData) intent.getSerializableExtra(CalendarEvents.EventData.class.getName())).title);

        shownDay().getView().findViewById(R.id.item_create).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateOrEditEventActivity.class.getName(), intent.getComponent().getClassName());
        // A new event from the dialog begins at midnight of the day shown.
        assertEquals(today(1).getTimeInMillis(),
                ((CalendarEvents.EventData) intent.getSerializableExtra(CalendarEvents.EventData.class.getName())).beginTime);
    }

    @Test
    public void longPressingADayOpensTheEditorForThatDay() {
        start();
        // A long press opens the editor directly, without selecting the day first.
        dayView(today(3)).performLongClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateOrEditEventActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(today(3).getTimeInMillis(),
                ((CalendarEvents.EventData) intent.getSerializableExtra(CalendarEvents.EventData.class.getName())).beginTime);

        // the editor opens with its own theme, and the event saved there shows in the month
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The editor is built from the long press's intent, so it edits that day.
        ActivityController<CreateOrEditEventActivity> editor = Robolectric.buildActivity(CreateOrEditEventActivity.class, intent).setup();
        TypedValue inflater = new TypedValue();
        // resolveRefs true follows references to the final value.
        editor.get().getTheme().resolveAttribute(R.attr.viewInflaterClass, inflater, true);
        assertEquals("androidx.appcompat.app.AppCompatViewInflater", String.valueOf(inflater.string));
        editor.get().<EditText>findViewById(R.id.title_edit).setText("Piano");
        // Saves through the done menu item.
        shadowOf(editor.get()).clickMenuItem(R.id.done);
        Tasks.idle();
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
        // The month shows the new event without a restart.
        assertTrue(linesIn(today(3)).contains("Piano"));
    }

    @Test
    public void todayActionBringsTheMonthBackToToday() {
        start();
        // The today action is hidden while today's month is shown.
        assertFalse(todayShown());
        swipeToNext(monthPager());
        assertTrue(todayShown());

        shadowOf(activity).clickMenuItem(R.id.action_today);
        Tasks.idle();
        Calendar first = today(0);
        first.set(Calendar.DAY_OF_MONTH, 1);
        // getCurrentDate is the first day of the shown month.
        assertEquals(CalendarDay.from(first), calendarView.getCurrentDate());
        assertEquals(monthTitle(today(0)), title());
        assertEquals(CalendarDay.from(today(0)), calendarView.getSelectedDate());
        assertFalse(todayShown());
    }

    @Test
    public void theAppReopensOnThePageLeftLast() {
        start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        Tasks.idle();
        // Closes mid-test to reopen; the @After close then ends the new controller.
        close();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Tasks.idle();
        // Page 1 survives the restart of the activity.
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
    }
}
