/*
 * Shows one week as a vertical list of day cells, each holding a nested list of that day's events.
 * The week's first day arrives as a Calendar argument. After layout, sizeDayCells splits the
 * list's height into equal cells and installs a DayGridAdapter, which loads each day's events
 * asynchronously into an EventListAdapter. Added, changed or deleted events reported by
 * CalendarEvents rebind the cells, and the registered broadcast re-runs the sizing. Tapping an
 * event opens EventActivity unless its id is in EventFragment.deletedEventIds.
 */
package app.events.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.R;
import me.lam.calendarplus.activities.EventActivity;
import me.lam.calendarplus.fragments.EventFragment;
import widgets.GridItemDecoration;
import widgets.GridRecyclerView;

public final class WeekFragment
  extends BaseCalendarFragment
  implements CalendarEvents.EventListener
{
  /**
   * Lives from onCreate to onDestroy; the action check lets only that one action re-run
   * sizeDayCells.
   */
  private final BroadcastReceiver bannerReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction().equals("me.lam.calendarplus.BANNER_AD_LOADED")) {
        sizeDayCells();
      }
    }
  };
  /**
   * Null until onCreateView, and refreshAdapter and sizeDayCells do nothing while it is null, so
   * callbacks arriving before the view exists are ignored.
   */
  private RecyclerView dayList;
  private Calendar weekStart;
  
  /**
   * Rebinding every day cell makes each start a fresh load through DayGridAdapter.loadEvents,
   * which is how event changes reach the screen.
   */
  private void refreshAdapter()
  {
    if (dayList != null)
    {
      RecyclerView.Adapter adapter = dayList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Each call adds its own global layout listener. A pass that computes a new height installs a
   * fresh DayGridAdapter, which lays the list out again. The listener removes itself on the first
   * pass where the current adapter already has that height.
   */
  private void sizeDayCells()
  {
    if (dayList != null) {
      dayList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
      {
        // getMaximum(DAY_OF_WEEK) is 7 for the Gregorian calendar. With a 1400 px list and a
        // dpToPixels result of 21, each cell gets (1400 - 21) / 7 = 197 px, the integer division
        // dropping the remainder.
        @Override
        public void onGlobalLayout()
        {
          // each day of the week gets an equal share of the remaining height
          int cellHeight = (int)(dayList.getHeight() - dpToPixels(dayList.getContext(), weekStart.getMaximum(Calendar.DAY_OF_WEEK))) / weekStart.getMaximum(Calendar.DAY_OF_WEEK);
          DayGridAdapter current = (DayGridAdapter)dayList.getAdapter();
          if ((current != null) && (current.getCellHeight() == cellHeight))
          {
            dayList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            return;
          }
          dayList.setAdapter(new DayGridAdapter(dayList.getContext(), weekStart, cellHeight));
        }
      });
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Read under the same key that WeekPagerAdapter.getItem stores the page's date under.
    weekStart = ((Calendar)getArguments().getSerializable(Calendar.class.getName()));
    // The listener and the receiver are added here and removed in onDestroy, so both stay for
    // the fragment's whole life, not just while its view exists.
    CalendarEvents.addListener(this);
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(bannerReceiver, new IntentFilter("me.lam.calendarplus.BANNER_AD_LOADED"));
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own size; a
    // new adapter is set on each height change.
    dayList = new GridRecyclerView(getContext());
    dayList.setId(android.R.id.custom);
    dayList.addItemDecoration(new GridItemDecoration(getContext()));
    dayList.setLayoutManager(new LinearLayoutManager(getContext()));
    dayList.setHasFixedSize(true);
    return dayList;
  }
  
  @Override
  public void onDestroy()
  {
    CalendarEvents.removeListener(this);
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bannerReceiver);
    super.onDestroy();
  }
  
  /**
   * All three event callbacks ignore the event data and rebind the whole week.
   */
  @Override
  public void onEventAdded(CalendarEvents.EventData event)
  {
    refreshAdapter();
  }
  
  @Override
  public void onEventChanged(CalendarEvents.EventData oldEvent, CalendarEvents.EventData newEvent)
  {
    refreshAdapter();
  }
  
  @Override
  public void onEventDeleted(CalendarEvents.EventData event)
  {
    refreshAdapter();
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Sizing must wait for layout because dayList has no height yet. Without this call no
    // DayGridAdapter would be set until the broadcast arrived.
    sizeDayCells();
  }
  
  /**
   * Lists one day's events from the list it is given. Each row's tag holds its EventData so the
   * static holder's click handler can read it back.
   */
  private static final class EventListAdapter
    extends RecyclerView.Adapter
  {
    private final BaseCalendarFragment fragment;
    private final LayoutInflater inflater;
    private final ArrayList<CalendarEvents.EventData> events;
    
    public EventListAdapter(BaseCalendarFragment fragment, ArrayList<CalendarEvents.EventData> events)
    {
      this.fragment = fragment;
      inflater = LayoutInflater.from(fragment.getContext());
      this.events = events;
    }
    
    /**
     * The first text view shows the start time, or the all-day string for all-day events, in the
     * event's colour. The second shows the title, or the no-title string when the title is null or
     * empty.
     */
    public void bindEvent(final EventViewHolder holder, int position)
    {
      holder.itemView.setTag(events.get(position));
      holder.background.setBackground(fragment.createColorBackground(fragment.getContext(), events.get(position).color));
      if (CalendarEvents.isAllDayEvent(events.get(position))) {
        holder.titleView.setText(R.string.event_all_day);
      } else {
        holder.titleView.setText(DateUtils.formatDateTime(fragment.getContext(), events.get(position).beginTime, DateUtils.FORMAT_SHOW_TIME));
      }
      holder.titleView.setTextColor(events.get(position).color);
      String title;
      if (TextUtils.isEmpty(events.get(position).title)) {
        title = fragment.getContext().getString(R.string.event_no_title);
      } else {
        title = events.get(position).title;
      }
      holder.subtitleView.setText(title);
    }
    
    @Override
    public int getItemCount()
    {
      return events.size();
    }
    
    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return new EventViewHolder(inflater.inflate(R.layout.list_item_week_event, parent, false));
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
      bindEvent((EventViewHolder)holder, position);
    }
    
    /**
     * Being static, the holder knows its event only through the view tag set in bindEvent.
     */
    public static final class EventViewHolder
      extends RecyclerView.ViewHolder
      implements View.OnClickListener
    {
      final View background;
      final TextView titleView;
      final TextView subtitleView;
      
      public EventViewHolder(View view)
      {
        super(view);
        background = view.findViewById(android.R.id.background);
        titleView = view.findViewById(android.R.id.text1);
        subtitleView = view.findViewById(android.R.id.text2);
        view.setOnClickListener(this);
      }
      
      @Override
      public void onClick(View view)
      {
        // An id found in deletedEventIds opens nothing, so a row still showing a deleted event
        // does not start EventActivity.
        if (!EventFragment.deletedEventIds.contains(((CalendarEvents.EventData)view.getTag()).id))
        {
          Intent intent = new Intent(view.getContext(), EventActivity.class);
          intent.putExtra(CalendarEvents.EventData.class.getName(), (CalendarEvents.EventData)view.getTag());
          view.getContext().startActivity(intent);
        }
      }
    }
  }
  
  /**
   * Non-static so loadEvents can use the fragment's context and fitEventList. It copies the week
   * start into its own Calendar, so later changes to the caller's Calendar do not move the cells.
   */
  private final class DayGridAdapter
    extends RecyclerView.Adapter
  {
    private final int cellHeight;
    private final SimpleDateFormat dayFormat;
    private final LayoutInflater inflater;
    private final SimpleDateFormat weekdayFormat;
    private final Calendar weekStart;
    
    public DayGridAdapter(Context context, Calendar date, int cellHeight)
    {
      inflater = LayoutInflater.from(context);
      weekStart = Calendar.getInstance();
      weekStart.setTime(date.getTime());
      dayFormat = new SimpleDateFormat("d", Locale.getDefault());
      weekdayFormat = new SimpleDateFormat("EE", Locale.getDefault());
      this.cellHeight = cellHeight;
    }
    
    public void bindDay(DayViewHolder holder, int position)
    {
      // A new Calendar per bind leaves weekStart untouched. Adding to DAY_OF_WEEK carries into
      // month and year: from a Sunday on the 30th of a 31-day month, position 3 gives the 2nd of
      // the next month.
      Calendar day = Calendar.getInstance();
      day.setTime(weekStart.getTime());
      day.add(Calendar.DAY_OF_WEEK, position);
      holder.dayNumber.setText(dayFormat.format(day.getTime()));
      // Sundays and Saturdays get their own colours
      if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
        holder.dayNumber.setTextColor(ContextCompat.getColor(holder.dayNumber.getContext(), R.color.text_sunday));
      } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
        holder.dayNumber.setTextColor(ContextCompat.getColor(holder.dayNumber.getContext(), R.color.text_saturday));
      } else {
        holder.dayNumber.setTextColor(ContextCompat.getColor(holder.dayNumber.getContext(), R.color.text_weekday_number));
      }
      holder.dayName.setText(weekdayFormat.format(day.getTime()));
      if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
        holder.dayName.setTextColor(ContextCompat.getColor(holder.dayNumber.getContext(), R.color.text_sunday));
      } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
        holder.dayName.setTextColor(ContextCompat.getColor(holder.dayNumber.getContext(), R.color.text_saturday));
      } else {
        holder.dayName.setTextColor(ContextCompat.getColor(holder.dayNumber.getContext(), R.color.text_weekday_name));
      }
      // The marker is visible only in the cell for today; other cells keep its space as INVISIBLE.
      holder.marker.setVisibility(CalendarDay.today().equals(CalendarDay.from(day)) ? View.VISIBLE : View.INVISIBLE);
      // Each bind sets a new layout manager and starts its own load for that day.
      holder.eventList.setLayoutManager(new LinearLayoutManager(holder.eventList.getContext()));
      holder.eventList.setHasFixedSize(true);
      loadEvents(holder.eventList, day);
    }
    
    public int getCellHeight()
    {
      return cellHeight;
    }
    
    @Override
    public int getItemCount()
    {
      // Seven cells with the Gregorian calendar, the same divisor sizeDayCells uses.
      return weekStart.getMaximum(Calendar.DAY_OF_WEEK);
    }
    
    private void loadEvents(final RecyclerView list, Calendar day)
    {
      CalendarEvents.loadEventsOnDay(WeekFragment.this.getContext(), day.getTimeInMillis(), new CalendarEvents.ResultCallback()
      {
        @Override
        public void onResult(Bundle result)
        {
          // The result may arrive after the fragment has detached. getContext() being null then
          // skips the update.
          if ((WeekFragment.this.getContext() != null) && (result.containsKey("KEY_EVENTS")))
          {
            // Only a non-null list under KEY_EVENTS replaces the day's adapter. An absent key or
            // null list leaves what the cell showed before, and fitEventList runs only once the
            // new adapter is set.
            ArrayList events = (ArrayList)result.getSerializable("KEY_EVENTS");
            if (events != null)
            {
              list.setAdapter(new WeekFragment.EventListAdapter(WeekFragment.this, events));
              WeekFragment.this.fitEventList(list);
            }
          }
        }
      });
    }
    
    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View view = inflater.inflate(R.layout.list_item_week_day, parent, false);
      // Setting the height here is the only place cellHeight takes effect, which is why
      // sizeDayCells builds a whole new adapter for a new height.
      view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
      return new DayViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
      bindDay((DayViewHolder)holder, position);
    }
    
    public final class DayViewHolder
      extends RecyclerView.ViewHolder
    {
      final TextView dayName;
      final TextView dayNumber;
      final RecyclerView eventList;
      final View marker;
      
      public DayViewHolder(View view)
      {
        super(view);
        marker = view.findViewById(R.id.today_marker);
        dayNumber = view.findViewById(R.id.day_number);
        dayName = view.findViewById(R.id.day_name);
        eventList = view.findViewById(R.id.day_event_list);
      }
    }
  }
}
