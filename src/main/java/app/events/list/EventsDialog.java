/*
 * Shows one day's calendar events as a child fragment of a dialog. The screen has a list or an
 * empty view, and a toolbar with the date as title, an optional lunar subtitle and a create item.
 * onCreate reads the day from the arguments, starts loading an interstitial ad and registers for
 * event changes. onViewCreated builds the toolbar and calls loadEvents, which replaces the list
 * adapter each time results arrive. A create tap shows the preloaded ad first, and the create
 * screen opens after the ad closes or fails, or at once when no ad is held. Both activities are
 * started through the parent fragment, and only when it is a DialogFragment.
 */
package app.events.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import lunar.LunarCalendar;
import lunar.SubtitleFormatter;
import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.CalendarPlusApplication;
import me.lam.calendarplus.R;
import me.lam.calendarplus.activities.CreateOrEditEventActivity;
import me.lam.calendarplus.activities.EventActivity;
import me.lam.calendarplus.fragments.EventFragment;

public final class EventsDialog extends BaseCalendarFragment implements CalendarEvents.EventListener {

    /**
     * Holds a raw ArrayList and casts each element to CalendarEvents.EventData when binding, so
     * the list must contain only that type.
     */
    private final class EventsAdapter extends RecyclerView.Adapter {

        public final class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final View container;
            final TextView titleView;
            final TextView timeView;
            final TextView descriptionView;
            final View colorBar;

            public EventViewHolder(View root) {
                super(root);
                container = root.findViewById(R.id.container);
                colorBar = root.findViewById(android.R.id.background);
                titleView = root.findViewById(android.R.id.title);
                timeView = root.findViewById(android.R.id.text1);
                descriptionView = root.findViewById(android.R.id.text2);
                // The listener sits on the container, and bindEvent stores the bound EventData as
                // the container's tag, which onClick reads back.
                container.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Events whose id is in EventFragment.deletedEventIds are skipped, so a deleted
                // row that is still on screen opens nothing.
                if (!EventFragment.deletedEventIds.contains(((CalendarEvents.EventData) view.getTag()).id)) {
                    Fragment fragment = EventsDialog.this.getParentFragment();
                    // The detail screen is only started through a parent of type DialogFragment; if the
                    // parent is anything else, the tap does nothing.
                    if (fragment instanceof androidx.fragment.app.DialogFragment) {
                        Intent intent = new Intent(view.getContext(), EventActivity.class);
                        // The event is keyed by the EventData class name, the same key
                        // launchCreateEvent uses for its bundle.
                        intent.putExtra(CalendarEvents.EventData.class.getName(), (CalendarEvents.EventData) view.getTag());
                        fragment.startActivity(intent);
                    }
                }
            }
        }

        private final Context context;
        private final LayoutInflater inflater;
        /**
         * The constructor stores the caller's list reference rather than a copy; loadEvents hands
         * over a fresh list and a fresh adapter on every load.
         */
        private final ArrayList events;

        public EventsAdapter(Context ctx, ArrayList events) {
            this.context = ctx;
            this.inflater = LayoutInflater.from(context);
            this.events = events;
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindEvent((EventsAdapter.EventViewHolder) holder, position);
        }

