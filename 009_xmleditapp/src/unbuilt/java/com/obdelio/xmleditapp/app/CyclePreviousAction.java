/*
 * Mirror of forward cycling: selects the nearest non-iconified editor before the selected one,
 * wrapping to the end of the array. It does nothing unless two or more visible editors exist and
 * one is selected.
 */
package com.obdelio.xmleditapp.app;

import java.beans.PropertyVetoException;

public class CyclePreviousAction extends AppAction {
    public CyclePreviousAction(App app) {
	super(app);
    }

    public void doIt() {
	Editor[] editors = app.getEditors();

	int current = -1;
	int count = 0;

	for (int i = 0; i < editors.length; ++i) {
	    Editor editor = editors[i];

	    if (!editor.isIcon()) {
		if (editor.isSelected()) {
		    current = i;
		}

		++count;
	    }
	}

	// Example: [A, B iconified, C selected] picks A; [A selected, B, C iconified] wraps to B.
	if (count > 1 && current >= 0) {
	    // To previous.

	    for (int i = current - 1; i >= 0; --i) {
		Editor editor = editors[i];

		if (!editor.isIcon()) {
		    editor.toFront();
		    try {
			editor.setSelected(true);
		    } catch (PropertyVetoException ex) {
		    }

		    return;
		}
	    }

	    // The wrap scan stops above current, so the selected editor itself is never chosen again.
	    for (int i = editors.length-1; i > current; --i) {
		Editor editor = editors[i];

		if (!editor.isIcon()) {
		    editor.toFront();
		    try {
			editor.setSelected(true);
		    } catch (PropertyVetoException ex) {
		    }

		    return;
		}
	    }
	}
    }

    public void updateEnabled() {
	setEnabled(app.hasVisibleEditors());
    }
}
