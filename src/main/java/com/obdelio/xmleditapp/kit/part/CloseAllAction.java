/*
 * Closes every opened document as one action, but only after three checks pass in order. First, no
 * document may have a source editor holding unsaved source. Next, any unsaved changes must be
 * saved or discarded by the user. Last, every document must agree to close. If any check fails,
 * exec closes nothing.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SourceEditor;

public class CloseAllAction extends AllDocumentsAction 
{
    protected boolean init() 
    {
        return true;
    }

    protected void exec() 
    {
        if(canCloseAll())
        {
            OpenedDocument[] docs = app.getOpenedDocuments();
            for(OpenedDocument doc : docs)
            {
                doc.close();
            }
        }
    }
    
    protected boolean canCloseAll() 
    {
        if(hasSaveSourceNeeded())
        {
            return false;
        }
        
        if(isSaveAllNeeded() && !canDiscardAllChanges())
        {
            return false;
        }
        
        if(!closingAll())
        {
            return false;
        }
        
        return true;
    }

    protected boolean hasSaveSourceNeeded()
    {
        boolean hasSaveSourceNeeded = false;
    
        OpenedDocument[] docs = app.getOpenedDocuments();
        for(OpenedDocument doc : docs)
        {
            SourceEditor sourceEditor = doc.getSourceEditor();
            if(sourceEditor != null && sourceEditor.isSaveSourceNeeded())
            {
                hasSaveSourceNeeded = true;
                // Only the first document with pending source edits is reported, and the check
                // stops there.
                Alert.showInfo(
                    app.getHostComponent(),
                    Msg.msg("closeSourceEditorFirst", doc.getLabel()));
                break;
            }
        }
        
        return hasSaveSourceNeeded;
    }
    
    protected boolean canDiscardAllChanges()
    {
        int res = Alert.confirm(
            app.getHostComponent(),
            Msg.msg("saveAllChanges"),
            1);
        
        // Answer 0 saves everything and proceeds only if both savingAll and saveAll succeed.
        // Answer 1 proceeds without saving, and any other answer stops the close.
        switch(res)
        {
        case 0:
            return savingAll() && saveAll(false);
        case 1:
            return true;
        default:
            return false;
        }
    }
    
    protected boolean closingAll()
    {
        boolean allClosed = true;

        OpenedDocument[] docs = app.getOpenedDocuments();
        for(OpenedDocument doc : docs)
        {
            // Stops at the first document whose closing() returns false, leaving later documents
            // unasked.
            if(!doc.closing())
            {
                allClosed = false;
                break;
            }
        }

        return allClosed;
    }
    
    public void updateEnabled() 
    {
        setEnabled(app.getOpenedDocumentCount() > 0);
    }
}
