/*
 * Checks the S-PLUS-style date conversions. Text parsed with the default format gives a time-date
 * that a formatter built on DEFAULT_DATE_FORMAT_STRING writes back with zero-padded month and day,
 * and that text parses back to the same value. A zone read through %Z shifts only the input that
 * names it, and a day that cannot exist gives the NA time-date.
 */
package com.dorvilix.cnkjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CNKSplusDateFormatTest {

    @Test
    public void formatsADateAndParsesItBack() {
        CNKSplusDateFormat parser = new CNKSplusDateFormat();
        long td = parser.convertStringToTimeDate("8/15/1995 15:15:15");
        assertTrue(!CNKObj.isTimeDateNA(td));

        CNKSplusDateFormat formatter = new CNKSplusDateFormat(CNKSplusDateFormat.DEFAULT_DATE_FORMAT_STRING);
        String text = formatter.convertTimeDateToString(td);
        assertEquals("08/15/1995 15:15:15", text);
        // The padded "08/15" text must give exactly td again, so padding and the parser's reading
        // of "8" agree.
        assertEquals(td, parser.convertStringToTimeDate(text));
    }

    /** A zone named in the input is the zone of its time, for that input only. */
    @Test
    public void readsTheTimeInTheZoneThatTheInputNames() {
        CNKSplusDateFormat parser = new CNKSplusDateFormat("%m/%d/%Y %H:%M [%Z]");
        CNKSplusDateFormat formatter = new CNKSplusDateFormat(CNKSplusDateFormat.DEFAULT_DATE_FORMAT_STRING);

        // 10:00 EST comes out five hours on, as 15:00, while the same time with no zone comes out
        // unchanged.
        assertEquals("08/15/1995 15:00:00", formatter.convertTimeDateToString(parser.convertStringToTimeDate("8/15/1995 10:00 EST")));
        assertEquals("08/15/1995 10:00:00", formatter.convertTimeDateToString(parser.convertStringToTimeDate("8/15/1995 10:00")));
    }

    @Test
    public void refusesADayOutsideTheMonth() {
        assertTrue(CNKObj.isTimeDateNA(new CNKSplusDateFormat().convertStringToTimeDate("11/65/2007")));
    }
}
