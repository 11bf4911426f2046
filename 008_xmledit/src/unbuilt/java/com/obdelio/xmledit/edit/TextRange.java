package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.TextNode;

/**
 * TextRange is a range inside a text.
 * <p/>
 * See TextCollector for details.
 * <p/>
 * <br>
 */
public final class TextRange {
    /**
     * The TextNode which holds text.
     */
    public TextNode text;

    /**
     * The offset inside the text.
     */
    public int offset;

    /**
     * The number of characters in this range.
     */
    public int count;

    /**
     * Constructs an empty TextRange.
     */
    public TextRange() {
    }

    /**
     * Constructs a TextRange object.
     * 
     * @param text a TextNode. 
     * @param offset the starting offset.
     * @param count the number of characters in this TextRange.
     */
    public TextRange(TextNode text, int offset, int count) {
        // The count is not validated, so a zero or negative count is stored as is.
        this.text = text;
        this.offset = offset;
        this.count = count;
    }

    /**
     * Returns a copy of this TextRange object.
     * <p/>
     * @return a copy of this TextRange object.
     */
    public TextRange copy() {
        return new TextRange(text, offset, count);
    }

    /**
     * Returns string representation of this TextRange object.
     * <p/>
     *
     * @return a string representation of this TextRange object.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(text.toString());
        buffer.append('[');
        buffer.append(offset);
        buffer.append('-');
        // This prints the inclusive last index. A count of 0 shows an end one below the offset,
        // for example [5-4].
        buffer.append(offset + count - 1);
        buffer.append(']');

        return buffer.toString();
    }
}
