/*
 * Selects tool 2, cast to SearchReplaceTool, and searches backwards; enabled only while a document
 * view is active.
 */
package com.obdelio.xmleditapp.app;

public class SearchBackwardsAction extends AppAction
{
	public SearchBackwardsAction(App app) {
		super(app);
	}

	public void doIt() {
		((SearchReplaceTool)app.selectTool(2))
			.search(/*backwards=*/true);
	}

	public void updateEnabled() {
		setEnabled(app.getActiveDocumentView() != null);
	}
}
