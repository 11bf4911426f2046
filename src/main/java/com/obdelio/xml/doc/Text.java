package com.obdelio.xml.doc;

/**
 * Text nodes.
 */
public final class Text extends TextNode {
    /**
     * Constructs a Text containing the empty string.
     */
    public Text() {
        this("");
    }
    
    /**
     * Constructs a Text initialized from a String.
     *
     * @param text the text this text node will contain.
     */
    public Text(String text) {
        super(text);
    }

    /**
     * Constructs a Text initialized from an array of characters.
     *
     * @param text an array of characters.
     * @param offset the offset of the first character to use.
     * @param count the number of characters to use.
     */
    public Text(char[] text, int offset, int count) {
	// Copies only chars[offset, offset+count), so later changes to the caller's array do not
	// affect this node.
	super(text, offset, count);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Node copy() {
	// Copies the character array, so edits to the copy never reach this node's text; the
	// properties are copied too, but the copy is detached.
	Text copy = new Text(this.chars, 0, this.chars.length);
	copyProperties(copy);
	return copy;
    }

    /**
     * Returns TEXT.
     */
    @Override
    public Type getType() {
	return Type.TEXT;
    }
}
