package com.obdelio.xml.doc;

/**
 * Event describing a change in the target of a ProcessingInstruction.
 * Changes in its text are reported by {@link TextEvent}s.
 *
 * @see ProcessingInstruction#setTarget
 */
public class ProcessingInstructionEvent extends DocumentEvent
{
    private String oldTarget;

    public ProcessingInstructionEvent()
    {
    }

    /**
     * The source is typed Object, so nothing here checks that it is a ProcessingInstruction.
     */
    public ProcessingInstructionEvent(Object source, Type type, 
                                      String oldTarget)
    {
        initialize(source, type, oldTarget);
    }

    /**
     * Initializes this event.
     *
     * @param source the ProcessingInstruction.
     * @param type TARGET_CHANGED.
     * @param oldTarget the target before the change.
     */
    public void initialize(Object source, Type type, String oldTarget)
    {
        super.initialize(source, type);
        // Overwritten on each initialize, so a reused event carries only the latest old target.
        this.oldTarget = oldTarget;
    }

    /**
     * Returns the ProcessingInstruction which has changed.
     */
    public ProcessingInstruction getProcessingInstructionSource()
    {
        // Throws ClassCastException if the event was initialized with another kind of source.
        return (ProcessingInstruction) source;
    }

    /**
     * Returns the target before the change.
     */
    public String getOldTarget()
    {
        return oldTarget;
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getName());
        buffer.append("[source=");
        buffer.append(source);
        buffer.append(",type=");
        buffer.append(type);
        buffer.append(",oldTarget=");
        buffer.append(oldTarget);
        buffer.append(']');
        return buffer.toString();
    }
}
