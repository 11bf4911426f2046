package com.obdelio.xmledit.doc;

/**
 * Abstract class for all those Nodes which contain text.
 * The text is stored in a char[] array.
 */
public abstract class TextNode
    extends Node
    implements TextEdit
{
    /**
     * Always sized exactly to the text, with no spare capacity, so every edit allocates a new
     * array.
     */
    protected char[] chars;

    /**
     * Create a TextNode initialized from a string.
     */
    protected TextNode(String text) {
	chars = text.toCharArray();
    }

    /**
     * Create a TextNode initialized from a portion of a character array.
     */
    protected TextNode(char[] text, int offset, int count) {
	chars = new char[count];
	System.arraycopy(text, offset, chars, 0, count);
    }

    /**
     * Implementation of {@link com.obdelio.xmledit.doc.TextEdit#setText(String)}.
     */
    public final void setText(String text) {
	// The old text is captured before the array is swapped, so listeners get both versions; the
	// event always has offset 0.
	String oldString = new String(chars);
	chars = text.toCharArray();

	Document document = getDocument();
	if (document != null) {
	    document.textNotification(this,
		TextEvent.TEXT_REPLACED, 0, oldString, text);
	}
    }

    /**
     * Implementation of {@link com.obdelio.xmledit.doc.TextEdit#insertText(int,String)}.
     * @see com.obdelio.xmledit.doc.TextEdit#insertText(int,String)
     */
    public final void insertText(int offset, String str) {
	int length = chars.length;

	// Offset may equal length, which appends; appendText relies on this.
	if (offset >= 0 && offset <= length) {
	    int strLength = str.length();

	    // Inserting "" returns before any event fires, so listeners never see empty insertions.
	    if (strLength == 0) {
		return;
	    }

	    // Example: "abc" with "XY" inserted at 1 gives a 5-char array, "a" + "XY" + "bc".
	    char[] insertedChars = new char[length + strLength]; 

	    if (offset > 0) {
		System.arraycopy(chars, 0, insertedChars, 0, offset);
	    }

	    str.getChars(0, strLength, insertedChars, offset);

	    if (offset < length) {
		System.arraycopy(chars, offset, insertedChars,
		    offset + strLength, length - offset);
	    }

	    chars = insertedChars;

	    Document document = getDocument();
	    if (document != null) {
		document.textNotification(this,
		    TextEvent.TEXT_INSERTED, offset, null, str);
	    }
	} else {
	    throw new IllegalArgumentException("invalid offset");
	}
    }

    /**
     * Implementation of {@link com.obdelio.xmledit.doc.TextEdit#appendText(String)}.
     * @see com.obdelio.xmledit.doc.TextEdit#appendText(String)
     */
    public final void appendText(String str) {
	insertText(chars.length, str);
    }

    /**
     * Implementation of {@link com.obdelio.xmledit.doc.TextEdit#replaceText(int,int,String)}.
     * @see com.obdelio.xmledit.doc.TextEdit#replaceText(int,int,String)
     */
    public final void replaceText(int offset, int count, String str) {
	if (offset < 0) {
	    throw new IllegalArgumentException("negative offset");
	}

	int length = chars.length;
	// Example: length 5, offset 3, count 2 is valid; count 3 would pass the end and throw.
	// offset+count could overflow for huge values.
	if (count >= 0 && offset + count <= length) {
	    // A zero count with empty replacement text returns without firing an event.
	    if (count == 0 && (str == null || str.length() == 0)) {
		return;
	    }

	    String oldString = new String(chars, offset, count);
	    int strLength = str.length();

	    // Example: "hello" with count 2 at offset 1 replaced by "XYZ" gives 5 - 2 + 3 = 6 chars,
	    // "hXYZlo".
	    char[] replacedChars = new char[length - count + strLength];

	    if (offset > 0) {
		System.arraycopy(chars, 0, replacedChars, 0, offset);
	    }

	    if (strLength > 0) {
		str.getChars(0, strLength, replacedChars, offset);
	    }

	    int next = offset + count;
	    if (next < length) {
		System.arraycopy(chars, next, replacedChars,
		    offset + strLength, length - next);
	    }

	    chars = replacedChars;

	    Document document = getDocument();
	    if (document != null) {
		// An empty replacement is reported as TEXT_DELETED with a null new string; deleteText
		// depends on this.
		if (strLength > 0) {
		    document.textNotification(this,
			TextEvent.TEXT_REPLACED, offset, oldString, str);
		} else {
		    document.textNotification(this,
			TextEvent.TEXT_DELETED, offset, oldString, null);
		}
	    }
	} else {
	    throw new IllegalArgumentException("invalid count");
	}
    }

    /**
     * Implementation of {@link com.obdelio.xmledit.doc.TextEdit#deleteText(int,int)}.
     * @see com.obdelio.xmledit.doc.TextEdit#deleteText(int,int)
     */
    public final void deleteText(int offset, int count) {
	replaceText(offset, count, "");
    }

    /**
     * Implementation of {@link com.obdelio.xmledit.doc.TextAccess#getText}.
     * @see com.obdelio.xmledit.doc.TextAccess#getText()
     */
    public final String getText() {
	return new String(chars);
    }

    /**
     * Implementation of {@link com.obdelio.xmledit.doc.TextAccess#getTextChars}.
     * @see com.obdelio.xmledit.doc.TextAccess#getTextChars()
     */
    public final char[] getTextChars() {
	// Returns the live internal array, so writes through it change the text without firing any
	// event.
	return chars;
    }

    /**
     * Implementation of {@link com.obdelio.xmledit.doc.TextAccess#getTextChar}.
     * @see com.obdelio.xmledit.doc.TextAccess#getTextChar(int)
     */
    public final char getTextChar(int offset) {
	// No bounds check of its own; a bad offset throws ArrayIndexOutOfBoundsException.
	return chars[offset];
    }

    /**
     * Implementation of {@link com.obdelio.xmledit.doc.TextAccess#getTextLength}.
     * @see com.obdelio.xmledit.doc.TextAccess#getTextLength()
     */
    public final int getTextLength() {
	return chars.length;
    }

    /**
     * Tells whether a TextNode contains only XML spaces as defined
     * by the XML specification.
     * <pre>
     * S ::= (#x20 | #x9 | #xD | #xA)+
     * </pre>
     *
     * @return true if the TextNode contains only XML spaces.
     */
    public final boolean isXMLSpace() {
	// Empty text counts as XML space, because the loop never runs.
	for (int i = 0; i < chars.length; ++i) {
	    switch (chars[i]) {
	    case '\t':
	    case '\n':
	    case '\r':
	    case ' ':
		break;
	    default:
		return false;
	    }
	}
	return true;
    }

    /**
     * Implementation of {@link com.obdelio.xmledit.doc.XNode#data()}.
     */
    public String data() {
	return getText();
    }
}
