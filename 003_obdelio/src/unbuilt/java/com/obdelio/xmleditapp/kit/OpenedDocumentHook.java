/*
 * Declares callbacks around the life of an opened document: creating, opening, saving, saving
 * under a new URL, checking, closing and disposal. Each step except disposal has a boolean method
 * called with the step's inputs and a method that receives a HookStatus once the step is over.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

public interface OpenedDocumentHook {
    boolean creatingDocument(OpenedDocument doc, URL url);

    void documentCreated(OpenedDocument doc, HookStatus status);

    boolean openingDocument(OpenedDocument doc, URL url, 
                            OpenedDocument template,
                            boolean readOnly);

    void documentOpened(OpenedDocument doc, HookStatus status);

    boolean savingDocument(OpenedDocument doc);

    void documentSaved(OpenedDocument doc, HookStatus status);

    boolean savingDocumentAs(OpenedDocument doc, URL url);

    void documentSavedAs(OpenedDocument doc, HookStatus status);

    boolean checkingDocument(OpenedDocument doc);

    /**
     * Unlike the other post-step methods this one returns a Diagnostic array, taking the array
     * produced by the check as input.
     */
    Diagnostic[] documentChecked(OpenedDocument doc, HookStatus status,
                                 Diagnostic[] diagnostics);

    boolean closingDocument(OpenedDocument doc);

    void documentClosed(OpenedDocument doc, HookStatus status);

    void documentDisposed(OpenedDocument doc);
}
