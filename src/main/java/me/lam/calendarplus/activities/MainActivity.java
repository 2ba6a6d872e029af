/*
 * Pairs a three-page ViewPager with tabs and stores the chosen page in the default shared
 * preferences, so the screen reopens on that page. Pages report through setShowTodayButton whether
 * they are away from today, which rebuilds the options menu so the today action appears or hides.
 * Choosing that action posts the current time on the application event bus, and the settings
 * action opens SettingsActivity.
 */
package me.lam.calendarplus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import app.events.list.CalendarMonthlyFragment;
import app.events.list.CalendarSummaryFragment;
import app.events.list.WeekPagerFragment;
import me.lam.calendarplus.CalendarPlusApplication;
import me.lam.calendarplus.R;

/**
 * The main screen: the month, week and summary pages, a "today" action and the way to settings.
 */
public final class MainActivity extends BaseActivity {

    /**
     * Key in the default shared preferences for the index of the selected page; 0 is used when it
     * is absent.
     */
    private static final String KEY_VIEW_PAGER_INDEX = "MAIN_ACTIVITY_VIEW_PAGER_INDEX";

    private static final class MainPagerAdapter extends FragmentPagerAdapter {

        private final Context context;

        public MainPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment for that position is already in
         * the fragment manager, so pages restored after recreation are not built again.
         */
        @Override
        public Fragment getItem(int position) {
            // Position 2, and any higher value, falls to the default branch, which is the summary
            // page.
            switch (position) {
                case 0:
                    return new CalendarMonthlyFragment();
                case 1:
                    return new WeekPagerFragment();
                default:
                    return new CalendarSummaryFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return context.getString(R.string.title_calendar_monthly);
                case 1:
                    return context.getString(R.string.title_calendar_weekly);
                default:
                    return context.getString(R.string.title_calendar_summary);
            }
        }
    }

    private boolean showTodayButton;

    /**
     * The pages call this with whether the day or list they show is away from today.
     */
    public void setShowTodayButton(boolean showTodayButton) {
        this.showTodayButton = showTodayButton;
        // invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, which reads
        // the field set just above.
        invalidateOptionsMenu();
    }

    @Override
    void onLanguageChanged() {
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar(false);

        // The pages read the stored index to know whether they are the one shown, so it is
        // stored as soon as another page is selected.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), this));
        // The page is restored without animation before the listener is attached, so this jump
        // does not write the preference again.
        pager.setCurrentItem(preferences.getInt(KEY_VIEW_PAGER_INDEX, 0), false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                preferences.edit().putInt(KEY_VIEW_PAGER_INDEX, position).apply();
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The action stays hidden until a page sets the flag, since the field starts false.
        menu.findItem(R.id.action_today).setVisible(showTodayButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_today:
                // Every page follows the posted day.
                CalendarPlusApplication.getEventBus().post(Calendar.getInstance());
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            // Any other item goes to the base class's handling.
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
