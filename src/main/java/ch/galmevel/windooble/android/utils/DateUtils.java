/*
 * Converts dates to and from ISO 8601 text with one shared Joda formatter. It also prints dates in
 * a caller-given format at a fixed millisecond offset from UTC, optionally followed by a GMT hour
 * suffix.
 */
package ch.galmevel.windooble.android.utils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A central place for the handling of date objects and date formatting.
 */
public class DateUtils {

    /**
     * Joda formatters are immutable and thread-safe, so one static instance serves every call.
     */
    private static final DateTimeFormatter ISO_8601 = ISODateTimeFormat.dateTime();

    public static String toIso8601(Date date) {
        // The Date is read in the JVM default time zone, so the printed offset is the device's.
        return toIso8601(new DateTime(date));
    }

    public static String toIso8601(DateTime date) {
        return ISO_8601.print(date);
    }

    public static DateTime fromIso8601(String date) {
        return ISO_8601.parseDateTime(date);
    }

    public static String formatDate(Date date, int timeZoneOffset,
                                    DateTimeFormatter dateTimeFormat) {
        return formatDate(date, timeZoneOffset, dateTimeFormat, true);
    }

    public static String formatDate(Date date, int timeZoneOffset,
                                    DateTimeFormatter dateTimeFormat, boolean showTimeZone) {
        StringBuilder result = new StringBuilder();

        // A null date means the current time.
        if (date == null) {
            date = new Date();
        }

        result.append(dateTimeFormat
                .withZone(DateTimeZone.forOffsetMillis(timeZoneOffset))
                .print(new DateTime(date)));

        // Integer division drops minutes: 7200000 ms gives GMT+2, and -19800000 ms gives GMT-5.
        if (showTimeZone) {
            // The sign is appended separately, so the hours are printed without it
            result.append(" (GMT").append(timeZoneOffset >= 0 ? "+" : "-")
                    .append(Math.abs(timeZoneOffset / 1000 / 60 / 60)).append(")");
        }

        return result.toString();
    }

}
