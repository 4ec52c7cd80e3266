/*
 * Holds a day as a year, a Calendar month and a day of the month; days are equal when those three
 * fields match, and they are ordered by their start-of-day instant.
 */
package com.lorvetec.common.model;

import java.util.Calendar;
import java.util.Date;

/**
 * One day of the calendar list.
 */
public class CalendarDay {
    private final int year;
    private final int month;
    private final int day;

    /**
     * @param month 0 for January, as Calendar counts
     */
    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * The start of the day, local time.
     */
    public Date getDate() {
        Calendar c = Calendar.getInstance();
        // clear also resets the hour, minute, second and millisecond, so every call gives midnight
        // of that day.
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    public int getDay() {
        return day;
    }

    public boolean isBefore(CalendarDay other) {
        // Builds two dates per call and compares their instants in the default time zone.
        return getDate().before(other.getDate());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarDay)) {
            return false;
        }
        CalendarDay d = (CalendarDay) o;
        return d.year == year && d.month == month && d.day == day;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals; for example, 2024, month 0, day 5 gives (24288 +
        // 0) * 31 + 5 = 752933.
        return (year * 12 + month) * 31 + day;
    }
}
