package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;

/**
 * A {@link DocumentEvent} reporting that a document has pending changes.
 ****/

public class PendingChangesEvent extends DocumentEvent
{
    /**
     * Pending changes event ID.
     * 
     * @see DocumentEvent
     ****/
    public static final int ID = 103;
    
    /**
     * The document associated with the pending changes event.
     ****/
    public Document document;
    
    /**
     * Creates a new <code>PendingChangesEvent</code>.
     ****/
    public PendingChangesEvent()
    {
    }

    /**
     * Creates a new <code>PendingChangesEvent</code> with the specified 
     * source and document.
     * 
     * @param source The event's source.
     * @param document The document that has pending changes.
     ****/
    public PendingChangesEvent(Object source, Document document)
    {
        // Shares initialize so that a new instance and a reused one end up in the same state.
        initialize(source, document);
    }
    
    /**
     * Initializes this event instance. 
     *
     * @param source The event's source.
     * @param document The document that has pending changes.
     ****/
    public void initialize(Object source, Document document)
    {
        // The no-argument constructor leaves the event without ID and document until this is
        // called.
        super.initialize(source, ID);
        this.document = document;
    }
}
