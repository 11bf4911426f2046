package com.obdelio.xmleditapp.dochook;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.Diagnostic;

import java.io.File;
import java.net.URL;

/**
 * Callbacks notified before and after the operations performed on
 * documents.
 *
 * @see Document
 */
public interface DocumentHook extends Status
{
    /**
     * This method is called after a new Document has been created.
     *
     * @param doc The newly created document.
     * @param isTemplate True if doc was created using a template.
     * @param creationURL The location of the newly created document.
     */
    public void documentCreated(Document doc, boolean isTemplate,
	URL creationURL);

    /**
     * This method is called after a Document has been opened.
     *
     * @param doc The newly opened document.
     */
    public void documentOpened(Document doc);

    /**
     * This method is called just before the Check document operation is
     * actually performed.
     *
     * @param doc The document to be checked.
     */
    public void checkingDocument(Document doc);

    /**
     * This method is called just after the Check document operation has been
     * performed.
     *
     * @param doc The document that has been checked.
     * @param status The status of the Check document operation.
     * @param errors The errors found in doc.
     * @return The actual array of Diagnostics to be used.
     */
    public Diagnostic[] documentChecked(Document doc, int status,
	Diagnostic[] errors);

    /**
     * This method is called just before the Save document operation is
     * actually performed.
     *
     * @param doc The document to be saved.
     */
    public void savingDocument(Document doc);

    /**
     * This method is called just after the Save document operation has been
     * performed.
     *
     * @param doc The document that has been saved.
     * @param status The status of the Save document operation.
     */
    public void documentSaved(Document doc, int status);

    /**
     * This method is called just before the Save document as operation is
     * actually performed.
     *
     * @param doc The document to be saved as.
     * @param requestedURL The requested save as URL.
     */
    public void savingDocumentAs(Document doc, URL requestedURL);

    /**
     * This method is called just after the Save document as operation has
     * been performed.
     *
     * @param doc The document that has been saved as.
     * @param status The status of the Save document as operation.
     */
    public void documentSavedAs(Document doc, int status);

    /**
     * This method is called just before the Save document copy operation is
     * actually performed.
     *
     * @param doc The document whose copy is to be saved.
     * @param docCopy The copy of doc to be saved.
     * @param requestedURL The requested save copy URL.
     */
    public void savingDocumentCopy(Document doc, Document docCopy,
	URL requestedURL);

    /**
     * This method is called just after the Save document copy operation has
     * been performed.
     *
     * @param doc The document whose copy has been saved.
     * @param status The status of the Save document copy operation.
     */
    public void documentCopySaved(Document doc, int status);

    /**
     * This method is called just before the Close document operation is
     * actually performed.
     *
     * @param doc The document to be closed.
     */
    public void closingDocument(Document doc);

    /**
     * This method is called just after the Close document operation has been
     * performed.
     *
     * @param doc The document that has been closed.
     * @param status The status of the Close document operation.
     */
    public void documentClosed(Document doc, int status);

    /**
     * This method is called just before the Copy document operation is
     * actually performed.
     *
     * @param docOrTemplate The document or template to be copied.
     * @param isTemplate True if docOrTemplate is a template.
     * @param copyFile The requested copy file.
     */
    public void copyingDocument(Document docOrTemplate, boolean isTemplate,
	File copyFile);

    /**
     * This method is called just after the Copy document operation has been
     * performed.
     *
     * @param docOrTemplate The document or template that has been copied.
     * @param status The status of the Copy document operation.
     */
    public void documentCopied(Document docOrTemplate, int status);
}
