/*
 * Lets the user switch inclusion processing on or off for the active customizable configuration.
 * init reads the "inclusionScheme" entry of the original configuration and keeps its entries in
 * originalEntries. It then shows a checkbox, and returns true only when the user confirms a state
 * different from the current one. exec then removes the entry or rebuilds it from originalEntries
 * and stores the configuration. originalEntries is state shared from init to exec, and cleanUp
 * clears it after either ends the action. prepareCommand and executeCommand do nothing.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmleditapp.app.CustomizableConfig;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class ToggleInclusionAction extends CustomizeConfigAction
    implements Command
{
    /**
     * Taken from the original configuration, not the customized one, so exec can restore entries
     * after they were removed; null when there is no "inclusionScheme" entry or after cleanUp.
     */
    private InclusionSchemeInfo.Entry[] originalEntries;

    protected boolean init()
    {
        CustomizableConfig cc = checkActiveCustomizableConfig();
        if(cc == null)
            return false;

        // Checked only when assertions are enabled.
        assert(cc.isRealized());

        Configuration originalConfig = cc.getOriginalConfig();
        boolean haveEntries = false, anyAnonymous = false;

        InclusionSchemeInfo isi =
            (InclusionSchemeInfo) originalConfig.get("inclusionScheme");
        if(isi != null) {
            originalEntries = isi.getEntries();
            haveEntries = (originalEntries.length > 0);

            for(InclusionSchemeInfo.Entry entry : originalEntries) {
                if(entry.name == null) {
                    anyAnonymous = true;
                    break;
                }
            }
        }

        boolean defaultSelected = false, enabled = false;

        // No entries: unchecked and disabled. Any unnamed entry: checked and disabled. All entries
        // named: enabled, and checked when the current configuration has schemes.
        if(haveEntries) {
            if(anyAnonymous) {
                // Have inclusion schemes. Cannot toggle.
                defaultSelected = true;
            } else {
                // Have inclusion schemes which can be toggled.
                enabled = true;
                // Reads the current customized configuration, so the checkbox shows the live
                // state.
                defaultSelected = hasInclusionSchemes(cc);
            }
        }

        Boolean selected = promptUser(defaultSelected, enabled);
        // Cancel, or OK on an unchanged box, ends the action. A disabled box cannot change, so
        // only the all-named case ever reaches exec.
        if(selected == null || selected.booleanValue() == defaultSelected) {
            cleanUp();
            return false;
        }

        return true;
    }

    private static boolean hasInclusionSchemes(Configuration config)
    {
        InclusionSchemeInfo isi =
            (InclusionSchemeInfo) config.get("inclusionScheme");
        // An entry with no XInclusion schemes counts as off.
        return (isi != null && isi.getXInclusionSchemes().length > 0);
    }

    private void cleanUp()
    {
        originalEntries = null;
    }

    private Boolean promptUser(boolean defaultSelected, boolean enabled)
    {
        JPanel panel = new JPanel(DialogUtil.pxBorderLayout(5, 5));
        
        String text = Msg.msg("TIA.toggleTransclusion");
        JCheckBox checkBox = new JCheckBox(text);
        checkBox.setSelected(defaultSelected);
        checkBox.setEnabled(enabled);

        panel.add(checkBox, BorderLayout.NORTH);

        HintLabel hintLabel = new HintLabel(Msg.msg("TIA.toggleTransclusionHint"));
        panel.add(hintLabel, BorderLayout.SOUTH);

        Component dialogAnchor = DialogUtil.getDialogAnchor(app.getHostComponent());

        int answer = JOptionPane.showConfirmDialog(dialogAnchor, 
            panel, DialogUtil.dialogTitle(text),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
            new IconResource(Alert.class, "question.png"));
        // Closing the dialog or pressing Cancel yields null.
        if(answer == JOptionPane.OK_OPTION)
            return (checkBox.isSelected())? Boolean.TRUE : Boolean.FALSE;
        else
            return null;
    }

    protected void exec()
    {
        CustomizableConfig cc = checkActiveCustomizableConfig();
        
        // exec flips the current state instead of reading the checkbox; since init proceeds only
        // when the answer differs from that state, the flip matches the user's choice.
        if(hasInclusionSchemes(cc))
            cc.remove("inclusionScheme");
        else
            cc.replace(new InclusionSchemeInfo(originalEntries));
        
        app.storeCustomizedConfiguration(cc);

        cleanUp();
    }

    // "Command" interface ////////////////////////////////////////////////////

    public boolean prepareCommand(Gadget sender, String parameter, int x,
        int y)
    {
        // Returning false makes the command unavailable.
        return false;
    }

    public Object executeCommand(Gadget sender, String parameter, int x,
        int y)
    {
        return null;
    }
}
