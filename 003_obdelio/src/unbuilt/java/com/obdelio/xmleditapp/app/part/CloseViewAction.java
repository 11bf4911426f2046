/*
 * Closes the active editor's view of its document. doIt removes the editor only if the document
 * has another view.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public final class CloseViewAction extends AppAction
{
	public CloseViewAction()
	{
	}

	public void doIt()
	{
		Editor editor = app.checkActiveEditor();
		if (editor == null) {
			return;
		}

		OpenedDocument openedDocument =
			editor.getOpenedDocument();

		// Never remove the last view of a document.
		if (app.getEditorCount(openedDocument) > 1) {
			app.removeEditor(editor);
		}
	}

	public void updateEnabled()
	{
		boolean enabled = false;

		Editor editor = app.checkActiveEditor();
		if (editor != null) {
			MultiSplitPane parent =
				(MultiSplitPane) editor.getParent();

			// Only an editor outside the centre of its MultiSplitPane can be closed. The cast
			// needs every editor to sit in such a pane.
			if (parent.getConstraints(editor).position !=
			    MultiSplitPane.Position.CENTER) {
				enabled = true;
			}
		}
		
		setEnabled(enabled);
	}
}
