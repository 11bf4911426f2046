/*
 * A dialog that wraps a PrefixPreferencesEditor and reports whether the user changed anything. It
 * listens to its own editor. edit loads the preferences, makes the editor's apply button the
 * default, focuses the table and shows the dialog, then returns the modified flag once
 * setVisible(true) returns. prefixPreferencesEdited sets that flag for any editor event other than
 * CANCELED.
 */
package com.obdelio.xmledit.cmd.namespace;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.xml.name.PrefixPreferences;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;

/**
 * A dialog box containing a {@link PrefixPreferencesEditor}.
 * Allows one to edit a set of prefix preferences.
 */
public class PrefixPreferencesDialog extends DialogBase
    implements PrefixPreferencesEditorListener
{
    private PrefixPreferencesEditor editor;
    /**
     * Reset by edit before the dialog is shown, and read after setVisible returns.
     */
    private boolean modified;

    public PrefixPreferencesDialog(Component dialogAnchor, String title) {
	this(dialogAnchor, title, false, new PrefixPreferencesEditor());
    }

    public PrefixPreferencesDialog(Component dialogAnchor, String title, 
				   boolean hasHelp) {
	this(dialogAnchor, title, hasHelp, new PrefixPreferencesEditor());
    }

    public PrefixPreferencesDialog(Component dialogAnchor, String title, 
				   boolean hasHelp,
				   PrefixPreferencesEditor editor) {
	super(dialogAnchor, title, true);
	this.editor = editor;
	// The editor may be shared, as in DeclareNamespace, so the caller must remove this listener
	// once the dialog is finished.
	editor.addPrefixPreferencesEditorListener(this);

	// Button flags passed to DialogBase.initialize.
	int buttons = 47;
	if (hasHelp) {
	    buttons |= 0x40;
	}

	initialize(dialogAnchor, buttons);
    }

    protected Component createForm() {
	return editor;
    }

    public PrefixPreferencesEditor getEditor() {
	return editor;
    }

    public boolean edit(PrefixPreferences pref) {
	editor.setPrefixPreferences(pref);
	getRootPane().setDefaultButton((JButton) editor.getComponentById(
		PrefixPreferencesEditor.ComponentId.APPLY_BUTTON));

        pack();
        setLocationRelativeTo(dialogAnchor);

	((JTable) editor.getComponentById(
		PrefixPreferencesEditor.ComponentId.TABLE)).requestFocus();
	// Cleared just before showing, so only events from this showing count.
	modified = false;
	this.setVisible(true);

	return modified;
    }

    public void close() {
	// Hides the dialog and then releases its window resources.
	setVisible(false);
	dispose();
    }

    // PrefixPreferencesEditorListener
    // --------------------------------------------------------------------

    public void prefixPreferencesEdited(PrefixPreferencesEditorEvent event) {
	if (event.type != PrefixPreferencesEditorEvent.Type.CANCELED) {
	    modified = true;
	}
    }
}
