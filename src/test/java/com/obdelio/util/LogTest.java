/*
 * Checks that Log.getLog returns one shared, listed log per name. It also checks that a log
 * bounded by setMaxLength keeps only its newest items, oldest first, and that clear empties it.
 */
package com.obdelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LogTest
{
    @Test
    public void logsAreNamedAndShared()
    {
        Log log = Log.getLog("{Test}shared");
        assertSame(log, Log.getLog("{Test}shared"));
        assertTrue(Arrays.asList(Log.getNames()).contains("{Test}shared"));
    }

    @Test
    public void keepsLatestItemsOldestFirst()
    {
        Log log = Log.getLog("{Test}capacity");
        // Logs are shared by name and outlive a test, so the log is cleared before its capacity is
        // set and filled.
        log.clear();
        log.setMaxLength(3);

        log.error("1");
        log.warning("2");
        log.info("3");
        log.verbose("4"); // Evicts "1".
        log.debug("5");   // Evicts "2".

        // With a maximum of 3, the items left are 3, 4 and 5, so items[0] is the INFO message and
        // items[2] the DEBUG one.
        Log.Item[] items = log.get();
        assertEquals(3, items.length);
        assertEquals("3", items[0].message);
        assertEquals(Log.Level.INFO, items[0].level);
        assertEquals(Log.Level.DEBUG, items[2].level);

        // get(2) returns the newest two items, still oldest first.
        Log.Item[] last = log.get(2);
        assertEquals("4", last[0].message);
        assertEquals("5", last[1].message);

        log.clear();
        assertEquals(0, log.get().length);
    }
}
