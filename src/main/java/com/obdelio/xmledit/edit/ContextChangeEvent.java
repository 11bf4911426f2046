package com.obdelio.xmledit.edit;

/**
 * An event propagated by a {@link MarkManager} to any
 * {@link ContextChangeListener} listening for a context change.
 *
 */
public final class ContextChangeEvent
{
    private MarkManager source;
    private Reason reason;

    /**
     * A reason for the occurrence of a context-change event.
     */
    public static enum Reason {
        /**
         * The selection and/or caret marks changed.
         */
        MARKS_CHANGED,
        /**
         * A context change was explicitly requested.
         */
        FORCED,
        /**
         * The system clipboard changed.
         */
        SYSTEM_CLIPBOARD_CHANGED;
    }

    /**
     * Constructor.
     */
    public ContextChangeEvent()
    {}

    /**
     * Constructs an event.
     *
     * @param source the source of this event.
     * @param reason a reason for this event's occurrence.
     */
    public ContextChangeEvent(MarkManager source, Reason reason)
    {
        initialize(source, reason);
    }

    /**
     * Initializes a (re)used event.
     *
     * @param source the source of this event.
     * @param reason a reason for this event's occurrence.
     */
    public void initialize(MarkManager source, Reason reason)
    {
	// Events can be reused: initialize overwrites both fields, so a listener must not keep the
	// event and read it after dispatch.
	this.source = source;
	this.reason = reason;
    }

    /**
     * Returns the source of this event.
     *
     * @return the source.
     */
    public MarkManager getSource()
    {
	return source;
    }

    /**
     * Returns a reason for the occurrence of this event.
     *
     * @return a reason for this event's occurrence.
     */
    public Reason getReason()
    {
        return reason;
    }
}
