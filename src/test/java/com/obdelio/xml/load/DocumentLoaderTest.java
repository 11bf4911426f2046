/*
 * Exercises DocumentLoader, which builds the editor's tree from a SAX InputSource and records
 * extra data as properties: namespace prefixes, line and column of start tags, the XML
 * declaration, the DOCTYPE with its entities, and entity inclusions. Tests also cover how parse
 * errors are formatted with their location and when the rootElement hook is called during loading.
 */
package com.obdelio.xml.load;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DocumentLoaderTest
{
    /**
     * The string is encoded as UTF-8 bytes to match any declared encoding, and the fixed system ID
     * becomes the document's source URL and the location in error messages.
     */
    private static Document load(String xml, int options)
        throws Exception
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(options);
        InputSource source = new InputSource(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        source.setSystemId("file:/tmp/test.xml");
        return loader.load(source);
    }

    @Test
    public void buildsTreeWithNamespacesAndLineNumbers()
        throws Exception
    {
        Document doc = load("<?xml version='1.0' encoding='UTF-8'?>\n" +
                            "<a xmlns='urn:a' xmlns:b='urn:b'>\n" +
                            "<b:c b:att='v'>text<!--c--><?pi data?></b:c></a>",
                            2 | 4);

        Element root = doc.getRootElement();
        assertEquals(Name.get("urn:a", "a"), root.getName());
        assertEquals(new URL("file:/tmp/test.xml"), doc.getSourceURL());

        PrefixPreferences map = (PrefixPreferences)
            doc.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
        assertEquals(Namespace.get("urn:b"), map.get("b"));
        assertEquals(Namespace.get("urn:a"), map.getDefaultNamespace());
        assertNotNull(root.getProperty(Constants.DECLARED_PREFIXES_PROPERTY));

        Element c = root.getChildElement(0);
        assertEquals("v", c.getAttribute(Name.get("urn:b", "att")));
        // The start tag "<b:c b:att='v'>" is 15 characters long on the third line, so column 16 is
        // the position just after its closing '>'.
        assertArrayEquals(new int[] { 3, 16 },
                          (int[]) c.getProperty(Constants.LINE_COLUMN_PROPERTY));

        Node first = c.getFirstChild();
        assertEquals("text", ((Text) first).getText());
        assertEquals(Node.Type.COMMENT, first.getNextSibling().getType());
        assertEquals(Node.Type.PROCESSING_INSTRUCTION,
                     first.getNextSibling().getNextSibling().getType());

        String[] decl = (String[])
            doc.getProperty(Constants.XML_DECLARATION_PROPERTY);
        // Index 1 of the recorded declaration holds the encoding.
        assertEquals("UTF-8", decl[1]);
    }

    @Test
    public void recordsDoctypeEntitiesAndEntityInclusions()
        throws Exception
    {
        // The part file goes into the same directory as main.xml's system ID, so the relative
        // SYSTEM name in the DOCTYPE resolves to it.
        File dir = new File(System.getProperty("java.io.tmpdir"));
        File part = File.createTempFile("part", ".xml", dir);
        part.deleteOnExit();
        FileOutputStream out = new FileOutputStream(part);
        out.write("<p>included</p>".getBytes(StandardCharsets.UTF_8));
        out.close();

        DocumentLoader loader = new DocumentLoader();
        InputSource source = new InputSource(new StringReader(
            "<!DOCTYPE doc [\n" +
            "<!ELEMENT doc ANY>\n" +
            "<!ENTITY eacute '&#233;'>\n" +
            "<!ENTITY part SYSTEM '" + part.getName() + "'>\n" +
            "<!ATTLIST doc note CDATA '&lt;&amp;&#37;\"'>\n" +
            "]>\n" +
            "<doc>&eacute;&part;</doc>"));
        source.setSystemId(new File(dir, "main.xml").toURI().toURL()
                           .toExternalForm());
        Document doc = loader.load(source);

        DTDSpec spec = loader.getDTDSpec();
        assertEquals("doc", spec.name);
        // The DOCTYPE has only an internal subset, so no system ID is recorded and the
        // internal-subset flag is 1.
        assertNull(spec.systemId);
        assertEquals(1, spec.getInternalSubsetFlag());
        assertTrue(spec.getInternalSubset().contains("<!ELEMENT doc ANY>"));
        assertNotNull(doc.getDocumentTypeDeclaration());

        // The attribute that the DTD defaults is not the document's own.
        assertNull(doc.getRootElement().getAttribute(Name.get("note")));

        // The recorded declarations parse back to the same ones.
        final String[] note = new String[1];
        // The rebuilt DOCTYPE is reparsed by the platform SAX parser: the default
        // '&lt;&amp;&#37;"' must come back as <&%", proving the recorded declaration keeps its
        // escapes.
        SAXParserFactory.newInstance().newSAXParser().parse(
            new InputSource(new StringReader(spec.getDocumentTypeDeclaration(true) + "<doc/>")),
            new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName,
                                         Attributes atts)
                {
                    note[0] = atts.getValue("note");
                }
            });
        assertEquals("<&%\"", note[0]);

        Entities entities = (Entities)
            doc.getProperty(Constants.ENTITIES_PROPERTY);
        // An entity whose value is a single character reference becomes a character entity.
        assertEquals('\u00e9', entities.getCharEntities().getChar("eacute"));
        assertEquals(part.toURI().toURL().toExternalForm(),
                     entities.get("part").origin);

        // A single character entity is not an inclusion, an external
        // entity is.
        Element root = doc.getRootElement();
        Node text = root.getFirstChild();
        // Text from &eacute; carries no inclusion, unlike the element brought in by &part;.
        assertNull(text.getInclusion());
        Element p = root.getChildElement(0);
        // The p element came from the external entity, so its inclusion names that entity and its
        // file.
        EntityRef ref = (EntityRef) p.getInclusion();
        assertEquals("part", ref.name);
        assertEquals(entities.get("part").origin, ref.origin);
    }

    @Test
    public void notWellFormedIsReportedWithLocation()
        throws Exception
    {
        try {
            // b is still open when </a> appears on the second line.
            load("<a>\n<b></a>", 0);
            fail();
        } catch (SAXParseException e) {
            String s = DocumentLoader.format(e);
            // The formatted message starts with system ID and line, here the second line.
            assertTrue(s, s.startsWith("file:/tmp/test.xml:2:"));
        }
    }

    @Test
    public void rootElementHookSeesAttachedRoot()
        throws Exception
    {
        final Element[] seen = new Element[1];
        // The hook sees a root already attached to its document but with no children yet, although
        // s follows.
        DocumentLoader loader = new DocumentLoader() {
            protected void rootElement(Element root) {
                assertNotNull(root.getDocument());
                assertNull(root.getFirstChild());
                seen[0] = root;
            }
        };
        InputSource source = new InputSource(new StringReader("<r><s/></r>"));
        Document doc = loader.load(source);
        assertSame(doc.getRootElement(), seen[0]);
    }
}
