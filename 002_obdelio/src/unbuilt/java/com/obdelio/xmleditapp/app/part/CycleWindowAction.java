/*
 * Makes the next or previous opened document active, wrapping around at either end of the list.
 * Subclasses fix the direction through the constructor flag.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public abstract class CycleWindowAction extends AppAction {
    /**
     * When true, the action moves toward lower indexes.
     */
    private boolean preceding;

    protected CycleWindowAction(boolean preceding) {
        this.preceding = preceding;
    }

    public void doIt() {
        OpenedDocument activeOpenedDoc = app.getActiveOpenedDocument();
        OpenedDocument[] openedDocs = app.getOpenedDocuments();

        int i;
        for (i = 0; i < openedDocs.length; ++i) {
            if (activeOpenedDoc == openedDocs[i]) {
                break;
            }
        }

        // Does nothing if the active document isn't in the list or fewer than two documents are
        // open.
        if (i == openedDocs.length || openedDocs.length < 2) {
            return;
        }

        // With three documents, preceding from index 0 wraps to 2, and following from index 2
        // wraps to 0.
        if (preceding) {
            --i;
            if (i < 0) {
                i = openedDocs.length - 1;
            }
        } else {
            ++i;
            if (i >= openedDocs.length) {
                i = 0;
            }
        }

        app.setActiveOpenedDocument(openedDocs[i]);
    }

    public void updateEnabled() {
	setEnabled(app.getOpenedDocumentCount() >= 2);
    }
}
