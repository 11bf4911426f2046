package com.obdelio.xmleditext.fop1_foprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.util.Console;
import com.obdelio.util.Preferences;
import com.obdelio.xml.resolve.XMLCatalogs;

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

        File fo = foFile("<fo:block>Hello</fo:block>");
        File pdf = new File(tmp.getRoot(), "doc.pdf");

        processor.processFO(fo.toURI().toURL(), pdf, null, console);

        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        assertTrue(Pattern.compile("/Type\\s*/Page\\b").matcher(text).find());
        assertTrue(messages.toString(), 
                   messages.contains("INFO: [FOP INFO] Generated 1 pages."));
    }

    /**
     * An SVG image (DocBook's callouts, an SVG imagedata) is drawn into the PostScript: Batik
     * parses it with JAXP's SAX parser, which must not be the Aelfred of saxon.jar.
     */
    @Test
    public void processFODrawsSVG()
        throws Exception
    {
        XMLCatalogs.set(XMLCatalogs.get()); // As every start does (App.initXMLCatalogs).
        File svg = tmp.newFile("pic.svg");
        Files.write(svg.toPath(), ("<svg xmlns='http://www.w3.org/2000/svg' width='20' " +
            "height='10'><rect width='20' height='10' fill='#123456'/></svg>")
            .getBytes(StandardCharsets.UTF_8));
        File fo = foFile("<fo:block><fo:external-graphic src='pic.svg'/></fo:block>");
        File ps = new File(tmp.getRoot(), "doc.ps");

        new FOP().processFO(fo.toURI().toURL(), ps, null, console);

        String text = new String(Files.readAllBytes(ps.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("0.071 0.204 0.337"));
    }

    /** An XSL-FO document of one page whose flow holds blocks. */
    private File foFile(String blocks)
        throws Exception
    {
        File fo = tmp.newFile("doc.fo");
        Files.write(fo.toPath(), 
            ("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>" +
             "<fo:layout-master-set><fo:simple-page-master master-name='p'>" +
             "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>" +
             "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>" +
             blocks + "</fo:flow></fo:page-sequence></fo:root>")
            .getBytes(StandardCharsets.UTF_8));
        return fo;
    }

    /**
     * Options > Preferences > Add-on Options > FOP: a PDF font added in the plug-in's sheet is
     * written to its fop.conf (XXE_FOP_CONFIG names it here), where the sheet finds it again.
     */
    @Test
    public void preferencesSheetWritesItsFontsToTheConfiguration()
        throws Exception
    {
        File conf = new File(tmp.getRoot(), "fop.conf");
        String saved = System.setProperty("XXE_FOP_CONFIG", conf.getPath());
        try {
            Options sheet = (Options) new FOP().getPreferencesSheet();
            sheet.getPane();
            Preferences prefs = new Preferences();
            sheet.fillPane(prefs);
            sheet.addPDFFont(new FontSpec(tmp.newFile("a.ttf"), new FontSpec.Info[] {
                new FontSpec.Info("A", FontSpec.Weight.BOLD, FontSpec.Style.NORMAL) }));
            assertTrue(sheet.validatePane(prefs));
            sheet.applyPreferences(prefs);

            sheet = (Options) new FOP().getPreferencesSheet();
            sheet.getPane();
            sheet.fillPane(new Preferences());
            FontSpec font = (FontSpec) sheet.pdfFontListModel.get(0);
            assertEquals("a.ttf", font.file.getName());
            assertEquals(FontSpec.Weight.BOLD, font.infos[0].weight);
        } finally {
            if (saved == null)
                System.clearProperty("XXE_FOP_CONFIG");
            else
                System.setProperty("XXE_FOP_CONFIG", saved);
        }
    }
}
