/*
 * Shows the shared SearchReplacePane as the form of a dialog. open makes the pane's find button
 * the default button, positions the dialog relative to its anchor and puts focus on the name
 * toggle. close lets the pane finish before hiding and disposing the dialog.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;

import java.awt.Component;

/**
 * Search/replace tool.
 */
public final class SearchReplaceDialog extends DialogBase
    implements ToolPosition
{
    private SearchReplacePane searchReplacePane;

    public SearchReplaceDialog(Component parent, String title, boolean help,
	SearchReplacePane searchReplacePane)
    {
	super(parent, title, true);
	this.searchReplacePane = searchReplacePane;

	// Button flags: close, plus help if requested.
	int buttons = 32;
	if (help) {
	    buttons |= 0x40;
	}

	initialize(parent, buttons);
    }

    protected Component createForm()
    {
	return searchReplacePane;
    }

    public SearchReplacePane getSearchReplacePane()
    {
	return searchReplacePane;
    }

    public void open(int position)
    {
	getRootPane().setDefaultButton(searchReplacePane.findButton);

	// Packs first so the final size is known before the dialog is positioned.
	pack();
	Tool.setRelativeLocation(this, dialogAnchor, position);
	searchReplacePane.searchNameToggle.requestFocus();
	setVisible(true);
    }

    public void close()
    {
	// The pane outlives the dialog, because SearchReplace reuses it, so it is finished here before
	// the dialog is disposed.
	searchReplacePane.finish();

	setVisible(false);
	dispose();
    }
}
