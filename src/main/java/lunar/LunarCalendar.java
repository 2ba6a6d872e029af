/*
 * Turns a lunar date held in public fields into display text: year, month and day labels, zodiac
 * and stem-branch year names, lunar and solar festival names and the solar term for the held solar
 * date. Callers fill year, lunarMonth, lunarDay, leapMonth and solarYear, solarMonth, solarDay,
 * then read getDetails or the single getters. The constructor loads localized labels from the
 * Context's resources into static arrays shared by every instance. The formatting methods index
 * those arrays, so the array sizes bound the months, days and years they accept. Festival and
 * solar term names are read from resources at call time, and term dates are computed from offset
 * tables in SubtitleFormatter.
 */
package lunar;

import android.content.Context;

import me.lam.calendarplus.R;

public final class LunarCalendar {

    /**
     * Ten entries, indexed by (year - 1864) % 10 in getGanZhiYearOf.
     */
    private static final String[] heavenlyStems = {
            "\u7532", "\u4e59", "\u4e19", "\u4e01", "\u620a", "\u5df1", "\u5e9a", "\u8f9b", "\u58ec", "\u7678"
    };
    /**
     * Twelve entries, indexed by (year - 1864) % 12 in getGanZhiYearOf.
     */
    private static final String[] earthlyBranches = {
            "\u5b50", "\u4e11", "\u5bc5", "\u536f", "\u8fb0", "\u5df3", "\u5348", "\u672a", "\u7533", "\u9149", "\u620c", "\u4ea5"
    };
    /**
     * Multiplied by the years since the offset table's base year in getSolarTermName; being final,
     * it is 0.2422 for every instance.
     */
    public final double yearFraction = 0.2422;
    private final Context appContext;
    /**
     * Lunar year; if it, lunarMonth or lunarDay is still zero, getDetails returns null.
     */
    public int year = 0;
    /**
     * Lunar month from 1 to 12, the range formatLunarMonth can index.
     */
    public int lunarMonth = 0;
    public int lunarDay = 0;
    /**
     * Solar date fields; solarMonth counts from 0, as the festival and solar term checks use 0 for
     * the first month.
     */
    public int solarYear = 0;
    public int solarMonth = 0;
    public int solarDay = 0;
    /**
     * True when lunarMonth is a leap month: month labels get leapPrefix and getLunarFestival
     * returns an empty string.
     */
    public boolean leapMonth = false;
    /**
     * Label caches shared by all instances, null until the first constructor call fills them.
     */
    private static String[] numberNames = null;
    private static String[] tensNames = null;
    private static String[] zodiacNames = null;
    private static String[] solarTermNames = null;
    private static String leapPrefix = null;
    private static String monthSuffix = null;
    private static String firstMonthName = null;

    public LunarCalendar(Context context) {
        this.appContext = context;
        // Runs on every construction but reads resources only for caches that are still null.
        loadStrings();
    }

    private String getString(int resId) {
        return this.appContext.getString(resId);
    }

