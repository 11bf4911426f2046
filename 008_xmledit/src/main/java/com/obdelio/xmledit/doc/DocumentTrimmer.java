package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.Stack;

/**
 * Trims whitespace in element content. It leaves subtrees alone where xml:space resolves to
 * preserve. The stack holds the preserve state of each element that is currently open.
 */
public class DocumentTrimmer extends Traversal.HandlerBase
{
    // Stack of Boolean's.
    private Stack stack;

    public DocumentTrimmer()
    {
        stack = new Stack();
    }

    public void trim(Document document)
    {
        trim(document.getRootElement());
    }

    /**
     * The starting state comes from the parent's preserve setting. The stack is emptied afterwards
     * in every case, so one instance can be reused after an exception.
     */
    public void trim(Element element)
    {
        Element parent = element.getParentElement();
        boolean preserve;

        if (parent == null) {
            preserve = false;
        } else {
            preserve = parent.hasPreserveSpace();
        }
        stack.push(preserve ? Boolean.TRUE : Boolean.FALSE);

        boolean completed = false;
        try {
            Traversal.traverse(element, this);
            completed = true;
        } finally {
            if (! completed) {
                // Operation was interrupted.
                while (! stack.empty()) {
                    stack.pop();
                }
            }
        }
        while (! stack.empty()) {
            stack.pop();
        }
    }

    // Overriden.
    public Object enterElement(Element element)
    {
        String space = element.getSpaceAttribute();
        boolean preserve;

        if (space == null) {
            Boolean value = (Boolean) stack.peek();
            preserve = value.booleanValue();
            stack.push(value);
        } else {
            // Any value other than "preserve" after trimming, including an empty one, is treated
            // as default.
            space = space.trim();

            if (space.equals("preserve")) {
                preserve = true;
                stack.push(Boolean.TRUE);
            } else {
                preserve = false;
                stack.push(Boolean.FALSE);
            }
        }

        if (preserve) {
            return null;
        }

        // Handle the whitespace-only case
        // (<abc>  \t\r\n   </abc>).

        boolean whiteSpaceOnly = true;

        Node node = element.getFirstChild();

        // Only space, tab, CR and LF count as whitespace. Any other character, even in one text
        // node, means the text is compressed rather than removed.
        loop:
        while (node != null) {
            // Node type 0 is a text node.
            if (node.getNodeType() == 0) {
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
                            break loop;
                        }
                    }
                }
            }

            node = node.getNextSibling();
        }

        if (whiteSpaceOnly) {
            // The next sibling is saved before the node is removed, because removal unlinks the
            // node.
            node = element.getFirstChild();

            while (node != null) {
                Node next = node.getNextSibling();

                if (node.getNodeType() == 0) {
                    element.removeChild(node);
                }

                node = next;
            }

            return null;
        }

        // Trim Text node.

        node = element.getFirstChild();

        while (node != null) {
            if (node.getNodeType() == 0) {
                Text text = (Text) node;
                text.setText(XMLUtil.compressWhiteSpace(text.getText()));
            }

            node = node.getNextSibling();
        }

        return null;
    }

    // Overriden.
    public Object leaveElement(Element element)
    {
        // Pops once per element, matching the push in enterElement.
        stack.pop();
        return null;
    }
}
