/*
 * Checks the validity of the active document as a LengthyAction whose init always proceeds. Any
 * returned diagnostics array selects tool 5. The action is enabled only when the document can be
 * checked.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.doctype.Diagnostic;

public class CheckValidityAction extends LengthyAction {
	public CheckValidityAction(App app) {
		super(app);
	}

	protected boolean init() {
		return true;
	}

	protected void exec() {
		OpenedDocument odoc = app.getActiveOpenedDocument();
		if (odoc != null) {
			Diagnostic[] diagnostics = odoc.checkValidity();
			if (diagnostics != null) {
				app.selectTool(5);
			}
		}
	}

	public void updateEnabled() {
		OpenedDocument odoc = app.getActiveOpenedDocument();
		setEnabled(
			odoc != null && odoc.canCheckValidity());
	}
}
