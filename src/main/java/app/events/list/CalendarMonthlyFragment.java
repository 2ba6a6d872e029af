/*
 * Shows one month in a BetterMaterialCalendarView and keeps a midnight selectedDate in step with
 * other screens through the app event bus. Taps, month swipes and the bus handler onEvent all move
 * the selection: a swipe posts the 1st of the new month, a tap posts the tapped day, and onEvent
 * moves the widget and retitles the activity. A day decorator builds each cell's labels from the
 * lunar setting and from CalendarEvents, and the event add, change and delete callbacks redraw the
 * affected days. A long press records the day, shows the held interstitial ad if one is loaded,
 * then opens CreateOrEditEventActivity for that day.
 */
package app.events.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.prolificinteractive.materialcalendarview.BetterMaterialCalendarView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import calendarlisteners.DateChangedListener;
import calendarlisteners.DateLongClickListener;
import calendarlisteners.MonthChangedListener;
import daydecorators.DayDecorator;
import daydecorators.SelectionDecorator;
import daydecorators.TodayDecorator;
import decorationspans.Span;
import lunar.LunarCalendar;
import lunar.SubtitleFormatter;
import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.CalendarPlusApplication;
import me.lam.calendarplus.R;
import me.lam.calendarplus.activities.CreateOrEditEventActivity;
import me.lam.calendarplus.activities.MainActivity;

/**
 * This class is displaying a BetterMaterialCalendarView of a single month.
 */
