package com.obdelio.xmleditext.fop1_foprocessor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.util.Console;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FOPTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> messages = new ArrayList<String>();

    private final Console console = new Console() {
            public void showMessage(String message, MessageType type)
            {
                messages.add(type + ": " + message);
            }
        };

    @After
    public void unregister()
    {
        FOProcessors.unregister("FOP");
    }

    /**
     * As the editor runs a processFO command: the plug-in, looked up by its name, converts an
     * XSL-FO file to PDF (format taken from the output extension) and reports the page count
     * on the console.
     */
    @Test
    public void processFOWritesPDF()
        throws Exception
    {
        FOProcessors.register(new FOP());
        FOProcessor processor = FOProcessors.get("fop");
        assertTrue(processor instanceof FOP);

        File fo = tmp.newFile("doc.fo");
        Files.write(fo.toPath(), 
            ("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>" +
             "<fo:layout-master-set><fo:simple-page-master master-name='p'>" +
             "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>" +
             "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>" +
             "<fo:block>Hello</fo:block></fo:flow></fo:page-sequence></fo:root>")
            .getBytes(StandardCharsets.UTF_8));
        File pdf = new File(tmp.getRoot(), "doc.pdf");

        processor.processFO(fo.toURI().toURL(), pdf, null, console);

        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        assertTrue(Pattern.compile("/Type\\s*/Page\\b").matcher(text).find());
        assertTrue(messages.toString(), 
                   messages.contains("INFO: [FOP INFO] Generated 1 pages."));
    }

    /** Options > Preferences > Add-on Options > FOP: the plug-in's sheet builds its pane. */
    @Test
    public void preferencesSheetShowsItsPane()
    {
        assertNotNull(new FOP().getPreferencesSheet().getPane());
    }
}
