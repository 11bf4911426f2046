/*
 * Selects tool 2, cast to SearchReplaceTool, and runs search-and-replace forward; enabled only
 * while a document view is active.
 */
package com.obdelio.xmleditapp.app;

public class SearchReplaceAction extends AppAction
{
	public SearchReplaceAction(App app) {
		super(app);
	}

	public void doIt() {
		((SearchReplaceTool)app.selectTool(2))
			.searchReplace(/*backwards=*/false);
	}

	public void updateEnabled() {
		setEnabled(app.getActiveDocumentView() != null);
	}
}
