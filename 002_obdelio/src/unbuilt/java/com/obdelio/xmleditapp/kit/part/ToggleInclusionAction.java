/*
 * Lets the user switch inclusion schemes on or off in the active configuration and records the
 * choice in the customized configuration. init reads the non-customized configuration to get the
 * original inclusion entries and works out the current on/off state. It then asks the user through
 * a one-checkbox dialog and returns true only when the user confirms a changed state. exec then
 * flips the state using the entries init kept in originalEntries, so init must run first; both
 * paths end by calling cleanUp to drop those entries.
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ToggleInclusionAction extends CustomizeConfigAction
    implements Command {
    /**
     * Inclusion entries from the non-customized configuration, set by init and read by exec; null
     * outside an init/exec cycle.
     */
    private InclusionSchemeInfo.Entry []originalEntries;

    @Override
    protected boolean init() {
        // Load the original configuration (non-customized).

        Configuration config;
        try {
            // The original configuration is the only source of the full entries; without it
            // nothing could be restored later, so the action stops here.
            config = loadOriginalConfiguration();
        } catch (IOException e) {
            Alert.showError(app.getDialogParent(), ThrowableUtil.reason(e));
            cleanUp();
            return false;
        }

        // Get original InclusionSchemeInfo Entry's.

        boolean hasOriginalEntries = false, hasNames = true;

        InclusionSchemeInfo info = (InclusionSchemeInfo)
            config.get("inclusionScheme");

        if (info != null) {
            originalEntries = info.getEntries();
	    hasOriginalEntries = originalEntries.length > 0;

	    // exec writes entries into the customized configuration by name only, so a single unnamed
	    // entry leaves the checkbox disabled.
	    for (InclusionSchemeInfo.Entry entry : originalEntries) {
                if (entry.name == null) {
	            hasNames = false;
                    break;
                }
            }
        }

        // Get current state (current configuration).

        boolean checked = false;
        boolean enabled = false;

        // The checkbox is enabled only when original entries exist and all of them have names;
        // with no entries it shows unchecked and disabled, with an unnamed entry checked and
        // disabled.
        if (hasOriginalEntries) {
            if (hasNames) {
                config = getActiveConfiguration();
                if (config == null) {
                    cleanUp();
                    return false;
                }

                enabled = true;
                // On means the active configuration currently holds at least one inclusion scheme.
                checked = hasInclusionSchemes(config);
            } else {
                checked = true;
            }
        }

        // Prompt user.

        Boolean newChecked = promptUser(checked, enabled);
	// Cancel, or OK with the same state, leaves nothing to do; since a disabled box cannot be
	// changed, init can only return true from the enabled case.
	if (newChecked == null || newChecked.booleanValue() == checked) {
            cleanUp();
	    return false;
	}

        return true;
    }

    /**
     * A missing inclusion scheme info counts as off, as does one with no schemes.
     */
    private static boolean hasInclusionSchemes(Configuration config) {
        InclusionSchemeInfo info = (InclusionSchemeInfo)
            config.get("inclusionScheme");

        return info != null && 
            info.getXInclusionSchemes().length > 0;
    }

    private void cleanUp() {
        originalEntries = null;
    }

    /**
     * Shows an OK/Cancel dialog with the checkbox above a hint; returns the checkbox state on OK
     * and null on cancel or close.
     */
    private Boolean promptUser(boolean selected, boolean enabled) {
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        String text = Msg.msg("TIA.toggleTransclusion");
        JCheckBox checkBox = new JCheckBox(text);
	checkBox.setSelected(selected);
	checkBox.setEnabled(enabled);
        panel.add(checkBox, BorderLayout.NORTH);

        panel.add(new HintLabel(Msg.msg("TIA.toggleTransclusionHint")),
                  BorderLayout.SOUTH);

        int option = JOptionPane.showConfirmDialog(
            app.getDialogParent(), panel, DialogUtil.dialogTitle(text), 
	    JOptionPane.OK_CANCEL_OPTION);

	return (option == JOptionPane.OK_OPTION) ? 
	    (checkBox.isSelected() ? Boolean.TRUE : Boolean.FALSE) : null;
    }

    @Override
    protected void exec() {
        // The direction is decided again from the active configuration, not from the dialog:
        // schemes present means turn off, otherwise turn on.
        Configuration config = getActiveConfiguration();
        boolean hasInclusionSchemes = hasInclusionSchemes(config);
        String status, statusOk, statusError;

        if (hasInclusionSchemes) {
            status = Msg.msg("TIA.turningOff");
            statusOk = Msg.msg("TIA.turnedOff");
            // Kept as a message key rather than a text because it is formatted later together with
            // the failure reason.
            statusError = "TIA.notTurnedOff";
        } else {
            status = Msg.msg("TIA.turningOn");
            statusOk = Msg.msg("TIA.turnedOn");
            statusError = "TIA.notTurnedOn";
        }

        app.showStatus(status);

        // Update current configuration.

        if (hasInclusionSchemes) {
            // The active configuration is changed in memory first, and this change is not undone
            // if writing the customized configuration below fails.
            config.remove("inclusionScheme");
	} else {
            // Turning on restores the full entries read from the original configuration in init.
            config.replace(new InclusionSchemeInfo(originalEntries));
        }
	
        // Update customized configuration.

	try {
            config = loadCustomConfiguration();

            if (hasInclusionSchemes) {
                // Replace InclusionSchemeInfo Entry's with "partial"
                // InclusionSchemeInfo Entry's.

                int n = originalEntries.length;
                // Turning off stores one new entry per original entry, built from its name with
                // null as the second argument.
                InclusionSchemeInfo.Entry []partialEntries = 
                    new InclusionSchemeInfo.Entry[n];

                for (int i = 0; i < n; ++i) {
                    partialEntries[i] = new InclusionSchemeInfo.Entry(
                        originalEntries[i].name, null);
                }

                config.replace(new InclusionSchemeInfo(partialEntries));
            } else {
                // Turning on removes the inclusion scheme info from the customized configuration
                // altogether.
                config.remove("inclusionScheme");
            }

            storeCustomConfiguration(config);
            app.showStatus(statusOk);
        } catch (IOException e) {
            // On a write failure the status line is cleared and an error is shown, but the
            // in-memory change made above stays.
            app.showStatus("");
            Alert.showError(app.getDialogParent(),
                Msg.msg(statusError, ThrowableUtil.reason(e)));
        }

        // Reached on success and failure alike, so originalEntries never outlives one exec.
        cleanUp();
    }

    // Command ----------------------------------------------------

    @Override
    public boolean prepareCommand(Gadget gadget, String tag,
        int format, int direction) {
        // The Command side always reports that it cannot prepare a command, and executeCommand
        // returns null.
        return false;
    }

    @Override
    public Object executeCommand(Gadget gadget, String tag,
        int format, int direction) {
        return null;
    }
}
