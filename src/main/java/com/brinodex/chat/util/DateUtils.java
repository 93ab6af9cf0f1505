/*
 * Turns millisecond timestamps into short display strings in the default time zone and locale. The
 * list form gives "now" for the last few seconds, the clock time for today, the weekday within the
 * past week and otherwise the month and day; the full-date flag swaps the last two for date plus
 * time. The section form labels today and yesterday. Calendar-day tests all go through isSameDay,
 * which compares era, year and day of year.
 */
package com.brinodex.chat.util;

import android.content.Context;

import com.brinodex.chat.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static final String TIME_STYLE = "h:mm a";
    private static final String DATE_STYLE = "MMM d";
    /**
     * The composed pattern reads as "MMM d, h:mm a", the month and day followed by the 12-hour
     * time.
     */
    private static final String DATE_AND_TIME_STYLE = DATE_STYLE + ", " + TIME_STYLE;

    /**
     * The threshold is in whole seconds. It is compared against a truncated difference, so 9.9 s
     * ago still counts as now and 10.0 s does not.
     */
    private static final int SEC_TO_BE_NOW = 10;

    /**
     * The value is 7 × 86,400,000 = 604,800,000 ms, which stays under the int limit of about
     * 2.147e9.
     */
    private static final int ONE_WEEK = 1000*60*60*24*7;
    
    // return current timestamp
    public static long now() {
        return (new Date()).getTime();
    }
    
    // if now -> return "now", if today -> return time, else - return date
    public static String getDateAsReadableString(final Context context, final long timestamp,
        final boolean bFullDate) {

        final Date date = new Date(timestamp);
        String formattedDateTime;
        // The "now" test runs before the "today" test. A timestamp 5 s old would also be today,
        // but it is labelled "now".
        if (isNow(date)) {
            formattedDateTime = context.getString(R.string.common_now);
        } else if (isToday(date)) {
            formattedDateTime = getFormattedTime(timestamp);
        } else {
            DateFormat dateFormat;
            if (bFullDate) {
                dateFormat = new SimpleDateFormat(DATE_AND_TIME_STYLE);
            } else {
                // This branch is only reached for dates that are not today. The week window is the
                // last 7 × 24 hours, not calendar days.
                if (isInLastWeek(date)) {
                    dateFormat = new SimpleDateFormat("EEE");
                } else {
                    dateFormat = new SimpleDateFormat(DATE_STYLE);
                }
            }
            // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so
            // no Date is built here.
            formattedDateTime = dateFormat.format(timestamp);
        }
        return formattedDateTime;
    }
    public static String getDateAsReadableStringForSection(final Context context, final long timestamp) {

        final Date date = new Date(timestamp);
        String formattedDateTime;

        if (isToday(date)) {
            formattedDateTime = context.getString(R.string.common_today);
        } else if (isYesterday(date)){
            formattedDateTime = context.getString(R.string.common_yesterday);
        } else {
            DateFormat dateFormat =new SimpleDateFormat(DATE_STYLE);
            formattedDateTime = dateFormat.format(timestamp);
        }
        return formattedDateTime;
    }
    

    public static String getFormattedTime(long timestamp) {
        DateFormat dateFormatTime = new SimpleDateFormat(TIME_STYLE);
        return dateFormatTime.format(timestamp);
    }
    
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }
    
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Era and year are needed along with day of year. Otherwise the same day in different
        // years would match.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, Calendar.getInstance().getTime());
    }
    
    public static boolean isYesterday(Date date) {
        if (date == null) {
           throw new IllegalArgumentException("The date must not be null");
        }

        Date currentDate = Calendar.getInstance().getTime();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // Calendar.add carries into the year, so on January 1 this yields December 31 of the year
        // before.
        cal.add(Calendar.DAY_OF_YEAR, -1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date);

        return isSameDay(cal2, cal);
    }
    
    public static boolean isNow(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        final long nowInMillis = now();
        final long dateInMillis = date.getTime();
        // A future timestamp gives a negative difference, which is always below the threshold.
        // Such a timestamp therefore also counts as now.
        final long diffInSeconds = (nowInMillis - dateInMillis) / 1000l;
        return diffInSeconds < SEC_TO_BE_NOW;
    }
    
    public static boolean isInLastWeek(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        Date lastWeekDate = new Date(now() - ONE_WEEK);
        return date.getTime() >= lastWeekDate.getTime();
    }

}
