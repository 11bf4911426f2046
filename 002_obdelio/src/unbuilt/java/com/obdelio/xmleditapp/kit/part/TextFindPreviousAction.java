/*
 * Brings up the "textSearchReplacePane" part and calls findAgain(true) on it; enabled only while
 * the app has an active document view.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;

public class TextFindPreviousAction
    extends AppAction
{
    public void doIt()
    {
        TextSearchReplacePane pane = (TextSearchReplacePane)
            app.ensurePartIsVisible("textSearchReplacePane");

        // Assert: pane != null.
        pane.findAgain(true);
    }

    public void updateEnabled()
    {
        setEnabled(app.getActiveDocumentView() != null);
    }
}
