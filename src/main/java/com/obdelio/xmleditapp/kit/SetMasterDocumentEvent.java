/*
 * Document event that tells the listeners of an opened document which master document it belongs
 * to. editDocument opens a document through the given service and then fires this event. The event
 * is fired only when a master URL is given and it differs from the opened document's own location.
 * Every notification reuses a single static event object, which is reinitialized before each
 * dispatch.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xml.doc.DocumentEvent;

import java.net.URL;

public final class SetMasterDocumentEvent extends DocumentEvent
{    
    public URL masterDocumentURL;

    public SetMasterDocumentEvent()
    {}

    public SetMasterDocumentEvent(OpenedDocument owner, URL masterDocumentURL)
    {
        initialize(owner, masterDocumentURL);
    }

    public void initialize(OpenedDocument owner, URL masterDocumentURL)
    {
        super.initialize(owner, DocumentEvent.Type.DOCUMENT_EVENT);
        this.masterDocumentURL = masterDocumentURL;
    }

    /**
     *@return opened document.
     */
    public static OpenedDocument editDocument(
        EditDocumentService svc, URL documentURL, boolean confirm,
        boolean readOnly, URL masterDocumentURL)
    {
        OpenedDocument openedDoc = svc.editDocument(documentURL, confirm,
                                                    readOnly);

        notifyOpenedDocumentHooks2(openedDoc, masterDocumentURL);

        return openedDoc;
    }

    /**
     * Shared by every notification, so its fields are overwritten by the next one and listeners
     * should not keep it after the call returns.
     */
    private static final SetMasterDocumentEvent event =
        new SetMasterDocumentEvent();

    public static void notifyOpenedDocumentHooks2(OpenedDocument openedDoc, 
                                                  URL masterDocumentURL)
    {
        // Nothing is sent when opening failed, when no master URL is given, or when the document's
        // location equals the master URL.
        if (openedDoc != null && masterDocumentURL != null &&
            !masterDocumentURL.equals(openedDoc.getLocation())) {
            event.initialize(openedDoc, masterDocumentURL);
            openedDoc.getDocument().notifyDocumentListeners(event);
        }
    }
}
