/*
 * Refreshes the inclusions of the active document, offering every other opened document to the
 * updater. refreshInclusions wraps the main document and the others in LoadedDocImpl adapters,
 * which give InclusionUpdater each document and its modification time and let it record a new time
 * through setModified.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.InclusionUpdater;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public class RefreshInclusionsAction extends LengthyAction
{
    protected boolean init()
    {
        return true;
    }
    
    protected void exec()
    {
        // Relies on updateEnabled having disabled the action when no document is active.
        refreshInclusions(app.getActiveOpenedDocument());
    }

    public void updateEnabled()
    {
        OpenedDocument openedDoc = app.getActiveOpenedDocument();
        setEnabled(openedDoc != null);
    }

    private static final class LoadedDocImpl 
        implements InclusionUpdater.LoadedDoc
    {
        public LoadedDocImpl(OpenedDocument openedDoc)
        {
            this.openedDoc = openedDoc;            
        }

        public Document getDocument()
        {
            return openedDoc.getDocument();
        }

        public long getLastModified()
        {
            // Falls back from last modification to last save to 1, so the result is always
            // positive; e.g. a document never modified since load and never saved reports 1.
            long lastModified = openedDoc.lastModified();

            if (lastModified <= 0) {
                lastModified = openedDoc.lastSaved();
                if (lastModified <= 0) {
                    lastModified = 1;
                }
            }

            return lastModified;            
        }

        public void setLastModified(long lastModified)
        {
            // Only the time changes; the current modification count is passed back unchanged.
            openedDoc.setModified(openedDoc.getModificationCount(),
                                  lastModified);
        }

        private OpenedDocument openedDoc;
    }

    public static final void refreshInclusions(OpenedDocument openedDoc)
    {
        // Works on any opened document given, not only the active one.
        LoadedDocImpl mainDoc = new LoadedDocImpl(openedDoc);
        LoadedDocImpl[] transientDocs = null;

        App app = openedDoc.getApp();
        int nOpenedDocs = app.getOpenedDocumentCount();
        if (nOpenedDocs > 1) {
            // Sized for every opened document but openedDoc; left null when openedDoc is the only
            // one.
            transientDocs = new LoadedDocImpl[nOpenedDocs - 1];

            int k = 0;
            OpenedDocument[] docs = app.getOpenedDocuments();
            for (int i = 0; i < docs.length; ++i) {
                if (docs[i] != openedDoc) {
                    transientDocs[k++] = new LoadedDocImpl(docs[i]);
                }
            }
        }

        InclusionUpdater updater = new InclusionUpdater(true, true);
        updater.updateInclusions(mainDoc, transientDocs, null);
    }
}
