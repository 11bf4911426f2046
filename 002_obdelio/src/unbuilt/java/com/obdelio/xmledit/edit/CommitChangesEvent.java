/*
 * DocumentEvent that holds a target Document in a public field, filled by either the two-argument
 * constructor or initialize().
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

public final class CommitChangesEvent extends DocumentEvent
{
    public Document document;

    public CommitChangesEvent()
    {        
    }

    public CommitChangesEvent(Object source, Document document)
    {
        initialize(source, document);
    }

    /**
     * Can also refill an existing instance, and it passes DOCUMENT_EVENT as the type to the
     * superclass.
     */
    public void initialize(Object source, Document document)
    {
        super.initialize(source, Type.DOCUMENT_EVENT);
        this.document = document;
    }
}