    /**
     * Each block checks its own cache, so nothing is reloaded once filled; the arrays keep the
     * strings from the first Context used in the process.
     */
    private void loadStrings() {
        if (numberNames == null) {
            // numberNames[i] holds the label for number i + 1; month and day formatting rely on
            // this offset by one.
            numberNames = new String[12];
            numberNames[0] = getString(R.string.chineseNumber1);
            numberNames[1] = getString(R.string.chineseNumber2);
            numberNames[2] = getString(R.string.chineseNumber3);
            numberNames[3] = getString(R.string.chineseNumber4);
            numberNames[4] = getString(R.string.chineseNumber5);
            numberNames[5] = getString(R.string.chineseNumber6);
            numberNames[6] = getString(R.string.chineseNumber7);
            numberNames[7] = getString(R.string.chineseNumber8);
            numberNames[8] = getString(R.string.chineseNumber9);
            numberNames[9] = getString(R.string.chineseNumber10);
            numberNames[10] = getString(R.string.chineseNumber11);
            numberNames[11] = getString(R.string.chineseNumber12);
        }
        if (tensNames == null) {
            // Five entries: day formatting uses indexes 0 to 3 as the tens part through day / 10,
            // and builds days 10 and 20 from indexes 0, 1 and 4.
            tensNames = new String[5];
            tensNames[0] = getString(R.string.chineseTen0);
            tensNames[1] = getString(R.string.chineseTen1);
            tensNames[2] = getString(R.string.chineseTen2);
            tensNames[3] = getString(R.string.chineseTen3);
            tensNames[4] = getString(R.string.chineseTen4);
        }
        if (zodiacNames == null) {
            zodiacNames = new String[12];
            zodiacNames[0] = getString(R.string.animals0);
            zodiacNames[1] = getString(R.string.animals1);
            zodiacNames[2] = getString(R.string.animals2);
            zodiacNames[3] = getString(R.string.animals3);
            zodiacNames[4] = getString(R.string.animals4);
            zodiacNames[5] = getString(R.string.animals5);
            zodiacNames[6] = getString(R.string.animals6);
            zodiacNames[7] = getString(R.string.animals7);
            zodiacNames[8] = getString(R.string.animals8);
            zodiacNames[9] = getString(R.string.animals9);
            zodiacNames[10] = getString(R.string.animals10);
            zodiacNames[11] = getString(R.string.animals11);
        }
        if (leapPrefix == null) {
            leapPrefix = getString(R.string.leap_month);
        }
        if (monthSuffix == null) {
            monthSuffix = getString(R.string.month);
        }
        if (firstMonthName == null) {
            firstMonthName = getString(R.string.zheng);
        }
        if (solarTermNames == null) {
            // Same order as the terms0 to terms23 resources that getSolarTermName reads directly.
            solarTermNames = new String[24];
            solarTermNames[0] = getString(R.string.terms0);
            solarTermNames[1] = getString(R.string.terms1);
            solarTermNames[2] = getString(R.string.terms2);
            solarTermNames[3] = getString(R.string.terms3);
            solarTermNames[4] = getString(R.string.terms4);
            solarTermNames[5] = getString(R.string.terms5);
            solarTermNames[6] = getString(R.string.terms6);
            solarTermNames[7] = getString(R.string.terms7);
            solarTermNames[8] = getString(R.string.terms8);
            solarTermNames[9] = getString(R.string.terms9);
            solarTermNames[10] = getString(R.string.terms10);
            solarTermNames[11] = getString(R.string.terms11);
            solarTermNames[12] = getString(R.string.terms12);
            solarTermNames[13] = getString(R.string.terms13);
            solarTermNames[14] = getString(R.string.terms14);
            solarTermNames[15] = getString(R.string.terms15);
            solarTermNames[16] = getString(R.string.terms16);
            solarTermNames[17] = getString(R.string.terms17);
            solarTermNames[18] = getString(R.string.terms18);
            solarTermNames[19] = getString(R.string.terms19);
            solarTermNames[20] = getString(R.string.terms20);
            solarTermNames[21] = getString(R.string.terms21);
            solarTermNames[22] = getString(R.string.terms22);
            solarTermNames[23] = getString(R.string.terms23);
        }
    }

    public final String getZodiac() {
        return getZodiacOf(this.year);
    }

    /**
     * Year must be at least 4, since a smaller one gives a negative index; for example 2024 gives
     * 2020 % 12 = 4, so zodiacNames[4], and every twelfth year gets the same name.
     */
    public final String getZodiacOf(int year) {
        return zodiacNames[(year - 4) % 12];
    }

    /**
     * Expects day from 1 to 30; a larger day gives an empty string. With useFullFormat, day 1
     * shows the month label instead. Other days use tens plus units, e.g. day 5 gives tensNames[0]
     * + numberNames[4].
     */
    public String formatLunarDate(int month, int day, boolean leapMonth, boolean useFullFormat) {
        if (day > 30)
            return "";

        if (day == 1 && useFullFormat) {
            return formatLunarMonth(month, leapMonth);
        } else if (day == 10) {
            return tensNames[0] + tensNames[1];
        } else if (day == 20) {
            return tensNames[4] + tensNames[1];
        }

        // Day 30 uses tensNames[3] and numberNames[9]; e.g. day 23 gives tensNames[2] + numberNames[2].
        return tensNames[day / 10] + numberNames[(day + 9) % 10];
    }

    /**
     * Formats the held lunarMonth, lunarDay and leapMonth; getDetails passes false so day 1 stays
     * a day label.
     */
    public String getLunarDate(boolean useFullFormat) {
        return formatLunarDate(lunarMonth, lunarDay, leapMonth, useFullFormat);
    }

    public String getLunarMonthName() {
        return formatLunarMonth(lunarMonth, leapMonth);
    }

