/*
 * Gives every hook a default. Each "*ing" method returns true so the operation goes ahead, and
 * each "*ed" method only traces. documentChecked hands back the diagnostics it was given. A
 * subclass overrides only the hooks it needs. Every method builds its message string before
 * calling trace, even while trace does nothing.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

/**
 Base implementation of OpenedDocumentHook: each method traces its
 invocation and lets the operation proceed.
 */
public abstract class OpenedDocumentHookBase implements OpenedDocumentHook
{
    /**
     * No state is kept, so one instance can serve any number of documents.
     */
    public OpenedDocumentHookBase()
    {
    }

    // OpenedDocumentHook
    // ---------------------------------------------------------------------

    public boolean creatingDocument(OpenedDocument odoc, URL template)
    {
        trace("creatingDocument " + odoc.getLabel());
        // Returning true lets creation go on; a subclass returns false to cancel it.
        return true;
    }

    public void documentCreated(OpenedDocument odoc, HookStatus status)
    {
        // The status is appended through string concatenation, so a null status prints as "null".
        trace("documentCreated " + odoc.getLabel() + " status=" + status);
    }

    public boolean openingDocument(OpenedDocument odoc, 
                                   URL location, 
                                   OpenedDocument refDoc,
                                   boolean readOnly)
    {
        // Only the label and the readOnly flag are traced; location and refDoc are ignored.
        trace("openingDocument " + odoc.getLabel() + " readOnly=" + readOnly);
        return true;
    }

    public void documentOpened(OpenedDocument odoc, HookStatus status)
    {
        trace("documentOpened " + odoc.getLabel() + " status=" + status);
    }

    /**
     * Accepts every read-only change, in both directions.
     */
    public boolean changingReadOnlyState(OpenedDocument odoc, boolean readOnly)
    {
        trace("changingReadOnlyState " + odoc.getLabel() + 
              " readOnly=" + readOnly);
        return true;
    }

    public void readOnlyStateChanged(OpenedDocument odoc, HookStatus status)
    {
        trace("readOnlyStateChanged " + odoc.getLabel() + 
              " status=" + status);
    }

    /**
     * Never vetoes a save; an override returning false cancels it.
     */
    public boolean savingDocument(OpenedDocument odoc)
    {
        trace("savingDocument " + odoc.getLabel());
        return true;
    }

    public void documentSaved(OpenedDocument odoc, HookStatus status)
    {
        trace("documentSaved " + odoc.getLabel() + " status=" + status);
    }
    
    /**
     * The target URL is not part of the trace.
     */
    public boolean savingDocumentAs(OpenedDocument odoc, URL target)
    {
        trace("savingDocumentAs " + odoc.getLabel());
        return true;
    }

    public void documentSavedAs(OpenedDocument odoc, HookStatus status)
    {
        trace("documentSavedAs " + odoc.getLabel() + " status=" + status);
    }
    
    public boolean checkingDocument(OpenedDocument odoc)
    {
        trace("checkingDocument " + odoc.getLabel());
        return true;
    }

    /**
     * Returns the same array it received, so by default the diagnostics reported are exactly those
     * found by the check.
     */
    public Diagnostic[] documentChecked(OpenedDocument odoc, HookStatus status, 
                                        Diagnostic[] diagnostics)
    {
        trace("documentChecked " + odoc.getLabel() + " status=" + status);
        return diagnostics;
    }

    /**
     * Allows every close; an override can return false to keep the document open.
     */
    public boolean closingDocument(OpenedDocument odoc)
    {
        trace("closingDocument " + odoc.getLabel());
        return true;
    }

    public void documentClosed(OpenedDocument odoc, HookStatus status)
    {
        trace("documentClosed " + odoc.getLabel() + " status=" + status);
    }

    /**
     * Only traced; there is no paired "*ing" hook here to veto disposal.
     */
    public void documentDisposed(OpenedDocument odoc)
    {
        trace("documentDisposed " + odoc.getLabel());
    }

    // protected
    // --------------------------------------------------------------------

    /**
     Does nothing. May be overridden for debugging purposes.
     */
    protected void trace(String msg)
    {
    }
}
