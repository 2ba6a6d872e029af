/*
 * Callback for a long press on a day cell, giving the calendar view and that cell's date.
 */
package calendarlisteners;

import com.prolificinteractive.materialcalendarview.BetterMaterialCalendarView;
import com.prolificinteractive.materialcalendarview.CalendarDay;

public interface DateLongClickListener {
    void onDateLongClicked(BetterMaterialCalendarView widget, CalendarDay date);
}
