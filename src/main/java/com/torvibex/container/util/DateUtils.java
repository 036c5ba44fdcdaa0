/*
 * Parses a date string by a SimpleDateFormat pattern, with US locale symbols, into a Calendar in
 * the default time zone.
 */
package com.torvibex.container.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtils {

    public static Calendar parse(String pattern, String value) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Strict parsing: a day 30 of February throws ParseException instead of rolling into
        // March.
        format.setLenient(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(value));
        return calendar;
    }
}
