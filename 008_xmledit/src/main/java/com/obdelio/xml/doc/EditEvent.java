package com.obdelio.xml.doc;

/**
 * Reports the start and the completion of a batch of editing operations.
 * @see DocumentEvent
 */
public class BatchEditingEvent extends DocumentEvent
{
    /**
     * IDs 40 to 49 are reserved for batch-editing events. Only 40 and 41 are defined.
     */
    public static final int FIRST = 40;
    public static final int LAST = 49;

    /**
     * A batch of editing operations has just started.
     */
    public static final int BATCH_STARTED = FIRST + 0;
    /**
     * A batch of editing operations has just completed.
     */
    public static final int BATCH_COMPLETED = FIRST + 1;

    public BatchEditingEvent()
    {
    }

    public BatchEditingEvent(Object source, int id)
    {
	initialize(source, id);
    }

    /**
     * Formats this batch of editing operations event as its class name,
     * source and identifier: e.g., <code>"BATCH_STARTED"</code>,
     * <code>"BATCH_COMPLETED"</code>, etc.
     * @return a string representation of this batch of editing operations 
     * event
     */
    public String
    toString()
    {
	StringBuffer buf = new StringBuffer();
	buf.append(getClass().getName());

	buf.append("[source=");
	buf.append(source);

	buf.append(",id=");
	switch (id)
	{
	    case BATCH_STARTED:
		buf.append("BATCH_STARTED");
		break;
	    case BATCH_COMPLETED:
		buf.append("BATCH_COMPLETED");
		break;
	    default:
		// Unknown IDs are shown as their number.
		buf.append(id);
	}

	buf.append(']');
	return buf.toString();
    }
}
