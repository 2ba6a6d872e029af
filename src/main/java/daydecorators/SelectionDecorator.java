/*
 * Gives the day cells one state-based selection drawable. The library applies a decorator to the
 * days for which shouldDecorate answers true, and this one answers true for every day.
 */
package daydecorators;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

/**
 * Fills the selected cell with the selected colour and a pressed cell with the pressed colour.
 */
public class SelectionDecorator implements DayViewDecorator {

    /**
     * State sets are matched in the order they were added and the first match wins, so a selected
     * cell that is also pressed shows the selected colour; a cell in neither state matches no
     * entry.
     */
    private final StateListDrawable selector = new StateListDrawable();

    public SelectionDecorator(Context context, int selectedColor, int pressedColor) {
        selector.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(selectedColor));
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(selector);
    }
}
