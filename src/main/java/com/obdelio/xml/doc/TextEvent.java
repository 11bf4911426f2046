package com.obdelio.xml.doc;

/**
 * Event describing a change in the text of a <code>TextNode</code>.
 */
public class TextEvent extends DocumentEvent {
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
     * @param type TEXT_INSERTED, TEXT_REPLACED or TEXT_DELETED.
     * @param offset offset into the text node where text change occured.
     * @param oldString old text at offset.
     * @param newString new text at offset.
     */
    public TextEvent(Object source, Type type, int offset,
	String oldString, String newString)
    {
	initialize(source, type, offset, oldString, newString);
    }
    
    /**
     * Initializes this TextEvent.
     * The parameters are the same as for the corresponding constructor.
     */
    public void initialize(Object source, Type type, int offset,
	String oldString, String newString)
    {
	// Source and type go to the superclass first; the three text fields below are plain overwrites.
	super.initialize(source, type);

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
	StringBuilder buf = new StringBuilder();

	buf.append(getClass().getName());

	buf.append("[source=");
	buf.append(source);

	buf.append(",type=");
	buf.append(type);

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
