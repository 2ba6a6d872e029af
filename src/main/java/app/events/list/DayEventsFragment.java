/*
 * Shows calendar events in a scrolling list, with one date header at the start of each run of
 * same-day rows. The list and an empty-state text are built in code. Once the view exists,
 * loadEvents takes the list from CalendarEvents.loadExpandedEvents and binds it through
 * DayEventsAdapter. It then asks findPositionOnDay for the row matching the current time and
 * scrolls there. The outcome is stored in hasScrollPosition and passed to MainActivity's today
 * button and to the parent summary fragment's first-tab flag. Every add, change or delete reported
 * through the listener interface reruns the load. While registered on the application event bus,
 * onEvent scrolls to the row found for a given date.
 */
package app.events.list;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;

import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.CalendarEvents.EventData;
import me.lam.calendarplus.CalendarPlusApplication;
import me.lam.calendarplus.R;
import me.lam.calendarplus.activities.EventActivity;
import me.lam.calendarplus.activities.MainActivity;
import me.lam.calendarplus.fragments.EventFragment;

/**
 * List of events, with a date header above the first event of each day.
 */
final public class DayEventsFragment extends BaseCalendarFragment implements CalendarEvents.EventListener {
    /* Whether the list was scrolled to a found position */
    private boolean hasScrollPosition = false;

    /* Empty view. Shown when the calendar has no events. */
    private View emptyView;

    /* Events list view. */
    private RecyclerView recyclerView;

