package daydecorators;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.List;

/**
 * Gives the lines drawn inside a day cell: a list of decorationspans.Span.SpanInfo, never null.
 */
public interface DayDecorator {
    List decorate(CalendarDay day);
}
