package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;

import java.io.IOException;
import java.net.URL;

/**
 * Loads a DocumentType.
 */
public interface DocumentTypeLoader
{
    /**
     * Set the console on which to output warnings and errors.
     */
    public void setDocumentTypeLoadConsole(Console console);

    /**
     * Get the console on which to output warnings and errors.
     */
    public Console getDocumentTypeLoadConsole();

    /**
     * Loads a DocumentType.
     *
     * @return DocumentType instance represented by the specified arguments.
     */
    public DocumentType loadDocumentType(
        URL documentTypeURL, String publicId, String systemId)
        throws IOException;

    /**
     * Loads the DocumentType of a Document.
     *
     * @param document a Document.
     * @return a DocumentType instance.
     */
    public DocumentType loadDocumentTypeForInstance(Document document)
        throws IOException;

    /**
     * Get information about the load errors.
     *
     * @return an array of loading errors.
     */
    public DocumentTypeError[] getDocumentTypeErrors();

    /**
     * Get information about the load warnings.
     *
     * @see #getDocumentTypeErrors
     */
    public DocumentTypeError[] getDocumentTypeWarnings();
}
