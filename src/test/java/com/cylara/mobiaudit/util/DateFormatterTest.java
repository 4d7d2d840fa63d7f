/*
 * Pins DateFormatter's server-date rules to one fixed instant: formatting it, parsing three
 * spellings as UTC, null for unreadable text, and whole-day differences.
 */
package com.cylara.mobiaudit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

/** The server's date texts and day differences. */
public class DateFormatterTest {

    @Test
    public void serverDatesAreReadInTheirSpellingsAsUtc() {
        // 1700000000000 ms after the epoch is 2023-11-14 22:13:20 UTC, the instant each spelling
        // below must parse back to.
        Date date = new Date(1700000000000L);
        assertEquals("2023-11-14 22:13:20", DateFormatter.formatServerDate(date));
        for (String text : new String[]{"2023-11-14 22:13:20", "2023-11-14T22:13:20.000Z", "11/14/2023 10:13:20 PM"}) {
            assertEquals(text, date, DateFormatter.parseUtc(text));
        }
        assertNull(DateFormatter.parseUtc(""));
        assertNull(DateFormatter.parseInboxTime("tomorrow"));
        assertEquals("2023-11-14 22:13:20", DateFormatter.parseModifiedDate("2023-11-14T22:13:20"));
        // Three days of milliseconds minus one day gives 2, with the later date passed first.
        assertEquals(2, DateFormatter.daysBetween(new Date(3 * 86400000L), new Date(86400000L)));
    }
}
