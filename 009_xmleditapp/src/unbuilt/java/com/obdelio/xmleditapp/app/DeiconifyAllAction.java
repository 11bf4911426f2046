/*
 * Restores every iconified editor; enabled whenever at least one editor exists, iconified or not.
 * Vetoed restores are skipped silently.
 */
package com.obdelio.xmleditapp.app;

import java.beans.PropertyVetoException;

public class DeiconifyAllAction extends AppAction {
    public DeiconifyAllAction(App app) {
	super(app);
    }

    public void doIt() {
	Editor[] editors = app.getEditors();

	for (int i = 0; i < editors.length; ++i) {
	    Editor editor = editors[i];

	    if (editor.isIcon()) {
		try {
		    editor.setIcon(false);
		} catch (PropertyVetoException ex) {
		}
	    }
	}
    }

    public void updateEnabled() {
	setEnabled(app.getEditorCount() > 0);
    }
}
