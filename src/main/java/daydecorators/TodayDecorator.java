/*
 * Gives today's cell a plain colour background through the library's decorator pair:
 * shouldDecorate picks the day and decorate sets the background.
 */
package daydecorators;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

/**
 * Marks today's cell with a background in the given colour.
 */
public class TodayDecorator implements DayViewDecorator {

    private final int color;

    public TodayDecorator(Context context, int color) {
        this.color = color;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // today() is read on each call, so the marked cell is the date at the time the decorators
        // run, not the date when this object was built.
        return CalendarDay.today().equals(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // Each call hands over a separate ColorDrawable object.
        view.setBackgroundDrawable(new ColorDrawable(color));
    }
}
