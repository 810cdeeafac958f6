/*
 * Date and time helpers for both the Calendar API and java.time. They provide shared format
 * objects for the app's fixed patterns and millisecond-to-display converters for countdowns. They
 * also compute Calendar differences, convert strings and Calendars to LocalDateTime, and look up
 * localized month names from string resources.
 */
package mobi.almerex.driver.util;

import android.content.Context;
import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import mobi.almerex.driver.R;

public class UtilsDateTime {
    private static final String PATTERN_TIME = "HH:mm";
    private static final String PATTERN_DATE = "yyyy-MM-dd";
    private static final String PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm";

    /**
     * Each SimpleDateFormat takes the default locale and time zone when the class loads, and
     * format() renders in that zone.
     */
    public static final SimpleDateFormat SIMPLE_FORMAT_TIME = new SimpleDateFormat(PATTERN_TIME);
    public static final SimpleDateFormat SIMPLE_FORMAT_DATE = new SimpleDateFormat("dd-MM-yyyy");
    public static final SimpleDateFormat SIMPLE_FORMAT_DATE_TIME = new SimpleDateFormat(PATTERN_DATE_TIME);
    public static final SimpleDateFormat SIMPLE_FORMAT_DATE_TIME_REVERSE = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    public static final SimpleDateFormat SIMPLE_FORMAT_DATE_TIME_WITH_SECONDS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat SIMPLE_FORMAT_DATE_TIME_WITH_SECONDS_AND_MILI = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * java.time counterparts of the patterns above, used with LocalDateTime; DateTimeFormatter is
     * immutable.
     */
    public static final DateTimeFormatter FORMATTER_TIME = DateTimeFormatter.ofPattern(PATTERN_TIME);
    public static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern(PATTERN_DATE);
    public static final DateTimeFormatter FORMATTER_DATE_TIME = DateTimeFormatter.ofPattern(PATTERN_DATE_TIME);
    public static final DateTimeFormatter FORMATTER_DATE_TIME_WITH_SECONDS_AND_MILI = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Same patterns as PATTERN_TIME, PATTERN_DATE and PATTERN_DATE_TIME in SimpleDateFormat form.
     * FORMAT_DATE is year-first, while SIMPLE_FORMAT_DATE is day-first.
     */
    public static final SimpleDateFormat FORMAT_TIME = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat FORMAT_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Formats the calendar's instant in the format's own time zone, not the calendar's.
     */
    public static String format(Calendar calendar, SimpleDateFormat format) {
        return format.format(calendar.getTime());
    }

    public static String format(LocalDateTime dateTime, DateTimeFormatter dateTimeFormatter) {
        return dateTime.format(dateTimeFormatter);
    }

    /**
     * Integer division truncates, so 119,999 ms gives 1 minute.
     */
    public static int msToMin(long ms) {
        return (int) ((ms / 1000) / 60);
    }

    public static int msToSec(long ms) {
        return (int) (ms / 1000);
    }


    /**
     * Drops seconds and wraps minutes into hours: 3,723,000 ms is 62 min, shown as 01:02 h. Hours
     * beyond 99 just widen the field.
     */
    public static String formatWaitingTime(long timeInMilliseconds) {
        int min = msToMin(timeInMilliseconds);
        int hours = min / 60;
        min = min % 60;

        return String.format("%02d:%02d h", hours, min);
    }

    /**
     * Minutes are not wrapped into hours: 125,500 ms gives 02:05 min, and 3,700,000 ms gives 61:40
     * min.
     */
    public static String formatReadyTime(long timeInMilliseconds) {
        int sec = msToSec(timeInMilliseconds);
        int min = sec / 60;
        sec = sec % 60;

        return String.format("%02d:%02d min", min, sec);
    }

    /**
     * Returns a Calendar for the current instant in UTC, with ZONE_OFFSET cleared from its fields.
     */
    public static Calendar getCalendarWithoutTimezone() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear(Calendar.ZONE_OFFSET);
        return calendar;
    }

    /**
     * Positive when calendar1 is later than calendar2.
     */
    public static long diffInMil(Calendar calendar1, Calendar calendar2) {
        return calendar1.getTimeInMillis() - calendar2.getTimeInMillis();
    }

    public static long diffInMin(Calendar calendar1, Calendar calendar2) {
        long diff = diffInMil(calendar1, calendar2);
        // toMinutes truncates toward zero: 90,000 ms gives 1 and -90,000 ms gives -1.
        return TimeUnit.MILLISECONDS.toMinutes(diff);
    }

    /**
     * Cuts the string at its first dot, so pattern must describe the text without the fraction.
     * DateTimeParseException is thrown on any mismatch.
     */
    public static LocalDateTime toLocalDateTime(String str, String pattern) {
        if(str.contains(".")) {
            // drop the fractional seconds
            str = str.substring(0, str.indexOf("."));
        }
        LocalDateTime ldt = LocalDateTime.parse(
                str,
                str.contains(".") ? FORMATTER_DATE_TIME_WITH_SECONDS_AND_MILI : DateTimeFormatter.ofPattern(pattern)
        );
        ldt.atOffset(ZoneOffset.UTC);
        return ldt;
    }

    public static LocalDateTime toLocalDateTime(Calendar calendar) {
        // Gives the wall-clock time in the calendar's own zone: an instant of 12:00 UTC on a
        // calendar in UTC+2 becomes 14:00.
        return LocalDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId());
    }

    /**
     * Parses with pattern only and strips no fraction, so the text must match pattern exactly.
     */
    public static LocalDateTime stringToLocalDateTime(String str, String pattern) {

        LocalDateTime ldt = LocalDateTime.parse(
                str,
                DateTimeFormatter.ofPattern(pattern)
        );
        ldt.atOffset(ZoneOffset.UTC);
        return ldt;
    }

    /**
     * Maps each of the twelve months to its string resource, resolved in the context's current
     * locale. month must be non-null, because switching on null throws NullPointerException.
     */
    public static String monthAbbreviatedToString(Month month, Context context) {

        Resources resources = context.getResources();
        String monthName = "";

        switch(month) {
            case JANUARY:
                monthName = resources.getString(R.string.notification_reservation_month_january);
                break;
            case FEBRUARY:
                monthName = resources.getString(R.string.notification_reservation_month_february);
                break;
            case MARCH:
                monthName = resources.getString(R.string.notification_reservation_month_march);
                break;
            case APRIL:
                monthName = resources.getString(R.string.notification_reservation_month_april);
                break;
            case MAY:
                monthName = resources.getString(R.string.notification_reservation_month_may);
                break;
            case JUNE:
                monthName = resources.getString(R.string.notification_reservation_month_june);
                break;
            case JULY:
                monthName = resources.getString(R.string.notification_reservation_month_july);
                break;
            case AUGUST:
                monthName = resources.getString(R.string.notification_reservation_month_august);
                break;
            case SEPTEMBER:
                monthName = resources.getString(R.string.notification_reservation_month_september);
                break;
            case OCTOBER:
                monthName = resources.getString(R.string.notification_reservation_month_october);
                break;
            case NOVEMBER:
                monthName = resources.getString(R.string.notification_reservation_month_november);
                break;
            case DECEMBER:
                monthName = resources.getString(R.string.notification_reservation_month_december);
                break;
        }

        return monthName;
    }
}
