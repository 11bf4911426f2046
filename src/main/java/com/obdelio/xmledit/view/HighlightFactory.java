package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.Mark;

public abstract class HighlightFactory
{
    protected HighlightFactory(DocumentView docView)
    {
        // The document starts null; setDocument must be called before implementations rely on doc.
        this.docView = docView;
    }

    public DocumentView getDocumentView()
    {
        return docView;
    }

    public void setDocument(Document doc)
    {
        this.doc = doc;
    }

    public Document getDocument()
    {
        return doc;
    }

    // ---

    /**
       Creates a new highlight for the specified mark.
    */
    public abstract Highlight createHighlight(Mark mark);

    // ---

    protected DocumentView docView;

    // So that HighlightFactory implementations don't need to call
    // docView.getDocument() all the time.
    protected Document doc = null;
}
