/*
 * Formats and parses dates and derives monthly reconciliation boundaries:
 * getPreviousNatureMonthDate gives the end of the last closed cycle, and
 * getDefaultPreviousMonthDate, through addMonth, gives the start of the cycle that ends there. All
 * calendar math uses the default time zone and locale.
 */
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static String date2str(Date date, String pattern) {
        // A new SimpleDateFormat per call keeps its mutable state out of reach of other threads; a
        // null date gives null rather than an exception.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按 pattern 解析，不符时按日期（yyyy-MM-dd）解析；空或无法解析返回 null
     */
    public static Date string2date(String s, String pattern) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        for (String p : new String[]{pattern, "yyyy-MM-dd"}) {
            try {
                // The trimmed text is tried against pattern first, and a ParseException moves on
                // to the date-only format, so a plain date still parses when pattern also expects
                // a time.
                return new SimpleDateFormat(p).parse(s.trim());
            } catch (ParseException e) {
                // 尝试下一格式
            }
        }
        return null;
    }

    /**
     * 上一个已结束的对账周期的截止日（每月 day 日 23:59:59）：今天在 day 日之后取本月，否则取上月
     */
    public static Date getPreviousNatureMonthDate(int day) {
        Calendar cal = Calendar.getInstance();
        if (cal.get(Calendar.DAY_OF_MONTH) <= day) {
            cal.add(Calendar.MONTH, -1);
        }
        // Clamping to the month's length means day 31 yields the 30th of a 30-day month instead of
        // rolling into the next month.
        cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 截止日为 end 的月度周期的起始日：上月同日的次日 00:00:00
     */
    public static Date getDefaultPreviousMonthDate(Date end) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(addMonth(end, -1));
        // Going back one month and then forward one day turns a cycle end of the 25th at 23:59:59
        // into the 26th of the month before, at 00:00:00.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }
}
