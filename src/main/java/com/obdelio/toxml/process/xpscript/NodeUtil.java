/*
 * Tree helpers shared by the script commands: they classify an element's content, copy node lists,
 * and insert or replace nodes under a parent. Insertion and replacement finish by merging all
 * adjacent Text children of the parent whenever the inserted run starts or ends with Text.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.toxml.process.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;

public final
class NodeUtil {
    /**
     * Bit flags combined by getContentType. WHITESPACE is set only while TEXT is absent and is
     * cleared when TEXT arrives, so the two never appear together.
     */
    public static final int CONTENT_TYPE_WHITESPACE = 1;
    public static final int CONTENT_TYPE_ELEMENT = 2;
    public static final int CONTENT_TYPE_TEXT = 4;
    private static final int ELEMENT_AND_TEXT = CONTENT_TYPE_ELEMENT |
                                                CONTENT_TYPE_TEXT;

    private NodeUtil() {
    }

    public static
    int getContentType(Element elem) {
        // Builds an OR of the flags over the element's whole subtree; the result is 0 for an
        // element with no children or only empty Text.
        int contentType = 0;

        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            switch (n.getType()) {
            case TEXT:
                if (((Text) n).getTextLength() > 0) {
                    boolean whitespaceOnly = true;

                    for (char c : ((Text) n).getTextChars()) {
                        // NBSP is always treated as whitespace, whatever
                        // Character.isWhitespace says about it.

                        if (!Character.isWhitespace(c) && c != '\u00A0') {
                            whitespaceOnly = false;
                            break;
                        }
                    }

                    if (!whitespaceOnly) {
                        contentType |= CONTENT_TYPE_TEXT;
                        contentType &= ~CONTENT_TYPE_WHITESPACE;
                    } else if ((contentType & CONTENT_TYPE_TEXT) == 0) {
                        // Whitespace counts only until real text is seen; once TEXT is set, later
                        // whitespace adds nothing.
                        contentType |= CONTENT_TYPE_WHITESPACE;
                    }
                }
                break;
            case ELEMENT:
                contentType |= CONTENT_TYPE_ELEMENT;
                {
                    // Recursion makes text nested in any descendant mark this element as TEXT too.
                    // Example: children "  " then <b>x</b> give 1 first, then ELEMENT plus the
                    // child's TEXT clears bit 1, giving 6.
                    int id = getContentType((Element) n);

                    if ((id & CONTENT_TYPE_TEXT) != 0) {
                        contentType |= CONTENT_TYPE_TEXT;
                        contentType &= ~CONTENT_TYPE_WHITESPACE;
                    } else if ((id & CONTENT_TYPE_WHITESPACE) != 0) {
                        if ((contentType & CONTENT_TYPE_TEXT) == 0) {
                            contentType |= CONTENT_TYPE_WHITESPACE;
                        }
                    }
                }
                break;
            }

            // ELEMENT|TEXT is the largest possible result, so the scan stops early once it is
            // reached.
            if (contentType == ELEMENT_AND_TEXT) {
                break;
            }
        }

        return contentType;
    }

    public static
    void replace(Node n, Node[] nodes) {
        Tree parent = n.getParent();
        // A node without a parent cannot be replaced, and the call does nothing.
        if (parent == null) {
            return;
        }

        boolean mergeTexts = false;

        int size = nodes.length;
        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                // Each node goes before n in array order, so they end up in sequence where n was;
                // n is removed only afterwards because it serves as the insertion anchor.
                parent.insertChild(n, nodes[i]);
            }

            // Only the first and last inserted nodes can border old siblings, so only those decide
            // whether merging runs.
            mergeTexts = (nodes[0].getType() == Node.Type.TEXT ||
                          nodes[size-1].getType() == Node.Type.TEXT);
        }

        parent.removeChild(n);

        if (mergeTexts) {
            mergeContiguousText(parent);
        }
    }

    /**
     * Merges contiguous Text sibling nodes located in specified Tree into one
     * big Text node.
     *
     * @param tree Tree object.
     */
    public static
    void mergeContiguousText(Tree tree) {
        Node n = tree.getFirstChild();

        while (n != null) {
            // The next sibling is read before any removal, so the walk resumes right after the
            // merged run.
            Node sibling = n.getNextSibling();

            if (n.getType() == Node.Type.TEXT) {
                Text text = (Text) n;

                // scan for all adjacent Text nodes...
                // if this is Text node... additional appendText to master node
                // and remove it from parent
                int tlen = text.getTextLength();
                while (sibling != null && sibling.getType() == Node.Type.TEXT) {
                    Text ttext = (Text) sibling;
                    // Empty Text siblings are removed without appending. Example: "a", "", "b",
                    // <e> becomes "ab", <e>.
                    if (ttext.getTextLength() > 0) {
                        text.appendText(ttext.getText());
                    }
                    Node ttemp = sibling;

                    sibling = ttemp.getNextSibling();
                    tree.removeChild(ttemp);
                }
            }

            n = sibling;
        }
    }

    public static
    Node[] copyNodes(Node[] nodes) {
        int size = nodes.length;

        // Variable "group" pseudo-element => use its children.
        if (size == 1 && nodes[0].getType() == Node.Type.ELEMENT) {
            Element e = (Element) nodes[0];
            if (e.getNamespace() == Constants.GROUP_NAMESPACE) {
                nodes = e.getChildren();
                size = nodes.length;
            }
        }

        // Cloning gives an array of the right length, and each slot is then replaced by the node's
        // own copy(), so callers never insert the originals.
        Node[] copies = nodes.clone();

        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                copies[i] = nodes[i].copy();
            }
        }

        return copies;
    }

    public static
    void insert(boolean before, Node n, Node[] nodes) {
        Tree parent = n.getParent();
        if (parent != null) {
            if (!before) {
                // For "after" the anchor becomes the next sibling, which is null when n is last;
                // insertBefore then passes that null to insertChild.
                n = n.getNextSibling();
            }

            insertBefore(parent, n, nodes);
        }
    }

    public static
    void insertBefore(Tree parent, Node n, Node[] nodes) {
        int size = nodes.length;
        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                // All nodes go before the same anchor n, so they keep their array order; an empty
                // array changes nothing.
                parent.insertChild(n, nodes[i]);
            }

            if (nodes[0].getType() == Node.Type.TEXT ||
                nodes[size-1].getType() == Node.Type.TEXT) {
                mergeContiguousText(parent);
            }
        }
    }
}
