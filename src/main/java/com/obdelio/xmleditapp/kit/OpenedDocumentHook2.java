package com.obdelio.xmleditapp.kit;

import com.obdelio.xml.doc.DocumentEvent;

/**
 * OpenedDocumentHook which also receives {@link DocumentEvent}s.
 */
public interface OpenedDocumentHook2 extends OpenedDocumentHook {
    /**
     * Called for each change to the opened document's content.
     */
    void documentEvent(OpenedDocument doc, DocumentEvent evt);
}
