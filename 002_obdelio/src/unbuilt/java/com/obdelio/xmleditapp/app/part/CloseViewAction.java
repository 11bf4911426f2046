/*
 * Closes the active editor view, but only while another editor still shows the same opened
 * document. The action is enabled only when the active editor sits outside the center slot of its
 * split pane.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public class CloseViewAction extends AppAction {

    public CloseViewAction() {
        super();
    }

    public void doIt() {
        Editor editor = app.getActiveEditor();
        if (editor == null) {
            return;
        }

        OpenedDocument openedDoc = editor.getOpenedDocument();
        // A lone editor is left open, so this never removes the last view of a document.
        if (app.getEditorCount(openedDoc) > 1) {
            app.removeEditor(editor);
	}
    }

    public void updateEnabled() {
        boolean enabled = false;

        Editor editor = app.getActiveEditor();
        if (editor != null) {
            // The cast assumes each editor's parent is a MultiSplitPane.
            MultiSplitPane msp = (MultiSplitPane) editor.getParent();
            MultiSplitPane.Constraints mspc = msp.getConstraints(editor);

            if (mspc.position != MultiSplitPane.Position.CENTER) {
                enabled = true;
            }
        }

	setEnabled(enabled);
    }
}
