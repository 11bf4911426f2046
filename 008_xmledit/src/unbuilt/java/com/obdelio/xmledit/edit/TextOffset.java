package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.TextNode;

/**
 * This class is used for indicating a text offset inside a Document.
 * <p/>
 * See PositionToTextOffset and TextOffsetToPosition for details.
 */
public final class TextOffset {
    /**
     * The TextNode inside which the offset is expressed.
     */
    public TextNode text;

    /**
     * The character offset inside the TextNode.
     */
    public int offset;

    /**
     * Constructs an empty TextOffset.
     */
    public TextOffset() {
    }

    /**
     * Constructs a TextOffset for a given TextNode and offset inside 
     * this TextNode. 
     * 
     * @param text a TextNode in which a text offset must be expressed.
     * @param offset a character offset inside text.
     */
    public TextOffset(TextNode text, int offset) {
        // The offset is stored exactly as given, with no bounds checking.
        this.text = text;
        this.offset = offset;
    }

    /**
     * Returns a copy of this TextOffset object.
     * <p/>
     * @return a copy of this TextOffset object.
     */
    public TextOffset copy() {
        // The copy is shallow: it refers to the same TextNode.
        return new TextOffset(text, offset);
    }

    /**
     * Returns string representation of this TextOffset object.
     * <p/>
     *
     * @return a string representation of this TextOffset object.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        // This throws NullPointerException if text is null, which is the case after the
        // no-argument constructor.
        buffer.append(text.toString());
        buffer.append('[');
        buffer.append(offset);
        buffer.append(']');

        return buffer.toString();
    }
}
