/*
 * Turns a Gregorian Calendar day into lunar text by filling a LunarCalendar and reading its
 * strings back. Every public formatter first runs convert. It walks the lunarInfo table month by
 * month from the lunar year that starts on 31 January 1900 and overwrites the solar and lunar
 * fields of the LunarCalendar it is given. The text getters are called only after convert
 * succeeds, and a day out of range yields an empty string.
 */
package lunar;

import android.content.Context;

import java.time.LocalDate;
import java.util.Calendar;

import me.lam.calendarplus.R;

public final class SubtitleFormatter {

    /**
     * The C of day = floor(Y * 0.2422 + C) - L for the 24 solar terms, from the early-January term
     * on; Y counts from 2000 here and from 1900 in offsets1900.
     */
    public static final double[] offsets2000 = {
            5.4055, 20.12, 3.87, 18.73, 5.63, 20.646, 4.81, 20.1, 5.52, 21.04, 5.678, 21.37,
            7.108, 22.83, 7.5, 23.13, 7.646, 23.042, 8.318, 23.438, 7.438, 22.36, 7.18, 21.94
    };
    public static final double[] offsets1900 = {
            6.11, 20.84, 4.6295, 19.4599, 6.3826, 21.4155, 5.59, 20.888, 6.318, 21.86, 6.5, 22.20,
            7.928, 23.65, 8.35, 23.95, 8.44, 23.822, 9.098, 24.218, 8.218, 23.08, 7.9, 22.60
    };
    /**
     * Lunar years 1900 to 2100. Bits 15 to 4 are months 1 to 12, set for 30 days, else 29; bits 3
     * to 0 the leap month, 0 for none; bit 16 is set when the leap month has 30 days.
     */
    private static final int[] lunarInfo = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,
            0x0d520
    };

    /**
     * The text is getGanZhiYear, getZodiac and the localized year word, then a space and details 1
     * and 2 joined, then each non-empty detail from index 3 on after a space. Detail 0 is not
     * used.
     */
    public static String format(Context context, Calendar date, LunarCalendar lunar) {
        if (!convert(date, lunar))
            return "";
        String[] details = lunar.getDetails();
        StringBuilder text = new StringBuilder(lunar.getGanZhiYear() + lunar.getZodiac()
                + context.getString(R.string.year) + " " + details[1] + details[2]);
        for (int i = 3; i < details.length; i++) {
            if (!details[i].isEmpty())
                text.append(' ').append(details[i]);
        }
        return text.toString();
    }

    /**
     * Returns the first non-empty of the lunar festival and the solar festival, and otherwise the
     * solar term name for the day's solar year, which is returned even when it is empty.
     */
    public static String formatFestival(Calendar date, LunarCalendar lunar) {
        if (!convert(date, lunar))
            return "";
        String festival = lunar.getLunarFestival();
        if (festival.isEmpty())
            festival = lunar.getSolarFestival();
        return festival.isEmpty() ? lunar.getSolarTermName(lunar.solarYear) : festival;
    }

    /**
     * Empty for a day outside the table's range; otherwise whatever getLunarDate(true) gives for
     * the converted day.
     */
    public static String formatLunar(Calendar date, LunarCalendar lunar) {
        return convert(date, lunar) ? lunar.getLunarDate(true) : "";
    }

    /**
     * Shifting 0x10000 right by the month tests bit 16 minus the month: month 1 tests bit 15
     * (0x8000) and month 12 tests bit 4 (0x10). lunarYear must lie in 1900 to 2100, or the array
     * index throws.
     */
    public static int daysInMonth(int lunarYear, int lunarMonth) {
        return (lunarInfo[lunarYear - 1900] & (0x10000 >> lunarMonth)) != 0 ? 30 : 29;
    }

    /**
     * Fills the solar and lunar fields; false for a day outside lunar years 1900 to 2100, which
     * begin on 31 January 1900.
     */
    private static boolean convert(Calendar date, LunarCalendar lunar) {
        lunar.solarYear = date.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1 when the LocalDate is built below.
        lunar.solarMonth = date.get(Calendar.MONTH);
        lunar.solarDay = date.get(Calendar.DAY_OF_MONTH);
        // Days since the first lunar New Year in the table. A negative value, for a day before it,
        // skips the loop and gives false.
        long offset = LocalDate.of(lunar.solarYear, lunar.solarMonth + 1, lunar.solarDay).toEpochDay()
                - LocalDate.of(1900, 1, 31).toEpochDay();
        int year = 1900;
        int month = 1;
        boolean leap = false;
        // Each pass either ends inside the current month or subtracts that month's length and
        // steps on. Example: offset 0 is year 1900, month 1, day 1, and an offset equal to month
        // 1's length is day 1 of the month that follows it.
        while (offset >= 0) {
            // A leap month's length comes from bit 16 of its year; a regular month's length comes
            // from daysInMonth.
            int days = leap ? ((lunarInfo[year - 1900] & 0x10000) != 0 ? 30 : 29) : daysInMonth(year, month);
            if (offset < days) {
                lunar.year = year;
                lunar.lunarMonth = month;
                lunar.lunarDay = (int) offset + 1;
                lunar.leapMonth = leap;
                return true;
            }
            offset -= days;
            // The regular month whose number equals the year's low four bits is followed by a leap
            // month with the same number. Low bits of 0 never match, since months start at 1.
            if (!leap && month == (lunarInfo[year - 1900] & 0xf)) {
                leap = true;
            } else {
                leap = false;
                if (++month > 12) {
                    month = 1;
                    // The table has no entry past 2100, so the walk stops with false instead of
                    // indexing beyond the table.
                    if (++year > 2100)
                        return false;
                }
            }
        }
        return false;
    }
}
