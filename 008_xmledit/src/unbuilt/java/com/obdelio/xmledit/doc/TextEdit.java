package com.obdelio.xmledit.doc;

/**
 * Text-editing half of the node contract; TextNode implements every method here as final and sends
 * a TextEvent after each change that alters the text.
 */
public interface TextEdit extends TextAccess {
    /**
     * Changes the node value (a.k.a. node contents).
     * The position and the length of the substring replaced are
     * determined by the class implementing this interface.
     */
    void setText(String text);

    /**
     * Inserts a String in the node value at position <code>offset</code>.
     *
     * @param offset offset of the insertion point inside node value.
     * @param str the String to be inserted.
     */
    void insertText(int offset, String str);

    /**
     * Appends a String at the end of the node value.
     *
     * @param str the String to append.
     */
    void appendText(String str);

    /**
     * Replaces a substring of the node value by a another String.
     *
     * @param offset offset of the replaced substring; offset >= 0.
     * @param count count of characters to be replaced;
     *	offset + count <= length of the node value.
     * @param str the String to be inserted at position offset.
     */
    void replaceText(int offset, int count, String str);

    /**
     * Deletes a substring of the node value.
     *
     * @param offset offset of the deleted substring; offset >= 0.
     * @param count count of characters to be deleted;
     *	offset + count <= length of the node value.
     */
    void deleteText(int offset, int count);
}
