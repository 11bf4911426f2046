package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

/**
 * An event propagated to listeners when the changes made to a
 * {@link com.obdelio.xml.doc.Document} are to be committed.
 *
 */
public final class CommitChangesEvent extends DocumentEvent
{
    /**
     * Document associated with this event.
     */
    public Document document;

    /**
     * <code>true</code> if a listener encounters an error while
     * committing the changes it is knowing about.
     */
    public boolean commitFailed;

    /**
     * Constructor.
     */
    public CommitChangesEvent()
    {}

    /**
     * Constructs an event.
     *
     * @param source the source of this event.
     * @param document the commited document.
     */
    public CommitChangesEvent(Object source, Document document)
    {
        // The constructor shares initialize so new and reused events start in the same state.
        initialize(source, document);
    }

    /**
     * Initializes a (re)used event.
     *
     * @param source the source of this event.
     * @param document the commited document.
     */
    public void initialize(Object source, Document document)
    {
        super.initialize(source, Type.DOCUMENT_EVENT);
        this.document = document;
        // Reset so a reused event does not carry a failure from its previous dispatch; listeners
        // set it to true to report an error.
        this.commitFailed = false;
    }
}