    /**
     * A month label: optional leap prefix, month name, then suffix; month 1 uses firstMonthName.
     */
    public String formatLunarMonth(int lunarMonth, boolean leapMonth) {
        // lunarMonth outside 1 to 12 falls outside numberNames; month 1 never reads
        // numberNames[0]. Example: leap month 4 gives leapPrefix + numberNames[3] + monthSuffix.
        return (leapMonth ? leapPrefix : "") + (lunarMonth == 1 ? firstMonthName :
                numberNames[lunarMonth - 1]) + monthSuffix;
    }

    /**
     * Plain decimal digits through toDigits, e.g. year 2024 gives the text 2024.
     */
    public String getYearText() {
        return toDigits(this.year);
    }

    public String toDigits(int num) {
        return String.valueOf(num);
    }

    public String getSolarFestival() {
        return getSolarFestivalName(this.solarMonth, this.solarDay);
    }

    /**
     * Month counts from 0, so (9, 1) is the first day of the tenth month and (11, 25) the 25th of
     * the twelfth; any date not listed returns an empty string without reading resources.
     */
    public String getSolarFestivalName(int month, int day) {
        int resId;
        if (month == 0 && day == 1) {
            resId = R.string.new_Year_day;
        } else if (month == 1 && day == 14) {
            resId = R.string.valentin_day;
        } else if (month == 2 && day == 8) {
            resId = R.string.women_day;
        } else if (month == 2 && day == 12) {
            resId = R.string.arbor_day;
        } else if (month == 4 && day == 1) {
            resId = R.string.labol_day;
        } else if (month == 4 && day == 4) {
            resId = R.string.youth_day;
        } else if (month == 5 && day == 1) {
            resId = R.string.children_day;
        } else if (month == 7 && day == 1) {
            resId = R.string.army_day;
        } else if (month == 8 && day == 10) {
            resId = R.string.teacher_day;
        } else if (month == 9 && day == 1) {
            resId = R.string.national_day;
        } else if (month == 11 && day == 25) {
            resId = R.string.christmas_day;
        }
        else {
            return "";
        }
        return getString(resId);
    }

    /**
     * Six entries in fixed order: year text, month label, short day label, lunar festival, solar
     * festival and solar term; entries with no festival or term are empty strings, not null.
     */
    public String[] getDetails() {
        if (this.year == 0 || this.lunarMonth == 0 || this.lunarDay == 0)
            return null;

        return new String[]{
                getYearText(),
                getLunarMonthName(),
                getLunarDate(false),
                getLunarFestival(),
                getSolarFestival(),
                getSolarTermName(this.solarYear)
        };
    }

