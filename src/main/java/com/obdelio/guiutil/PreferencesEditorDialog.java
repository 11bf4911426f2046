package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import java.awt.Component;
import java.awt.Dimension;

/**
   A generic dialog for editing user preferences.

   @see PreferencesEditor
   @see PreferencesChangeListener
*/
public class PreferencesEditorDialog extends DialogBase {
    private PreferencesEditor editor;

    /**
       Instantiates a modal dialog with no extra buttons.
    */
    public PreferencesEditorDialog(Component parent, String title) {
	this(parent, title, false);
    }

    /**
       Instantiates a modal dialog with or without extra buttons.
    */
    public PreferencesEditorDialog(Component parent, String title,
				   boolean extra) {
	// Each dialog gets its own editor unless one is passed to the four-argument constructor.
	this(parent, title, extra, new PreferencesEditor());
    }

    /**
       Instantiates a modal dialog with or without extra buttons.
    */
    public PreferencesEditorDialog(Component parent, String title,
				   boolean extra, PreferencesEditor editor) {
	super(parent, title, true);

	this.editor = editor;

	// Standard dialog buttons, plus the extra button if requested.
	int buttonTags = 31;
	if (extra) {
	    buttonTags |= 0x40;
	}

	initialize(parent, buttonTags);
    }

    protected Component createForm() {
	return editor;
    }

    /**
       Returns the main component of this dialog.
    */
    public PreferencesEditor getPreferencesEditor() {
	return editor;
    }

    /**
       Pops up this dialog.

       @param preferences The preferences to be edited.
    */
    public void edit(Preferences preferences) {
	// Filling and selecting before pack lets pack size the dialog to the expanded tree and the
	// selected pane.
	editor.edit(preferences);

        getRootPane().setDefaultButton(dialogButtons[0]); // OK
        pack();

        setLocationRelativeTo(dialogAnchor);

        PreferencesSheet sheet = editor.getSelectedSheet();
        if (sheet != null) {
            // Focus goes to the selected sheet's first field before the dialog appears.
            sheet.focusPane();
        }

        setVisible(true);
    }

    public void ok() {
	// A false result means a sheet failed validation, so the dialog stays open for the user to
	// correct the input.
	if (!editor.commit()) {
	    // Do not close.
	    return;
	}

	// The dialog is hidden only after a successful commit, so listeners have already been
	// notified.
	setHidden();
    }

    public void cancel() {
	// Cancel commits nothing. Pane contents are refilled from the preferences on the next edit.
	setHidden();
    }

    private void setHidden() {
	// Save size.
        Dimension size = editor.getSize();

	// Hide and delete this dialog.
	setVisible(false);
	// The size is read before hiding and set as the preferred size afterwards, so the next pack
	// reopens the dialog at the size the user left it.
	dispose();

	// Keep the size as the editor's preferred size.
        editor.setPreferredSize(size);
    }
}
