/*
 * Lets the user open one more view of the active editor's document. init gathers the position and
 * style sheet of every editor on that document, plus the document's style sheets, and asks a
 * dialog to choose. The choice is stored in the view field, which exec then reads to open a new
 * editor on the same document at the chosen position. updateEnabled allows this only while the
 * document has fewer than five views.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Component;

public final class AddViewAction extends LengthyAction
{
	public AddViewAction()
	{
	}

	protected boolean init()
	{
		Editor editor = app.checkActiveEditor();
		if (editor == null) {
			return false;
		}

		OpenedDocument openedDocument =
			editor.getOpenedDocument();

		StyleSheetInfo[] styleSheets =
			openedDocument.getStyleSheetInfo();

		Editor[] otherEditors = 
			app.getEditors(openedDocument);

		AddViewDialog.View[] otherViews =
			new AddViewDialog.View[otherEditors.length];

		// Positions are looked up in the active editor's parent pane, so every editor returned for
		// the document must sit in that same MultiSplitPane, or getConstraints has nothing to
		// return.
		MultiSplitPane parent =
			(MultiSplitPane) editor.getParent();

		for (int i = 0; i < otherEditors.length; ++i) {
  			Editor otherEditor = otherEditors[i];

			MultiSplitPane.Constraints constraints =
				parent.getConstraints(otherEditor);

			otherViews[i] = new AddViewDialog.View(
				constraints.position, otherEditor.getStyleSheetInfo());
		}

		// The dialog is built once and reused; it is rebuilt only when none exists yet or when the
		// application's dialog parent differs from the one it was built for.
		if (dialog == null || dialogParent != app.getDialogParent()) {
			dialogParent = app.getDialogParent();

			String title = getDialogTitle();
			dialog = new AddViewDialog(dialogParent, title);
		}

		view = dialog.chooseView(otherViews, styleSheets);
		// A null choice from the dialog makes init report false, and view keeps that null.
		return view != null;
	}

	protected void exec()
	{
		Editor editor = app.checkActiveEditor();
		if (editor == null) {
			return;
		}

		Editor newView = app.createEditor();
		// view is the choice stored by the last init that returned true.
		newView.open(editor.getOpenedDocument(), view.styleSheet);

		MultiSplitPane.Constraints constraints = new MultiSplitPane.Constraints(
			view.position, 0.25);

		app.addEditor(newView, constraints);
	}

	public void updateEnabled()
	{
		boolean enabled = false;

		Editor editor = app.checkActiveEditor();
		if (editor != null) {
			OpenedDocument openedDocument =
				editor.getOpenedDocument();

			// At most 5 views per document.
			if (app.getEditorCount(openedDocument) < 5) {
				enabled = true;
			}
		}
		
		setEnabled(enabled);
	}

	private Component dialogParent;
	private AddViewDialog dialog;
	private AddViewDialog.View view;
}
