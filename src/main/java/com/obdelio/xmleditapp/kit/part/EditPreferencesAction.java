/*
 * Opens a preferences dialog, building it on first use from the sheets the App lists. Later runs
 * reuse the same dialog and sheets. Each run calls app.flushPreferences and then passes
 * app.getPreferences() to the dialog. When the editor reports changes, every changed sheet is
 * found by its name and applies the edited preferences in a later event-dispatch task, with a
 * status message and a wait cursor around the work.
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

public final class EditPreferencesAction extends LengthyAction
    implements PreferencesChangeListener
{
    public EditPreferencesAction()
    {}

    /**
     * Both fields stay null until the first exec and then keep their values for later runs.
     */
    private PreferencesEditorDialog optionsDialog;
    /**
     * The map links sheet names to sheets so that change events can reach their sheets; a repeated
     * name keeps only the last sheet.
     */
    private HashMap<String, PreferencesSheet> nameToSheet;
    
    protected boolean init()
    {
        return true;
    }

    protected void exec()
    {
        // The dialog, the listener and the sheets are set up only once, so sheets added to the App
        // later never appear.
        if (optionsDialog == null) {
            String dialogTitle = getDialogTitle();
            optionsDialog =
                new PreferencesEditorDialog(app.getDialogParent(),
                                            dialogTitle,
                                            true);
            PreferencesEditor preferencesEditor =
                optionsDialog.getPreferencesEditor();
            preferencesEditor.addPreferencesChangeListener(this);
            
            // Size the editor after the label font.
            FontMetrics fontMetrics = optionsDialog.getContentPane().
                getFontMetrics(MultiLineJLabel.getLabelFont());
            
            // For example, a charWidth of 7 gives 805, capped to 750 wide, and a height of 16
            // gives 480, under the 550 cap.
            int charWidth = fontMetrics.charWidth('x');
            int height = fontMetrics.getHeight();
                
            preferencesEditor.setPreferredSize(
                new Dimension(Math.min(750, 115 * charWidth),
                              Math.min(550,  30 * height)));
            
            nameToSheet = new HashMap<String, PreferencesSheet>();
            
            for (App.PreferencesSheetInfo info :
                     app.getPreferencesSheetInfo()) {
                PreferencesSheet sheet = info.getPreferencesSheet();
                preferencesEditor.addSheet(sheet, info.getParentName());
                nameToSheet.put(sheet.getName(), sheet);
            }
        }
        
        // Preferences are flushed just before the dialog edits app.getPreferences().
        app.flushPreferences();
        optionsDialog.edit(app.getPreferences());
    }

    public void updateEnabled()
    {
        // Nothing.
    }

    /*
     * PreferencesChangeListener
     */

    public void preferencesChange(final PreferencesChangeEvent ev)
    {
        ev.mergeChanges();

        // These locals are final so the Runnable below can capture them after this method returns.
        final Preferences prefs = ev.getEditedPreferences();
        final PreferencesChangeEvent.Change[] changes = ev.getChanges();

        // Apply the changed sheets later, on the event dispatch thread.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    app.showStatus(Msg.msg("applyingChanges"), false);
                    app.waitCursor(true);

                    // Only the sheets named in the changes apply the edited preferences, each once
                    // per entry.
                    for (PreferencesChangeEvent.Change ch : changes) {
                        nameToSheet.get(ch.sheetName).
                            applyPreferences(prefs);
                    }

                    app.waitCursor(false);
                    app.showStatus("", true);
                }
            });
    }
}
