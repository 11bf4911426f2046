package com.obdelio.xml.load;

import com.obdelio.xml.doc.Element;

/**
 * Detects which document type applies to a document being loaded.
 *
 * @see LoadDocument#setDocumentTypeDetector
 */
public interface DocumentTypeDetector
{
    /**
     * Returns the specification of the document type of the document
     * having specified root element, or null if none could be detected.
     *
     * @param root the root element, already added to its Document, whose
     *   children have not been parsed yet
     * @param dtdSpec the DTD declared by the <tt>&lt;!DOCTYPE&gt;</tt> of
     *   the document, or null if the document has no DOCTYPE
     */
    public DocumentTypeSpec detectDocumentType(Element root, DTDSpec dtdSpec);
}
