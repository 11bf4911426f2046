/*
 * Writes a base stylesheet and a file it includes into a temporary folder, then builds a
 * Customization over the base and checks the parameters it collected and their stock values. It
 * then sets three custom values (a text parameter, an XML-valued parameter and one attribute of an
 * attribute set), saves, and checks the saved text as plain substrings. Next it reopens the saved
 * file and checks that custom and stock values come back. Last, it checks that loading the
 * untouched base as a customization fails.
 */
package com.obdelio.xslcustom;

import static org.junit.Assert.*;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The customizer's job: a customization of a base stylesheet holds only the
 * customized parameters and attributes, imports the base and reads back with the
 * base's values as stock values.
 */
public class CustomizationTest
{
    /**
     * Each test gets a fresh directory. common.xsl must sit beside base.xsl there because base.xsl
     * includes it by a relative href.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String XSL = "http://www.w3.org/1999/XSL/Transform";
    private static final String FO = "http://www.w3.org/1999/XSL/Format";

    /**
     * Writes the text as UTF-8 under the temporary root, replacing any file of that name, and
     * returns the file so that the base can be turned into a URL.
     */
    private File write(String name, String text) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void customizeSaveAndReopen() throws Exception
    {
        // Reached only through the include, so page.margin and para.properties check that included
        // files are scanned. Neither is customized later, so neither may appear in the saved text.
        write("common.xsl",
              "<xsl:stylesheet version='1.0' xmlns:xsl='" + XSL + "'>\n" +
              "  <xsl:param name='page.margin' select=\"'1in'\"/>\n" +
              "  <xsl:attribute-set name='para.properties'>\n" +
              "    <xsl:attribute name='space-before'>6pt</xsl:attribute>\n" +
              "  </xsl:attribute-set>\n" +
              "</xsl:stylesheet>\n");
        // Covers each kind of value: element content (10pt), a select expression ('A4'), element
        // markup in the fo namespace (header), and an attribute set. The exclude-result-prefixes
        // on fo is expected to reach the saved file.
        File base = write("base.xsl",
              "<xsl:stylesheet version='1.0' xmlns:xsl='" + XSL + "'\n" +
              "    xmlns:fo='" + FO + "' exclude-result-prefixes='fo'>\n" +
              "  <xsl:include href='common.xsl'/>\n" +
              "  <xsl:param name='body.font.size'>10pt</xsl:param>\n" +
              "  <xsl:param name='paper.type' select=\"'A4'\"/>\n" +
              "  <xsl:param name='header'><fo:block>H</fo:block></xsl:param>\n" +
              "  <xsl:attribute-set name='title.properties'>\n" +
              "    <xsl:attribute name='color'>#000080</xsl:attribute>\n" +
              "  </xsl:attribute-set>\n" +
              "  <xsl:template match='/'><fo:root/></xsl:template>\n" +
              "</xsl:stylesheet>\n");

        // Built once so that the same string can be compared with baseSystemId, with the reopened
        // baseSystemId and with the xsl:import href.
        String baseId = FileUtil.fileToURL(base).toExternalForm();
        Customization custom = Customization.create(baseId, null, null);
        assertNotNull(custom);
        assertEquals(baseId, custom.baseSystemId);
        // Parameters of the base and of what it includes, sorted.
        assertEquals("[body.font.size, header, page.margin, paper.type]",
                     java.util.Arrays.toString(custom.getParameterNames()));

        Name paperType = Name.get(Namespace.NONE, "paper.type");
        // The stock value is expected without the quotes of the XPath string literal in select.
        assertEquals("A4", custom.parameters.get(paperType).stockValue);

        Name fontSize = Name.get(Namespace.NONE, "body.font.size");
        Name header = Name.get(Namespace.NONE, "header");
        custom.parameters.get(fontSize).customValue = "12pt";
        // The value is prefixed with Constants.XML_DECLARATION and uses the fo prefix, which is
        // bound only in base.xsl; the checks after saving expect it as markup.
        custom.parameters.get(header).customValue =
            Constants.XML_DECLARATION + "<fo:inline>X</fo:inline>";
        Name titleProps = Name.get(Namespace.NONE, "title.properties");
        custom.attributeSets.get(titleProps)
            .setCustomValue(Name.get(Namespace.NONE, "color"), "#800000");
        custom.label = "My customization";

        File saved = new File(tmp.getRoot(), "custom.xsl");
        assertTrue(custom.save(saved, null));

        // Each assertion below passes the whole text as its message, so a failure shows the saved
        // file.
        String text = new String(Files.readAllBytes(saved.toPath()),
                                 StandardCharsets.UTF_8);
        assertTrue(text, text.contains("<?stylesheet-label My customization?>"));
        // The saved file uses double-quoted attributes, although the inputs used single quotes, so
        // the substrings must match the writer's form.
        assertTrue(text, text.contains("<xsl:import href=\"" + baseId + "\"/>"));
        assertTrue(text, text.contains(
            "<xsl:param name=\"body.font.size\">12pt</xsl:param>"));
        // XML values are written as elements, not as escaped text.
        assertTrue(text, text.contains("<fo:inline>X</fo:inline>"));
        assertTrue(text, text.contains("exclude-result-prefixes=\"fo\""));
        // Values left as they are in the base are not repeated.
        assertFalse(text, text.contains("paper.type"));
        assertFalse(text, text.contains("para.properties"));

        Customization reopened = Customization.open(saved, null);
        assertNotNull(reopened);
        assertEquals("My customization", reopened.label);
        assertEquals(baseId, reopened.baseSystemId);
        Entry size = reopened.parameters.get(fontSize);
        assertEquals("12pt", size.customValue);
        // The base's value is kept beside the custom one.
        assertEquals("10pt", size.stockValue);
        // paper.type was not written, so after reopening it has no custom value.
        assertNull(reopened.parameters.get(paperType).customValue);
        assertEquals("#800000", reopened.attributeSets.get(titleProps)
                     .get(Name.get(Namespace.NONE, "color")).customValue);

        // A plain stylesheet (no label, no import) is not a customization.
        try {
            // The base has neither the stylesheet-label instruction nor an import. The fail call's
            // AssertionError is not a LoadException, so it escapes the catch.
            new Loader().load(baseId, null, true);
            fail("a stylesheet without a label opened as a customization");
        } catch (LoadException expected) {
            assertTrue(expected.getMessage(),
                       expected.getMessage().contains("stylesheet-label"));
        }
    }
}
