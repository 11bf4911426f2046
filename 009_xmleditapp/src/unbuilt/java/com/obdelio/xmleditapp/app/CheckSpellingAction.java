/*
 * Runs the spell check of tool 3; with no errors it shows a status message, otherwise it selects
 * that tool and focuses its replacement field.
 */
package com.obdelio.xmleditapp.app;

public class CheckSpellingAction extends AppAction {
	public CheckSpellingAction(App app) {
		super(app);
	}

	public void doIt() {
		CheckSpellingTool tool = (CheckSpellingTool) app.getTool(3);

		if (tool.checkSpelling()) {
			app.showStatus(Msg.msg("noSpellingErrors"));
		} else {
			// Errors.

			app.selectTool(3);
			tool.getReplacementField().requestFocus();
		}
	}

	public void updateEnabled() {
		setEnabled(app.getActiveDocumentView() != null);
	}
}
