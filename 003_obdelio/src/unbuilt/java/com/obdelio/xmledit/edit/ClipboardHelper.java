/*
 * Turns clipboard strings into nodes for pasting and normalizes whitespace in pasted elements by
 * document type. The last parsed string and its nodes are cached, so pasting the same text again
 * skips parsing. Text the clipboard format cannot parse becomes one placeholder text node.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.SpaceNormalizer;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;

final public class ClipboardHelper
{
    /**
     * Shared array returned for every unparseable string, so callers get the same instance each
     * time.
     */
    public final static Node PLAIN_TEXT[] = { new Text("#text") };

    private DocumentType documentType;

    private SpaceNormalizer spaceNormalizer;

    private String pastableString;
    private Node pastableNodes[];

    public
    ClipboardHelper(DocumentType documentType)
    {
        this(documentType, null);
    }

    public
    ClipboardHelper(DocumentType documentType, SpaceNormalizer spaceNormalizer)
    {
        pastableString = null;
        pastableNodes = null;

        if (documentType == null) {
            documentType = AnyDocumentType.INSTANCE;
        }

        this.documentType = documentType;

        if (spaceNormalizer == null) {
            spaceNormalizer = new SpaceNormalizer(documentType);
        }

        this.spaceNormalizer = spaceNormalizer;
    }

    public Node[]
    getPastableNodes(String pastableString)
    {
        // A null argument returns the cached null nodes only while nothing is cached (both null);
        // otherwise equals throws.
        if (pastableString == this.pastableString ||
            pastableString.equals(this.pastableString)) {

            // Reuse pre-parsed pastableNodes.
        } else {
            pastableNodes = copyPastableNodes(pastableString);
            this.pastableString = pastableString;
        }

        return pastableNodes;
    }

    public Node[]
    copyPastableNodes(String pastableString)
    {
        Node nodes[] = ClipboardFormat.parse(pastableString); // may be null

        if (nodes == null) {
            // Plain text.
            nodes = PLAIN_TEXT;
        }

        return nodes;
    }

    public void
    trimPastedNodes(Node pastedNodes[])
    {
        for (Node node : pastedNodes) {
            // Skips non-elements, read-only nodes and nodes with no document; only the remaining
            // elements are normalized.
            if (node.getType() != Node.Type.ELEMENT ||
                node.isReadOnly() ||
                node.getDocument() == null) {
                continue;
            }

            spaceNormalizer.processSpace((Element) node);
        }
    }
}
