/*
 * Carries a Document in a public field on a DocumentEvent typed DOCUMENT_EVENT, the same type the
 * commit and apply events use.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

public final class ClosingDocumentEvent extends DocumentEvent
{
    public Document document;

    public ClosingDocumentEvent()
    {        
    }

    public ClosingDocumentEvent(Object source, Document document)
    {
        initialize(source, document);
    }

    /**
     * Can be called again to reuse this object for another document.
     */
    public void initialize(Object source, Document document)
    {
        super.initialize(source, DocumentEvent.Type.DOCUMENT_EVENT);
        this.document = document;
    }
}
