/*
 * Stacks every non-iconified editor at the origin of its parent, each sized to fill the parent, in
 * an order that leaves the selected editor in front.
 */
package com.obdelio.xmleditapp.app;

import java.awt.Dimension;

public class StackAction extends AppAction
{
    public StackAction(App app)
    {
        super(app);
    }

    public void doIt()
    {
	Editor[] editors = app.getEditors();

	// Without a selected, non-iconified editor the last editor counts as active; with no editors
	// at all this is -1 and both loops do nothing.
	int lastActive = editors.length-1;
	for (int i = 0; i < editors.length; ++i) {
	    Editor editor = editors[i];
	    if (!editor.isIcon() && editor.isSelected()) {
		lastActive = i;
		break;
	    }
	}

	Dimension fullSize = null;

	// Stack so that the selected editor ends up in front.

	for (int i = lastActive+1; i < editors.length; ++i) {
	    Editor editor = editors[i];
	    if (!editor.isIcon()) {
		if (fullSize == null) {
		    fullSize = editor.getParent().getSize();
		}
		editor.toFront();
		editor.setBounds(0, 0, fullSize.width, fullSize.height);
	    }
	}

	// For example, with four editors and index 1 selected, editors come to the front in the order
	// 2, 3, 0, 1.
	for (int i = 0; i <= lastActive; ++i) {
	    Editor editor = editors[i];
	    if (!editor.isIcon()) {
		if (fullSize == null) {
		    fullSize = editor.getParent().getSize();
		}
		editor.toFront();
		editor.setBounds(0, 0, fullSize.width, fullSize.height);
	    }
	}
    }

    public void updateEnabled()
    {
	setEnabled(app.hasVisibleEditors());
    }
}
