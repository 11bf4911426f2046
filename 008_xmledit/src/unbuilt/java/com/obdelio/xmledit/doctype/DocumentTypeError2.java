package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Element;

/**
 * Represents an error occurred while loading a DocumentType.
 */
public interface DocumentTypeError2 extends DocumentTypeError
{
    /**
     * Get the Element in error.
     *
     * @return element where the error has been detected (may be null).
     */
    public Element getElementInError();
}
