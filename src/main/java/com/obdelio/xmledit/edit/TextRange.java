package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.TextNode;

/**
 * A final text range. Represents a range of characters in a single
 * {@link com.obdelio.xml.doc.TextNode TextNode}.
 */

public final class TextRange
{
    /**
     * The text node.
     */
    public TextNode text;

    /**
     * The offset in the array returned by {@link TextNode#getTextChars}.
     */
    public int offset; // in text

    /**
     * Number of characters.
     */
    public int count;

    /**
     * The fields stay null and 0 until they are assigned.
     */
    public TextRange() {}

    public TextRange(TextNode text, int offset, int count) {
        this.text = text;
        this.offset = offset;
        this.count = count;
    }

    public TextRange copy() {
        return new TextRange(text, offset, count);
    }

    /**
     * Nodes are compared by identity. hashCode is not overridden.
     */
    public boolean equals(Object o) {
        if (o != null && o instanceof TextRange) {
            TextRange tr = (TextRange)o;
            return (text == tr.text && offset == tr.offset && 
                    count == tr.count);
        }
        return false;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(text.toString());
        builder.append('[');
        builder.append(offset);
        builder.append('-');
        // Prints the inclusive last index, so a count of 0 shows end = offset-1, e.g. [4-3].
        builder.append(offset+count-1);
        builder.append(']');

        return builder.toString();
    }
}
