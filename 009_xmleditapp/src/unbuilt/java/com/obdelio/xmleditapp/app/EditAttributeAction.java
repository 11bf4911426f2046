/*
 * Raises the tool returned by selectTool(0), cast to AttributeEditor, and focuses its component 3.
 * It is enabled only while a document view is active.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.AttributeEditor;

public class EditAttributeAction extends AppAction {
    public EditAttributeAction(App app) {
	super(app);
    }

    public void doIt() {
	AttributeEditor ae = (AttributeEditor) app.selectTool(0);

	ae.getComponentById(3).requestFocus();
    }

    public void updateEnabled() {
	setEnabled(app.getActiveDocumentView() != null);
    }
}
