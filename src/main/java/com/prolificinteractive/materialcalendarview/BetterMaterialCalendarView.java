package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calendarlisteners.DateChangedListener;
import calendarlisteners.DateLongClickListener;
import calendarlisteners.MonthChangedListener;
import daydecorators.DayDecorator;
import decorationspans.Span;

/**
 * A MaterialCalendarView whose day cells also show lines of text (lunar day, festival, event
 * titles) below the day number, and which reports long presses on a day.
 */
public class BetterMaterialCalendarView extends MaterialCalendarView {

    private final Span span;
    private Map<CalendarDay, List> dayLines = new HashMap<>();
    private final Rect cell = new Rect();
    private CalendarPager pager;
    private DayDecorator dayEventDecorator;
    private DateLongClickListener longClickListener;
    private int weekdayColor;
    private int weekendColor;

    public BetterMaterialCalendarView(Context context) {
        super(context);
        span = new Span(context);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CalendarPager) {
                pager = (CalendarPager) getChildAt(i);
            }
        }
        // Each month page, when added, gets its day numbers at the top of the cells, the long
        // press, and the weekday colours of its header.
        pager.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View page) {
                int dayOfWeek = getFirstDayOfWeek();
                for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++) {
                    View child = ((ViewGroup) page).getChildAt(i);
                    if (child instanceof DayView) {
                        ((DayView) child).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        child.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                longClickListener.onDateLongClicked(BetterMaterialCalendarView.this, ((DayView) view).getDate());
                                return true;
                            }
                        });
                    } else if (child instanceof WeekDayView) {
                        ((WeekDayView) child).setTextColor(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY
                                ? weekendColor : weekdayColor);
                        dayOfWeek = dayOfWeek % 7 + 1;
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    public void setOnDateChangedListener(final DateChangedListener listener) {
        setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                listener.onDateChanged(BetterMaterialCalendarView.this, date, selected);
            }
        });
    }

    public void setOnMonthChangedListener(final MonthChangedListener listener) {
        setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                listener.onMonthChanged(BetterMaterialCalendarView.this, date);
            }
        });
    }

    public void setOnDatLongSelectedListener(DateLongClickListener listener) {
        longClickListener = listener;
    }

    public void setBatterDayEventDecorator(DayDecorator decorator) {
        dayEventDecorator = decorator;
    }

    /**
     * Colours of the weekday names in the header: Monday to Friday, and the weekend.
     */
    public void setWeekDayColors(int weekdayColor, int weekendColor) {
        this.weekdayColor = weekdayColor;
        this.weekendColor = weekendColor;
    }

    /**
     * Moves the shown month by offset months.
     */
    public void moveMonths(int offset, boolean smooth) {
        pager.setCurrentItem(pager.getCurrentItem() + offset, smooth);
    }

    /**
     * An event was added, changed or deleted: the lines of every day are asked for again.
     */
    public void invalidateEvent(Object event) {
        dayLines = new HashMap<>();
        invalidate();
    }

    @Override
    public void invalidateDecorators() {
        // Also runs from the super constructor, before this class's fields are set.
        dayLines = new HashMap<>();
        super.invalidateDecorators();
        invalidate();
    }

    /**
     * The six weeks and the header row share the offered height instead of staying square, so
     * that a cell has room for its lines.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int tileHeight = MeasureSpec.getSize(heightMeasureSpec) / 7;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && tileHeight != getTileHeight()) {
            setTileHeight(tileHeight);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The neighbouring months' pages lie beside the pager's bounds.
        canvas.save();
        canvas.clipRect(pager.getLeft(), pager.getTop(), pager.getRight(), pager.getBottom());
        for (int p = 0; p < pager.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                if (page.getChildAt(i) instanceof DayView) {
                    DayView dayView = (DayView) page.getChildAt(i);
                    List lines = dayLines.get(dayView.getDate());
                    if (lines == null) {
                        lines = dayEventDecorator.decorate(dayView.getDate());
                        dayLines.put(dayView.getDate(), lines);
                    }
                    cell.set(0, 0, dayView.getWidth(), dayView.getHeight());
                    offsetDescendantRectToMyCoords(dayView, cell);
                    span.draw(canvas, lines, cell.left, cell.top + dayView.getLineHeight(), cell.right, cell.bottom);
                }
            }
        }
        canvas.restore();
    }
}
