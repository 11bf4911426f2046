package com.obdelio.xmleditapp.kit;

import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

public interface OpenedDocumentHook
{
    // ---
    // creation
    // ---
    
    // This method may be called from a thread other than the event
    // dispatching thread.
    public boolean creatingDocument(OpenedDocument odoc, URL docURL);
    
    /**
     * Receives the outcome of creation as a HookStatus.
     */
    public void documentCreated(OpenedDocument odoc, HookStatus status);
    
    // ---
    // open
    // ---
    
    // This method may be called from a thread other than the event
    // dispatching thread.
    public boolean openingDocument(OpenedDocument odoc, URL docURL, 
				   boolean readOnly);
    
    public void documentOpened(OpenedDocument odoc, HookStatus status);

    // --- 
    // save
    // ---
    
    // This method may be called from a thread other than the event
    // dispatching thread.
    public boolean savingDocument(OpenedDocument odoc);
    
    public void documentSaved(OpenedDocument odoc, HookStatus status);
    
    // ---
    // save as
    // ---
    
    // This method may be called from a thread other than the event
    // dispatching thread.
    public boolean savingDocumentAs(OpenedDocument odoc, URL docURL);
    
    public void documentSavedAs(OpenedDocument odoc, HookStatus status);

    // ---
    // check
    // ---
    
    // This method may be called from a thread other than the event
    // dispatching thread.
    public boolean checkingDocument(OpenedDocument odoc);
    
    // This method may be called from a thread other than the event
    // dispatching thread.
    public Diagnostic[] documentChecked(OpenedDocument odoc, 
					HookStatus status, 
					Diagnostic[] diagnostics);

    // ---
    // close
    // ---
    
    // This method may be called from a thread other than the event
    // dispatching thread.
    public boolean closingDocument(OpenedDocument odoc);
    
    public void documentClosed(OpenedDocument odoc, HookStatus status);

    // ---
    // dispose
    // ---
    
    public void documentDisposed(OpenedDocument odoc);
}
