/*
 * Selects tool 2, cast to SearchReplaceTool, and searches forward; enabled only while a document
 * view is active.
 */
package com.obdelio.xmleditapp.app;

public class SearchAction extends AppAction
{
	public SearchAction(App app) {
		super(app);
	}

	public void doIt() {
		((SearchReplaceTool)app.selectTool(2))
			.search(/*backwards=*/false);
	}

	public void updateEnabled() {
		setEnabled(app.getActiveDocumentView() != null);
	}
}
