package com.obdelio.xmleditapp.app;

public abstract class ConfigureTreeViewAction extends ToggleOptionAction {
	protected ConfigureTreeViewAction(App app, String tag) {
		super(app, tag, true);
	}

	/**
	 * The option is toggled first; then every open editor is refreshed, not only the active one.
	 */
	public void doIt() {
		super.doIt();

		// Apply the changed tree view settings to all editors.

		Editor[] editors = app.getEditors();
		for (int i = 0; i < editors.length; ++i) {
			editors[i].applyTreeViewSettings();
		}
	}
}
