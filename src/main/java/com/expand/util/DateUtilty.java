/*
 * Shifts dates by years, months or days through a Calendar in the default time zone, with
 * overloads that start from the current time, and counts whole days between two dates.
 */
package com.expand.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtilty
{
    /**
     * Calendar.add carries into larger fields and clamps the day, so one month added to January 31
     * gives the last day of February.
     */
    private static Date add(Date date, int field, int amount)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addYearsToDate(int years)
    {
        return addYearsToDate(new Date(), years);
    }

    public static Date addYearsToDate(Date date, int years)
    {
        return add(date, Calendar.YEAR, years);
    }

    public static Date addMonthsToDate(int months)
    {
        return addMonthsToDate(new Date(), months);
    }

    public static Date addMonthsToDate(Date date, int months)
    {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addDaysToDate(int days)
    {
        return addDaysToDate(new Date(), days);
    }

    public static Date addDaysToDate(Date date, int days)
    {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * Whole days from start to end, negative when end is earlier.
     */
    public static long getDays(Date start, Date end)
    {
        // The millisecond difference is divided with truncation toward zero, so 36 hours gives 1
        // and -36 hours gives -1. A 23-hour day across a clock change counts as 0.
        return (end.getTime() - start.getTime()) / (24L * 60 * 60 * 1000);
    }
}
