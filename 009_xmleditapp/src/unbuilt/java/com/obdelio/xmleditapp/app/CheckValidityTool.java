/*
 * A diagnostics pane that follows the active editor: editorChanged points it at the active
 * document view and reloads, while validityStateChanged shows the active document's diagnostics,
 * passing null when no document is open.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.DiagnosticsPane;
import com.obdelio.xmledit.doctype.Diagnostic;

public class CheckValidityTool extends DiagnosticsPane {
	private App app;

	public CheckValidityTool(App app) {
		this.app = app;

		Help.setHelpId(this, "checkValidityTool");
	}

	public void editorChanged() {
		setDocumentView(app.getActiveDocumentView());
		validityStateChanged();
	}

	public void validityStateChanged() {
		OpenedDocument odoc = app.getActiveOpenedDocument();
		Diagnostic[] diagnostics =
			(odoc == null) ? null : odoc.getDiagnostics();

		setDiagnostics(diagnostics);
	}
}
