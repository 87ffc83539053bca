package app.util2;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Simple date utilities to format dates with timezones.
 */
public abstract class DateUtils {

    /**
     * One shared instance is used; Joda formatters are immutable and thread-safe.
     */
    private static final DateTimeFormatter formatter = ISODateTimeFormat.dateTime();

    /**
     * Formats a date with the given formatter, given a time zone offset.
     */
    public static String formatWithOffset(Date date, int utcOffsetMillis, DateTimeFormatter format) {
        return formatWithOptionalOffset(date, utcOffsetMillis, format, true);
    }

    /**
     * Formats a date with the given formatter, given a time zone offset.
     */
    public static String formatWithOptionalOffset(Date date, int utcOffsetMillis, DateTimeFormatter format, boolean includeOffset) {
        // A null date formats the current time.
        Date d = date != null ? date : new Date();
        StringBuilder b = new StringBuilder();
        b.append(format.withZone(DateTimeZone.forOffsetMillis(utcOffsetMillis)).print(new DateTime(d)));
        if (includeOffset) {
            b.append(" (GMT");
            b.append(utcOffsetMillis >= 0 ? "+" : "-");
            // Integer division drops minutes. +5:30 (19,800,000 ms) shows "GMT+5", and -30 minutes
            // shows "GMT-0".
            b.append(Math.abs(utcOffsetMillis / (60 * 60 * 1000)));
            b.append(")");
        }
        return b.toString();
    }

    /**
     * Parses a date string to time
     */
    public static DateTime parseDateTime(String value) {
        // Joda throws IllegalArgumentException when the text does not match the formatter.
        return formatter.parseDateTime(value);
    }

    public static String formatDate(Date d) {
        return formatDateTime(new DateTime(d));
    }

    public static String formatDateTime(DateTime d) {
        return formatter.print(d);
    }

}
