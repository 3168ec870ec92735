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

        // The formatter writes a two-digit month and day, so the text differs from the parsed
        // input yet parses back to the same value.
        CNKSplusDateFormat formatter = new CNKSplusDateFormat(CNKSplusDateFormat.DEFAULT_DATE_FORMAT_STRING);
        String text = formatter.convertTimeDateToString(td);
        assertEquals("08/15/1995 15:15:15", text);
        assertEquals(td, parser.convertStringToTimeDate(text));
    }

    @Test
    public void refusesADayOutsideTheMonth() {
        // November has no day 65; the parser gives NA instead of rolling over into a later month.
        assertTrue(CNKObj.isTimeDateNA(new CNKSplusDateFormat().convertStringToTimeDate("11/65/2007")));
    }
}
