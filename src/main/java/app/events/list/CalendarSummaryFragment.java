/*
 * Hosts a two-tab pager, one tab for the day's events and one for upcoming events, under a tab
 * strip inside an AppBarLayout. onCreateView builds the pager, but setupTabs creates its adapter
 * later. That happens either in a posted run, when the main pager index saved in preferences is 2,
 * or in updateTitleAndTabs when the page becomes visible; both paths first check that no adapter
 * exists yet. The selected tab is saved to and restored from preferences. The activity's today
 * button follows per-tab flags set through the public setters.
 */
package app.events.list;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import me.lam.calendarplus.R;
import me.lam.calendarplus.activities.MainActivity;

public final class CalendarSummaryFragment extends BaseCalendarFragment {

    /**
     * Today-button visibility for the first and second tab. It is applied when that tab is
     * selected or the page is refreshed, not when the setter runs.
     */
    private boolean firstTabFlag = false;
    private boolean secondTabFlag = false;

    private static final class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * fragments and titles are parallel lists kept in step by addFragment, so position i
         * yields both the page and its tab label.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    private void updateTitleAndTabs() {

        // Only a visible, added fragment touches the activity. The first such call builds the
        // tabs, and later calls reapply the today-button flag for the current tab.
        if (getUserVisibleHint() && isAdded()) {
            getActivity().setTitle(getActivity().getString(R.string.event_summary));
            View contentView = getView();
            if (contentView != null) {
                // Found by the id assigned to the pager in createPagerView.
                ViewPager viewPager = contentView.findViewById(android.R.id.custom);
                if (viewPager.getAdapter() == null) {
                    setupTabs(viewPager);
                } else {
                    if (getActivity() instanceof MainActivity) {
                        // Positions other than 0 and 1 leave the button as it was.
                        switch (viewPager.getCurrentItem()) {
                            case 0:
                                ((MainActivity) getActivity()).setShowTodayButton(firstTabFlag);
                                break;
                            case 1:
                                ((MainActivity) getActivity()).setShowTodayButton(secondTabFlag);
                                break;
                        }
                    }
                }
                refreshContentView(viewPager);
            }
        }
    }

    private void setupTabs(final ViewPager viewPager) {

        // The child fragment manager ties the tab fragments to this fragment's lifecycle.
        final TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        adapter.addFragment(Fragment.instantiate(viewPager.getContext(),
                DayEventsFragment.class.getName(), null),
                viewPager.getResources().getString(R.string.event_this_day));

        adapter.addFragment(Fragment.instantiate(viewPager.getContext(),
                UpcomingEventsFragment.class.getName(), null),
                viewPager.getResources().getString(R.string.event_next));

        viewPager.setAdapter(adapter);

        // Without a view, the tab strip is not linked and the saved tab is neither restored nor
        // tracked.
        if (getView() != null) {

            TabLayout tabLayout = getView().findViewById(R.id.tabLayout);
            tabLayout.setupWithViewPager(viewPager);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            // -1 means no tab has been saved yet, so the pager stays on its first page.
            int pagerIndex = prefs.getInt("CALENDAR_SUMMARY_FRAGMENT_VIEW_PAGER_INDEX", -1);

            if (pagerIndex != -1) {
                // false skips the swipe animation when restoring the tab.
                viewPager.setCurrentItem(pagerIndex, false);
            }

            // The position given to onPageSelected is saved under the same key read above.
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    prefs.edit().putInt("CALENDAR_SUMMARY_FRAGMENT_VIEW_PAGER_INDEX", position).apply();
                }
            });
        }
    }

    private View createPagerView() {

        final ViewPager pager = new ViewPager(getContext());
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pager.setId(android.R.id.custom);

        // Runs on every page change, alongside the listener added in setupTabs that saves the
        // position.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (getActivity() instanceof MainActivity) {
                    switch (position) {
                        case 0:
                            ((MainActivity) getActivity()).setShowTodayButton(firstTabFlag);
                            break;
                        case 1:
                            ((MainActivity) getActivity()).setShowTodayButton(secondTabFlag);
                            break;
                    }
                }
            }
        });

        CoordinatorLayout coordinatorLayout = new CoordinatorLayout(getContext());

        // Inflated with the coordinator for its layout parameters but not attached to it. It is
        // then wrapped in a vertical LinearLayout inside the AppBarLayout.
        TabLayout tabLayout = (TabLayout) getActivity().getLayoutInflater().inflate(R.layout.view_tab_layout, coordinatorLayout, false);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(tabLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        AppBarLayout appBarLayout = new AppBarLayout(getContext());

        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        appBarLayout.addView(linearLayout, params);

        CoordinatorLayout.LayoutParams viewPagerParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // ScrollingViewBehavior places the pager below the app bar in the coordinator.
        viewPagerParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());

        coordinatorLayout.addView(appBarLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        coordinatorLayout.addView(pager, viewPagerParams);

        int pagerIndex = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getInt("MAIN_ACTIVITY_VIEW_PAGER_INDEX", 0);
        // When the summary page is the current main page, set up the tabs once the pager is posted.
        if (pagerIndex == 2) {
            pager.post(new Runnable() {
                @Override
                public void run() {
                    if (pager.getAdapter() == null) {
                        setupTabs(pager);
                        refreshContentView(pager);
                    }
                }
            });
        }

        return coordinatorLayout;
    }

    public void setFirstTabFlag(boolean firstTabFlag) {
        this.firstTabFlag = firstTabFlag;
    }

    public void setSecondTabFlag(boolean secondTabFlag) {
        this.secondTabFlag = secondTabFlag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createPagerView();
    }

    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);
        // Becoming visible builds the tabs when the posted setup in createPagerView was not
        // scheduled.
        updateTitleAndTabs();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Handles a page that is already visible when its view is created.
        updateTitleAndTabs();
    }
}
