/*
 * Calls findAgain(false) on the text search pane, which is made visible first; enabled only while
 * a document view is active.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;

public final class TextFindNextAction extends AppAction
{
    public TextFindNextAction()
    {}

    public void doIt()
    {
        TextSearchReplacePane pane = 
            (TextSearchReplacePane) app.ensurePartIsVisible("textSearchReplacePane");
        pane.findAgain(false);
    }

    public void updateEnabled()
    {
        setEnabled(app.checkActiveDocumentView() != null);
    }
}
