/*
 * Opens a preferences dialog built from the app's preference sheets and applies the changes the
 * editor reports. exec builds the dialog on first use and fills nameToSheet; preferencesChange,
 * called by the editor, finds each changed sheet there by name.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.Preferences;
import com.obdelio.guiutil.PreferencesChangeEvent;
import com.obdelio.guiutil.PreferencesChangeListener;
import com.obdelio.guiutil.PreferencesEditor;
import com.obdelio.guiutil.PreferencesEditorDialog;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class EditOptionsAction extends LengthyAction
    implements PreferencesChangeListener {

    private PreferencesEditorDialog optionsDialog;
    private HashMap nameToSheet; // May be null.

    public EditOptionsAction() {
    }
    
    protected boolean init() {
        return true;
    }
    
    /**
     * Builds the dialog only on the first run and reuses it afterwards. The label loses a trailing
     * "..." before it is passed to the dialog, so "Options..." becomes "Options".
     * app.flushPreferences runs before every edit, not only the first one.
     */
    protected void exec() {
        if (optionsDialog == null) {
            String label = DialogUtil.buttonLabel(getLabel());
            if (label.endsWith("...")) {
                label = label.substring(0, label.length()-3);
            }
        
            optionsDialog = new PreferencesEditorDialog(app.getDialogParent(),
                                                        label, true);
            PreferencesEditor editor = optionsDialog.getPreferencesEditor();
            editor.addPreferencesChangeListener(this);

            // Fixed preferred size of the preferences editor.
            editor.setPreferredSize(new Dimension(750, 500));
            
            nameToSheet = new HashMap();
            
            App.PreferencesSheetInfo[] infos = app.getPreferencesSheetInfo();
            for (int i = 0; i < infos.length; ++i) {
                App.PreferencesSheetInfo info = infos[i];
                PreferencesSheet sheet = info.getPreferencesSheet();
                editor.addSheet(sheet, info.getParentName());

                nameToSheet.put(sheet.getName(), sheet);
            }
        }
        
        app.flushPreferences();

        optionsDialog.edit(app.getPreferences());
    }
    
    public void updateEnabled() {
    }
    
    // ---------------------------------------------------------------------
    // PreferencesChangeListener
    // ---------------------------------------------------------------------
    
    public void preferencesChange(PreferencesChangeEvent e) {
        // Merges the event's changes, then applies them on a later event-dispatch turn, with a
        // status message and a wait cursor around the work. Each change's sheet is looked up in
        // nameToSheet, which exec filled before the dialog was shown, so each sheet name must be
        // one that was added there.
        e.mergeChanges();

        final Preferences prefs = e.getEditedPreferences();
        final PreferencesChangeEvent.Change[] changes = e.getChanges();
        
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    app.showStatus(Msg.msg("applyingChanges"), false);
                    app.waitCursor(true);
                    
                    for (int i = 0; i < changes.length; ++i) {
                        PreferencesChangeEvent.Change change = changes[i];
                        
                        PreferencesSheet sheet = (PreferencesSheet)
                            nameToSheet.get(change.sheetName);
                        sheet.applyPreferences(prefs);
                    }
                    
                    app.waitCursor(false);
                    app.showStatus("", true);
                }
            });
    }
}
