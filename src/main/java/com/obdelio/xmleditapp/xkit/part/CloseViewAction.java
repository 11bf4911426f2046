/*
 * Closes the active editor view. The action is enabled unless the active editor sits at the CENTER
 * position of its split pane, and doIt removes the editor only when its document has more than
 * one, so the last view is never closed.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public final class CloseViewAction extends AppAction {
    public void doIt()
    {
	Editor editor = app.checkActiveEditor();
	if (editor == null) {
	    return;
	}

	OpenedDocument doc = editor.getOpenedDocument();
	// The document always keeps at least one editor.
	if (app.getEditorCount(doc) > 1) {
	    app.removeEditor(editor);
	}
    }

    public void updateEnabled()
    {
	boolean enabled = false;

	Editor editor = app.checkActiveEditor();
	if (editor != null) {
	    // The central view cannot be closed.
	    MultiSplitPane multiSplitPane = (MultiSplitPane) editor.getParent();
	    if (multiSplitPane.getConstraints(editor).position != 
		MultiSplitPane.Position.CENTER) {
		enabled = true;
	    }
	}
	
	setEnabled(enabled);
    }
}
