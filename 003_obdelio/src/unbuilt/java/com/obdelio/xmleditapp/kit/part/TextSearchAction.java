/*
 * Calls search(false) on the text search pane, which is made visible first; enabled only while a
 * document view is active.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;

public final class TextSearchAction extends AppAction
{
    public TextSearchAction()
    {}

    public void doIt()
    {
        TextSearchReplacePane pane = 
            (TextSearchReplacePane) app.ensurePartIsVisible("textSearchReplacePane");
        pane.search(false);
    }

    public void updateEnabled()
    {
        setEnabled(app.checkActiveDocumentView() != null);
    }
}
