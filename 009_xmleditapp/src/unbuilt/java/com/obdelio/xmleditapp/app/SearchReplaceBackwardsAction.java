/*
 * Selects tool 2, cast to SearchReplaceTool, and runs search-and-replace backwards; enabled only
 * while a document view is active.
 */
package com.obdelio.xmleditapp.app;

public class SearchReplaceBackwardsAction extends AppAction
{
	public SearchReplaceBackwardsAction(App app) {
		super(app);
	}

	public void doIt() {
		((SearchReplaceTool)app.selectTool(2))
			.searchReplace(/*backwards=*/true);
	}

	public void updateEnabled() {
		setEnabled(app.getActiveDocumentView() != null);
	}
}
