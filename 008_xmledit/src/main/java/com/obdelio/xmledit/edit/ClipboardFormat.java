package com.obdelio.xmledit.edit;

import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.sax.ReaderInputStream;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

/**
 * Converts nodes to and from clipboard text. A text-only selection becomes a plain string;
 * anything else becomes an XML document whose root is the clipboard envelope element.
 */
public final class ClipboardFormat {
    public static final Namespace CLIPBOARD_NAMESPACE =
        Namespace.get("http://www.obdelio.com/xmleditor/namespace/clipboard");

    public static final Name ENVELOPE_NAME =
        Name.get(CLIPBOARD_NAMESPACE, "clipboard");

    private DocumentWriter documentWriter = null;
    private DocumentLoader documentLoader = null;

    public ClipboardFormat() {
    }

    public String formatNodes(
        Node[] nodes, int length, PrefixEntry[] declPrefixes) {

        // A length of zero counts as all text and yields an empty string.
        boolean allTextNodes = true;

        for (int i = 0; i < length; ++i) {
            // 0 is the node type of text nodes.
            if (nodes[i].getNodeType() != 0) {
                allTextNodes = false;
                break;
            }
        }

        if (allTextNodes) {
            if (length == 1) {
                return ((Text) nodes[0]).getText();
            }

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < length; ++i) {
                sb.append(((Text) nodes[i]).getText());
            }

            return sb.toString();
        }

        Element envelope = new Element(ENVELOPE_NAME);

        for (int i = 0; i < length; ++i) {
            envelope.appendChild(nodes[i].copy());
        }

        Document doc = new Document();
        doc.appendChild(envelope);

        DocumentWriter writer = getDocumentWriter(declPrefixes);
        StringWriter stringWriter = new StringWriter();

        try {
            // The declaration must come first, because parseNodes(String) treats a string as XML
            // only when it starts with "<?xml ".
            writer.writeXMLDeclaration(null, null, stringWriter);
            stringWriter.write('\n');
            writer.writeDocument(doc, stringWriter);
            stringWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return stringWriter.toString();
    }

    /**
     * One writer is reused across calls; each call's declPrefixes replace those of the previous
     * call, even when null.
     */
    private DocumentWriter getDocumentWriter(PrefixEntry[] declPrefixes) {
        if (documentWriter == null) {
            documentWriter = new DocumentWriter();
        }

        documentWriter.setPreferredPrefixes(declPrefixes);
        return documentWriter;
    }

    public Node[] parseNodes(String string) {
        // Assume: if string begins with "<?xml ", it's an XML document.

        final String XML_DECL = "<?xml ";
        // Any other string, including XML preceded by whitespace, returns null, meaning it is not
        // clipboard XML.
        if (!string.startsWith(XML_DECL)) {
            return null;
        }

        Reader reader = new StringReader(string);
        ReaderInputStream in = new ReaderInputStream(reader);

        // The string has no location of its own, so a file URL built from the name "string" serves
        // as its system ID.
        URL url = FileUtil.fileToURL("string");

        // The declared encoding must match the bytes ReaderInputStream produces from the Reader.
        OpenEntity entity =
            new OpenEntity(in, url.toExternalForm(), url, "UTF-16");

        return parseNodes(entity);
    }

    public Node[] parseNodes(File file) throws IOException {
        URL url = FileUtil.fileToURL(file);
        return parseNodes(url);
    }

    public Node[] parseNodes(URL url) throws IOException {
        // A failure to open the URL propagates as IOException; load failures inside
        // parseNodes(OpenEntity) instead give null.
        OpenEntity entity = new OpenEntity(
            url.openStream(), url.toExternalForm(), url);
        return parseNodes(entity);
    }

    private Node[] parseNodes(OpenEntity entity) {
        DocumentLoader loader = getDocumentLoader();
        Document doc = null;

        try {
            doc = loader.load(entity);
        } catch (IOException e) {
            doc = null;
        }

        if (doc == null) {
            return null;
        }

        return convertToNodes(doc);
    }

    /**
     * Detaches the root element from doc. If it is the envelope, its children are moved out in
     * order and returned, and an empty envelope gives null. Any other root is returned alone.
     */
    public Node[] convertToNodes(Document doc) {
        // Collect namespace declarations declared by this document
        // (except for the clipboard namespace) as PrefixEntry[]'s.

        PrefixEntry[] declPrefixes = null;

        PreferredPrefix prefixMap =
            (PreferredPrefix) doc.getProperty("NAMESPACE_PREFIX_MAP");

        if (prefixMap != null) {
            // This edits the document's own prefix map, so the property no longer holds the
            // clipboard namespace afterwards.
            prefixMap.remove(CLIPBOARD_NAMESPACE);
            declPrefixes = prefixMap.getAll();

            if (declPrefixes.length == 0) {
                declPrefixes = null;
            }
        }

        Element envelope = doc.getRootElement();
        doc.removeChild(envelope);

        Node[] nodes;

        // The identity comparison relies on Name.get returning one shared instance per namespace
        // and local name.
        if (envelope.getName() == ENVELOPE_NAME) {
            int length = envelope.getChildCount();

            if (length == 0) {
                return null;
            }

            nodes = new Node[length];

            int i = 0;
            for (Node child = envelope.getFirstChild(); child != null; ) {
                // The next sibling is read before the child is detached from the envelope.
                Node next = child.getNextSibling();
                envelope.removeChild(child);
                nodes[i++] = child;

                child = next;
            }
        } else {
            nodes = new Node[] { envelope }; // Not an envelope.
        }

        // Each returned element carries the document's prefix declarations, minus the clipboard
        // namespace, under "DECLARED_PREFIXES".
        if (declPrefixes != null) {
            for (int i = 0; i < nodes.length; ++i) {
                Node node = nodes[i];

                if (node instanceof Element) {
                    ((Element) node).putProperty(
                        "DECLARED_PREFIXES", declPrefixes);
                }
            }
        }

        return nodes;
    }

    private DocumentLoader getDocumentLoader() {
        if (documentLoader == null) {
            documentLoader = new DocumentLoader();

            documentLoader.setAddedProperties(16);
        }

        return documentLoader;
    }
}
