/*
 * Checks the static FOProcessors registry with a stub processor whose processFO does nothing:
 * registration, case-insensitive lookup, replacement by a name differing only in case,
 * unregistration, the sorted lists from getAll and getAllNames, and the XSL_FO_PROCESSORS system
 * property that lists the registered names separated by ';'. unregisterAll runs before each test
 * so the expected arrays hold only what the test registers.
 */
package com.obdelio.foprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obdelio.util.Console;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class FOProcessorsTest
{
    /**
     * Only the name matters to the registry; the description is derived from it.
     */
    private static final class Processor extends FOProcessorBase
    {
        private final String name;

        Processor(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public String getDescription()
        {
            return name + " processor";
        }

        public void processFO(URL in1, File in2, String[] in3, Console console)
        {
        }
    }

    @Before
    public void unregisterAll()
    {
        // getAllNames returns an array, so unregistering inside the loop does not disturb the
        // iteration.
        for (String name : FOProcessors.getAllNames()) {
            FOProcessors.unregister(name);
        }
    }

    private static String[] names(FOProcessor[] processors)
    {
        return Arrays.stream(processors).map(FOProcessor::getName).toArray(String[]::new);
    }

    @Test
    public void registerLookUpAndUnregister()
    {
        Processor fop = new Processor("FOP");
        Processor xfc = new Processor("XFC");
        Processor ahf = new Processor("AHF");
        // Registered out of alphabetical order so that the later asserts show both lists come back
        // sorted by name.
        FOProcessors.register(xfc);
        FOProcessors.register(fop);
        FOProcessors.register(ahf);

        // Names are looked up ignoring case.
        assertSame(fop, FOProcessors.get("fop"));
        assertSame(xfc, FOProcessors.get("Xfc"));
        assertNull(FOProcessors.get("XEP"));

        assertArrayEquals(new String[] { "AHF", "FOP", "XFC" },
                          names(FOProcessors.getAll()));
        assertArrayEquals(new String[] { "AHF", "FOP", "XFC" },
                          FOProcessors.getAllNames());
        // The registered names are published for the XSLT stylesheets.
        String[] published = System.getProperty("XSL_FO_PROCESSORS").split(";");
        // The property's order is not what is checked; sorting makes the comparison independent of
        // it.
        Arrays.sort(published);
        assertArrayEquals(new String[] { "AHF", "FOP", "XFC" }, published);

        // A name differing only in case replaces the processor.
        Processor fop2 = new Processor("fop");
        FOProcessors.register(fop2);
        assertSame(fop2, FOProcessors.get("FOP"));
        // The replacement keeps the count at 3 instead of adding a fourth entry.
        assertEquals(3, FOProcessors.getAll().length);

        assertSame(xfc, FOProcessors.unregister("XFC"));
        // A second unregister of the same name finds nothing and returns null.
        assertNull(FOProcessors.unregister("XFC"));
        assertNull(FOProcessors.get("xfc"));
        // The name list reports the replacement's own spelling, "fop".
        assertArrayEquals(new String[] { "AHF", "fop" }, FOProcessors.getAllNames());

        // Unregistering also ignores case.
        FOProcessors.unregister("ahf");
        FOProcessors.unregister("FOP");
        assertEquals(0, FOProcessors.getAll().length);
        // With nothing registered the property is the empty string, not cleared.
        assertEquals("", System.getProperty("XSL_FO_PROCESSORS"));
    }
}
