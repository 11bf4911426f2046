/*
 * Lets the user switch the inclusion schemes of the active configuration off or on through a
 * single checkbox dialog. init loads the original configuration, records its inclusion scheme
 * entries in originalEntries, chooses the checkbox's initial state and whether it can be changed,
 * and returns true only if the user confirmed a different state. exec then removes or restores the
 * scheme in the active configuration and mirrors the change into the custom configuration, which
 * it stores. Every false return of init and the end of exec clear originalEntries, so exec depends
 * on a successful init just before it.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class ToggleInclusionAction extends CustomizeConfigAction
    implements Command
{
    protected boolean init()
    {
        Configuration original;
        try {
            // A failed load shows the reason and aborts before anything has been changed.
            original = loadOriginalConfiguration();
        } catch(IOException e) {
            Alert.showError(app.getDialogParent(), ThrowableUtil.reason(e));
            cleanUp();
            return false;
        }

        // originalFound means at least one entry exists, originalNamed means every entry has a
        // name; an empty entry array gives found false and named true, which is treated as not
        // found.
        boolean originalFound = false;
        boolean originalNamed = false;
        InclusionSchemeInfo original2 = (InclusionSchemeInfo)
            original.get("inclusionScheme");

        if(original2 != null) {
            originalEntries = original2.getEntries();
            originalFound = originalEntries.length > 0;
            originalNamed = true;
            for(InclusionSchemeInfo.Entry e : originalEntries) {
                if(e.name == null) {
                    originalNamed = false;
                    break;
                }
            }
        }

        boolean off = false;
        boolean enabled = false;
        // Three cases: all entries named gives an editable checkbox, checked when the active
        // configuration currently has X inclusion schemes; some entry unnamed gives a checked,
        // disabled box; no entries gives an unchecked, disabled box.
        if(originalFound) {
            if(originalNamed) {
                // The user cannot access 
                // "Configuration>Merged Configuration>Inclusion Schemes" 
                // to turn OFF an inclusion scheme. 
                // Let it turn OFF/ON from this dialog.
                
                Configuration active = checkActiveConfiguration();
                if(active == null) {
                    cleanUp();
                    return false;
                }
                
                off = hasInclusionSchemes(active);
                enabled = true;
            } else {
                off = true;
                enabled = false;
            }
        } else {
            off = false;
            enabled = false;
        }

        Boolean answer = promptUser(off, enabled);
        // Cancel (null) or an unchanged state returns false; a disabled checkbox keeps its initial
        // state, so in practice only the all-named case can return true.
        if(answer == null || answer.booleanValue() == off) {
            cleanUp();
            return false;
        } else {
            // Yes, at least toggle state.

            return true;
        }
    }

    private static boolean hasInclusionSchemes(Configuration config)
    {
        // Counts getXInclusionSchemes rather than getEntries; a configuration without an
        // inclusionScheme element counts as having none.
        InclusionSchemeInfo info = (InclusionSchemeInfo)
            config.get("inclusionScheme");
        
        return info != null && info.getXInclusionSchemes().length > 0;
    }

    private void cleanUp()
    {
        originalEntries = null;
    }

    private Boolean promptUser(boolean off, boolean enabled)
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        String message = Msg.msg("TIA.toggleTransclusion");
        JCheckBox toggle = new JCheckBox(message);
        toggle.setSelected(off);
        toggle.setEnabled(enabled);

        panel.add(toggle, BorderLayout.NORTH);

        JComponent hint = new HintLabel(Msg.msg("TIA.toggleTransclusionHint"));
        panel.add(hint, BorderLayout.SOUTH);

        // On OK the checkbox state is returned as TRUE or FALSE; any other choice, including
        // closing the dialog, gives null.
        if(JOptionPane.showConfirmDialog(app.getDialogParent(), panel, 
                                         DialogUtil.dialogTitle(message),
                                         JOptionPane.OK_CANCEL_OPTION) == 
           JOptionPane.OK_OPTION) {
            // Yes, return toggle's new state.

            return toggle.isSelected() ? Boolean.TRUE : Boolean.FALSE;
        } else {
            return null;
        }
    }

    protected void exec()
    {
        // The active configuration is read again here, and its current schemes decide the
        // direction of the toggle.
        Configuration config = checkActiveConfiguration();

        boolean off = hasInclusionSchemes(config);        
        String activity, statusMessage, errorMessageId;
        if(off) {
            activity = Msg.msg("TIA.turningOff");
            statusMessage = Msg.msg("TIA.turnedOff");
            errorMessageId = "TIA.notTurnedOff";
        } else {
            activity = Msg.msg("TIA.turningOn");
            statusMessage = Msg.msg("TIA.turnedOn");
            errorMessageId = "TIA.notTurnedOn";
        }
            
        app.showStatus(activity);

        // Turning on rebuilds the scheme from the entries that init recorded, replacing whatever
        // inclusionScheme element is there.
        if(off) {
            config.remove("inclusionScheme");
        } else {
            config.replace(new InclusionSchemeInfo(originalEntries));
        }

        // Reflect this change in the custom configuration.
        
        try {
            Configuration custom = loadCustomConfiguration();
            // The custom configuration receives each original entry name paired with null when
            // turning off, e.g. entries A and B become (A, null) and (B, null); turning on removes
            // the custom inclusionScheme element instead.
            if(off) {
                int n = originalEntries.length;

                InclusionSchemeInfo.Entry[] entries2 = 
                    new InclusionSchemeInfo.Entry[n];
                for(int i = 0; i < n; ++i) {
                    InclusionSchemeInfo.Entry e = originalEntries[i];
                    entries2[i] = new InclusionSchemeInfo.Entry(e.name, null);
                }

                custom.replace(new InclusionSchemeInfo(entries2));
            } else {
                custom.remove("inclusionScheme");
            }
            
            storeCustomConfiguration(custom);

            app.showStatus(statusMessage);
        } catch(IOException e) {
            app.showStatus("");
            Alert.showError(app.getDialogParent(), 
                Msg.msg(errorMessageId, ThrowableUtil.reason(e)));
        }

        cleanUp();
    }

    /**
     * Both Command methods are stubs: prepareCommand refuses every command and executeCommand
     * returns null.
     */
    public boolean prepareCommand(Gadget gadget, String command, 
                                  int arg1, int arg2)
    {
        return false;
    }

    public Object executeCommand(Gadget gadget, String command, 
                                 int arg1, int arg2)
    {
        return null;
    }

    // Inclusion scheme entries found in the original configuration, if any.

    private InclusionSchemeInfo.Entry[] originalEntries;
}
