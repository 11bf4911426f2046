/*
 * Gives each DocumentHook callback an empty body, so a subclass overrides only the notifications
 * it needs. Every method except documentChecked does nothing. documentChecked hands back the
 * diagnostics it received, so a hook that leaves it alone keeps the check results as they were.
 */
package com.obdelio.xmleditapp.dochook;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.Diagnostic;

import java.io.File;
import java.net.URL;

/**
 * This class implements the DocumentHook interface by no-op.
 *
 * @see DocumentHook
 */
public abstract class DocumentHookBase implements DocumentHook
{
    public DocumentHookBase()
    {
    }

    public void documentCreated(Document doc, boolean isTemplate,
	URL creationURL)
    {}

    public void documentOpened(Document doc)
    {}

    public void checkingDocument(Document doc)
    {}

    public Diagnostic[] documentChecked(Document doc, int status,
	Diagnostic[] errors)
    {
	// The errors argument, even a null one, is returned as the array of diagnostics to use.
	return errors;
    }

    public void savingDocument(Document doc)
    {}

    public void documentSaved(Document doc, int status)
    {}

    public void savingDocumentAs(Document doc, URL requestedURL)
    {}

    public void documentSavedAs(Document doc, int status)
    {}

    public void savingDocumentCopy(Document doc, Document docCopy,
	URL requestedURL)
    {}

    public void documentCopySaved(Document doc, int status)
    {}

    public void closingDocument(Document doc)
    {}

    public void documentClosed(Document doc, int status)
    {}

    public void copyingDocument(Document docOrTemplate, boolean isTemplate,
	File copyFile)
    {}

    public void documentCopied(Document docOrTemplate, int status)
    {}
}
