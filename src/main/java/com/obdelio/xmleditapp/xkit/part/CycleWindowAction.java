/*
 * Makes the opened document before or after the active one active, wrapping around at either end
 * of the app's document list; subclasses only choose the direction.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public abstract class CycleWindowAction extends AppAction
{
    private final boolean preceding;

    protected CycleWindowAction(boolean preceding)
    {
        this.preceding = preceding;
    }

    /* AppAction methods */
    
    @Override
    public void doIt()
    {
        OpenedDocument ad = app.getActiveOpenedDocument();
        OpenedDocument[] docs = app.getOpenedDocuments();

        // The active document is found by identity; when it is not in the list, or fewer than two
        // documents are open, nothing changes.
        int i = 0;
        for (; i < docs.length && ad != docs[i]; ++i);
        if (i == docs.length || docs.length < 2) {
            return;
        }

        // Example with three documents and the first one active: preceding wraps round to index 2,
        // while following gives index 1.
        if (preceding) {
            if (--i < 0) {
                i = docs.length - 1;
            }
        } else {
            // following
            ++i;
            if (i >= docs.length) {
                i = 0;
            }
        }

        app.setActiveOpenedDocument(docs[i]);
    }

    @Override
    public void updateEnabled()
    {
        boolean enabled =
            (app.getOpenedDocumentCount() >= 2);
        
        setEnabled(enabled);
    }
}
