package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Document;

/**
 * Loads a DocumentType. An interface defining an extended behaviour
 * for DocumentTypeLoader instances.
 */
public interface DocumentTypeLoader2 extends DocumentTypeLoader
{
    /**
     * Use a Document as a DocumentType.
     *
     * @param document an XML Document.
     * @return a DocumentType instance built from the Document given as
     * a parameter.
     */
    public DocumentType loadAsDocumentType(Document document);
}
