/*
 * Rebuilds the active editor's document view from its root element, first refreshing inclusions
 * unless the updateInclusionsOnRedraw preference is false. init always succeeds, so the check for
 * an active editor and all the work happen in exec, which does nothing when no editor is active.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public final class RedrawAction extends LengthyAction
{
    public RedrawAction() {
        super();
    }

    // Override LengthyAction
    //--------------------------------------------------------------

    protected boolean init() {
        return true;
    }

    protected void exec() {
        Editor editor = app.checkActiveEditor();
        if (editor == null) {
            return;
        }

        DocumentView docView = editor.getDocumentView();

        // Yes, the simplest possible implementation...
        Element rootElement = docView.getDocument().getRootElement();

        OpenedDocument doc = editor.getOpenedDocument();
        Preferences prefs = app.getPreferences();
        if (prefs.getBoolean("updateInclusionsOnRedraw", true)) {
            docView.executeCommand("updateInclusions", null, -1, -1);
        }

        // The status message is shown only when rebuildView reports success.
        if (docView.rebuildView(rootElement)) {
            app.showStatus(Msg.msg("viewRedrawn", doc.getShortLabel()), true);
        }
    }

    // Override AppAction
    //--------------------------------------------------------------

    public void updateEnabled() {
        setEnabled(app.checkActiveEditor() != null);
    }
}
