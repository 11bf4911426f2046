package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

/**
 * Event reporting that the prefixes used in a {@link Document}
 * may have changed.
*/
public final class PrefixesChangedEvent extends DocumentEvent {
    /** The {@link Document} affected by this event.  */
    public Document document;

    /**
     * Creates an uninitialized event instance.
    */
    public PrefixesChangedEvent() {
    }

    /**
     * Creates an event instance.
     * @param source the source of this event.
     * @param document the document involved in the event.
    */
    public PrefixesChangedEvent(Object source, Document document) {
	initialize(source, document);
    }

    /**
     * Initializes this event.
     * @param source the source of this event.
     * @param document the document involved in the event.
    */
    public void initialize(Object source, Document document) {
	// Shares DOCUMENT_EVENT with the other document events; the class identifies a prefix change.
	super.initialize(source, Type.DOCUMENT_EVENT);
	this.document = document;
    }
}
