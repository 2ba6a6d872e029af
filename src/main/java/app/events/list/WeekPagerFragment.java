/*
 * Pages through weeks in a ViewPager of WeekFragment pages, one per Sunday-started week, with the
 * current week at the centre page. weekStart holds the week shown or requested. onEvent turns a
 * date from the event bus into a page: it jumps at once when the fragment is visible and added.
 * Otherwise it stores the page in pendingPage and hides the view until refreshPager applies it.
 * The adapter is attached to the pager lazily, by refreshPager or a posted task, and selected
 * pages are posted back to the event bus.
 */
package app.events.list;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.DateFormat;
import java.util.Calendar;

import me.lam.calendarplus.CalendarPlusApplication;
import me.lam.calendarplus.activities.MainActivity;

public final class WeekPagerFragment
  extends BaseCalendarFragment
{
  /**
   * Created in createPagerView and kept even while the pager has no adapter set; formatTitle and
   * onEvent read dates from it in that state.
   */
  private WeekPagerAdapter adapter;
  private ViewPager pager;
  // Page to move to once the pager can show it, or -1 when there is none
  private int pendingPage = -1;
  private Calendar weekStart;
  
  /**
   * Picks the week to name: weekStart before the pager exists, else the pending page, or failing
   * that the current page (the centre 9600 while no adapter is set). A week running into the next
   * year gets two full dates; otherwise the end date omits its year.
   */
  private String formatTitle()
  {
    Calendar start = Calendar.getInstance();
    Calendar end = Calendar.getInstance();
    Calendar shownWeek;
    if (pager == null) {
      shownWeek = weekStart;
    } else {
      int page;
      if (pager.getAdapter() == null) {
        page = pendingPage;
        if (page == -1) {
          // centre page of the adapter
          page = 9600;
        }
      } else {
        page = pendingPage;
        if (page == -1) {
          page = pager.getCurrentItem();
        }
      }
      shownWeek = adapter.dateAt(page);
    }
    start.setTimeInMillis(shownWeek.getTimeInMillis());
    // the Saturday of the same week, counted in days as a week with a daylight saving change
    // is an hour shorter or longer
    end.setTimeInMillis(start.getTimeInMillis());
    end.add(Calendar.DAY_OF_MONTH, 6);
    String title;
    if (start.get(Calendar.YEAR) != end.get(Calendar.YEAR)) {
      title = DateFormat.getDateInstance().format(start.getTime()) + " - " + DateFormat.getDateInstance().format(end.getTime());
    } else {
      title = new StringBuilder().append(DateFormat.getDateInstance().format(start.getTime())).append(" - ").append(DateUtils.formatDateTime(getContext(), end.getTimeInMillis(), DateUtils.FORMAT_NO_YEAR)).toString();
    }
    return title;
  }
  
  private View createPagerView()
  {
    // The adapter receives a fresh Calendar for now, which its constructor moves to Sunday
    // midnight, so the centre page is the current week whatever weekStart holds.
    adapter = new WeekPagerAdapter(getChildFragmentManager(), Calendar.getInstance(), getContext());
    pager = new ViewPager(getContext());
    pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    pager.setId(android.R.id.custom);
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {
        // Only a visible, added fragment posts the selected week's Sunday to the event bus.
        if ((getUserVisibleHint()) && (isAdded()))
        {
          Calendar date = adapter.dateAt(position);
          CalendarPlusApplication.getEventBus().post(date);
        }
      }
    });
    // With the stored index 1, a posted task attaches the adapter and opens directly on
    // weekStart's page instead of the centre. If refreshPager has already set the adapter, the
    // task does nothing.
    if (PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("MAIN_ACTIVITY_VIEW_PAGER_INDEX", 0) == 1) {
      pager.post(new Runnable()
      {
        @Override
        public void run()
        {
          if (pager.getAdapter() == null)
          {
            // Whole weeks between weekStart and the centre week give the page offset, e.g. 3 weeks
            // later gives 9600 + 3 = 9603. The division rounds down, so a day inside an earlier
            // week counts that week, and the half day added absorbs a daylight saving hour.
            int page = (int)(adapter.centerPosition() + Math.floorDiv(weekStart.getTimeInMillis() - adapter.dateAt(adapter.centerPosition()).getTimeInMillis() + 43200000L, DateUtils.WEEK_IN_MILLIS));
            pager.setAdapter(adapter);
            pager.setCurrentItem(page, false);
            refreshContentView(pager);
          }
        }
      });
    }
    // getView returns this container, the view that onEvent hides and refreshPager shows again.
    ViewGroup container = new FrameLayout(getContext());
    container.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    return container;
  }
  
  /**
   * Does nothing unless the fragment is visible and added. It sets the title and shows the Today
   * button when weekStart's week or year differs from today's. It attaches the adapter at the
   * centre if none is set, then applies and clears any pending page and makes the view visible;
   * refreshContentView runs here only when nothing was pending.
   */
  private void refreshPager()
  {
    if ((getUserVisibleHint()) && (isAdded()))
    {
      getActivity().setTitle(formatTitle());
      if ((getActivity() instanceof MainActivity))
      {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int week = today.get(Calendar.WEEK_OF_YEAR);
        int shownYear = weekStart.get(Calendar.YEAR);
        int shownWeek = weekStart.get(Calendar.WEEK_OF_YEAR);
        ((MainActivity)getActivity()).setShowTodayButton((shownYear != year) || (shownWeek != week));
      }
      if (pager != null)
      {
        if (pager.getAdapter() == null)
        {
          pager.setAdapter(adapter);
          pager.setCurrentItem(adapter.centerPosition(), false);
          if (pendingPage == -1) {
            refreshContentView(pager);
          }
        }
        else if (pendingPage == -1)
        {
          refreshContentView(pager);
        }
        if (pendingPage != -1)
        {
          pager.setCurrentItem(pendingPage, false);
          pendingPage = -1;
          View view = getView();
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Starts at midnight on the Sunday of the current week; onEvent later replaces it with each
    // requested date.
    weekStart = Calendar.getInstance();
    weekStart.setFirstDayOfWeek(Calendar.SUNDAY);
    weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
    weekStart.set(Calendar.HOUR_OF_DAY, 0);
    weekStart.set(Calendar.MINUTE, 0);
    weekStart.set(Calendar.SECOND, 0);
    weekStart.set(Calendar.MILLISECOND, 0);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return createPagerView();
  }
  
  /**
   * With no adapter yet, the page offset is counted from weekStart. When visible and added, the
   * pager jumps at once, animating only to a neighbouring page; otherwise the page waits in
   * pendingPage. While visible, the date keeps its weekday, and the half day plus floor division
   * still finds its week: a Wednesday three days after the centre Sunday gives floor((3 d + 12 h)
   * / 7 d) = 0, the centre page.
   */
  public void onEvent(Calendar date)
  {
    int year = date.get(Calendar.YEAR);
    int month = date.get(Calendar.MONTH);
    int weekOfMonth = date.get(Calendar.WEEK_OF_MONTH);
    int day = date.get(Calendar.DAY_OF_MONTH);
    Calendar target = Calendar.getInstance();
    target.set(Calendar.YEAR, year);
    target.set(Calendar.MONTH, month);
    target.set(Calendar.WEEK_OF_MONTH, weekOfMonth);
    target.set(Calendar.DAY_OF_MONTH, day);
    target.setFirstDayOfWeek(Calendar.SUNDAY);
    if (!getUserVisibleHint()) {
      target.set(Calendar.DAY_OF_WEEK, target.getFirstDayOfWeek());
    }
    target.set(Calendar.HOUR_OF_DAY, 0);
    target.set(Calendar.MINUTE, 0);
    target.set(Calendar.SECOND, 0);
    target.set(Calendar.MILLISECOND, 0);
    if (adapter == null)
    {
      // offset in weeks from the centre page, rounded down as in createPagerView
      pendingPage = (int)(9600L + Math.floorDiv(target.getTimeInMillis() - weekStart.getTimeInMillis() + 43200000L, DateUtils.WEEK_IN_MILLIS));
    }
    else if ((getUserVisibleHint()) && (isAdded()))
    {
      int page = (int)(adapter.centerPosition() + Math.floorDiv(target.getTimeInMillis() - adapter.dateAt(adapter.centerPosition()).getTimeInMillis() + 43200000L, DateUtils.WEEK_IN_MILLIS));
      pager.setCurrentItem(page, Math.abs(pager.getCurrentItem() - page) == 1);
      getActivity().setTitle(formatTitle());
      if ((getActivity() instanceof MainActivity))
      {
        Calendar today = Calendar.getInstance();
        int currentYear = today.get(Calendar.YEAR);
        int currentWeek = today.get(Calendar.WEEK_OF_YEAR);
        int targetYear = target.get(Calendar.YEAR);
        int targetWeek = target.get(Calendar.WEEK_OF_YEAR);
        ((MainActivity)getActivity()).setShowTodayButton((targetYear != currentYear) || (targetWeek != currentWeek));
      }
    }
    else
    {
      pendingPage = (int)(adapter.centerPosition() + Math.floorDiv(target.getTimeInMillis() - adapter.dateAt(adapter.centerPosition()).getTimeInMillis() + 43200000L, DateUtils.WEEK_IN_MILLIS));
    }
    // Updated on every path, so the Today-button check in refreshPager and formatTitle without a
    // pager use the new date.
    weekStart.setTimeInMillis(target.getTimeInMillis());
    if (pager != null)
    {
      View view = getView();
      // A pending page that is already current needs no jump and is cleared. Otherwise the view
      // stays hidden until refreshPager moves the pager, so the old week is not shown meanwhile.
      if (pendingPage == pager.getCurrentItem())
      {
        pendingPage = -1;
        if (view != null) {
          view.setVisibility(View.VISIBLE);
        }
      }
      if ((pendingPage != -1) && (view != null)) {
        view.setVisibility(View.INVISIBLE);
      }
    }
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // Event bus registration is paired with unregister in onStop. Events arrive only between the two.
    CalendarPlusApplication.getEventBus().register(this);
  }
  
  @Override
  public void onStop()
  {
    CalendarPlusApplication.getEventBus().unregister(this);
    super.onStop();
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    refreshPager();
  }
  
  /**
   * Becoming visible is what applies a stored pendingPage and refreshes the title and Today
   * button.
   */
  @Override
  public void setUserVisibleHint(boolean value)
  {
    super.setUserVisibleHint(value);
    refreshPager();
  }
  
  /**
   * 19200 pages centred at 9600, so dateAt reaches 9600 weeks, about 184 years, either side of the
   * base week.
   */
  private static final class WeekPagerAdapter
    extends FragmentPagerAdapter
  {
    private final Calendar baseDate;
    private final Context context;
    
    /**
     * The caller's Calendar is changed in place to Sunday midnight and kept as baseDate.
     */
    public WeekPagerAdapter(FragmentManager manager, Calendar date, Context context)
    {
      super(manager);
      date.setFirstDayOfWeek(Calendar.SUNDAY);
      date.set(Calendar.DAY_OF_WEEK, date.getFirstDayOfWeek());
      date.set(Calendar.HOUR_OF_DAY, 0);
      date.set(Calendar.MINUTE, 0);
      date.set(Calendar.SECOND, 0);
      date.set(Calendar.MILLISECOND, 0);
      baseDate = date;
      this.context = context;
    }
    
    public int centerPosition()
    {
      return getCount() / 2;
    }
    
    /**
     * Returns a new Calendar each call, so callers may change it; dateAt(9598) is the Sunday two
     * weeks before the base week.
     */
    public Calendar dateAt(int position)
    {
      Calendar date = Calendar.getInstance();
      date.setTime(baseDate.getTime());
      date.setFirstDayOfWeek(Calendar.SUNDAY);
      date.set(Calendar.DAY_OF_WEEK, date.getFirstDayOfWeek());
      date.set(Calendar.HOUR_OF_DAY, 0);
      date.set(Calendar.MINUTE, 0);
      date.set(Calendar.SECOND, 0);
      date.set(Calendar.MILLISECOND, 0);
      date.add(Calendar.WEEK_OF_YEAR, position - centerPosition());
      return date;
    }
    
    @Override
    public int getCount()
    {
      return 19200;
    }
    
    @Override
    public Fragment getItem(int position)
    {
      // Stored under the key that WeekFragment.onCreate reads its week start from.
      Bundle arguments = new Bundle();
      arguments.putSerializable(Calendar.class.getName(), dateAt(position));
      return Fragment.instantiate(context, WeekFragment.class.getName(), arguments);
    }
  }
}
