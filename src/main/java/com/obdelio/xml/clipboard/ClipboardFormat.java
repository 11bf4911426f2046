package com.obdelio.xml.clipboard;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.xinclude.XInclude;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.InputSource;

/**
 * Converts nodes to and from clipboard text. A text-only selection becomes a plain string;
 * anything else becomes an XML document whose root is the clipboard envelope element.
 */
public final class ClipboardFormat {
    public static final Namespace CLIPBOARD_NAMESPACE =
        Namespace.get("http://www.obdelio.com/xmleditor/namespace/clipboard");

    public static final Name ENVELOPE_NAME =
        Name.get(CLIPBOARD_NAMESPACE, "clipboard");

    /**
     * The properties which make a node part of an inclusion. They are removed
     * from the copy of a node whose inclusion is only partly copied.
     *
     * @see Node#removeProperties
     */
    public static final Name[] INCLUSION_PROPERTIES = {
        Constants.INCLUSION_PROPERTY,
        Constants.SOURCE_URL_PROPERTY,
        Constants.READ_ONLY_PROPERTY
    };

    /** The target of the instruction which precedes the nodes of an inclusion. */
    private static final String INCLUSION_TARGET = "clipboard-inclusion";

    private ClipboardFormat() {
    }

    /**
     * Checks the <var>length</var> first nodes of <var>nodes</var>, which are
     * contiguous siblings, before they are {@link #format formatted}: a node
     * belonging to an inclusion which is cut by the range (the sibling
     * preceding the first node or following the last node belongs to the
     * same inclusion) is replaced by a copy having no inclusion properties, so
     * that it is formatted as plain content rather than as an inclusion.
     *
     * @return the nodes to be formatted, an array of <var>length</var>
     * nodes; the nodes passed as arguments are never modified.
     */
    public static Node[] checkForFormat(Node[] nodes, int length) {
        Node[] checked = new Node[length];
        if (length == 0) {
            return checked;
        }

        Node first = nodes[0];
        Inclusion firstInclusion = first.getInclusion();
        Node sibling = first.getPreviousSibling();
        if (firstInclusion != null && 
            (sibling == null || sibling.getInclusion() != firstInclusion)) {
            // Not cut.
            firstInclusion = null;
        }

        Node last = nodes[length - 1];
        Inclusion lastInclusion = last.getInclusion();
        sibling = last.getNextSibling();
        if (lastInclusion != null && 
            (sibling == null || sibling.getInclusion() != lastInclusion)) {
            lastInclusion = null;
        }

        for (int i = 0; i < length; ++i) {
            Node node = nodes[i];
            Inclusion inclusion = node.getInclusion();

            if (inclusion != null && 
                (inclusion == firstInclusion || inclusion == lastInclusion)) {
                node = node.copy();
                node.removeProperties(INCLUSION_PROPERTIES, true);
            }

            checked[i] = node;
        }

        return checked;
    }

    /**
     * Formats the <var>length</var> first nodes of <var>nodes</var> as
     * clipboard text.
     *
     * @param prefixes the preferred namespace prefixes; may be
     * <code>null</code>.
     * @param preserveInclusions if true, the nodes coming from an inclusion
     * are formatted as this inclusion (e.g. an entity reference) rather than
     * as their content.
     * @return the concatenated text when all the nodes are text nodes,
     * otherwise an XML document, beginning with an XML declaration, whose
     * root element is the clipboard envelope containing copies of the nodes;
     * <code>null</code> if the nodes cannot be formatted.
     */
    public static String format(Node[] nodes, int length, 
                                PrefixEntry[] prefixes, 
                                boolean preserveInclusions) {
        // A length of zero counts as all text and yields an empty string.
        boolean allTextNodes = true;

        for (int i = 0; i < length; ++i) {
            if (nodes[i].getType() != Node.Type.TEXT) {
                allTextNodes = false;
                break;
            }
        }

        if (allTextNodes) {
            if (length == 1) {
                return ((Text) nodes[0]).getText();
            }

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < length; ++i) {
                sb.append(((Text) nodes[i]).getText());
            }

            return sb.toString();
        }

        Element envelope = new Element(ENVELOPE_NAME);
        // The base that parse resolves against: an inclusion given no absolute reference is
        // written relative to it, so that it is relative again in the document pasted into.
        envelope.putProperty(Constants.SOURCE_URL_PROPERTY, FileUtil.fileToURL(new File("string")));

        for (int i = 0; i < length; ++i) {
            envelope.appendChild(nodes[i].copy());
        }

        StringWriter stringWriter = new StringWriter();
        DocumentWriter writer = new DocumentWriter(stringWriter) {
            // A conref cannot be resolved again here (it needs the document type of the document
            // pasted into), unlike an xi:include: its nodes are written after an instruction
            // holding the inclusion, which parse gives back to them.
            @Override
            protected void writeInclusion(Inclusion inclusion, Node first, Node last)
                throws IOException {
                if (!(inclusion instanceof SimpleInclusion) || inclusion instanceof XInclude) {
                    super.writeInclusion(inclusion, first, last);
                    return;
                }
                int count = 1;
                for (Node n = first; n != last; n = n.getNextSibling()) {
                    ++count;
                }
                writeProcessingInstruction(new ProcessingInstruction(INCLUSION_TARGET,
                    count + " " + first.getSourceURL() + " " + inclusion.getClass().getName()
                    + " " + ((SimpleInclusion) inclusion).toClipboardForm()));
                for (Node n = first; n != last.getNextSibling(); n = n.getNextSibling()) {
                    switch (n.getType()) {
                    case ELEMENT:
                        writeElement((Element) n);
                        break;
                    case TEXT:
                        writeText((Text) n);
                        break;
                    case COMMENT:
                        writeComment((Comment) n);
                        break;
                    default:
                        writeProcessingInstruction((ProcessingInstruction) n);
                        break;
                    }
                }
            }
        };
        writer.setPreserveInclusions(preserveInclusions);
        if (prefixes != null) {
            writer.setPrefixPreferences(prefixes);
        }

