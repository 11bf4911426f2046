/*
 * DocumentEvent typed DOCUMENT_EVENT that also carries a Document in a public field.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

public final class ApplyChangesEvent extends DocumentEvent
{
    public Document document;

    /**
     * Leaves document null until initialize() is called, so the object can be filled later.
     */
    public ApplyChangesEvent()
    {        
    }

    public ApplyChangesEvent(Object source, Document document)
    {
        initialize(source, document);
    }

    public void initialize(Object source, Document document)
    {
        super.initialize(source, DocumentEvent.Type.DOCUMENT_EVENT);
        this.document = document;
    }
}
