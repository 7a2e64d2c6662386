/*
 * Holds a settable point in time in a Calendar, starting at a constant start date unless another
 * time or clock is given. Parsing and formatting use a Joda pattern wrapped as a java.text.Format.
 * The static DATE_FORMAT serves defaultParseDate, while each instance has its own dateFormat,
 * replaceable through setDateFormat, which parseDate, setTime(String) and format use.
 */
package com.pelvofen.atg.util;

import com.pelvofen.atg.format.DateFormatAdapter;

import java.text.Format;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.format.DateTimeFormat;

/**
 * Basic Clock that by default starts with a constant start time.
 * Test cases can {@link #setTime(java.util.Date)} as needed.
 */
public class SettableClock {

    private static final String defaultDateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String defaultStartDate = "2008-01-15 12:34:56.000";
    /**
     * Captured once, when the class is initialised.
     */
    public static final Date NOW = new Date();
    private static final Format DATE_FORMAT = DateFormatAdapter.getInstance(DateTimeFormat.forPattern(defaultDateFormat));
    // must follow DATE_FORMAT, which defaultParseDate uses
    public static final Date CONSTANT_STARTDATE = defaultParseDate(defaultStartDate);

    private final Calendar calendar = new GregorianCalendar();
    /**
     * Starts with the same pattern as DATE_FORMAT, so both parse the same strings until
     * setDateFormat changes this one.
     */
    private Format dateFormat = DateFormatAdapter.getInstance(DateTimeFormat.forPattern(defaultDateFormat));

    public SettableClock() {
        this(CONSTANT_STARTDATE);
    }

    public SettableClock(String date) {
        this(defaultParseDate(date));
    }

    /**
     * Copies the other clock's current time; the two clocks do not share a calendar afterwards.
     */
    public SettableClock(SettableClock c) {
        this(c.getTime());
    }

    public SettableClock(Date start) {
        calendar.setTime(start);
    }

    public void setTime(Date d) {
        calendar.setTime(d);
    }

    public void setDateFormat(String fmt) {
        dateFormat = DateFormatAdapter.getInstance(DateTimeFormat.forPattern(fmt));
    }

    /**
     * Parse failures are rethrown as ConfigException with the input text in the message.
     */
    public final Date parseDate(String s) {
        try {
            Date d = (Date) dateFormat.parseObject(s);
            return d;
        } catch (ParseException ex) {
            throw new ConfigException("can't parse date, " + s + ": " + ex.getLocalizedMessage());
        }
    }

    public static Date defaultParseDate(String s) {
        try {
            Date d = (Date) DATE_FORMAT.parseObject(s);
            return d;
        } catch (ParseException ex) {
            throw new ConfigException("can't parse date, " + s + ": " + ex.getLocalizedMessage());
        }
    }

    public void setTime(String s) {
        calendar.setTime(parseDate(s));
    }

    /**
     * Adds to the time rather than setting it: field Calendar.HOUR with amount 2 moves the clock
     * two hours ahead, and a negative amount moves it back. Returns the new time.
     */
    public Date setTime(int field, int amount) {
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public String format(Date d) {
        return dateFormat.format(d);
    }

    public String getTimeAsStr() {
        return format(getTime());
    }

    public Date getTime() {
        return calendar.getTime();
    }
}