public final class CalendarMonthlyFragment extends BaseCalendarFragment
        implements CalendarEvents.EventListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private final String tag = "CalendarMonthlyFragment";
    /**
     * Always at midnight of one day. onEvent changes it in place and the month-change listener
     * replaces it. Its month is compared with incoming dates to work out how far to move the
     * widget.
     */
    private Calendar selectedDate;
    private BetterMaterialCalendarView calendarView;
    /**
     * Kept in a field because event creation may run later, from an ad callback, after the long
     * press has returned.
     */
    private CalendarDay longPressedDay;
    /**
     * True means month changes come from the user and must reset and post the selection. onEvent
     * sets it false just before it moves the month itself.
     */
    private boolean suppressMonthChange = true;
    /**
     * Held only between a successful load and the moment the ad is dismissed or fails to show.
     * Null means a long press skips the ad.
     */
    private InterstitialAd interstitialAd;
    private LunarCalendar lunarCalendar;
    private SharedPreferences preferences;

    /**
     * Null entries are skipped, so onEventChanged can pass an absent old or new event without
     * checking it first.
     */
    private void invalidateEvents(CalendarEvents.EventData... events) {
        for (CalendarEvents.EventData event : events) {
            if (event != null) {
                calendarView.invalidateEvent(event);
            }
        }
    }

    private void proceedToCreateEvent() {
        openCreateEvent();
    }

    /**
     * FORMAT_NO_MONTH_DAY drops the day of month, so the title names only the month and year of
     * the selection.
     */
    private String formatTitle() {
        return DateUtils.formatDateTime(getContext(), selectedDate.getTimeInMillis(),
                DateUtils.FORMAT_NO_MONTH_DAY);
    }

    /**
     * A load starts only when no ad is held. A failed load leaves the field null, so the next long
     * press goes straight to event creation. A new load is then requested only from onCreate or after an
     * ad is dismissed or fails to show.
     */
    private void loadInterstitialAd() {

        try {

            if (interstitialAd == null) {

                InterstitialAd.load(requireActivity(),
                        CalendarPlusApplication.getInterstitialAdUnitId(getActivity()),
                        new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {

                                super.onAdLoaded(interstitialAd);
                                // The qualified name is needed because the callback parameter
                                // shadows the field.
                                CalendarMonthlyFragment.this.interstitialAd = interstitialAd;

                                // The content callback is attached before the ad can be shown, so
                                // both dismissal and a failure to show lead to event creation.
                                CalendarMonthlyFragment.this.interstitialAd.setFullScreenContentCallback(
                                        new FullScreenContentCallback() {

                                            @Override
                                            public void onAdClicked() {
                                            }

                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                //Called when ad showed and dismissed.
                                                CalendarMonthlyFragment.this.interstitialAd = null;
                                                // The field was cleared above, so the reload below
                                                // passes the null check in loadInterstitialAd.
                                                // Creation uses the day stored by the long press.
                                                proceedToCreateEvent();
                                                loadInterstitialAd();
                                            }

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                //Called when ad failed to show.
                                                CalendarMonthlyFragment.this.interstitialAd = null;
                                                // Same recovery as dismissal: the user still reaches
                                                // event creation without having seen the ad.
                                                proceedToCreateEvent();
                                                loadInterstitialAd();
                                            }

                                            @Override
                                            public void onAdImpression() {
                                            }

                                            @Override
                                            public void onAdShowedFullScreenContent() {
                                            }
                                        });
                            }
                        });
            }

        } catch (Throwable throwable) {
            // Any failure while requesting the ad is logged and swallowed. interstitialAd stays
            // null, so long presses still create events.
            throwable.printStackTrace();
        }
    }

    private View createCalendarView() {

        // Stays 0 when the blue key is not found in the key array.
        int date_selection_color = 0;
        int[] color_values = getContext().getResources().getIntArray(R.array.date_selection_color_value);
        String[] color_keys = getContext().getResources().getStringArray(R.array.date_selection_color_key);
        String current_date_color_key = getContext().getString(R.string.date_selection_key_blue);
        // color_keys and color_values are read by the same index. If the blue key sits at index 2,
        // color_values[2] becomes the festival label color.
        for (int i = 0; i < color_keys.length; i++) {
            if (current_date_color_key.equals(color_keys[i])) {
                date_selection_color = color_values[i];
                break;
            }
        }

        calendarView = new BetterMaterialCalendarView(getContext());

        calendarView.setShowOtherDates(MaterialCalendarView.SHOW_ALL);

        // The top bar is hidden. The month and year appear in the activity title instead, set by
        // refreshTitle and onEvent.
        calendarView.setTopbarVisible(false);

        calendarView.setSelectedDate(CalendarDay.from(selectedDate));

        calendarView.setSelectionColor(adjustAlpha(
                ContextCompat.getColor(getContext(), R.color.white), 0.1f));

        calendarView.setWeekDayColors(
                ContextCompat.getColor(getContext(), R.color.event_flag_weekday),
                ContextCompat.getColor(getContext(), R.color.event_flag_weekend));

        calendarView.setOnMonthChangedListener(new MonthChangedListener() {
            @Override
            public void onMonthChanged(BetterMaterialCalendarView widget, CalendarDay date) {

                // Only when suppressMonthChange is true and getUserVisibleHint() and isAdded() both hold does the
                // selection move to the 1st of the shown month at midnight and get posted.
                // Otherwise the flag goes back to true, so a skip set by onEvent lasts for one
                // callback.
                if (suppressMonthChange && getUserVisibleHint() && isAdded()) {
                    Calendar widgetCalendar = Calendar.getInstance();
                    widgetCalendar.set(Calendar.YEAR, date.getYear());
                    widgetCalendar.set(Calendar.MONTH, date.getMonth());
                    widgetCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    widgetCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    widgetCalendar.set(Calendar.MINUTE, 0);
                    widgetCalendar.set(Calendar.SECOND, 0);
                    widgetCalendar.set(Calendar.MILLISECOND, 0);

                    selectedDate = widgetCalendar;

                    calendarView.setSelectedDate(CalendarDay.from(selectedDate));

                    // Other listeners learn the new day. When this fragment's own onEvent receives
                    // it, the month offset is 0, so the widget is not moved again.
                    CalendarPlusApplication.getEventBus().post(selectedDate);
                } else {
                    suppressMonthChange = true;
                }
            }
        });

        calendarView.setOnDateChangedListener(new DateChangedListener() {
            @Override
            public void onDateChanged(BetterMaterialCalendarView widget, CalendarDay date, boolean selected) {

                // Builds a midnight Calendar for the tapped day, so it compares and posts the same
                // way as selectedDate.
                Calendar widgetCalendar = Calendar.getInstance();
                widgetCalendar.set(Calendar.YEAR, date.getYear());
                widgetCalendar.set(Calendar.MONTH, date.getMonth());
                widgetCalendar.set(Calendar.DAY_OF_MONTH, date.getDay());
                widgetCalendar.set(Calendar.HOUR_OF_DAY, 0);
                widgetCalendar.set(Calendar.MINUTE, 0);
                widgetCalendar.set(Calendar.SECOND, 0);
                widgetCalendar.set(Calendar.MILLISECOND, 0);

                // The tag contains the day's Date string, so each day gets its own dialog tag. A
                // tap while that day's dialog is showing does nothing.
                String tag = "EventsDialogFragment" + '_' + widgetCalendar.getTime().toString();

                if (getChildFragmentManager().findFragmentByTag(tag) == null) {

                    if (selected) {

                        // This handler does not set selectedDate; onEvent and the month listener
                        // do. So this holds when the tapped day was already the selection, e.g. a
                        // second tap on the same day. A first tap on another day only posts it.
                        if (date.equals(CalendarDay.from(selectedDate))) {
                            Bundle arguments = new Bundle();
                            arguments.putSerializable(Calendar.class.getName(), widgetCalendar);
                            AppCompatDialogFragment dialogFragment = (AppCompatDialogFragment) Fragment.instantiate(getContext(), MonthPagerDialog.class.getName(), arguments);
                            dialogFragment.show(getChildFragmentManager(), tag);
                        }

                        // The post drives onEvent, which updates selectedDate, the title and the
                        // today button for this fragment and any other registered receiver.
                        if (getUserVisibleHint() && isAdded()) {
                            CalendarPlusApplication.getEventBus().post(widgetCalendar);
                        }
                    }
                }
            }
        });
        calendarView.setOnDatLongSelectedListener(new DateLongClickListener() {
            @Override
            public void onDateLongClicked(BetterMaterialCalendarView widget, CalendarDay date) {
                longPressedDay = date;
                showAdThenCreateEvent();
            }
        });

        // A final copy, so the anonymous decorator can read the color.
        final int date_label_color_tmp = date_selection_color;

        // Returns the spans for one cell: at most one lunar or festival span first, then one span
        // per event on that day, in the order CalendarEvents returns them. The list is empty when
        // the widget has no context.
        DayDecorator dayDecorator = new DayDecorator() {
            @Override
            public List decorate(CalendarDay day) {

                Context context = calendarView.getContext();

                List<Span.SpanInfo> spanInfoList = new ArrayList<>();

                if(context != null) {

                    // Read on every call rather than cached. After onSharedPreferenceChanged
                    // invalidates the decorators, the new setting shows without recreating the
                    // view.
                    boolean display_lunar_calendar =
                            preferences.getBoolean(context.getString(R.string.lunar_calendar),
                                    context.getResources().getBoolean(R.bool.default_lunar_calendar));

                    if (display_lunar_calendar) {

                        Calendar dayCalendar = Calendar.getInstance();
                        dayCalendar.set(Calendar.YEAR, day.getYear());
                        dayCalendar.set(Calendar.MONTH, day.getMonth());
                        dayCalendar.set(Calendar.DAY_OF_MONTH, day.getDay());
                        dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        dayCalendar.set(Calendar.MINUTE, 0);
                        dayCalendar.set(Calendar.SECOND, 0);
                        dayCalendar.set(Calendar.MILLISECOND, 0);

                        String festival = SubtitleFormatter.formatFestival(dayCalendar, lunarCalendar);

                        // A festival takes priority and is drawn as text on a rectangle in the
                        // selection color. Only days without a festival get the plain black lunar
                        // text, and an empty lunar string adds no span.
                        if (TextUtils.isEmpty(festival)) {
                            String lunar = SubtitleFormatter.formatLunar(dayCalendar, lunarCalendar);
                            if (!TextUtils.isEmpty(lunar)) {
                                Span.SpanInfo spanInfo = new Span.SpanInfo(
                                        lunar, Color.BLACK, Span.SpanInfo.SpanType.TEXT_ONLY);
                                spanInfoList.add(spanInfo);
                            }
                        } else {
                            Span.SpanInfo spanInfo = new Span.SpanInfo(
                                    festival, date_label_color_tmp, Span.SpanInfo.SpanType.TEXT_AND_RECT);
                            spanInfoList.add(spanInfo);
                        }
                    }

                    ArrayList<CalendarEvents.EventData> eventList =
                            CalendarEvents.getEventsOnDay(context, day.getCalendar().getTimeInMillis());
                    for (CalendarEvents.EventData event : eventList) {
                        // Untitled events fall back to a default string. All-day events get a
                        // filled rectangle, while timed events are text only.
                        String title = TextUtils.isEmpty(event.title) ? context.getString(R.string.event_title_default) : event.title;
                        boolean fill = CalendarEvents.isAllDayEvent(event);

                        Span.SpanInfo spanInfo = new Span.SpanInfo(
                                title,
                                event.color,
                                fill ? Span.SpanInfo.SpanType.TEXT_AND_RECT : Span.SpanInfo.SpanType.TEXT_ONLY);
                        spanInfoList.add(spanInfo);
                    }
                }

                return spanInfoList;
            }
        };

        calendarView.setBatterDayEventDecorator(dayDecorator);
        // Today gets a 0.2 alpha tint of the weekday color. The selection decorator gets 0.6 and
        // 0.2 alpha variants of the same color.
        calendarView.addDecorators(new TodayDecorator(getContext(),
                        adjustAlpha(ContextCompat.getColor(getContext(), R.color.event_flag_weekday), 0.2f)),
                new SelectionDecorator(getContext(),
                        adjustAlpha(ContextCompat.getColor(getContext(), R.color.event_flag_weekday), 0.6f),
                        adjustAlpha(ContextCompat.getColor(getContext(), R.color.event_flag_weekday), 0.2f)));

        // The frame is returned empty. calendarView is added either by the post below or later by
        // refreshTitle, and both add it only while the frame has no child.
        final FrameLayout frame = new FrameLayout(getContext());

        // When the month page is the current main page, attach the calendar once the frame is posted.
        if (preferences.getInt("MAIN_ACTIVITY_VIEW_PAGER_INDEX", 0) == 0) {
            frame.post(new Runnable() {
                @Override
                public void run() {
                    if (frame.getChildCount() == 0) {
                        frame.addView(calendarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        refreshContentView(calendarView);
                    }
                }
            });
        }

        return frame;
    }

    /**
     * Does nothing until the fragment is both added and marked visible, so hidden pages neither
     * retitle the activity nor attach their calendar.
     */
    private void refreshTitle() {
        if (getUserVisibleHint() && isAdded()) {
            getActivity().setTitle(formatTitle());
            if(getActivity() instanceof MainActivity) {
                // The today button is shown only when the selection is not today.
                boolean showTodayButton =
                        !CalendarDay.from(selectedDate).equals(CalendarDay.from(Calendar.getInstance()));
                ((MainActivity) getActivity()).setShowTodayButton(showTodayButton);
            }
            View contentView = getView();
            if (contentView != null) {
                // This local name shadows the field. It holds the frame when the calendar is
                // already attached, or the calendar itself when it was just added, and that view
                // is what refreshContentView receives.
                View calendarView = contentView;
                if (((ViewGroup) contentView).getChildCount() == 0) {
                    ((ViewGroup) contentView).addView(this.calendarView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    calendarView = this.calendarView;
                }
                refreshContentView(calendarView);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);
        // Each visibility change reruns refreshTitle. When the page is hidden, the visibility
        // check inside it makes the call do nothing.
        refreshTitle();
    }

    public void onEvent(Calendar nextSelectedDate) {

        int oldYear = selectedDate.get(Calendar.YEAR);
        int oldMonth = selectedDate.get(Calendar.MONTH);
        int newYear = nextSelectedDate.get(Calendar.YEAR);
        int newMonth = nextSelectedDate.get(Calendar.MONTH);
        int newDay = nextSelectedDate.get(Calendar.DAY_OF_MONTH);
        // Months are counted as year*12+month so the difference crosses year ends. Month 11 of
        // year Y to month 0 of Y+1 gives (12Y+12)-(12Y+11)=1, one page forward.
        int newMonthIndex = newYear * 12 + newMonth;
        int oldMonthIndex = oldYear * 12 + oldMonth;
        int monthOffset = newMonthIndex - oldMonthIndex;

        if (monthOffset != 0) {
            // Cleared before moveMonths, so a month-change callback that follows does not reset the
            // selection to day 1 or post again.
            suppressMonthChange = false;
            calendarView.moveMonths(monthOffset, true);
        }

        // The existing object is updated in place at midnight rather than replaced.
        selectedDate.set(Calendar.YEAR, newYear);
        selectedDate.set(Calendar.MONTH, newMonth);
        selectedDate.set(Calendar.DAY_OF_MONTH, newDay);
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);

        calendarView.setSelectedDate(CalendarDay.from(selectedDate));

        if(getUserVisibleHint() && isAdded()) {
            getActivity().setTitle(formatTitle());
            // Compared by day through CalendarDay, so any time of day on nextSelectedDate does not
            // matter.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setShowTodayButton(
                        !CalendarDay.from(nextSelectedDate).equals(CalendarDay.from(Calendar.getInstance())));
            }
        }
    }

    @Override
    public void onEventChanged(CalendarEvents.EventData oldEvent, CalendarEvents.EventData newEvent) {
        invalidateEvents(oldEvent, newEvent);
    }

    @Override
    public void onEventAdded(CalendarEvents.EventData eventData) {
        invalidateEvents(eventData);
    }

    @Override
    public void onEventDeleted(CalendarEvents.EventData eventData) {
        invalidateEvents(eventData);
    }

    /**
     * preferences, lunarCalendar and selectedDate are set here and are used without null checks by
     * createCalendarView, the decorator, refreshTitle and onEvent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Starts fetching an ad early, so a first long press can show one if the load has finished
        // by then.
        loadInterstitialAd();

        // From here on, CalendarEvents changes reach onEventAdded, onEventChanged and
        // onEventDeleted.
        CalendarEvents.addListener(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        preferences.registerOnSharedPreferenceChangeListener(this);

        lunarCalendar = new LunarCalendar(getContext());

        // Today at midnight is the first selection. It lives on the fragment rather than the view,
        // so a recreated view is built from the current selection.
        selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.YEAR, CalendarDay.today().getYear());
        selectedDate.set(Calendar.MONTH, CalendarDay.today().getMonth());
        selectedDate.set(Calendar.DAY_OF_MONTH, CalendarDay.today().getDay());
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createCalendarView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers a fragment that is already visible when its view is created, since a visibility
        // call made before getView existed could not attach the calendar.
        refreshTitle();
    }

    /**
     * Paired with the unregister in onStop. onEvent receives posts only between the two, including
     * this fragment's own posts.
     */
    @Override
    public void onStart() {
        super.onStart();
        CalendarPlusApplication.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        CalendarPlusApplication.getEventBus().unregister(this);
        super.onStop();
    }

    /**
     * Undoes both registrations made in onCreate.
     */
    @Override
    public void onDestroy() {
        CalendarEvents.removeListener(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the lunar setting is handled. calendarView is null until createCalendarView runs,
        // while this listener is registered from onCreate on.
        if(getString(R.string.lunar_calendar).equals(key)) {
           if(calendarView != null) {
               calendarView.invalidateDecorators();
            }
        }
    }

    private void showAdThenCreateEvent() {

        try {

            // Showing the ad defers creation to the content callback. Without an ad, creation
            // happens right away.
            if (interstitialAd != null) {
                interstitialAd.show(getActivity());
            } else {
                proceedToCreateEvent();
            }

        } catch (Throwable throwable) {
            // If showing throws, the user still reaches event creation.
            proceedToCreateEvent();
        }
    }

    private void openCreateEvent() {

        final Context context = getContext();

        // Nothing opens without a context or a recorded long press, e.g. when the ad closes after
        // the fragment has detached.
        if (context != null && longPressedDay != null) {
            Bundle arguments = new Bundle();
            // The new event is seeded with the start time of the long-pressed day and passed under
            // the EventData class name key.
            arguments.putSerializable(CalendarEvents.EventData.class.getName(),
                    new CalendarEvents.EventData(longPressedDay.getCalendar().getTimeInMillis()));
            Intent intent = new Intent(context, CreateOrEditEventActivity.class);
            intent.putExtras(arguments);
            startActivity(intent);
        }
    }
}
