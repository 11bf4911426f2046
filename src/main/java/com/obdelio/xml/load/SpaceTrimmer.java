/*
 * processSpace hands the root element or the given element to trim, which seeds the stack with the
 * preserve state of its parent and then lets Traversal walk the subtree. enterElement pushes each
 * element's own preserve state and, unless it is preserve, either removes all text children or
 * compresses their whitespace; leaveElement pops that state. The stack is shared by these calls,
 * so an instance handles one trim at a time and is emptied at the end of each.
 */
package com.obdelio.xml.load;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.PreserveSpaceDefaultValue;

import java.util.Stack;

/**
 * Trims whitespace in element content. It leaves subtrees alone where xml:space resolves to
 * preserve. The stack holds the preserve state of each element that is currently open.
 * Used when the document has no document type telling which whitespace is ignorable.
 */
public class SpaceTrimmer extends Traversal.HandlerBase implements SpaceProcessor
{
    // Stack of Boolean's.
    private Stack stack;

    public SpaceTrimmer()
    {
        stack = new Stack();
    }

    /**
     * Trims the whitespace of the specified Document (its root element) or
     * Element.
     */
    public void processSpace(Node node)
    {
        if (node.getType() == Node.Type.DOCUMENT) {
            trim(((Document) node).getRootElement());
        } else {
            trim((Element) node);
        }
    }

    public void trim(Element element)
    {
        Element parent = element.getParentElement();
        boolean preserve;

        if (parent == null) {
            preserve = false;
        } else {
            preserve = isPreserve(parent.lookupAttribute(Name.XML_SPACE));
        }
        // The seed is what the first element peeks at when it has no xml:space attribute of its
        // own, so the stack must never be empty when traversal starts.
        stack.push(preserve ? Boolean.TRUE : Boolean.FALSE);

        boolean completed = false;
        try {
            Traversal.traverse(element, this);
            completed = true;
        } finally {
            // After an exception the pushes of the entered elements were never popped, so the
            // stack is emptied here for the next trim to start from a single seed.
            if (! completed) {
                // Operation was interrupted.
                while (! stack.empty()) {
                    stack.pop();
                }
            }
        }
        // After a normal traversal every push of enterElement has been popped by leaveElement, so
        // only the seed remains to be removed.
        while (! stack.empty()) {
            stack.pop();
        }
    }

    // Overriden.
    public Object enterElement(Element element)
    {
        // The attribute, or "preserve" for a preserve-space element of the configuration.
        String space = AttributeUtil.getAttribute(element, Name.XML_SPACE,
                                                  PreserveSpaceDefaultValue.INSTANCE);
        boolean preserve;

        if (space == null) {
            // No attribute means the enclosing state is inherited; a copy is pushed anyway so that
            // the pop in leaveElement stays balanced.
            Boolean value = (Boolean) stack.peek();
            preserve = value.booleanValue();
            stack.push(value);
        } else {
            space = space.trim();

            if (space.equals("preserve")) {
                preserve = true;
                stack.push(Boolean.TRUE);
            } else {
                // Any other value after trimming, such as "default", turns preservation off for
                // this subtree.
                preserve = false;
                stack.push(Boolean.FALSE);
            }
        }

        if (preserve) {
            // The state is already pushed, so the descendants still inherit preserve even though
            // nothing is trimmed here.
            return null;
        }

        // Handle the whitespace-only case
        // (<abc>  \t\r\n   </abc>).

        boolean whiteSpaceOnly = true;

        Node node = element.getFirstChild();

        // Only text children are examined: in <abc> <b/> </abc> both text nodes count as
        // whitespace and are removed, while the b element stays.
        loop:
        while (node != null) {
            if (node.getType() == Node.Type.TEXT) {
                Text text = (Text) node;
                int len = text.getTextLength();

                if (len > 0) {
                    char[] chars = text.getTextChars();

                    for (int i = 0; i < len; ++i) {
                        switch (chars[i]) {
                        case ' ':
                        case '\t':
                        case '\n':
                        case '\r':
                            break;

                        default:
                            whiteSpaceOnly = false;
                            // A single non-whitespace character settles the question, so the
                            // labeled break leaves the outer loop at once.
                            break loop;
                        }
                    }
                }
            }

            node = node.getNextSibling();
        }

        if (whiteSpaceOnly) {
            node = element.getFirstChild();

            while (node != null) {
                // The next sibling is read before removal, because the removed node no longer
                // leads to it.
                Node next = node.getNextSibling();

                if (node.getType() == Node.Type.TEXT) {
                    element.removeChild(node);
                }

                node = next;
            }

            return null;
        }

        // Trim Text node.

        node = element.getFirstChild();

        while (node != null) {
            if (node.getType() == Node.Type.TEXT) {
                Text text = (Text) node;
                // Each text node is compressed on its own, so whitespace on both sides of a child
                // element is not merged.
                text.setText(XMLText.compressWhiteSpace(text.getText()));
            }

            node = node.getNextSibling();
        }

        return null;
    }

    // Overriden.
    public Object leaveElement(Element element)
    {
        // Restores the enclosing element's state for the siblings that follow.
        stack.pop();
        return null;
    }

    private static boolean isPreserve(String space)
    {
        // Used only for the parent in trim; enterElement reads its value through AttributeUtil
        // instead.
        return space != null && space.trim().equals("preserve");
    }
}