    /**
     * Term k matches only in solar month k / 2, two terms per month, on day floor(yearOffset *
     * yearFraction + termOffsets[k] - leap count); the first match wins and no match gives an
     * empty string.
     */
    public String getSolarTermName(int solarYear) {
        int yearOffset;
        double[] termOffsets;
        // Years from 2000 on use the 2000 table and count from 2000; earlier years count from
        // 1900.
        if (solarYear > 1999) {
            yearOffset = solarYear - 2000;
            termOffsets = SubtitleFormatter.offsets2000;
        } else {
            yearOffset = solarYear - 1900;
            termOffsets = SubtitleFormatter.offsets1900;
        }

        for (int k = 0; k < termOffsets.length; k++) {
            int signDay;
            // The first four terms use the leap-year count of the previous year.
            if (k < 4) {
                // Integer division truncates toward zero, so yearOffset 0 gives (0 - 1) / 4 = 0
                // rather than -1. For 2024, yearOffset is 24, 24 * 0.2422 = 5.8128, and the count
                // here is 23 / 4 = 5, against 24 / 4 = 6 for later terms.
                signDay = (int) Math.floor((double) (yearOffset * this.yearFraction) + termOffsets[k] - (double) ((yearOffset - 1) / 4));
            } else {
                signDay = (int) Math.floor((double) (yearOffset * this.yearFraction) + termOffsets[k] - (double) (yearOffset / 4));
            }

            // Each branch pairs term k with month k / 2, so a day equal to a term's computed day
            // but in another month is skipped.
            if (this.solarMonth == 0 && this.solarDay == signDay && k == 0) {
                return getString(R.string.terms0);
            } else if (this.solarMonth == 0 && this.solarDay == signDay && k == 1) {
                return getString(R.string.terms1);
            } else if (this.solarMonth == 1 && this.solarDay == signDay && k == 2) {
                return getString(R.string.terms2);
            } else if (this.solarMonth == 1 && this.solarDay == signDay && k == 3) {
                return getString(R.string.terms3);
            } else if (this.solarMonth == 2 && this.solarDay == signDay && k == 4) {
                return getString(R.string.terms4);
            } else if (this.solarMonth == 2 && this.solarDay == signDay && k == 5) {
                return getString(R.string.terms5);
            } else if (this.solarMonth == 3 && this.solarDay == signDay && k == 6) {
                return getString(R.string.terms6);
            } else if (this.solarMonth == 3 && this.solarDay == signDay && k == 7) {
                return getString(R.string.terms7);
            } else if (this.solarMonth == 4 && this.solarDay == signDay && k == 8) {
                return getString(R.string.terms8);
            } else if (this.solarMonth == 4 && this.solarDay == signDay && k == 9) {
                return getString(R.string.terms9);
            } else if (this.solarMonth == 5 && this.solarDay == signDay && k == 10) {
                return getString(R.string.terms10);
            } else if (this.solarMonth == 5 && this.solarDay == signDay && k == 11) {
                return getString(R.string.terms11);
            } else if (this.solarMonth == 6 && this.solarDay == signDay && k == 12) {
                return getString(R.string.terms12);
            } else if (this.solarMonth == 6 && this.solarDay == signDay && k == 13) {
                return getString(R.string.terms13);
            } else if (this.solarMonth == 7 && this.solarDay == signDay && k == 14) {
                return getString(R.string.terms14);
            } else if (this.solarMonth == 7 && this.solarDay == signDay && k == 15) {
                return getString(R.string.terms15);
            } else if (this.solarMonth == 8 && this.solarDay == signDay && k == 16) {
                return getString(R.string.terms16);
            } else if (this.solarMonth == 8 && this.solarDay == signDay && k == 17) {
                return getString(R.string.terms17);
            } else if (this.solarMonth == 9 && this.solarDay == signDay && k == 18) {
                return getString(R.string.terms18);
            } else if (this.solarMonth == 9 && this.solarDay == signDay && k == 19) {
                return getString(R.string.terms19);
            } else if (this.solarMonth == 10 && this.solarDay == signDay && k == 20) {
                return getString(R.string.terms20);
            } else if (this.solarMonth == 10 && this.solarDay == signDay && k == 21) {
                return getString(R.string.terms21);
            } else if (this.solarMonth == 11 && this.solarDay == signDay && k == 22) {
                return getString(R.string.terms22);
            } else if (this.solarMonth == 11 && this.solarDay == signDay && k == 23) {
                return getString(R.string.terms23);
            }

        }

        return "";
    }

    public String getGanZhiYear() {
        return getGanZhiYearOf(this.year);
    }

    /**
     * Year must be at least 1864 to keep both indexes non-negative; the pair repeats every 60
     * years. For 2024, 160 % 10 = 0 and 160 % 12 = 4, giving heavenlyStems[0] +
     * earthlyBranches[4].
     */
    public String getGanZhiYearOf(int year) {
        return heavenlyStems[(year - 1864) % 10] + earthlyBranches[(year - 1864) % 12];
    }

    public String getLunarFestival() {
        // A festival falls in the regular month only, never in the leap month that follows it.
        return this.leapMonth ? "" : getLunarFestivalName(this.year, this.lunarMonth, this.lunarDay);
    }

    /**
     * Only the New Year's Eve check uses year; month 12 days 8 and 23 are tested before it.
     */
    public String getLunarFestivalName(int year, int month, int day) {
        int resId;
        if (month == 1 && day == 1) {
            resId = R.string.chunjie;
        } else if (month == 1 && day == 15) {
            resId = R.string.yuanxiao;
        } else if (month == 5 && day == 5) {
            resId = R.string.duanwu;
        } else if (month == 7 && day == 7) {
            resId = R.string.qixi;
        } else if (month == 8 && day == 15) {
            resId = R.string.zhongqiu;
        } else if (month == 9 && day == 9) {
            resId = R.string.chongyang;
        } else if (month == 12 && day == 8) {
            resId = R.string.laba;
        } else if (month == 12 && day == 23) {
            resId = R.string.xiaonian;
        } else if (month == 12 && day == SubtitleFormatter.daysInMonth(year, month)) {
            resId = R.string.chuxi;
        } else {
            return "";
        }
        return getString(resId);
    }
}
