package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.TextNode;

/**
 * A final {@link TextNode} character offset. Represents a location
 * (<code>TextNode</code>, character offset) in a
 * {@link com.obdelio.xml.doc.Document Document's} content.
 *
 */
public final class TextOffset 
{
    /**
     * The text node.
     */
    public TextNode text;

    /**
     * The offset in the array returned by {@link TextNode#getTextChars}.
     */
    public int offset;

    /**
     * The fields stay null and 0 until they are assigned.
     */
    public TextOffset() {}

    public TextOffset(TextNode text, int offset) {
        this.text = text;
        this.offset = offset;
    }

    /**
     * Only the reference to the node is copied, so the copy shares the node.
     */
    public TextOffset copy() {
        return new TextOffset(text, offset);
    }

    /**
     * Nodes are compared by identity, not by content. hashCode is not overridden, so these objects
     * do not work as hash keys.
     */
    public boolean equals(Object o) {
        if (o != null && o instanceof TextOffset) {
            TextOffset to = (TextOffset)o;
            return (text == to.text && offset == to.offset);
        }
        return false;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(text.toString());
        builder.append('[');
        builder.append(offset);
        builder.append(']');

        return builder.toString();
    }
}
