package com.obdelio.xml.doc;

/**
 * Event describing a change in the text of a <code>TextNode</code>.
 */
public class TextEvent extends DocumentEvent {
    /**
     * FIRST and LAST bound the id range set aside for text events; only 0 to 2 are defined, so 3
     * to 9 stay free.
     */
    public static final int FIRST = 0;
    public static final int LAST = 9;

    /**
     * A TextNode's value was changed using the TextEdit.insertText
     * method.
     */
    public static final int TEXT_INSERTED = 0;
    /**
     * A TextNode's value was changed using the methods
     * TextEdit.setText or TextEdit.replaceText.
     */
    public static final int TEXT_REPLACED = 1;
    /**
     * A TextNode's value was changed using the TextEdit.deleteText.
     * In this case the new string is <code>null</code>.
     */
    public static final int TEXT_DELETED = 2;

    /**
     * Set by initialize, so one event object can be reused for several notifications rather than
     * allocated again.
     */
    private int offset;
    private String oldString;
    private String newString;

    /**
     * Creates an uninitialized TextEvent.
     */
    public TextEvent() {
    }

    /**
     * Creates an initialized TextEvent.
     * @param source the originator of the DocumentEvent.
     * @param id TEXT_INSERTED, TEXT_REPLACED or TEXT_DELETED.
     * @param offset offset into the text node where text change occured.
     * @param oldString old text at offset.
     * @param newString new text at offset.
     */
    public TextEvent(Object source, int id, int offset,
	String oldString, String newString)
    {
	initialize(source, id, offset, oldString, newString);
    }
    
    /**
     * Initializes this TextEvent.
     * The parameters are the same as for the corresponding constructor.
     */
    public void initialize(Object source, int id, int offset,
	String oldString, String newString)
    {
	// Source and id go to the superclass first; the three text fields below are plain overwrites.
	super.initialize(source, id);

	this.offset = offset;
	this.oldString = oldString;
	this.newString = newString;
    }

    /**
     * Returns originator of the TextEvent.
     * @return originator of the TextEvent.
     */
    public TextNode getTextSource() {
        // Throws ClassCastException if the event was initialized with a source that is not a
        // TextNode.
        return (TextNode) source;
    }

    /**
     * Returns the offset into the text node where the text changed.
     * @return the offset into the text node.
     */
    public int getOffset() {
	return offset;
    }

    /**
     * Returns the text before the change. This is <code>null</code>
     * when text was inserted.
     * @return the text before it was changed, if any.
     */
    public String getOldString() {
	return oldString;
    }

    /**
     * Returns the text after the change. This is <code>null</code>
     * when text was deleted.
     * @return the text after it was changed, if any.
     */
    public String getNewString() {
	return newString;
    }

    /**
     * Returns a String object representing this event.
     * @return a String object.
     */
    public String toString() {
	StringBuffer buf = new StringBuffer();

	buf.append(getClass().getName());

	buf.append("[source=");
	buf.append(source);

	buf.append(",id=");
	// Unknown ids print as a bare number, so events with ids 3 to 9 still give readable output.
	switch (id) {
	case TEXT_INSERTED:
	    buf.append("TEXT_INSERTED");
	    break;
	case TEXT_REPLACED:
	    buf.append("TEXT_REPLACED");
	    break;
	case TEXT_DELETED:
	    buf.append("TEXT_DELETED");
	    break;
	default:
	    buf.append(id);
	    break;
	}

	buf.append(",offset=");
	buf.append(offset);

	buf.append(",oldString=");
	// A null string prints as nothing after the '=', while an empty string prints as "", so the
	// two stay distinguishable.
	if (oldString != null) {
	    buf.append('"');
	    buf.append(oldString);
	    buf.append('"');
	}

	buf.append(",newString=");
	if (newString != null) {
	    buf.append('"');
	    buf.append(newString);
	    buf.append('"');
	}

	buf.append(']');

	return buf.toString();
    }
}
