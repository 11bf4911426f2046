/*
 * Document event reporting an overwrite-mode change, with the OverwriteMode command as source plus
 * the affected view; the empty constructor and initialize allow reuse.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

public class OverwriteModeEvent extends DocumentEvent
{
    private DocumentView docView;

    public OverwriteModeEvent()
    {
    }
    
    public OverwriteModeEvent(OverwriteMode source, DocumentView docView)
    {
        initialize(source, docView);
    }

    public void initialize(OverwriteMode source, DocumentView docView)
    {
        super.initialize(source, DocumentEvent.Type.DOCUMENT_EVENT);

        this.docView = docView;
    }

    public OverwriteMode getOverwriteMode()
    {
        return (OverwriteMode) source;
    }
    
    public DocumentView getDocumentView()
    {
        return docView;
    }
}
