/*
 * Tests the XFC FO processor plug-in through the FOProcessors registry. A Console stub records
 * each message as "TYPE: text" in messages, so that tests can assert what was reported. The After
 * method unregisters XFC after each test. The first test registers the plug-in, looks it up by a
 * lower-case name and converts a small FO file to RTF, then asks for docx with the same output
 * file. The second test calls a new XFC directly on an input that does not exist.
 */
package com.obdelio.xmleditext.xfc_foprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.util.Console;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XFCTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new test instance per test method, so the list starts empty in each test.
     */
    private final List<String> messages = new ArrayList<String>();

    /**
     * Only showMessage is overridden; the message type's string form prefixes the text, as in
     * "ERROR: ...".
     */
    private final Console console = new Console() {
            public void showMessage(String message, MessageType type)
            {
                messages.add(type + ": " + message);
            }
        };

    @After
    public void unregister()
    {
        // Removes the registration so that the XFC registered by one test is not present in the
        // next.
        FOProcessors.unregister("XFC");
    }

    /**
     * As the editor runs a processFO command: the plug-in is registered under its name, looked
     * up in any case and run on an FO file; RTF is written by FOP, and the error of a format that
     * FOP lacks reaches the console without interrupting the caller.
     */
    @Test
    public void processFOWritesRTFAndReportsFormatFOPLacksOnConsole()
        throws Exception
    {
        FOProcessors.register(new XFC());
        // Registered as XFC and looked up as xfc: the lookup is expected to ignore case.
        FOProcessor processor = FOProcessors.get("xfc");
        assertTrue(processor instanceof XFC);

        // The smallest complete FO document: one page master p, and one flow with a single block,
        // Hello.
        File fo = tmp.newFile("doc.fo");
        Files.write(fo.toPath(), 
            ("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>" +
             "<fo:layout-master-set><fo:simple-page-master master-name='p'>" +
             "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>" +
             "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>" +
             "<fo:block>Hello</fo:block></fo:flow></fo:page-sequence></fo:root>")
            .getBytes(StandardCharsets.UTF_8));
        // The output file is not created beforehand; processFO creates it.
        File rtf = new File(tmp.getRoot(), "doc.rtf");

        // Parameters are passed as name-value pairs, here outputFormat set to rtf.
        processor.processFO(fo.toURI().toURL(), rtf, 
                            new String[] { "outputFormat", "rtf" }, console);
        // Read as ASCII to check the RTF header and that Hello stands on its own line.
        String text = new String(Files.readAllBytes(rtf.toPath()), StandardCharsets.US_ASCII);
        // The messages list is the assertion message, so a failure shows what was reported.
        assertTrue(messages.toString(), messages.isEmpty());
        assertTrue(text, text.startsWith("{\\rtf1") && text.contains("\nHello\n"));

        processor.processFO(fo.toURI().toURL(), rtf, 
                            new String[] { "outputFormat", "docx" }, console);
        // Exactly one message, as an ERROR that names the missing format and the input URL;
        // processFO itself returns normally.
        assertEquals(1, messages.size());
        String message = messages.get(0);
        assertTrue(message, message.startsWith("ERROR: XFC error: "));
        assertTrue(message, message.contains("not available"));
        assertTrue(message, message.contains(fo.toURI().toURL().toExternalForm()));
        // Zero length shows that the earlier RTF in the same file was emptied by the failed docx
        // run.
        assertEquals(0, rtf.length());
    }

    /** An input that cannot be opened fails before the output file is touched. */
    @Test
    public void missingInputLeavesOutputUntouched()
        throws Exception
    {
        // Known content written beforehand, so that any write by processFO would show.
        File rtf = tmp.newFile("doc.rtf");
        Files.write(rtf.toPath(), "{\\rtf1 old}".getBytes(StandardCharsets.US_ASCII));
        File missing = new File(tmp.getRoot(), "missing.fo");

        try {
            // The parameters are null; the FileNotFoundException is expected before they or the
            // output are used.
            new XFC().processFO(missing.toURI().toURL(), rtf, null, console);
            fail("missing input accepted");
        } catch (FileNotFoundException expected) {
        }

        assertEquals("{\\rtf1 old}", 
                     new String(Files.readAllBytes(rtf.toPath()), StandardCharsets.US_ASCII));
        // The failure reaches the caller as an exception, with nothing sent to the console.
        assertTrue(messages.isEmpty());
    }
}
