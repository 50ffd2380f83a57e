/*
 * Checks that DateUtils.formatPeriod turns two ISO date-times into day/month and 24-hour time for
 * each, joined by a space. The dates cross a year end, and the expected text leaves the year out.
 */
package com.landadex.enel.carsharing.util;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The period text of two ISO dates. */
public class DateUtilsTest {

    @Test
    public void periodShowsDayMonthAndTimeOfBothDates() {
        String start = ISODateTimeFormat.dateTime().print(new DateTime(2026, 12, 17, 8, 5));
        String end = ISODateTimeFormat.dateTime().print(new DateTime(2027, 1, 2, 18, 30));
        assertEquals("17/12 08:05 02/01 18:30", DateUtils.formatPeriod(start, end));
    }
}
