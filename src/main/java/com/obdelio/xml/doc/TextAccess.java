package com.obdelio.xml.doc;

/**
 * Interface implemented by all {@link Node}s which contain text.
 */
public interface TextAccess {
    /**
     * Returns this node value (a.k.a. node contents) as a String.
     * The position and the length of the substring returned are determined
     * by the class implementing this interface.
     *
     * @return this node value; non-null.
     */
    String getText();

    /**
     * Returns the length of this node value.
     * This method is equivalent to
     * 	<pre>
     *	String text = textAccess.getText();
     *	int textLength = text.length();
     *	</pre>
     *
     * @return the length of this node value.
     */
    int getTextLength();

    /**
     * Returns the characters of this node value.
     *
     * @return this node value.
     */
    char[] getTextChars();

    /**
     * Returns the character at position <code>offset</code>.
     * This method is equivalent to:
     * 	<pre>
     *	String text = textAccess.getText();
     *	char ch = text.charAt(offset);
     *	</pre>
     *
     * @param offset position of the requested character.
     * @return requested character.
     */
    char getTextChar(int offset);
}
