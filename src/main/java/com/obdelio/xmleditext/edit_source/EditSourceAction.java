package com.obdelio.xmleditext.edit_source;

import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

/**
 * Part-ID: editSourceAction. Replaces the view of the active document by a text editor showing
 * its XML source. Closing that editor parses the text back into the document.
 */
public final class EditSourceAction extends AppAction
{
    public void doIt()
    {
        // Null also while the document is already shown in a source editor.
        OpenedDocument openedDoc = app.checkActiveOpenedDocument();
        if (openedDoc == null) {
            return;
        }

        app.setSourceEditor(openedDoc, new SourceEditorPane(app));
    }

    public void updateEnabled()
    {
        // Uses the same check as doIt, so the action is disabled exactly when doIt would return
        // early. That includes while the source editor is already shown.
        setEnabled(app.checkActiveOpenedDocument() != null);
    }
}
