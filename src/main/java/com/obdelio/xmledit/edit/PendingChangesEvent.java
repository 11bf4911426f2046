package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

/**
 * Event reporting pending changes made to a {@link Document}.
*/
public final class PendingChangesEvent extends DocumentEvent {
    /** The {@link Document}.  */
    public Document document;

    /**
     * Creates an uninitialized event instance.
    */
    public PendingChangesEvent() {
    }

    /**
     * Creates an event instance.
     * @param source the source of this event.
     * @param document the modified document.
    */
    public PendingChangesEvent(Object source, Document document) {
	initialize(source, document);
    }

    /**
     * Initializes this event.
     * @param source the source of this event.
     * @param document the modified document.
    */
    public void initialize(Object source, Document document) {
	// The generic DOCUMENT_EVENT type is used, so listeners tell events apart by their class.
	super.initialize(source, Type.DOCUMENT_EVENT);
	this.document = document;
    }
}
