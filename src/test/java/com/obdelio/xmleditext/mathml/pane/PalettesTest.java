/*
 * Loads the MathML pane's palette file through the add-on's catalog and checks labels and icons.
 * It then passes each palette through a ToolNormalizer, which turns every tool's template into a
 * detached MathML element and a formatted string. Broken input fails at one of two stages. A
 * palette with no icon fails while loading, with a SAXParseException that carries its line. A tool
 * with only whitespace loads, but fails while normalizing, with a message naming its section and
 * its 1-based position.
 */
package com.obdelio.xmleditext.mathml.pane;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditext.mathml.Constants;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

/**
 * The palettes of the MathML pane, loaded from the add-on as the pane does,
 * and their tools made into MathML templates with placeholders.
 */
public class PalettesTest implements Constants
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shippedPalettesLoadAndNormalize() throws Exception
    {
        // The pane location below is a catalog URI, so it resolves only after the add-on's catalog
        // is installed here.
        XMLCatalogs.set(new URL[] { new File("src/main/addon/mathml/catalog.xml").toURI().toURL() });
        URL url = XMLCatalogs.resolveURI("mathml-config:common/pane/mathml.pane", null);
        Palette[] palettes = new PalettesLoader().load(url);
        assertTrue(palettes.length > 0);
        assertEquals("Fractions\nRoots", palettes[1].label);
        assertNotNull(palettes[1].icon.getImage());

        ToolNormalizer normalizer = new ToolNormalizer(url);
        for (Palette palette : palettes) {
            normalizer.normalize(palette);
        }

        Section fractions = palettes[1].sections[0];
        assertTrue(fractions.isUniform);
        Tool fraction = fractions.tools[0];
        Element mfrac = fraction.mathElement;
        assertSame(MFRAC, mfrac.getName());
        // Normalization gives a standalone element: the template has no parent node.
        assertNull(mfrac.getParent());
        // Empty tokens are placeholders: an empty text, not no text.
        Element mi = mfrac.getChildElements()[1];
        assertSame(MI, mi.getName());
        assertEquals("", mi.getText());
        // The formatted string starts with a bare "<mfrac>" tag, so it carries no namespace
        // declaration or other attribute on the root.
        assertTrue(fraction.formattedMathElement.startsWith("<mfrac>"));

        // A template over several lines has no text between its elements.
        Element matrix = palettes[4].sections[0].tools[0].mathElement;
        // getChildCount counts every child node, text included, so 3 holds only if whitespace
        // between the rows was dropped.
        assertEquals(3, matrix.getChildCount());
    }

    private URL write(String text) throws Exception
    {
        File file = tmp.newFile();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file.toURI().toURL();
    }

    @Test
    public void badPalettesAreReported() throws Exception
    {
        try {
            new PalettesLoader().load(write(
                "<palettes>\n<palette label='P'>\n</palette></palettes>"));
            fail();
        } catch (SAXParseException e) {
            assertTrue(e.getMessage().contains("\"icon\""));
            assertEquals(2, e.getLineNumber());
        }

        URL url = write("<palettes><palette icon='x.png' label='P'>" +
                        "<section title='S'><tool toolTip='a'> </tool></section>" +
                        "</palette></palettes>");
        Palette[] palettes = new PalettesLoader().load(url);
        try {
            // A tool whose content is only a space loads without error but cannot be normalized.
            // The message names the section title "S" and numbers the tool from 1.
            new ToolNormalizer(url).normalize(palettes[0]);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"S\": tool #1"));
        }
    }
}
