/*
 * Checks how LoadErrorImpl formats a load error as location, line, column, severity and message,
 * and the order COMPARE_LOAD_ERRORS gives to a list of errors.
 */
package com.obdelio.xml.load;

import static org.junit.Assert.*;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class LoadErrorImplTest
{
    @Test
    public void formatsLocationSeverityAndMessage()
        throws Exception
    {
        URL url = new URL("file:/tmp/a.xsd");
        // The boolean selects the severity word: false gives "error", true gives "warning".
        assertEquals("file:/tmp/a.xsd:3:7:error: bad",
                     LoadErrorImpl.format(new LoadErrorImpl(url, 3, 7, "bad"),
                                          false));
        // Unknown line and column are left empty.
        assertEquals("file:/tmp/a.xsd:::warning: odd",
                     LoadErrorImpl.format(new LoadErrorImpl(url, -1, -1, "odd"),
                                          true));
        // With no URL the whole location part, separators included, is omitted.
        assertEquals("error: no location",
                     LoadErrorImpl.format(
                         new LoadErrorImpl(null, -1, -1, "no location"),
                         false));
    }

    @Test
    public void sortsByLocationThenLineThenColumn()
        throws Exception
    {
        LoadError b = new LoadErrorImpl(new URL("file:/b"), 1, 1, "b");
        LoadError a2 = new LoadErrorImpl(new URL("file:/a"), 2, 1, "a2");
        LoadError a1c5 = new LoadErrorImpl(new URL("file:/a"), 1, 5, "a1c5");
        LoadError a1c2 = new LoadErrorImpl(new URL("file:/a"), 1, 2, "a1c2");
        LoadError none = new LoadErrorImpl(null, 9, 9, "none");

        ArrayList<LoadError> list =
            new ArrayList<LoadError>(Arrays.asList(b, a2, a1c5, none, a1c2));
        Collections.sort(list, LoadErrorImpl.COMPARE_LOAD_ERRORS);

        assertEquals(Arrays.asList(none, a1c2, a1c5, a2, b), list);
    }
}
