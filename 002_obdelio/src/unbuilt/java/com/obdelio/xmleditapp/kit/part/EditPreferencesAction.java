/*
 * Opens a dialog for editing the app's preferences and pushes each edit back to the sheet it
 * affects. The first exec call builds the dialog, sizes its editor from the label font and
 * registers every sheet the app reports, indexing them by name in nameToSheet; later calls reuse
 * all of this. Each exec flushes the app's preferences before handing them to the dialog. This
 * object also listens for changes and applies each changed sheet on the event thread, after the
 * listener call has returned.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesChangeEvent;
import com.obdelio.guiutil.PreferencesChangeListener;
import com.obdelio.guiutil.PreferencesEditor;
import com.obdelio.guiutil.PreferencesEditorDialog;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
 * An {@link com.obdelio.xmleditapp.kit.AppAction} which edits all the
 * preferences currently known to a {@link com.obdelio.xmleditapp.kit.App}.
 */
public class EditPreferencesAction extends LengthyAction
    implements PreferencesChangeListener
{
    private PreferencesEditorDialog optionsDialog;
    /**
     * Maps a sheet's name to the sheet, filled once in exec and read by the deferred task in
     * preferencesChange.
     */
    private HashMap<String,PreferencesSheet> nameToSheet;
    
    protected boolean init()
    {
        return true;
    }
    
    protected void exec()
    {
        // The dialog, the listener registration and the sheet map are built only on the first call
        // and kept for every later call.
        if (optionsDialog == null) {
            String title = getDialogTitle();
            optionsDialog = new PreferencesEditorDialog(
                app.getDialogParent(), title, true);
            PreferencesEditor preferencesEditor = 
                optionsDialog.getPreferencesEditor();
            preferencesEditor.addPreferencesChangeListener(this);
            
            // Preferred size of the preferences dialog box, derived from
            // the label font and capped at 750x550.
            FontMetrics fm = optionsDialog.getContentPane().getFontMetrics(
                                                MultiLineJLabel.getLabelFont()); 
            // For example, with 'x' 7 pixels wide and a 16-pixel line height, the width is
            // min(750, 770) = 750 and the height is min(550, 480) = 480.
            int charWidth = fm.charWidth('x');
            int charHeight = fm.getHeight(); 
            preferencesEditor.setPreferredSize(
                new Dimension(Math.min(750, 110*charWidth), 
                              Math.min(550, 30*charHeight)));
            
            // ---
            
            nameToSheet = new HashMap<String,PreferencesSheet>();
            
            App.PreferencesSheetInfo[] sheetsInfo = 
                app.getPreferencesSheetInfo();
            for (int i = 0; i < sheetsInfo.length; ++i) {
                App.PreferencesSheetInfo sheetInfo = sheetsInfo[i];
                
                PreferencesSheet sheet = sheetInfo.getPreferencesSheet(); 
                
                preferencesEditor.addSheet(sheet, sheetInfo.getParentName());
                // Keyed by sheet name so a change's sheetName finds its sheet; a second sheet with
                // the same name replaces the first in the map.
                nameToSheet.put(sheet.getName(), sheet);
            }
        }

        // Flushed first so the preferences given to the dialog carry the current state of every
        // part.
        app.flushPreferences();
        optionsDialog.edit(app.getPreferences());
    }

    /**
     * Leaves the enabled state as it is; nothing in this action ever disables it.
     */
    public void updateEnabled()
    {
    }

    // PreferencesChangeListener:

    public void preferencesChange(final PreferencesChangeEvent event)
    {
        // The change list is read after merging, and prefs and changes are held in finals for the
        // deferred task.
        event.mergeChanges();
        final Preferences prefs = event.getEditedPreferences();
        final PreferencesChangeEvent.Change[] changes = event.getChanges();
        
        // Note: we *are out* of the above preferencesChange() call.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                app.showStatus(Msg.msg("applyingChanges"), false);
                app.waitCursor(true);
                
                // Makes one applyPreferences call per change entry, on the sheet that entry names,
                // between the wait cursor being shown and cleared.
                for (int i = 0; i < changes.length; ++i) {
                    PreferencesChangeEvent.Change change = changes[i];
                    PreferencesSheet sheet = nameToSheet.get(change.sheetName);
                    sheet.applyPreferences(prefs);
                }
        
                app.waitCursor(false);
                app.showStatus("", true);
            }
        });
    }
}
