/*
 * Callback for a day being selected or unselected on the calendar, with the calendar view as the
 * widget.
 */
package calendarlisteners;

import com.prolificinteractive.materialcalendarview.BetterMaterialCalendarView;
import com.prolificinteractive.materialcalendarview.CalendarDay;

public interface DateChangedListener {
    void onDateChanged(BetterMaterialCalendarView widget, CalendarDay date, boolean selected);
}
