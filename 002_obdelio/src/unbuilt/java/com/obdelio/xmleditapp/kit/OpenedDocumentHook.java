package com.obdelio.xmleditapp.kit;

import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

/**
 Hooks invoked before and after the operations performed on an
 {@link OpenedDocument}.

 <P>Each <CODE>*ing</CODE> method is invoked before an operation and
 returns true to let it proceed. The matching <CODE>*ed</CODE> method
 is invoked afterwards with the status of the operation.
 */
public interface OpenedDocumentHook
{
    ///
    // *** Creating document
    ///
    
    /**
       Triggered first when a new document is about to be created. 

       @return true to continue the processing, false to cancel it.
     */
    public boolean creatingDocument(OpenedDocument odoc, URL template);

    /**
       Triggered afterwards.
     */
    public void documentCreated(OpenedDocument odoc, HookStatus status);

    ///
    // *** Opening document
    ///
    
    /**
       Triggered first when an existing document is about to be opened.
       @return true to continue the processing, false to cancel it.
    */
    public boolean openingDocument(OpenedDocument odoc, URL location, 
                                   OpenedDocument refDoc, boolean readOnly);

    /**
       Triggered afterwards.
     */
    public void documentOpened(OpenedDocument odoc, HookStatus status);
    
    ///
    // *** Changing readOnly state
    ///

    /**
       Triggered first when the readOnly state of the document
       is about to be changed. 
       @return true to continue the processing, false to cancel it.
     */
    public boolean changingReadOnlyState(OpenedDocument odoc, boolean readOnly);

    /**
       Triggered afterwards.
     */
    public void readOnlyStateChanged(OpenedDocument odoc, HookStatus status);
    
    ///
    // *** Saving document
    ///
    
    /**
       Triggered first when a document is about to be saved.
       @return true to continue the processing, false to cancel it.
     */
    public boolean savingDocument(OpenedDocument odoc);

    /**
       Triggered afterwards.
     */
    public void documentSaved(OpenedDocument odoc, HookStatus status);

    
    /**
     Triggered first when a document is about to be saved to another
     location.
     @return true to continue the processing, false to cancel it.
     */
    public boolean savingDocumentAs(OpenedDocument odoc, URL out);

    /**
     Triggered afterwards.
     */
    public void documentSavedAs(OpenedDocument odoc, HookStatus status);

    ///
    // *** Checking document
    ///
    
    /**
       Triggered first when a document is about to be checked.
       @return true to continue the processing, false to cancel it.
     */
    public boolean checkingDocument(OpenedDocument odoc);

    /**
       Triggered afterwards.
       @return the diagnostics to be reported.
     */
    public Diagnostic[] documentChecked(OpenedDocument odoc, HookStatus status,
                                        Diagnostic[] diagnostics);

    ///
    // *** Closing document
    ///
    
    /**
       Triggered first when a document is about to be closed.
       @return true to continue the processing, false to cancel it.
     */
    public boolean closingDocument(OpenedDocument odoc);

    /**
       Triggered afterwards.
     */
    public void documentClosed(OpenedDocument odoc, HookStatus status);
    
    ///
    // *** Disposing
    ///
    
    /**
       Triggered when the opened document is disposed of.
     */
    public void documentDisposed(OpenedDocument odoc);
}
