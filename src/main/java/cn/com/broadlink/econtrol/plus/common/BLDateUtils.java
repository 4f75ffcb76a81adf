package cn.com.broadlink.econtrol.plus.common;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times of the timers: times of day as milliseconds of today, days of the week as
 * 1 (Monday) to 7 (Sunday) or as 7 flags from Monday, and shifting them when the device's clock is
 * a day ahead of or behind the phone's.
 */
public class BLDateUtils {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final int[] WEEK_NAMES = {R.string.str_common_monday, R.string.str_common_tuesday,
            R.string.str_common_wednesday, R.string.str_common_thursday, R.string.str_common_friday,
            R.string.str_common_saturday, R.string.str_common_sunday};

    /* ---------------- now ---------------- */

    public static int getCurrrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** Month 0 to 11, as Calendar counts (callers add 1). */
    public static int getCurrrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public static int getCurrrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static int getCurrrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getCurrrentMin() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static int getCurrrentSeconds() {
        return Calendar.getInstance().get(Calendar.SECOND);
    }

    /** This month's number, 1 to 12. */
    public static int getMonthByDate() {
        return getCurrrentMonth() + 1;
    }

    public static String getCurrentDate(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * The phone's offset from GMT in whole hours, e.g. 8 for China.
     */
    public static int getCurrentTimeZoneInt() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    /* ---------------- conversions ---------------- */

    /**
     * Today at the given time of day, in milliseconds.
     */
    public static long dateToMillis(int hour, int min, int sec) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The given day and time in milliseconds; month 1 to 12.
     */
    public static long dateToMillis(int year, int month, int day, int hour, int min, int sec) {
        return dateToMill(year, month, day, hour, min, sec);
    }

    /**
     * The time written in the format, in milliseconds; 0 when it cannot be read.
     */
    public static long dateToMillis(String format, String time) {
        Date date = time == null ? null : strToDate(time, format);
        return date == null ? 0 : date.getTime();
    }

    /**
     * "yyyy-MM-dd/HH:mm:ss" (or with ' ' or '_' between date and time) to milliseconds; 0 when it
     * cannot be read.
     */
    public static long dateToMillis(String time) {
        Date date = time == null ? null : strToDate(time.replace('/', ' ').replace('_', ' '), "yyyy-MM-dd HH:mm:ss");
        return date == null ? 0 : date.getTime();
    }

    /**
     * The given day and time in milliseconds; month 1 to 12.
     */
    public static long dateToMill(int year, int month, int day, int hour, int min, int sec) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, min, sec);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * "yyyyMMdd-HHmmss" (a device's date) to milliseconds; 0 when it cannot be read.
     */
    public static long dateToMillisyyyyMMdd_HHmmss(String time) {
        Date date = strToDate(time, "yyyyMMdd-HHmmss");
        return date == null ? 0 : date.getTime();
    }

    /**
     * The time as {year, month 1-12, day, hour, minute, second}.
     */
    public static int[] millsToDateArray(long mills) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mills);
        return new int[] {calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)};
    }

    public static Date strToDate(String str, String format) {
        try {
            return new SimpleDateFormat(format, Locale.US).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getStringByFormat(long mills, String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date(mills));
    }

    public static String getStringByFormat(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    /** "HH:mm". */
    public static String toTime(int hour, int min) {
        return String.format(Locale.US, "%02d:%02d", hour, min);
    }

    /** "HH:mm:ss". */
    public static String toTime(int hour, int min, int sec) {
        return String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
    }

    /** "HHmmss", as the devices keep times of day. */
    public static String formatDate(int hour, int min, int sec) {
        return String.format(Locale.US, "%02d%02d%02d", hour, min, sec);
    }

    /** "yyyyMMdd-HHmmss", as the devices keep dates. */
    public static String formatDate(long mills) {
        return getStringByFormat(mills, "yyyyMMdd-HHmmss");
    }

    /**
     * A time written for the given GMT offset in hours, written again for the phone's zone.
     */
    public static String getTimeByTimeZone(String time, int timeZone, String format) {
        SimpleDateFormat source = new SimpleDateFormat(format, Locale.US);
        source.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", timeZone)));
        try {
            Date date = source.parse(time);
            return new SimpleDateFormat(format, Locale.US).format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    /* ---------------- weeks ---------------- */

    /** The week of the year the date falls in. */
    public static int getWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Monday of the given week of the year (weeks counted from 0), at 00:00:00.
     */
    public static Date getFirstDayOfWeek(int year, int week) {
        Calendar calendar = weekStart(year, week);
        return calendar.getTime();
    }

    /**
     * Sunday of the given week of the year (weeks counted from 0), at 23:59:59.
     */
    public static Date getLastDayOfWeek(int year, int week) {
        Calendar calendar = weekStart(year, week);
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    private static Calendar weekStart(int year, int week) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.WEEK_OF_YEAR, week + 1);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return calendar;
    }

    /**
     * How many calendar days the first time lies after the second (negative: before).
     */
    public static int getDiffDay(long mills, long baseMills) {
        return (int) (dayNumber(mills) - dayNumber(baseMills));
    }

    private static long dayNumber(long mills) {
        return (mills + TimeZone.getDefault().getOffset(mills)) / DAY_MILLIS;
    }

    /**
     * Days 1 (Monday) to 7 (Sunday) moved by the number of days, wrapping around the week.
     */
    public static ArrayList<Integer> weeksDiffDaySwitch(List<Integer> weeks, int diffDay) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (weeks == null) {
            return result;
        }
        for (Integer week : weeks) {
            result.add(((week - 1 + diffDay) % 7 + 7) % 7 + 1);
        }
        return result;
    }

    /**
     * The 7 flags (Sunday first) of a device timer as the phone sees them, the device's day
     * being diffDay days after the phone's.
     */
    public static int[] getNewWeeksFromDeviceToPhone(int[] weeks, int diffDay) {
        return shiftFlags(weeks, -diffDay);
    }

    /**
     * The 7 flags (Sunday first) chosen on the phone as the device must get them, the device's
     * day being diffDay days after the phone's.
     */
    public static int[] getNewWeeksFromPhoneToDevice(int[] weeks, int diffDay) {
        return shiftFlags(weeks, diffDay);
    }

    private static int[] shiftFlags(int[] weeks, int diffDay) {
        if (weeks == null) {
            return null;
        }
        int[] result = new int[weeks.length];
        for (int i = 0; i < weeks.length; i++) {
            result[((i + diffDay) % weeks.length + weeks.length) % weeks.length] = weeks[i];
        }
        return result;
    }

    /**
     * Days written as digits 1 to 7 without separator, e.g. "135", as text.
     */
    public static String weeksDateString(Context context, String weeks) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        if (weeks != null) {
            for (char c : weeks.toCharArray()) {
                if (c >= '1' && c <= '7') {
                    list.add(c - '0');
                }
            }
        }
        return weeksDateString(context, list);
    }

    /**
     * Days 1 (Monday) to 7 (Sunday) as text: every day, weekend, or the day names in order.
     * No day gives an empty text.
     */
    public static String weeksDateString(Context context, List<Integer> weeks) {
        if (weeks == null || weeks.isEmpty()) {
            return "";
        }
        boolean[] days = new boolean[8];
        for (Integer week : weeks) {
            if (week != null && week >= 1 && week <= 7) {
                days[week] = true;
            }
        }
        int count = 0;
        for (int i = 1; i <= 7; i++) {
            if (days[i]) {
                count++;
            }
        }
        if (count == 7) {
            return context.getString(R.string.every_day);
        }
        if (count == 2 && days[6] && days[7]) {
            return context.getString(R.string.str_weekend);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 7; i++) {
            if (days[i]) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(context.getString(WEEK_NAMES[i - 1]));
            }
        }
        return sb.toString();
    }

    /**
     * The repeat days of an RM timer as text; no day means it runs once.
     */
    public static String rmWeeksDateString(Context context, List<Integer> weeks) {
        if (weeks == null || weeks.isEmpty()) {
            return context.getString(R.string.str_sp_timing_once);
        }
        return weeksDateString(context, weeks);
    }
}
