/*
 * Gives every OpenedDocumentHook method a neutral default, so a subclass overrides only the events
 * it cares about. Each check method (creating, opening, saving, saving as, checking, closing)
 * returns true, which lets the operation go ahead. Each notification method (created, opened,
 * saved, saved as, closed, disposed) does nothing. The interface notes that the check methods, and
 * documentChecked, may be called from a thread other than the event dispatching thread, so
 * overrides cannot rely on running on it.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

public abstract class OpenedDocumentHookBase implements OpenedDocumentHook
{
    public OpenedDocumentHookBase()
    {
    }
    
    // ---
    // creation
    // ---
    
    public boolean creatingDocument(OpenedDocument odoc, URL docURL)
    {
	return true;
    }
    
    public void documentCreated(OpenedDocument odoc, HookStatus status)
    {
    }
    
    // ---
    // open
    // ---
    
    public boolean openingDocument(OpenedDocument odoc, URL docURL, 
				   boolean readOnly)
    {
	return true;
    }
    
    public void documentOpened(OpenedDocument odoc, HookStatus status)
    {
    }
    
    // --- 
    // save
    // ---
    
    public boolean savingDocument(OpenedDocument odoc)
    {
	return true;
    }
    
    public void documentSaved(OpenedDocument odoc, HookStatus status)
    {
    }
    
    // ---
    // save as
    // ---
    
    public boolean savingDocumentAs(OpenedDocument odoc, URL docURL)
    {
	return true;
    }
    
    public void documentSavedAs(OpenedDocument odoc, HookStatus status)
    {
    }
    
    // --- 
    // check
    // ---
    
    public boolean checkingDocument(OpenedDocument odoc)
    {
	return true;
    }
    
    /**
     * Returns the array it was given, so a hook that keeps this default leaves the diagnostics
     * exactly as they were received.
     */
    public Diagnostic[] documentChecked(OpenedDocument odoc, HookStatus status,
				       Diagnostic[] diagnostics)
    {
	return diagnostics;
    }
    
    // ---
    // close
    // ---
    
    public boolean closingDocument(OpenedDocument odoc)
    {
	return true;
    }
    
    public void documentClosed(OpenedDocument odoc, HookStatus status)
    {
    }
    
    // ---
    // dispose
    // ---
    
    public void documentDisposed(OpenedDocument odoc)
    {
    }
}
