package com.obdelio.xml.doc;

/**
 * Reports the start and the completion of an edit sequence, that is, of a
 * batch of editing operations.
 * @see Document#beginEdit(Object)
 * @see DocumentEvent
 */
public class EditEvent extends DocumentEvent
{
    /**
     * The argument passed to the outermost beginEdit call, possibly null.
     */
    private Object argument;

    public EditEvent()
    {
    }

    public EditEvent(Object source, Type type, Object argument)
    {
	// Goes through the three-argument initialize, so the argument is set together with source and
	// type.
	initialize(source, type, argument);
    }

    /**
     * Initializes this event.
     *
     * @param source the originator of this event.
     * @param type EDIT_STARTED or EDIT_COMPLETED.
     * @param argument the argument of the edit sequence, possibly null.
     */
    public void initialize(Object source, Type type, Object argument)
    {
	// The argument is assigned on every call, even when it is null, so a reused event never keeps
	// the argument of a previous edit sequence.
	super.initialize(source, type);
	this.argument = argument;
    }

    /**
     * Returns the argument of the edit sequence, possibly null.
     */
    public Object getArgument()
    {
	return argument;
    }

    /**
     * Formats this edit sequence event as its class name,
     * source, type and argument: e.g., <code>"EDIT_STARTED"</code>,
     * <code>"EDIT_COMPLETED"</code>, etc.
     * @return a string representation of this edit sequence event
     */
    public String
    toString()
    {
	// Same layout as DocumentEvent.toString plus the argument. A null argument is printed as
	// "null" by StringBuilder.
	StringBuilder buf = new StringBuilder();
	buf.append(getClass().getName());

	buf.append("[source=");
	buf.append(source);

	buf.append(",type=");
	buf.append(type);

	buf.append(",argument=");
	buf.append(argument);

	buf.append(']');
	return buf.toString();
    }
}
