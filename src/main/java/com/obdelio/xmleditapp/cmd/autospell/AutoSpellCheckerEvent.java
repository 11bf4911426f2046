package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xml.doc.DocumentEvent;

/**
 * This event is sent to the document listeners to notify that the automatic
 * spell checker has been activated or deactivated.
 */
public class AutoSpellCheckerEvent extends DocumentEvent
{
    /**
     * Reusable form: initialize must be called before the event is sent.
     */
    public AutoSpellCheckerEvent()
    {
    }

    /**
     * Creates an AutoSpellCheckerEvent of type
     * {@link DocumentEvent.Type#DOCUMENT_EVENT DOCUMENT_EVENT}.
     */
    public AutoSpellCheckerEvent(AutoSpellCheckerControl source, boolean active)
    {
        initialize(source, active);
    }

    /**
     * Initializes an AutoSpellCheckerEvent of type
     * {@link DocumentEvent.Type#DOCUMENT_EVENT DOCUMENT_EVENT}.
     */
    public void initialize(AutoSpellCheckerControl source, boolean active)
    {
        // The type is always DOCUMENT_EVENT, and active holds the state after the change.
        super.initialize(source, Type.DOCUMENT_EVENT);
        this.active = active;
    }

    //------------------------------------------------------------------------
    // Accessor methods
    //------------------------------------------------------------------------

    /**
     * @return The event source (an AutoSpellCheckerControl).
     */
    public AutoSpellCheckerControl getAutoSpellCheckerControl()
    {
        // The cast holds when the source was set through initialize, which only accepts an
        // AutoSpellCheckerControl.
        return (AutoSpellCheckerControl) source;
    }

    public boolean isActive()
    {
        return active;
    }

    //------------------------------------------------------------------------
    // private
    //------------------------------------------------------------------------

    private boolean active;
}
