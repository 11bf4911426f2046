/*
 * Checks the DocumentFormats registry with a small lines format. A registered format claims files
 * by their ending, loads them into a document that records which format produced it, and saves
 * that document back byte for byte; a file that no format claims loads as null. The second test
 * registers a format whose documents lack the namespace prefix map property and expects loading to
 * fail with a message naming both the property and the file.
 */
package com.obdelio.xmleditapp.docformat;

import static org.junit.Assert.*;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class DocumentFormatsTest
{
    /** Plain text files of lines, loaded as a "lines" element with one "line" per line. */
    private static final class LinesFormat implements DocumentFormat
    {
        private final String name;
        /**
         * When false, loadDocument leaves out NAMESPACE_PREFIX_MAP_PROPERTY, the case that the
         * second test expects DocumentFormats to refuse.
         */
        private final boolean setPrefixMap;

        LinesFormat(String name, boolean setPrefixMap)
        {
            this.name = name;
            this.setPrefixMap = setPrefixMap;
        }

        public void setPreferences(Preferences prefs) {}
        public Preferences getPreferences() { return null; }
        public String getName() { return name; }
        public String getDescription() { return "Lines"; }
        public PreferencesSheet getPreferencesSheet() { return null; }

        /**
         * Claims a location by its ending: with the name "lines", "list.lines" matches while
         * "doc.xml" does not.
         */
        public boolean supportsFormat(String format)
        {
            return format.endsWith("." + name);
        }

        public Document loadDocument(URL url) throws Exception
        {
            Document doc = new Document();
            Element root = new Element(Name.get("lines"));
            doc.appendChild(root);
            // Each line of the file becomes one line element holding a Text node, so
            // "alpha\nbeta\n" gives two children of the root, the count the first test checks.
            for (String s : Files.readAllLines(new File(url.toURI()).toPath())) {
                Element line = new Element(Name.get("line"));
                line.appendChild(new Text(s));
                root.appendChild(line);
            }
            // The source URL is always set; the prefix map is set only when setPrefixMap is true.
            doc.putProperty(Constants.SOURCE_URL_PROPERTY, url);
            if (setPrefixMap) {
                doc.putProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY,
                                new PrefixPreferences());
            }
            return doc;
        }

        /**
         * Writes the text of each child of the root followed by a newline, in UTF-8, so a document
         * built by loadDocument saves to the bytes it came from; the cast relies on every child of
         * the root being an Element, as loadDocument builds it.
         */
        public void saveDocument(Document doc, OutputStream os) throws Exception
        {
            StringBuilder b = new StringBuilder();
            for (Node n = doc.getRootElement().getFirstChild(); n != null;
                 n = n.getNextSibling()) {
                b.append(((Element) n).getText()).append('\n');
            }
            os.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static URL write(String name, String content) throws Exception
    {
        // Each call makes a new temporary folder, so files written by the two tests never share a
        // path.
        File file = new File(Files.createTempDirectory("docformat").toFile(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toURL();
    }

    @Test
    public void aRegisteredFormatLoadsAndSavesTheFilesItClaims() throws Exception
    {
        LinesFormat format = new LinesFormat("lines", true);
        DocumentFormats.register(format);

        URL url = write("list.lines", "alpha\nbeta\n");
        Document doc = DocumentFormats.loadDocument(url, null);

        assertEquals(2, doc.getRootElement().getChildCount());
        // The format is recorded on the document under DOCUMENT_FORMAT_KEY, and it is the very
        // instance that was registered.
        assertSame(format, DocumentFormats.getDocumentFormatInfo(
                       doc, DocumentFormats.DOCUMENT_FORMAT_KEY));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Saving goes back through the format recorded on the document, so the output equals the
        // file's original content.
        assertTrue(DocumentFormats.saveDocument(doc, out));
        assertEquals("alpha\nbeta\n", out.toString("UTF-8"));

        // No format claims an XML file: the caller loads it the usual way.
        assertNull(DocumentFormats.loadDocument(write("doc.xml", "<doc/>"), null));
    }

    @Test
    public void aFormatLeavingOutTheRequiredPropertiesIsRefused() throws Exception
    {
        LinesFormat format = new LinesFormat("partial", false);
        DocumentFormats.register(format);

        try {
            // The partial format claims this file, so loading reaches the check of required
            // properties; the message has to name both the missing property and the file.
            DocumentFormats.loadDocument(write("list.partial", "alpha\n"), null);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("namespacePrefixMap"));
            assertTrue(e.getMessage(), e.getMessage().contains("list.partial"));
        }
    }
}
