/*
 * Writes a document tree as UTF-8 XML text: an XML declaration, then the root element serialized
 * recursively. Element and attribute names become qualified names through a QNameHelper given
 * preferred prefixes for XHTML (no prefix), SVG, XLink and MathML. Each element pushes a helper
 * frame before converting its names and pops it after its end tag, and any extra attributes the
 * helper recorded in that frame are written right after the element's own attributes. Only text,
 * processing-instruction and element children are written; other node types are skipped.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Node.Type;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.QNameHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

final class SaveDocument
{
    private SaveDocument()
    {
    }

    /**
     * The writer is closed in the finally block, so the file handle is released even when writing
     * throws.
     */
    public static void save(Document doc, File file)
        throws IOException
    {
        Writer w = new BufferedWriter(new OutputStreamWriter(
                                          new FileOutputStream(file), "UTF-8"));
        try {
            save(doc, w);
            w.flush();
        } finally {
            w.close();
        }
    }

    private static void save(Document doc, Writer w)
        throws IOException
    {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        QNameHelper qh = new QNameHelper();
        qh.setPrefixPreferences(new PrefixEntry[] {
                new PrefixEntry("", Namespace.XHTML),
                new PrefixEntry("svg", Namespace.SVG),
                new PrefixEntry("xlink", Namespace.XLINK),
                new PrefixEntry("mml", Namespace.MATHML) });
        qh.setPredeclarePrefixPreferences(false);

        saveElement(doc.getRootElement(), qh, w);
    }

    private static void saveElement(Element elem,
                                    QNameHelper qh, Writer w)
        throws IOException
    {
        // The frame must be pushed before any toQName call for this element, so that saveFrame
        // lists only what this element's names produced; the matching popFrame runs after all
        // children have pushed and popped their own frames.
        qh.pushFrame();

        // 1. <qname

        w.write('<');
        String qname = qh.toQName(elem.getName(), false);
        w.write(qname);

        // 2. Attributes.

        Attribute[] attrs = elem.getAllAttributes();
        int size = attrs.length;

        if (size > 0) {
            if (size > 1) {
                // Sorting by name makes attribute order in the output independent of the order in
                // which the element stores them.
                Arrays.sort(attrs, Attribute.COMPARE_BY_NAME);
            }

            for (int i = 0; i < size; ++i) {
                Attribute attr = attrs[i];
                Name attrName = attr.name;

                // true: for attribute value.
                String qname2 = qh.toQName(attrName, true);
                saveAttribute(qname2, attr.value, w);
            }
        }

        // 3. Other attributes created by QNameHelper.toQName(...).

        saveFrame(qh, w);

        // 4. Element Content. NOT complex.

        boolean empty = true;

        // This first pass only decides between "/>" and a start/end tag pair: an element whose
        // children are all of skipped types, such as comments, is written as an empty tag.
        Node child = elem.getFirstChild();
        while (child != null) {
            Type type = child.getType();

            if (type == Type.TEXT || type == Type.PROCESSING_INSTRUCTION ||
                type == Type.ELEMENT) {
                empty = false;
                break;
            }

            child = child.getNextSibling();
        }

        if (empty) {
            w.write("/>");
        } else {
            w.write('>');

            child = elem.getFirstChild();
            while (child != null) {
                Type type = child.getType();

                if (type == Type.TEXT) {
                    saveText(((Text) child).getText(), w);
                } else if (type == Type.PROCESSING_INSTRUCTION) {
                    savePI((ProcessingInstruction) child, w);
                } else if (type == Type.ELEMENT) {
                    saveElement((Element) child, qh, w);
                }

                child = child.getNextSibling();
            }

            // End tag.

            w.write("</");
            // The qname computed for the start tag is reused, so the end tag matches it even
            // though the children converted other names in between.
            w.write(qname);
            w.write('>');
        }

        qh.popFrame();
    }

    private static void saveAttribute(String qname, String value,
                                      Writer w)
        throws IOException
    {
        w.write(' ');
        w.write(qname);
        w.write("=\"");
        saveText(value, w);
        w.write('"');
    }

    private static void saveFrame(QNameHelper qh, Writer w)
        throws IOException
    {
        // The frame is a flat list alternating qualified name and value, so entry i is a name and
        // entry i + 1 its value.
        List<String> frame = qh.listFrame();
        int size = frame.size();

        for (int i = 0; i < size; i += 2) {
            String qname = frame.get(i);
            String value = frame.get(i + 1);
            saveAttribute(qname, value, w);
        }
    }

    private static void savePI(ProcessingInstruction pi, Writer w)
        throws IOException
    {
        // A space is always written after the target, so a target "x" with empty text gives "<?x
        // ?>"; the text itself is not escaped.
        w.write("<?");
        w.write(pi.getTarget());

        w.write(' ');
        w.write(pi.getText());

        w.write("?>");
    }

    private static void saveText(String s, Writer w)
        throws IOException
    {
        // Used for both text content and attribute values: "a<b & \"c\"" becomes "a&lt;b &amp;
        // &quot;c&quot;". Every other character, including the apostrophe, is written unchanged,
        // which suits values that are always quoted with double quotes.
        int len = s.length();

        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);

            switch (c) {
            case '<':
                w.write("&lt;");
                break;
            case '>':
                w.write("&gt;");
                break;
            case '&':
                w.write("&amp;");
                break;
            case '"':
                w.write("&quot;");
                break;
            default:
                w.write(c);
                break;
            }
        }
    }
}
