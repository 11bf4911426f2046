/*
 * Cycles the selection forward through editors that are not iconified, wrapping to the first after
 * the last. It acts only when at least two such editors exist and one is selected.
 */
package com.obdelio.xmleditapp.app;

import java.beans.PropertyVetoException;

public class CycleNextAction extends AppAction {
    public CycleNextAction(App app) {
	super(app);
    }

    public void doIt() {
	Editor[] editors = app.getEditors();

	// Stays -1 when no visible editor is selected, which makes doIt do nothing; with several
	// selected, the last index wins.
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

	// Example: [A selected, B iconified, C] brings C to front; [A, B iconified, C selected] wraps
	// to A.
	if (count > 1 && current >= 0) {
	    // To next.

	    for (int i = current + 1; i < editors.length; ++i) {
		Editor editor = editors[i];

		if (!editor.isIcon()) {
		    editor.toFront();
		    // A vetoed selection is ignored, but the editor has already been raised and the method
		    // still returns.
		    try {
			editor.setSelected(true);
		    } catch (PropertyVetoException ex) {
		    }

		    return;
		}
	    }

	    for (int i = 0; i < current; ++i) {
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
