/*
 * Checks the lunar-calendar text produced for Gregorian dates. cell() rebuilds a month cell's
 * text, which is the festival if there is one and otherwise the lunar day, while format() gives
 * the full subtitle. All tests share one LunarCalendar built from the application context.
 */
package lunar;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubtitleFormatterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LunarCalendar lunar = new LunarCalendar(context);

    /**
     * clear() zeroes the time fields before the date is set; month is taken 1-based and turned
     * into Calendar's 0-based month.
     */
    private static Calendar day(int year, int month, int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, dayOfMonth);
        return date;
    }

    /** A month cell's text as CalendarMonthlyFragment picks it: the festival, else the lunar day. */
    private String cell(int year, int month, int dayOfMonth) {
        String festival = SubtitleFormatter.formatFestival(day(year, month, dayOfMonth), lunar);
        // An empty festival string means none, so the lunar day is formatted instead.
        return festival.isEmpty() ? SubtitleFormatter.formatLunar(day(year, month, dayOfMonth), lunar) : festival;
    }

    @Test
    public void monthCellShowsLunarDayAndMonthNameOnTheFirst() {
        assertEquals("初二", cell(2024, 2, 11));
        assertEquals("初十", cell(2024, 3, 19));
        assertEquals("二十", cell(2024, 2, 29));
        assertEquals("廿二", cell(2024, 3, 31));
        assertEquals("三十", cell(2024, 4, 8));
        // The first day of a lunar month shows the month's name rather than a day number.
        assertEquals("二月", cell(2024, 3, 10));
        // A leap month's first day is named with the 闰 prefix, and the next day (line below) goes
        // back to a day number.
        assertEquals("闰二月", cell(2023, 3, 22));
        assertEquals("初二", cell(2023, 3, 23));
    }

    @Test
    public void monthCellShowsFestivalsLunarFirst() {
        // Lunar festivals and Gregorian festivals both reach the cell, as 春节 and 国庆节 show.
        assertEquals("春节", cell(2024, 2, 10));
        assertEquals("国庆节", cell(2024, 10, 1));
        assertEquals("中秋节", cell(2020, 10, 1));
        // the fifth day of 2009's leap fifth month is no 端午节
        assertEquals("初五", cell(2009, 6, 27));
    }

    @Test
    public void monthCellShowsSolarTermOnItsDayOnly() {
        // A solar term shows only on its own day; the next day falls back to the lunar day.
        assertEquals("清明", cell(2024, 4, 4));
        assertEquals("廿七", cell(2024, 4, 5));
        assertEquals("冬至", cell(2025, 12, 21));
        assertEquals("初三", cell(2025, 12, 22));
        assertEquals("清明", cell(1990, 4, 5));
    }

    @Test
    public void dayDialogSubtitle() {
        assertEquals("甲辰龙年 正月初一 春节", SubtitleFormatter.format(context, day(2024, 2, 10), lunar));
        // When a lunar and a Gregorian festival fall on one day, the lunar one comes first in the
        // subtitle.
        assertEquals("庚子鼠年 八月十五 中秋节 国庆节", SubtitleFormatter.format(context, day(2020, 10, 1), lunar));
        assertEquals("甲辰龙年 二月廿六 清明", SubtitleFormatter.format(context, day(2024, 4, 4), lunar));
        assertEquals("癸卯兔年 闰二月初一", SubtitleFormatter.format(context, day(2023, 3, 22), lunar));
    }

    @Test
    public void newYearsEveIsTheLastDayOfATwelfthMonthOf29Or30Days() {
        // 2024's twelfth month runs to a 30th day, so its 29th is plain and the 30th is 除夕; in
        // 2025 除夕 falls on the day before 春节.
        assertEquals("廿九", cell(2024, 2, 8));
        assertEquals("除夕", cell(2024, 2, 9));
        assertEquals("除夕", cell(2025, 1, 28));
        assertEquals("春节", cell(2025, 1, 29));
    }

    @Test
    public void leapMonthComesBetweenItsMonthAndTheNext() {
        // 2025's leap sixth month falls between 六月 and 七月, each date being the first day of its
        // month.
        assertEquals("六月", SubtitleFormatter.formatLunar(day(2025, 6, 25), lunar));
        assertEquals("闰六月", SubtitleFormatter.formatLunar(day(2025, 7, 25), lunar));
        assertEquals("七月", SubtitleFormatter.formatLunar(day(2025, 8, 23), lunar));
        assertEquals("三月", SubtitleFormatter.formatLunar(day(2023, 4, 20), lunar));
    }

    @Test
    public void springFestivalOnBothSidesOf2000AndNothingOutsideTheTable() {
        int[][] dates = {{1900, 1, 31}, {1990, 1, 27}, {2000, 2, 5}, {2023, 1, 22}};
        for (int[] date : dates) {
            assertEquals("春节", cell(date[0], date[1], date[2]));
        }
        // 30 January 1900 lies before the table and gives an empty cell, with neither festival nor
        // lunar day. Past the table's end, 29 January 2101 is empty too.
        assertEquals("", cell(1900, 1, 30));
        assertEquals("除夕", cell(2101, 1, 28));
        assertEquals("", cell(2101, 1, 29));
    }
}
