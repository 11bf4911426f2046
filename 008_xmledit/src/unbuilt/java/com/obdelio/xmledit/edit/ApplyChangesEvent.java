package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;

/**
 * An event signaling that some changes were applied to a document.
 */
public class ApplyChangesEvent extends DocumentEvent {
    /**
     * This event's unique identifier.
     */
    public static final int ID = 104;

    /**
     * The document having some changes applied.
     */
    public Document document;

    /**
     * Creates a new event in uninitialized state.
     *
     * @see #initialize(Object, Document)
     */
    public ApplyChangesEvent() {
    }

    /**
     * Creates a new event.
     *
     * @param src source of event
     * @param document document where some changes were applied
     */
    public ApplyChangesEvent(Object src, Document document) {
        // Delegates to initialize, so an event built here ends up the same as one made with the
        // no-arg constructor and then initialized.
        initialize(src, document);
    }

    /**
     * Initializes the event.
     *
     * @param src source of event
     * @param document document where some changes were applied
     */
    public void initialize(Object src, Document document) {
        // Stamps the event with ID 104 so listeners can tell it apart from other document events.
        // Calling this again on an existing instance replaces both the source and the document.
        super.initialize(src, ID);
        this.document = document;
    }
}
