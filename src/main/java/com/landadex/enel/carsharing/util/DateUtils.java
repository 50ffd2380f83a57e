package com.landadex.enel.carsharing.util;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.util.Date;

public class DateUtils {
    /**
     * Formats an ISO date time as dd/MM/yyyy HH:mm.
     */
    public static String formatDateTime(String pDate) {
        DateTime dateTime = ISODateTimeFormat.dateTime().parseDateTime(pDate);
        return pad(dateTime.getDayOfMonth()) + "/" + pad(dateTime.getMonthOfYear()) + "/" + dateTime.getYear()
                + " " + pad(dateTime.getHourOfDay()) + ":" + pad(dateTime.getMinuteOfHour());
    }

    /**
     * Pads a value below 10 with a leading zero.
     */
    private static String pad(int aValue) {
        // Only single digits gain a zero, so 7 becomes "07" and 12 stays "12".
        return aValue < 10 ? "0" + aValue : Integer.toString(aValue);
    }

    /**
     * Parses a date in the form dd/MM/yyyy HH:mm.
     */
    public static DateTime parseDateTime(String pDate) {
        // Every string parser in this class uses the pattern dd/MM/yyyy HH:mm, so callers must
        // pass strings in that shape.
        DateTimeFormatter dtf = getFormatter("dd/MM/yyyy HH:mm");
        return DateTime.parse(pDate, dtf);
    }

    /**
     * Converts a date in the form dd/MM/yyyy HH:mm to ISO format.
     */
    public static String convertDateTime(String pDate) {
        DateTimeFormatter dtf = getFormatter("dd/MM/yyyy HH:mm");
        DateTime dt = DateTime.parse(pDate, dtf);
        return ISODateTimeFormat.dateTime().print(dt);
    }

    /**
     * @return true if pDate2 is not after pDate1
     */
    public static boolean isNotAfter(String pDate1, String pDate2) {
        DateTimeFormatter dtf = getFormatter("dd/MM/yyyy HH:mm");
        DateTime dt1 = dtf.parseDateTime(pDate1);
        DateTime dt2 = dtf.parseDateTime(pDate2);

        return !dt2.isAfter(dt1.getMillis());
    }

    /**
     * @return true if pDate2 is before pDate1
     */
    public static boolean isBefore(String pDate1, String pDate2) {
        DateTimeFormatter dtf = getFormatter("dd/MM/yyyy HH:mm");
        DateTime dt1 = dtf.parseDateTime(pDate1);
        DateTime dt2 = dtf.parseDateTime(pDate2);
        return dt2.getMillis() < dt1.getMillis();
    }

    /**
     * @return milliseconds from now until pEndTime
     */
    public static long millisUntil(String pEndTime) {
        DateTimeFormatter dtf = getFormatter("dd/MM/yyyy HH:mm");

        Date now = new Date();

        return dtf.parseDateTime(pEndTime).getMillis() - now.getTime();
    }

    /**
     * @return milliseconds between pBegin and pEnd
     */
    public static long millisBetween(String pBegin, String pEnd) {
        DateTimeFormatter dtf = getFormatter("dd/MM/yyyy HH:mm");

        DateTime dt1 = dtf.parseDateTime(pEnd);
        DateTime dt2 = dtf.parseDateTime(pBegin);

        // End minus begin, so the result is negative when pEnd comes before pBegin.
        return dt1.getMillis() - dt2.getMillis();
    }

    /**
     * Returns millis formatted as hours and minutes, e.g. "1h 5m"; the hours are left out when zero
     */
    public static String formatDuration(long diffInMilis) {
        // For example, 3,900,000 ms is 3900 s, which is 65 min and 1 h, giving "1h 5m".
        long diffTime = diffInMilis / 1000;
        long diffMinutes = diffTime / 60;
        long diffHours = diffMinutes / 60;
        String sign = "";

        String minutes = String.valueOf(diffMinutes % 60);
        String hour = String.valueOf(diffHours);
        // Java's remainder keeps the sign, so -3,900,000 ms gives -1 and -5 here. Both are negated
        // and one "-" is prefixed, giving "-1h 5m".
        if (diffInMilis < 0) {
            sign = "-";
            hour = String.valueOf(-1 * diffHours);
            minutes = String.valueOf(-1 * (diffMinutes % 60));
        }
        // The hours part is left out when it is "0".
        return sign + (hour.equals("0") ? "" : hour + "h") + " " + minutes + "m";
    }

    private static DateTimeFormatter getFormatter(String format) {
        return DateTimeFormat.forPattern(format);
    }

    /**
     * Parses a date in the form dd/MM/yyyy HH:mm and applies the given int value to it.
     */
    public static DateTime parseWithOffset(String pDate, int pTime) {
        DateTimeFormatter dtf = getFormatter("dd/MM/yyyy HH:mm");
        return dtf.parseDateTime(pDate).plusMinutes(pTime);
    }

    /**
     * Formats two ISO dates as "dd/MM HH:mm dd/MM HH:mm".
     */
    public static String formatPeriod(String pStartTime, String pEndTime) {
        pStartTime = formatDateTime(pStartTime);
        pEndTime = formatDateTime(pEndTime);
        DateTimeFormatter dtf = getFormatter("dd/MM/yyyy HH:mm");
        DateTime dt1 = DateTime.parse(pStartTime, dtf);
        DateTime dt2 = DateTime.parse(pEndTime, dtf);
        return DateUtils.formatDateTimeValue(dt1) + " " + formatDateTimeValue(dt2);
    }

    /**
     * Day and month are padded to two digits, and the year is not shown.
     */
    private static String formatDateTimeValue(DateTime pDate) {
        String day = pad(pDate.getDayOfMonth());
        String month = pad(pDate.getMonthOfYear());
        String hour = pad(pDate.getHourOfDay());
        String minute = pad(pDate.getMinuteOfHour());
        return day + "/" + month + " " + hour + ":" + minute;
    }
}
