package com.landadex.enel.carsharing.util;

import a.a.a.b_2;
import a.a.a.e.j;

import java.util.Date;

public class DateUtils {
    /**
     * Formats an ISO date time as dd/MM/yyyy HH:mm.
     */
    public static String formatDateTime(String pDate) {
        b_2 dateTimeFormatter = j.c().b(pDate);
        return pad(dateTimeFormatter.i()) + "/" + pad(dateTimeFormatter.h()) + "/" + dateTimeFormatter.f()
                + " " + pad(dateTimeFormatter.j()) + ":" + pad(dateTimeFormatter.k());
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
    public static b_2 parseDateTime(String pDate) {
        // Every string parser in this class uses the pattern dd/MM/yyyy HH:mm, so callers must
        // pass strings in that shape.
        a.a.a.e.b dtf = getFormatter("dd/MM/yyyy HH:mm");
        return b_2.a(pDate, dtf);
    }

    /**
     * Converts a date in the form dd/MM/yyyy HH:mm to ISO format.
     */
    public static String convertDateTime(String pDate) {
        a.a.a.e.b dtf = getFormatter("dd/MM/yyyy HH:mm");
        b_2 dt = b_2.a(pDate, dtf);
        return j.c().a(dt);
    }

    /**
     * @return true if pDate2 is not after pDate1
     */
    public static boolean isNotAfter(String pDate1, String pDate2) {
        a.a.a.e.b dtf = getFormatter("dd/MM/yyyy HH:mm");
        b_2 dt1 = dtf.b(pDate1);
        b_2 dt2 = dtf.b(pDate2);

        return !dt2.c(dt1.c());
    }

    /**
     * @return true if pDate2 is before pDate1
     */
    public static boolean isBefore(String pDate1, String pDate2) {
        a.a.a.e.b dtf = getFormatter("dd/MM/yyyy HH:mm");
        b_2 dt1 = dtf.b(pDate1);
        b_2 dt2 = dtf.b(pDate2);
        return dt2.c() < dt1.c();
    }

    /**
     * @return milliseconds from now until pEndTime
     */
    public static long millisUntil(String pEndTime) {
        a.a.a.e.b dtf = getFormatter("dd/MM/yyyy HH:mm");

        Date now = new Date();

        return dtf.b(pEndTime).c() - now.getTime();
    }

    /**
     * @return milliseconds between pBegin and pEnd
     */
    public static long millisBetween(String pBegin, String pEnd) {
        a.a.a.e.b dtf = getFormatter("dd/MM/yyyy HH:mm");

        b_2 dt1 = dtf.b(pEnd);
        b_2 dt2 = dtf.b(pBegin);

        // End minus begin, so the result is negative when pEnd comes before pBegin.
        return dt1.c() - dt2.c();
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

        String seconds = String.valueOf(diffTime % 60);
        String minutes = String.valueOf(diffMinutes % 60);
        String hour = String.valueOf(diffHours % 60);
        // Java's remainder keeps the sign, so -3,900,000 ms gives -1 and -5 here. Both are negated
        // and one "-" is prefixed, giving "-1h 5m".
        if (diffInMilis < 0) {
            sign = "-";
            hour = String.valueOf(-1 * (diffHours % 60));
            minutes = String.valueOf(-1 * (diffMinutes % 60));
        }
        // The hours part is left out when it is "0".
        return sign + (hour.equals("0") ? "" : hour + "h") + " " + minutes + "m";
    }

    private static a.a.a.e.b getFormatter(String format) {
        return a.a.a.e.a_2.a(format);
    }

    /**
     * Parses a date in the form dd/MM/yyyy HH:mm and applies the given int value to it.
     */
    public static b_2 parseWithOffset(String pDate, int pTime) {
        a.a.a.e.b dtf = getFormatter("dd/MM/yyyy HH:mm");
        return dtf.b(pDate).a(pTime);
    }

    /**
     * Formats two ISO dates as "dd/MM HH:mm dd/MM HH:mm".
     */
    public static String formatPeriod(String pStartTime, String pEndTime) {
        pStartTime = formatDateTime(pStartTime);
        pEndTime = formatDateTime(pEndTime);
        a.a.a.e.b dtf = getFormatter("dd/MM HH:mm");
        b_2 dt1 = b_2.a(pStartTime, dtf);
        b_2 dt2 = b_2.a(pEndTime, dtf);
        return DateUtils.formatDateTimeValue(dt1) + " " + formatDateTimeValue(dt2);
    }

    /**
     * Day and month are padded to two digits, and the year is not shown.
     */
    private static String formatDateTimeValue(b_2 pDate) {
        String day = pad(pDate.i());
        String month = pad(pDate.h());
        String hour = pad(pDate.j());
        String minute = pad(pDate.k());
        return day + "/" + month + " " + hour + ":" + minute;
    }
}
