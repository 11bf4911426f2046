package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;

/**
 * Sent to a document's listeners just before it is auto saved, so that any listener can veto the
 * save.
 */
public final class AutoSavingEvent extends DocumentEvent
{
    public Document document;

    /**
     * A listener must set this to true in order to prevent auto saving
     * of a document.
     */
    public boolean skipAutoSave;

    public AutoSavingEvent()
    {
    }

    /**
     * Convenience only.
     */
    public AutoSavingEvent(AutoSavePart source, Document doc)
    {
	initialize(source, doc);
    }

    /**
     * Must be called before each dispatch, because skipAutoSave is cleared only here.
     */
    public void initialize(AutoSavePart source, Document doc)
    {
	super.initialize(source, Type.DOCUMENT_EVENT);
	this.document = doc;
	skipAutoSave = false;
    }
}
