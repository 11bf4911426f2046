/*
 * Adds another editor view of the active document to its split pane. init asks for the position
 * and style sheet of every editor already showing the document and passes them to a reusable
 * AddViewDialog. It keeps the user's choice in view, and exec reads that choice to open a new
 * editor on the same document and add it at the chosen position. The action is enabled only while
 * the document has fewer than five editors.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Component;

public final class AddViewAction extends LengthyAction {
    private Component dialogParent;
    private AddViewDialog dialog;

    private AddViewDialog.View view;

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected boolean init() {
	Editor editor = app.checkActiveEditor();
	if (editor == null) {
	    return false;
	}

	OpenedDocument doc = editor.getOpenedDocument();
	StyleSheetInfo[] styleSheetInfos = doc.getStyleSheetInfo();
	Editor[] editors = app.getEditors(doc);

	AddViewDialog.View[] views = new AddViewDialog.View[editors.length];
	// The active editor's parent is cast to MultiSplitPane, and every editor of the document is
	// looked up in that same pane, so all of them are expected to be its children.
	MultiSplitPane multiSplitPane = (MultiSplitPane) editor.getParent();
	int v = 0;

	for (Editor ed : editors) {
	    MultiSplitPane.Constraints constraints = 
		multiSplitPane.getConstraints(ed);
	    views[v] = new AddViewDialog.View(constraints.position, 
					      ed.getStyleSheetInfo());
	    ++v;
	}

	// The dialog is built once and reused, and is rebuilt only when the host component has
	// changed, so that it is always parented to the current host.
	if (dialog == null || dialogParent != app.getHostComponent()) {
	    dialogParent = app.getHostComponent();
	    String title = getDialogTitle();
	    dialog = new AddViewDialog(dialogParent, title);
	}

	// A null result means the dialog was cancelled, so init returns false; exec depends on view
	// being set by a successful init.
	view = dialog.chooseView(views, styleSheetInfos);
	return (view != null);
    }

    protected void exec() {
	Editor editor = app.checkActiveEditor();
	if (editor == null) {
	    return;
	}

	Editor newEditor = app.createEditor();

	// The new view uses the style sheet chosen in the dialog.
	newEditor.open(editor.getOpenedDocument(), view.styleSheet);

	MultiSplitPane.Constraints constraints = 
	    new MultiSplitPane.Constraints(view.position, 0.25);
	app.addEditor(newEditor, constraints);
    }

    public void updateEnabled() {
	boolean enabled = false;

	Editor editor = app.checkActiveEditor();
	if (editor != null) {
	    OpenedDocument doc = editor.getOpenedDocument();
	    // Five is also the number of position toggles in the dialog, so with five editors every
	    // position would already be taken.
	    if (app.getEditorCount(doc) < 5) {
		enabled = true;
	    }
	}

	setEnabled(enabled);
    }
}