    /**
     * Works in two nested callbacks. The outer one reads the list from the Bundle key "KEY_EVENTS"
     * and binds it. The inner one reads an optional "KEY_POSITION" and scrolls. emptyView and
     * recyclerView must already be set, which onViewCreated does before its first call. Each call
     * that finds events replaces the adapter with a new one.
     */
    private void loadEvents() {
        CalendarEvents.loadExpandedEvents(getContext(), new CalendarEvents.ResultCallback() {
            @Override
            public void onResult(Bundle data) {
                // The result can arrive when the fragment has no host. getContext() is then null,
                // and the callback stops before touching any view.
                final Context context = getContext();
                if (context == null) {
                    return;
                }

                // A Bundle without the events key is ignored, so both views keep the visibility
                // from the previous load.
                if (!data.containsKey("KEY_EVENTS")) {
                    return;
                }

                ArrayList<EventData> events = (ArrayList<EventData>) data.getSerializable("KEY_EVENTS");

                // A null value and an empty list are handled alike. The empty text replaces the
                // list, and hasScrollPosition is forced to false so the today button and first-tab
                // flag are switched off.
                if (events == null || events.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);

                    hasScrollPosition = false;

                    // The flag reaches MainActivity only when all of these checks pass. The
                    // first-tab flag below is set whenever getParentFragment() is a
                    // CalendarSummaryFragment, regardless of these checks.
                    if (getUserVisibleHint() && isAdded()) {
                        if (getParentFragment() != null && getParentFragment().getUserVisibleHint() && getParentFragment().isAdded()) {
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).setShowTodayButton(hasScrollPosition);
                            }
                        }
                    }

                    if(getParentFragment() instanceof CalendarSummaryFragment )
                        ((CalendarSummaryFragment) getParentFragment()).setFirstTabFlag(hasScrollPosition);
                    // Returning here skips building an adapter, so the hidden list keeps any
                    // adapter an earlier load set.
                    return;
                }

                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(new DayEventsAdapter(context, events));

                // Searches the list just bound for the row matching the current time. The answer
                // comes back through a second callback as an optional "KEY_POSITION".
                CalendarEvents.findPositionOnDay(context, events, System.currentTimeMillis(), new CalendarEvents.ResultCallback() {
                            @Override
                            public void onResult(Bundle data) {

                                // The activity and the parent fragment are both used below. If
                                // either is gone, the callback ends and hasScrollPosition keeps
                                // its earlier value.
                                if (getActivity() == null || getParentFragment() == null) {
                                    return;
                                }

                                // A found position sets the flag and jumps there without
                                // animation. No position clears the flag and leaves the list
                                // unscrolled.
                                if (data.containsKey("KEY_POSITION")) {
                                    hasScrollPosition = true;
                                    recyclerView.scrollToPosition(data.getInt("KEY_POSITION"));
                                } else {
                                    hasScrollPosition = false;
                                }

                                // Example: with this fragment visible but the parent's
                                // user-visible hint false, the today button is left as it was,
                                // while the first-tab flag below still receives the new value.
                                if (getUserVisibleHint() && isAdded()) {
                                    if (getParentFragment() != null && getParentFragment().getUserVisibleHint() && getParentFragment().isAdded()) {
                                        if (getActivity() instanceof MainActivity) {
                                            ((MainActivity) getActivity()).setShowTodayButton(hasScrollPosition);
                                        }
                                    }
                                }

                                if(getParentFragment() instanceof CalendarSummaryFragment )
                                    ((CalendarSummaryFragment) getParentFragment()).setFirstTabFlag(hasScrollPosition);

                            }
                        });
            }
        });
    }

    /**
     * Add, change and delete all ignore the event passed in and rerun loadEvents, so the whole
     * list is queried and rebound after any single edit.
     */
    @Override
    public void onEventAdded(EventData event) {
        loadEvents();
    }

    @Override
    public void onEventChanged(EventData oldEvent, EventData newEvent) {
        loadEvents();
    }

    @Override
    public void onEventDeleted(EventData event) {
        loadEvents();
    }

    /**
     * Our composite events list adapter.
     */
    final private class DayEventsAdapter extends RecyclerView.Adapter {
        final private Context context;
        final private LayoutInflater inflater;
        /**
         * Held by reference as given. getEvents returns this same list, so onEvent searches
         * exactly the rows the adapter shows and found positions match adapter positions.
         */
        final private ArrayList<EventData> events;

        public DayEventsAdapter(Context context, ArrayList<EventData> events) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.events = events;
        }

        @Override
        public DayEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DayEventViewHolder(inflater.inflate(R.layout.list_item_day_event, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates DayEventViewHolder instances.
            bindEvent((DayEventViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        public ArrayList getEvents(){
            return events;
        }

        /**
         * A view holder that contains the calendar day event.
         */
        final public class DayEventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final View container;
            final View colorBar;
            final TextView dateHeader;
            final TextView titleText;
            final TextView timeText;
            final TextView noteText;

            public DayEventViewHolder(View itemView) {
                super(itemView);

                // The row layout must define all six ids. A missing one leaves its field null, and
                // the first call on it throws.
                container = itemView.findViewById(R.id.container);
                colorBar = itemView.findViewById(android.R.id.background);
                dateHeader = itemView.findViewById(android.R.id.custom);
                titleText = itemView.findViewById(android.R.id.title);
                timeText = itemView.findViewById(android.R.id.text1);
                noteText = itemView.findViewById(android.R.id.text2);

                // Only the container takes clicks. onClick reads the EventData that bindEvent
                // stores as the container's tag.
                container.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Rows whose event id is in EventFragment.deletedEventIds ignore taps. Any other
                // row opens EventActivity with its event as an extra keyed by EventData's class
                // name.
                if (!EventFragment.deletedEventIds.contains(((EventData) v.getTag()).id)) {
                    Intent intent = new Intent(v.getContext(), EventActivity.class);
                    intent.putExtra(EventData.class.getName(), ((EventData) v.getTag()));
                    v.getContext().startActivity(intent);
                }
            }
        }

        /**
         * Bind the event to the given view holder.
         *
         * @param holder The view holder that bound to.
         * @param position Position of the event data inside the list of events.
         */
        public void bindEvent(DayEventViewHolder holder, int position) {
            // The tag is set on every bind, so a recycled holder never carries the previous row's
            // event into onClick.
            holder.container.setTag(events.get(position));
            // Both days are cut to midnight so that only the date, not the time of day, decides
            // whether a header is shown.
            Calendar previousDate = null, currentDate = Calendar.getInstance();

            // The first row has no predecessor, so previousDate stays null and the header is always
            // shown there.
            if (position - 1 >= 0) {
                previousDate = Calendar.getInstance();
                previousDate.setTimeInMillis(events.get(position - 1).beginTime);
                previousDate.set(Calendar.HOUR_OF_DAY, 0);
                previousDate.set(Calendar.MINUTE, 0);
                previousDate.set(Calendar.SECOND, 0);
                previousDate.set(Calendar.MILLISECOND, 0);
            }

            currentDate.setTimeInMillis(events.get(position).beginTime);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);

            // Unlike currentDate, these keep the full time of day, which the time text needs for
            // hours and minutes.
            Calendar beginDate = Calendar.getInstance();
            beginDate.setTimeInMillis(events.get(position).beginTime);

            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(events.get(position).endTime);

            // Example: an event from 22:00 to 01:00 the next day has different day numbers and
            // takes the two-date branch below. One from 09:00 to 17:00 on a single day takes the
            // single-date branch.
            int beginDay = beginDate.get(Calendar.DAY_OF_YEAR);
            int endDay = endDate.get(Calendar.DAY_OF_YEAR);

            holder.colorBar.setBackground(createColorBackground(context, events.get(position).color));

            /*
             * Check if there's another event on the same date. If yes, then it doesn't show the date
             * header again.
             */
            if (previousDate != null && CalendarDay.from(previousDate).equals(CalendarDay.from(currentDate))) {
                // Reached for a row after the first whose day equals the previous row's day. For
                // example, with events at 09:00 and 14:00 on one date, the second row hides its
                // header. Both branches set visibility because holders are reused across rows.
                holder.dateHeader.setVisibility(View.GONE);
            } else {
                holder.dateHeader.setVisibility(View.VISIBLE);
                // The header formats midnight of the row's day with weekday, date and year.
                holder.dateHeader.setText(DateUtils.formatDateTime(context, currentDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR));
            }

            // A null or empty title falls back to the event_no_title string.
            holder.titleText.setText(
                    TextUtils.isEmpty(events.get(position).title) ? context.getString(R.string.event_no_title) : events.get(position).title
            );

            // All-day events show only the begin date, with no times.
            if (CalendarEvents.isAllDayEvent(events.get(position))) {
                holder.timeText.setText(DateUtils.formatDateTime(getContext(), beginDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR));
            } else {
                if (beginDay == endDay) {
                    // A timed event within one day shows the full date once, then the begin and
                    // end times joined by " - ".
                    holder.timeText.setText(
                            DateUtils.formatDateTime(getContext(), beginDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR) + " " +
                                    DateUtils.formatDateTime(getContext(), beginDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME) + " - " +
                                    DateUtils.formatDateTime(getContext(), endDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME)
                    );
                } else {
                    // A timed event spanning days shows the begin date with year and time, then
                    // the end date and time without the year flag.
                    holder.timeText.setText(
                            DateUtils.formatDateTime(getContext(), beginDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME) +
                                    " - " +
                                    DateUtils.formatDateTime(getContext(), endDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                    );
                }
            }

            // Location takes priority over note, and the line hides only when both are empty.
            // Every branch sets visibility because holders are reused.
            if (TextUtils.isEmpty(events.get(position).location) == false) {
                holder.noteText.setVisibility(View.VISIBLE);
                holder.noteText.setText(events.get(position).location);
            } else if (TextUtils.isEmpty(events.get(position).note) == false) {
                holder.noteText.setVisibility(View.VISIBLE);
                holder.noteText.setText(events.get(position).note);
            } else {
                holder.noteText.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy.
        CalendarEvents.addListener(this);
    }

    /**
     * Builds the layout in code: a FrameLayout holding the list, inset by 3 dp margins, with a
     * centered empty-state text over it. The text starts hidden until loadEvents decides which of
     * the two shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Recycler view listing the events */
        final RecyclerView rv = new RecyclerView(getContext());
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // onViewCreated and onEvent look the list up by this id, and onViewCreated finds the empty
        // view by android.R.id.empty. Changing either id breaks those lookups.
        rv.setId(android.R.id.custom);
        rv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_list));
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setHasFixedSize(true);

        final int margin = (int) dpToPixels(getContext(), 3);

        final FrameLayout.LayoutParams rvLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        rvLayoutParams.setMargins(margin, margin, margin, margin);

        /* Main container view for this list view */
        final FrameLayout fragmentRootView = new FrameLayout(getContext());
        fragmentRootView.setClipChildren(false);
        fragmentRootView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_list));
        fragmentRootView.addView(rv, rvLayoutParams);

        /* Empty text view to show when we have no events */
        final TextView emptyView = new TextView(getContext());
        emptyView.setId(android.R.id.empty);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        emptyView.setText(R.string.day_event_list_header_empty);

        // Below API 23 the context-taking setTextAppearance is used. From API 23 on, the
        // single-argument form applies the same style.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            emptyView.setTextAppearance(getContext(), R.style.TextAppearanceLargeLight);
        } else {
            emptyView.setTextAppearance(R.style.TextAppearanceLargeLight);
        }
        // Added after the list, so within the FrameLayout it draws on top of it.
        fragmentRootView.addView(emptyView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        return fragmentRootView;
    }

    @Override
    public void onDestroy() {
        CalendarEvents.removeListener(this);
        super.onDestroy();
    }

    /**
     * Bus handler, active between onStart and onStop, that scrolls to the row found for the given
     * date. It returns without effect when there is no view, list or adapter yet, as before the
     * first successful load. It leaves hasScrollPosition and the tab flag untouched.
     */
    public void onEvent(final Calendar mostImportantDate) {
        final View view = getView();

        if (view == null)
            return;

        final RecyclerView rv = view.findViewById(android.R.id.custom);
        if (rv == null)
            return;

        final RecyclerView.Adapter adapter = rv.getAdapter();
        if (adapter == null)
            return;

        // The cast holds because loadEvents only ever sets a DayEventsAdapter on this list.
        CalendarEvents.findPositionOnDay(getContext(), ((DayEventsAdapter) adapter).getEvents(), mostImportantDate.getTimeInMillis(),
                new CalendarEvents.ResultCallback() {
                    @Override
                    public void onResult(Bundle data) {
                        if (data.containsKey("KEY_POSITION")) {
                            // A fragment the user can see animates to the row; a hidden one jumps
                            // there at once.
                            if (getUserVisibleHint()) {
                                rv.smoothScrollToPosition(data.getInt("KEY_POSITION"));
                            } else {
                                rv.scrollToPosition(data.getInt("KEY_POSITION"));
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the call in onStop on the same bus object.
        CalendarPlusApplication.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, so the bus stops calling onEvent once the fragment is
        // stopped.
        CalendarPlusApplication.getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resolved here, before loadEvents, because its callbacks use both fields without null
        // checks. The ids are the ones assigned in onCreateView.
        emptyView = view.findViewById(android.R.id.empty);
        recyclerView = view.findViewById(android.R.id.custom);

        loadEvents();
    }

}
