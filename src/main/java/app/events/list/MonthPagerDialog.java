/*
 * A dialog that pages sideways through days, each page an EventsDialog, centred on a Calendar
 * passed in its arguments. onViewCreated builds the adapter, jumps to the centre page and, on
 * later page changes, stores that page's date as the application's selected date. onStart and
 * onResume make the window full width with wrap-content height, and onStart also makes its
 * background transparent. Side padding with clipToPadding off lets neighbouring pages show at the
 * edges.
 */
package app.events.list;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;

import me.lam.calendarplus.CalendarPlusApplication;
import me.lam.calendarplus.R;

public final class MonthPagerDialog extends BaseDialogFragment {

    private static final class MonthPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private final Context context;
        private final Calendar baseDate;

        public MonthPagerAdapter(FragmentManager fm, Calendar baseDate, Context context) {
            super(fm);
            this.baseDate = baseDate;
            this.context = context;
        }

        @Override
        public int getCount() {
            // Positions 0 to 4799 with the centre at 2400, so pages reach 2400 days before the
            // base date and 2399 days after it.
            return 4800;
        }

        @Override
        public Fragment getItem(int position) {
            final Calendar calendar = getDate(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable(Calendar.class.getName(),
                    DateUtils.isToday(calendar.getTimeInMillis()) ? Calendar.getInstance() : calendar);
            // The bundle becomes the fragment's arguments, which EventsDialog.onCreate reads.
            return Fragment.instantiate(context, EventsDialog.class.getName(), bundle);
        }

        // Each page is one day away from its neighbour; the centre page shows the base date.
        public Calendar getDate(int index) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(baseDate.getTime());
            final int delta = index - getCenterPosition();
            // Example: index 2403 gives delta 3, three days after the base date. Calendar.add
            // carries across month and year ends.
            calendar.add(Calendar.DAY_OF_YEAR, delta);
            return calendar;
        }

        public int getCenterPosition() {
            return getCount() / 2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewPager pager = new ViewPager(getContext());
        pager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        pager.setId(android.R.id.custom);
        return pager;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Assumes the dialog and its window exist at this point; onResume repeats the layout call
        // with null checks.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pages are added through the child fragment manager, so each EventsDialog's parent
        // fragment is this dialog, which it uses to start activities and to dismiss itself.
        final MonthPagerAdapter adapter = new MonthPagerAdapter(getChildFragmentManager(), (Calendar) getArguments().getSerializable(Calendar.class.getName()), getContext());
        final ViewPager pager = view.findViewById(android.R.id.custom);
        pager.setAdapter(adapter);
        // No animation, and the listener is added afterwards, so the initial centre page does not
        // set the selected date.
        pager.setCurrentItem(adapter.getCenterPosition(), false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Calendar calendar = adapter.getDate(position);
                CalendarPlusApplication.getInstance().setSelectedDate(calendar);
            }
        });

        final int pageDecorWidth = view.getContext().getResources().getDimensionPixelSize(R.dimen.month_pager_page_margin);
        // Padding is twice the margin on each side; e.g. an 8px margin gives 16px of padding and
        // an 8px gap between pages.
        pager.setPadding(pageDecorWidth << 1, 0, pageDecorWidth << 1, 0);
        pager.setClipToPadding(false);
        pager.setPageMargin(pageDecorWidth);
    }
}
