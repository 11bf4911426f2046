/*
 * Serializes a DOM document as XHTML markup, either to a file in a given encoding or, for the
 * children of one node, to a string. Elements and text are written recursively through
 * saveContents and saveElement. A NamespaceHelper, with a context pushed per element and popped
 * after its end tag, turns names into qualified names and writes namespace declarations. Void
 * elements such as br and img become self-closing tags, while comments, processing instructions
 * and CDATA sections are dropped.
 */
package com.obdelio.ebookc.process;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

final class SaveDocument {
    private SaveDocument() {
    }

    /**
     * Same as {@link #saveXHTML(Document, File, String) saveXHTML(doc, file,
     * "UTF-8")}.
     */
    public static void saveXHTML(Document doc, File file) throws IOException {
	saveXHTML(doc, file, "UTF-8");
    }

    /**
     * The writer is flushed and then closed in the finally block, so it is closed even when
     * serialization fails; an unknown encoding name makes the OutputStreamWriter constructor throw
     * UnsupportedEncodingException.
     */
    public static void saveXHTML(Document doc, File file, String encoding)
        throws IOException {

        Writer writer = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(file), encoding));

        try {
            saveXHTML(doc, writer);
            writer.flush();

        } finally {
            writer.close();
        }
    }

    private static void saveXHTML(Document doc, Writer writer) throws IOException {
        // A doctype is optional. XHTML documents may be generated with
        // no doctype.

        DocumentType doctype = doc.getDoctype();
        if (doctype != null) {
            saveDocType(doctype, writer);
        }

        NamespaceHelper helper = new NamespaceHelper();
        helper.pushContext();
        // The root start tag is always written as html in the XHTML namespace, whatever the root
        // element's own name, and the end tag below is written literally to match.
        writer.write("<html xmlns=\"");
        writer.write("http://www.w3.org/1999/xhtml");
        writer.write("\"");

        Element rootElem = doc.getDocumentElement();
        saveAttributes(rootElem, helper, writer);
        writer.write('>');

        saveContents(rootElem, helper, writer);

        writer.write("</html>");
        helper.popContext();
    }

    private static void saveDocType(DocumentType doctype, Writer writer)
        throws IOException {

        // A public id is only written when a system id is present. The system id is quoted with
        // double quotes unless it contains one, in which case single quotes are used.
        writer.write("<!DOCTYPE ");
        writer.write(doctype.getName());

        String systemId = doctype.getSystemId();
        if (systemId != null) {
            String publicId = doctype.getPublicId();

            if (publicId == null) {
                writer.write(" SYSTEM ");
            } else {
                writer.write(" PUBLIC \"");
                writer.write(publicId);
                writer.write("\"\n");
            }

            int quote = (systemId.indexOf('\"') < 0) ? '\"' : '\'';
            writer.write(quote);
            writer.write(systemId);
            writer.write(quote);
        }

        String internalSubset = doctype.getInternalSubset();
        if (internalSubset != null) {
            internalSubset = internalSubset.trim();
            // A blank internal subset is omitted so that no empty brackets appear.
            if (internalSubset.length() == 0) {
                internalSubset = null;
            }
        }

        if (internalSubset != null) {
            writer.write(" [\n");
            writer.write(internalSubset);
            writer.write("\n]");
        }
        
        writer.write(">\n");
    }

    private static void saveContents(Node parentNode, NamespaceHelper helper,
                                     Writer writer) throws IOException {
        for (Node node = parentNode.getFirstChild(); node != null;
             node = node.getNextSibling()) {

            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE :
                saveElement((Element) node, helper, writer);
                break;

            case Node.TEXT_NODE :
                // The data is escaped.
                NamespaceHelper.saveText(((Text) node).getData(), writer);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Names of elements that take no content. Lookup is by qualified name, so a prefixed name such
     * as "html:br" does not match and gets an explicit end tag.
     */
    private static final HashSet<String> emptyTags = new HashSet<String>();
    static {
        final String[] tags = { "area", "base", "basefont", "br", "col",
                                "embed", "frame", "hr", "img", "input",
                                "isindex", "keygen", "link", "meta", "param",
                                "source", "track", "wbr" };

        for (final String tag : tags) {
            emptyTags.add(tag);
        }
    }

    private static void saveElement(Element elem, NamespaceHelper helper, Writer writer)
        throws IOException {

        // Pushing before the name is resolved and popping after the end tag keeps what the helper
        // records for this element limited to its subtree.
        helper.pushContext();

        writer.write('<');
        String qname = helper.getQName(elem.getNamespaceURI(), 
                                       elem.getLocalName(),
                                       elem.getPrefix(), false);
        writer.write(qname);

        saveAttributes(elem, helper, writer);

        if (emptyTags.contains(qname)) {
            writer.write(" />");
        } else {
            writer.write('>');
            saveContents(elem, helper, writer);
            writer.write("</");
            writer.write(qname);
            writer.write('>');
        }

        helper.popContext();
    }

    private static void saveAttributes(Element elem, NamespaceHelper helper,
                                       Writer writer) throws IOException {
        NamedNodeMap attrs = elem.getAttributes();
        int n = attrs.getLength();
        for (int i = 0; i < n; ++i) {
            Attr attr = (Attr) attrs.item(i);

            writer.write(' ');
            String name = helper.getQName(attr.getNamespaceURI(),
                                          attr.getLocalName(),
                                          attr.getPrefix(), true);
            writer.write(name);
            writer.write("=\"");

            // The value is escaped.
            NamespaceHelper.saveText(attr.getValue(), writer);
            writer.write('\"');
        }

        // Runs after the element name and every attribute name have gone through getQName, so any
        // declarations it writes land in the same start tag.
        helper.declarePrefixes(writer);
    }

    /**
     * Writes only the children of contentsOwner, not the node itself, and returns whatever was
     * written, since an IOException is ignored here.
     */
    public static String xhtmlToString(Node contentsOwner) {
        NamespaceHelper helper = new NamespaceHelper();
        helper.pushContext();

        StringWriter sw = new StringWriter();
        try {
            saveContents(contentsOwner, helper, sw);
        } catch (IOException ignored) {
        }

        helper.popContext();
        return sw.toString();
    }

}
