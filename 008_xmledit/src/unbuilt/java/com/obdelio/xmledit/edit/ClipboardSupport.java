/*
 * Gives an editor clipboard helpers that create their workers on first use: a ClipboardFormat for
 * formatting and parsing, and a Trimmer for fitting pasted elements to the document type.
 * getPastableNodes keeps the last string and its parsed nodes, so pasting the same text again does
 * not parse it again. copyPastableNodes builds on that cache and hands out copies. trimPastedNodes
 * runs only for a constrained document type.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

public final class ClipboardSupport {
    /**
     * Sentinel returned when the clipboard string does not parse as nodes; callers compare against
     * it by identity.
     */
    public static final Node[] PLAIN_TEXT = { new Text("#text") };

    private DocumentType documentType;

    private ClipboardFormat clipboardFormat = null;
    private String pastableString = null;
    private Node[] pastableNodes = null;
    private Trimmer trimmer = null;

    public ClipboardSupport(DocumentType documentType) {
        // A null type falls back to the unconstrained one, which also turns trimPastedNodes into a
        // no-op.
        if (documentType == null) {
            documentType = UnconstrainedDocumentType.INSTANCE;
        }

        this.documentType = documentType;
    }

    public String formatNodes(
        Node[] nodes, int length, PrefixEntry[] declPrefixes) {

        if (clipboardFormat == null) {
            clipboardFormat = new ClipboardFormat();
        }

        return clipboardFormat.formatNodes(nodes, length, declPrefixes);
    }

    public Node[] parseNodes(String string) {
        if (clipboardFormat == null) {
            clipboardFormat = new ClipboardFormat();
        }

        return clipboardFormat.parseNodes(string);
    }

    public Node[] getPastableNodes(String string) {
        // The identity test skips the equals call when the very same string comes back.
        if (string != pastableString && !string.equals(pastableString)) {
            pastableNodes = parseNodes(string);

            if (pastableNodes == null) {
                pastableNodes = PLAIN_TEXT;
            }

            pastableString = string;
        }

        return pastableNodes;
    }

    public Node[] copyPastableNodes(String string) {
        Node[] nodes = getPastableNodes(string);

        // The cached array is shared between calls, so real nodes are copied before the caller can
        // insert them; the PLAIN_TEXT sentinel is returned as is so its identity survives.
        if (nodes != PLAIN_TEXT) {
            Node[] copies = new Node[nodes.length];

            for (int i = 0; i < nodes.length; ++i) {
                copies[i] = nodes[i].copy();
            }

            nodes = copies;
        }

        return nodes;
    }

    public void trimPastedNodes(Node[] nodes) {
        // For an unconstrained type the trimmer stays null, so this test runs again on each call
        // and the method returns.
        if ((trimmer == null) &&
            !(documentType instanceof UnconstrainedDocumentType)) {
            trimmer = new Trimmer(documentType);
        }

        if (trimmer == null) {
            return;
        }

        for (int i = 0; i < nodes.length; ++i) {
            Node node = nodes[i];

            if (node instanceof Element) {
                Element element = (Element) node;
                // Elements not attached to a document are left untrimmed.
                if (element.getDocument() != null) {
                    trimmer.trim((Element) node);
                }
            }
        }
    }
}
