/*
 * Abstract action that activates the opened document before or after the active one, wrapping at
 * either end; the direction is fixed at construction.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public abstract class CycleWindowAction extends AppAction
{
    protected CycleWindowAction(boolean preceding)
    {
	this.preceding = preceding;
    }

    /**
     * @see AppAction
     */
    @Override public void doIt()
    {
	OpenedDocument doc = app.getActiveOpenedDocument();
	OpenedDocument[] docs = app.getOpenedDocuments();

	int index = 0;
	while (index < docs.length) {
	    if (doc == docs[index]) {
		break;
	    }

	    index++;
	}

	// Nothing moves when the active document is not in the list or fewer than two are opened.
	// Example: with three documents and index 0, preceding wraps to 2.
	if (index == docs.length || docs.length < 2) {
	    return;
	}

	if (preceding) {
	    if (--index < 0) {
		index = docs.length - 1;
	    }
	} else {
	    ++index;
	    if (index >= docs.length) {
		index = 0;
	    }
	}

	app.setActiveOpenedDocument(docs[index]);
    }

    /**
     * @see AppAction
     */
    @Override public void updateEnabled()
    {
	setEnabled(app.getOpenedDocumentCount() >= 2);
    }

    private final boolean preceding;
}