        /**
         * Picks one of three time formats. All-day events show only the date with weekday and
         * year. An event that starts and ends on the same calendar day shows the date once, then
         * start and end times, e.g. "date 9:00 - 10:30". Any other event, such as 23:00 to 01:00
         * the next day, shows date and time on both sides, with the year only on the start.
         */
        public void bindEvent(final EventsAdapter.EventViewHolder holder, final int position) {
            holder.container.setTag(events.get(position));

            final Calendar beginCalendar = Calendar.getInstance();
            beginCalendar.setTimeInMillis(((CalendarEvents.EventData) events.get(position)).beginTime);
            final Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(((CalendarEvents.EventData) events.get(position)).endTime);
            final int beginningDate = beginCalendar.get(Calendar.DAY_OF_YEAR);
            // Day of year is compared together with the year, so dates a year apart and an
            // event running from 31 December into the next year both count as different days.
            final int endingDate = endCalendar.get(Calendar.DAY_OF_YEAR);

            holder.colorBar.setBackground(createColorBackground(context, ((CalendarEvents.EventData) events.get(position)).color));
            // An empty or null title falls back to the event_no_title string.
            holder.titleView.setText(TextUtils.isEmpty(((CalendarEvents.EventData) events.get(position)).title) ? context.getString(R.string.event_no_title)
                    : ((CalendarEvents.EventData) events.get(position)).title);

            if (CalendarEvents.isAllDayEvent((CalendarEvents.EventData) events.get(position))) {
                holder.timeView.setText(DateUtils.formatDateTime(getContext(),
                        beginCalendar.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
            } else {
                if (beginningDate == endingDate && beginCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)) {
                    holder.timeView.setText(new StringBuilder()
                            .append(DateUtils.formatDateTime(getContext(), beginCalendar.getTimeInMillis(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY))
                            .append(" ")
                            .append(DateUtils.formatDateTime(getContext(), beginCalendar.getTimeInMillis(),
                                    DateUtils.FORMAT_SHOW_TIME))
                            .append(" - ")
                            .append(DateUtils.formatDateTime(getContext(), endCalendar.getTimeInMillis(),
                                    DateUtils.FORMAT_SHOW_TIME)).toString());
                } else {
                    holder.timeView.setText(new StringBuilder()
                            .append(DateUtils.formatDateTime(getContext(), beginCalendar.getTimeInMillis(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME))
                            .append(" - ")
                            .append(DateUtils.formatDateTime(getContext(), endCalendar.getTimeInMillis(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)).toString());
                }
            }

            // Location wins over note, and the row is hidden with GONE when both are empty.
            // Because holders are recycled, VISIBLE is set again on each bind, so a row that was
            // hidden earlier can show text again.
            if (!TextUtils.isEmpty(((CalendarEvents.EventData) events.get(position)).location)) {
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(((CalendarEvents.EventData) events.get(position)).location);
            } else if (!TextUtils.isEmpty(((CalendarEvents.EventData) events.get(position)).note)) {
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(((CalendarEvents.EventData) events.get(position)).note);
            } else {
                holder.descriptionView.setVisibility(View.GONE);
            }
        }

        @Override
        public EventsAdapter.EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself; passing the
            // parent still gives the inflated root the correct layout params.
            return new EventsAdapter.EventViewHolder(inflater.inflate(R.layout.list_item_dialog_event, parent, false));
        }
    }

    private final String logTag = "EventsDialogFragment";
    private View emptyView;
    private RecyclerView eventList;
    /**
     * The day shown by this page, read from the arguments in onCreate and used for loading,
     * filtering changes, prefilling new events and the toolbar title.
     */
    private Calendar date;
    private LunarCalendar lunarCalendar;
    /**
     * Null when no ad is ready. It is set in the load callback and cleared once the ad is
     * dismissed or fails to show.
     */
    private InterstitialAd interstitialAd;

    public EventsDialog() {

    }

    /**
     * Visits only the item views already inside the toolbar when called, which is why it runs
     * after inflateMenu. Each non-null compound drawable is tinted in a posted Runnable that
     * fetches the drawable again at run time, so it tints whatever drawable the view holds after
     * pending layout work.
     */
    private void tintToolbarIcons(final Toolbar toolbar, final int color) {
        for (int childIndex = 0; childIndex < toolbar.getChildCount(); childIndex++) {
            final View child = toolbar.getChildAt(childIndex);
            if (child instanceof ActionMenuView) {
                for (int innerChildIndex = 0; innerChildIndex < ((ActionMenuView) child).getChildCount(); innerChildIndex++) {
                    final View innerChild = ((ActionMenuView) child).getChildAt(innerChildIndex);
                    if (innerChild instanceof ActionMenuItemView) {
                        int drawablesCount = ((ActionMenuItemView) innerChild).getCompoundDrawables().length;
                        for (int i = 0; i < drawablesCount; i++) {
                            if (((ActionMenuItemView) innerChild).getCompoundDrawables()[i] != null) {
                                final int drawableIndex = i;
                                innerChild.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tintDrawable((((ActionMenuItemView) innerChild).getCompoundDrawables())[drawableIndex], color);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        toolbar.setTitleTextColor(color);
    }

    private void openCreateEvent() {
        launchCreateEvent();
    }

    /**
     * Results come through the callback. It does nothing if the fragment has lost its context or
     * the bundle lacks KEY_EVENTS. A null or empty list shows the empty view, and INVISIBLE keeps
     * the list's layout space. Otherwise a new adapter is set instead of updating the old one.
     */
    private void loadEvents() {
        CalendarEvents.loadEventsOnDay(getContext(), this.date.getTimeInMillis(), new CalendarEvents.ResultCallback() {
            @Override
            public void onResult(Bundle data) {
                final Context context = getContext();
                if (context == null || !data.containsKey("KEY_EVENTS")) {
                    return;
                }

                ArrayList list = (ArrayList) data.getSerializable("KEY_EVENTS");
                if (list == null || list.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    eventList.setVisibility(View.INVISIBLE);
                    return;
                }

                emptyView.setVisibility(View.INVISIBLE);
                eventList.setVisibility(View.VISIBLE);
                eventList.setAdapter(new EventsAdapter(context, list));
            }
        });
    }

    /**
     * Reloads for each non-null event that occurs on this page's day. onEventChanged passes both
     * the old and the new event, so moving an event onto or off this day refreshes the list. If
     * both versions fall on the day, loadEvents runs twice.
     */
    private void reloadIfInRange(CalendarEvents.EventData... events) {
        for (CalendarEvents.EventData event : events) {
            if (event != null && CalendarEvents.isOccurringOn(date.getTimeInMillis(), event)) {
                loadEvents();
            }
        }
    }

    /**
     * Starts a load only when no ad is held. On success the ad is stored and given a content
     * callback. After the ad is dismissed or fails to show, that callback clears the field, opens
     * the create screen and loads the next ad, so a later tap can show one again. Any Throwable
     * while starting the load, such as requireActivity on a detached fragment, is printed, and the
     * screen then works without an ad.
     */
    private void loadInterstitialAd() {
        try {
            if (interstitialAd == null) {
                InterstitialAd.load(requireActivity(),
                        CalendarPlusApplication.getInterstitialAdUnitId(getActivity()),
                        new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd ad) {
                                onInterstitialLoaded(ad);
                            }

                            public void onInterstitialLoaded(InterstitialAd interstitialAd) {
                                super.onAdLoaded(interstitialAd);

                                EventsDialog.this.interstitialAd = interstitialAd;
                                EventsDialog.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdClicked() {

                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        EventsDialog.this.interstitialAd = null;

                                        openCreateEvent();

                                        loadInterstitialAd();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        EventsDialog.this.interstitialAd = null;

                                        openCreateEvent();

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
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * With an ad held, only show() is called here; the create screen opens from the ad's content
     * callback. With no ad, or if show() throws, launchCreateEvent runs directly.
     */
    private void showInterstitialAd() {
        try {
            if (interstitialAd != null) {
                interstitialAd.show(getActivity());
            } else {
                openCreateEvent();
            }
        } catch (Throwable e) {
            openCreateEvent();
        }
    }

    /**
     * Prefills a new EventData from this page's date in milliseconds. It does nothing when the
     * fragment is detached or the parent is not a DialogFragment.
     */
    private void launchCreateEvent() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable(CalendarEvents.EventData.class.getName(),
                new CalendarEvents.EventData(date.getTimeInMillis()));

        Intent intent = new Intent(context, CreateOrEditEventActivity.class);
        intent.putExtras(bundle);

        Fragment fragment = getParentFragment();
        if (fragment instanceof androidx.fragment.app.DialogFragment) {
            fragment.startActivity(intent);
        }
    }

    /**
     * The listener is registered in onCreate and removed in onDestroy, so change callbacks can
     * arrive at any point in that span.
     */
    @Override
    public void onEventChanged(CalendarEvents.EventData oldEvent, CalendarEvents.EventData newEvent) {
        reloadIfInRange(oldEvent, newEvent);
    }

    @Override
    public void onEventDeleted(CalendarEvents.EventData eventDeleted) {
        reloadIfInRange(eventDeleted);
    }

    /**
     * The arguments must hold a Calendar under the Calendar class name; MonthPagerAdapter.getItem
     * puts it there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadInterstitialAd();

        this.date = (Calendar) getArguments().getSerializable(Calendar.class.getName());
        this.lunarCalendar = new LunarCalendar(getContext());

        CalendarEvents.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_events_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so no change callback reaches a destroyed fragment.
        CalendarEvents.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The title uses the default-locale DateFormat date instance.
        toolbar.setTitle(DateFormat.getDateInstance().format(date.getTime()));
        // The lunar subtitle follows the pref_key_chinese_lunar preference, which defaults to the
        // default_lunar_calendar boolean resource when it is unset.
        final boolean showLunar = PreferenceManager.getDefaultSharedPreferences(view.getContext())
                .getBoolean(view.getContext().getString(R.string.pref_key_chinese_lunar),
                        view.getContext().getResources().getBoolean(R.bool.default_lunar_calendar));
        if (showLunar) {
            toolbar.setSubtitle(SubtitleFormatter.format(getContext(), date, lunarCalendar));
        }
        // inflateMenu() is called after the title and the optional lunar subtitle are set.
        toolbar.inflateMenu(R.menu.events_dialog);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.item_create:

                        // The create item shows the ad first; the create screen opens only through
                        // the ad callbacks or the fallback in showInterstitialAd.
                        showInterstitialAd();

                        return false;

                    default:
                        return false;
                }
            }
        });

        // Icons and title are tinted with the text_saturday colour resource.
        tintToolbarIcons(toolbar, ContextCompat.getColor(getContext(), R.color.text_saturday));
        emptyView = view.findViewById(R.id.emptyView);
        eventList = view.findViewById(R.id.list);
        eventList.setLayoutManager(new LinearLayoutManager(getContext()));
        eventList.setHasFixedSize(true);
        // Runs after emptyView and eventList are found, because the result callback writes to
        // both.
        loadEvents();

        // A tap on the background outside the list calls dismiss() on the parent dialog. Any exception
        // from that call is printed and swallowed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Fragment fragment = EventsDialog.this.getParentFragment();
                    if (fragment instanceof androidx.fragment.app.DialogFragment) {
                        ((androidx.fragment.app.DialogFragment) fragment).dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onEventAdded(CalendarEvents.EventData event) {
        // A newly added event refreshes the list only if it occurs on this page's day.
        reloadIfInRange(event);
    }
}
