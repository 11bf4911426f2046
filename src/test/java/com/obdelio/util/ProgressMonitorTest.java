/*
 * Redirects System.out and System.err into byte buffers around each test and restores them
 * afterwards. The tests check that SimpleProgressMonitor filters messages by level and prefixes
 * each with its level name, sending errors and warnings to standard error and the rest to standard
 * output. They also check that ProgressMonitorConsole forwards showMessage to its monitor.
 */
package com.obdelio.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProgressMonitorTest
{
    private PrintStream savedOut, savedErr;
    private ByteArrayOutputStream out, err;

    @Before
    public void captureOutput()
    {
        savedOut = System.out;
        savedErr = System.err;
        out = new ByteArrayOutputStream();
        err = new ByteArrayOutputStream();
        // Auto-flush is on, so printed text is already in the buffers when the assertions read
        // them.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restoreOutput()
    {
        // Runs even when a test fails, so a failure cannot leave the streams redirected for later
        // tests.
        System.setOut(savedOut);
        System.setErr(savedErr);
    }

    private static String lines(String... lines)
    {
        StringBuilder buffer = new StringBuilder();
        for (String line : lines) {
            // Each expected line ends with System.lineSeparator, so the expected text is built the
            // same way on any platform.
            buffer.append(line).append(System.lineSeparator());
        }
        return buffer.toString();
    }

    @Test
    public void simpleMonitorFiltersByLevel()
    {
        // VERBOSE is the lowest level shown, so only DEBUG is dropped.
        SimpleProgressMonitor monitor =
            new SimpleProgressMonitor(Console.MessageType.VERBOSE);

        monitor.message("e", Console.MessageType.ERROR);
        monitor.message("w", Console.MessageType.WARNING);
        monitor.message("i", Console.MessageType.INFO);
        monitor.message("v", Console.MessageType.VERBOSE);
        monitor.message("d", Console.MessageType.DEBUG); // Filtered out.

        assertEquals(lines("ERROR: e", "WARNING: w"), err.toString());
        assertEquals(lines("INFO: i", "VERBOSE: v"), out.toString());
    }

    @Test
    public void consoleForwardsMessagesToMonitor()
    {
        // The monitor's default level shows INFO but not VERBOSE, as the assertions below require.
        Console console = new ProgressMonitorConsole(new SimpleProgressMonitor());

        console.showMessage("shown", Console.MessageType.INFO);
        console.showMessage("hidden", Console.MessageType.VERBOSE);

        assertEquals(lines("INFO: shown"), out.toString());
        assertEquals("", err.toString());
    }
}
