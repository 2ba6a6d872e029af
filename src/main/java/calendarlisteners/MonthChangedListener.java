/*
 * Callback for the calendar moving to another month, giving the calendar view and the date it
 * reports.
 */
package calendarlisteners;

import com.prolificinteractive.materialcalendarview.BetterMaterialCalendarView;
import com.prolificinteractive.materialcalendarview.CalendarDay;

public interface MonthChangedListener {
    void onMonthChanged(BetterMaterialCalendarView widget, CalendarDay date);
}
