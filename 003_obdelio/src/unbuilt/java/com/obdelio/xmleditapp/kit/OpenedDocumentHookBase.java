/*
 * Implements every OpenedDocumentHook method by passing a one-line description to trace and
 * returning a neutral result: true from each boolean method and the unchanged diagnostics array
 * from documentChecked. A subclass overrides only the callbacks it needs. Overriding trace lets it
 * see the calls it did not override.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

public abstract class OpenedDocumentHookBase implements OpenedDocumentHook {
    public boolean creatingDocument(OpenedDocument doc, URL url) {
        // doc must be non-null in every method here, because each one builds its trace text from
        // doc.getLabel() even though the default trace discards that text.
        trace("creatingDocument " + doc.getLabel());
        return true;
    }
    
    public void documentCreated(OpenedDocument doc, HookStatus status) {
        trace("documentCreated " + doc.getLabel() +
              " status=" + status);
    }

    public boolean openingDocument(OpenedDocument doc, URL url, 
                                   OpenedDocument template,
                                   boolean readOnly) {
        // Only the label and readOnly reach the trace; url and template are accepted but not used.
        trace("openingDocument " + doc.getLabel() +
              " readOnly=" + readOnly);
        return true;
    }
    
    public void documentOpened(OpenedDocument doc, HookStatus status) {
        trace("documentOpened " + doc.getLabel() +
              " status=" + status);
    }
    
    public boolean savingDocument(OpenedDocument doc) {
        trace("savingDocument " + doc.getLabel());
        return true;
    }
    
    public void documentSaved(OpenedDocument doc, HookStatus status) {
        trace("documentSaved " + doc.getLabel() +
              " status=" + status);
    }

    public boolean savingDocumentAs(OpenedDocument doc, URL url) {
        trace("savingDocumentAs " + doc.getLabel());
        return true;
    }
    
    public void documentSavedAs(OpenedDocument doc, HookStatus status) {
        trace("documentSavedAs " + doc.getLabel() +
              " status=" + status);
    }

    public boolean checkingDocument(OpenedDocument doc) {
        trace("checkingDocument " + doc.getLabel());
        return true;
    }

    public Diagnostic[] documentChecked(OpenedDocument doc, HookStatus status,
                                        Diagnostic[] diagnostics) {
        trace("documentChecked " + doc.getLabel() +
              " status=" + status);

        // The same array object comes back, so a null input gives a null result and any change the
        // caller later makes to it is shared.
        return diagnostics;
    }

    public boolean closingDocument(OpenedDocument doc) {
        trace("closingDocument " + doc.getLabel());
        return true;
    }

    public void documentClosed(OpenedDocument doc, HookStatus status) {
        trace("documentClosed " + doc.getLabel() +
              " status=" + status);
    }

    public void documentDisposed(OpenedDocument doc) {
        trace("documentDisposed " + doc.getLabel());
    }

    /**
     * Every callback funnels through this one method, so overriding it is the single place to log
     * or inspect the traced text.
     */
    protected void trace(String s) {
        // Does nothing by default.
    }
}