        try {
            // The declaration must come first, because parse treats a string as XML only when it
            // starts with "<?xml ".
            SaveDocument.writeXMLDeclaration(null, null, null, stringWriter);
            stringWriter.write('\n');
            writer.write(envelope);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return stringWriter.toString();
    }

    /**
     * Parses clipboard text.
     *
     * @return the nodes contained in the clipboard envelope (detached), or the
     * root element alone if it is not a clipboard envelope; <code>null</code>
     * if <var>string</var> is not an XML document (that is, does not begin
     * with <code>"&lt;?xml "</code>), cannot be parsed, or is an empty
     * envelope.
     */
    public static Node[] parse(String string) {
        // Any other string, including XML preceded by whitespace, returns null, meaning it is not
        // clipboard XML.
        if (!string.startsWith("<?xml ")) {
            return null;
        }

        InputSource in = new InputSource(new StringReader(string));
        // The string has no location of its own, so a file URL built from the name "string" serves
        // as its system ID.
        in.setSystemId(
            FileUtil.fileToURL(new File("string")).toExternalForm());

        Document doc;
        try {
            doc = new DocumentLoader().load(in);
            // A reference clip holds inclusion directives (xi:include): they are replaced by the
            // included nodes, which keep their inclusion. Whitespace is kept as is.
            LoadDocument.process(doc, null, 0x400 | 0x2000, null, null, null);
            restoreInclusions(doc);
        } catch (Exception e) {
            doc = null;
        }

        if (doc == null) {
            return null;
        }

        return convertToNodes(doc);
    }

    /**
     * Gives the nodes following each instruction written by format for an inclusion back their
     * inclusion, and removes the instruction.
     */
    private static void restoreInclusions(Tree tree) throws Exception {
        Node child = tree.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getType() == Node.Type.ELEMENT) {
                restoreInclusions((Tree) child);
            } else if (child.getType() == Node.Type.PROCESSING_INSTRUCTION &&
                       INCLUSION_TARGET.equals(((ProcessingInstruction) child).getTarget())) {
                String[] fields = ((ProcessingInstruction) child).getText().split(" ", 4);
                URL sourceURL = new URL(fields[1]);
                XInclusion inclusion =
                    Class.forName(fields[2], false, XInclusion.class.getClassLoader())
                    .asSubclass(XInclusion.class).getConstructor(String.class)
                    .newInstance(fields[3]);
                Node n = next;
                for (int i = Integer.parseInt(fields[0]); i > 0; --i, n = n.getNextSibling()) {
                    n.putProperty(Constants.INCLUSION_PROPERTY, inclusion);
                    n.putProperty(Constants.SOURCE_URL_PROPERTY, sourceURL);
                    n.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
                }
                tree.removeChild(child);
            }
            child = next;
        }
    }

    /**
     * Detaches the root element from doc. If it is the envelope, its children are moved out in
     * order and returned, and an empty envelope gives null. Any other root is returned alone.
     */
    private static Node[] convertToNodes(Document doc) {
        Element envelope = doc.getRootElement();
        doc.removeChild(envelope);

        // The identity comparison relies on Name.get returning one shared instance per namespace
        // and local name.
        if (envelope.getName() != ENVELOPE_NAME) {
            return new Node[] { envelope }; // Not an envelope.
        }

        int length = envelope.getChildCount();
        if (length == 0) {
            return null;
        }

        // The namespace declarations of the envelope (except for the clipboard namespace) are
        // given to each returned element, so that they keep their prefixes once detached.
        PrefixEntry[] declPrefixes = (PrefixEntry[]) 
            envelope.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);
        if (declPrefixes != null) {
            ArrayList<PrefixEntry> list = new ArrayList<PrefixEntry>();
            for (PrefixEntry entry : declPrefixes) {
                if (entry.namespace != CLIPBOARD_NAMESPACE) {
                    list.add(entry);
                }
            }
            declPrefixes = 
                list.isEmpty() ? null : list.toArray(new PrefixEntry[list.size()]);
        }

        Node[] nodes = new Node[length];

        int i = 0;
        for (Node child = envelope.getFirstChild(); child != null; ) {
            // The next sibling is read before the child is detached from the envelope.
            Node next = child.getNextSibling();
            envelope.removeChild(child);
            nodes[i++] = child;

            if (declPrefixes != null && child.getType() == Node.Type.ELEMENT) {
                addDeclaredPrefixes((Element) child, declPrefixes);
            }

            child = next;
        }

        return nodes;
    }

    /**
     * Adds inherited namespace declarations to an element, unless it declares
     * the same prefix itself.
     */
    private static void addDeclaredPrefixes(Element element, 
                                            PrefixEntry[] inherited) {
        PrefixEntry[] own = (PrefixEntry[]) 
            element.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);

        ArrayList<PrefixEntry> list = new ArrayList<PrefixEntry>();
        if (own != null) {
            for (PrefixEntry entry : own) {
                list.add(entry);
            }
        }

        for (PrefixEntry entry : inherited) {
            // PrefixEntries having the same prefix are equal.
            if (!list.contains(entry)) {
                list.add(entry);
            }
        }

        element.putProperty(Constants.DECLARED_PREFIXES_PROPERTY,
                            list.toArray(new PrefixEntry[list.size()]));
    }
}
