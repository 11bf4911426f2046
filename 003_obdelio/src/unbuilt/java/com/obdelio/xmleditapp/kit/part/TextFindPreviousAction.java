/*
 * Calls findAgain(true) on the text search pane, which is made visible first; enabled only while a
 * document view is active.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;

public class TextFindPreviousAction extends AppAction
{
    public TextFindPreviousAction()
    {}

    public void doIt()
    {
        TextSearchReplacePane pane = 
            (TextSearchReplacePane) app.ensurePartIsVisible("textSearchReplacePane");
        pane.findAgain(true);
    }

    public void updateEnabled()
    {
        setEnabled(app.checkActiveDocumentView() != null);
    }
}
