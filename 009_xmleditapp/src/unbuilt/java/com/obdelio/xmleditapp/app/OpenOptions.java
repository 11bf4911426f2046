/*
 * Options tab for settings that affect opening documents, shown as checkboxes bound to boolean
 * preference keys. fillTab loads each box from its key with a default, and validateTab writes
 * every box back under the same key. applyTab pushes the stored URL-chooser setting to the
 * matching toolbar toggle and asks the XML loader to reread its open preferences. Keys must match
 * between fillTab and validateTab for settings to round-trip.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.util.Preferences;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class OpenOptions extends OptionsTab
{
    public OpenOptions(OptionsDialog dialog)
    {
	super(dialog, new GridBagLayout());

        // GridBagLayout copies constraints on each add, so this one object is changed and reused
        // row by row.
        GridBagConstraints constraints1 = new GridBagConstraints();
        constraints1.insets.top = 5;
        constraints1.insets.bottom = 5;
        constraints1.insets.left = 5;
        constraints1.insets.right = 5;
        constraints1.anchor = GridBagConstraints.WEST;

        useURLChooser = new JCheckBox(
            Msg.msg("toggleUseURLChooser"));
        constraints1.gridx = 0;
        constraints1.gridy = 0;
        add(useURLChooser, constraints1);

	useURLChooserToSaveCopy = new JCheckBox(Msg.msg("opt.useURLChooserToSaveCopy"));
        constraints1.gridy += 1;
        constraints1.insets.top = 0;
        add(useURLChooserToSaveCopy, constraints1);

        JPanel noGrammar = new JPanel(new GridBagLayout());
        noGrammar.setBorder(new TitledBorder(
                                new EtchedBorder(),
                                Msg.msg("opt.noGrammar")));

        constraints1.gridy += 1;
        // The titled panel and the next two checkboxes all keep this 20-pixel top gap until the
        // inset is set back to 0 at the last row.
        constraints1.insets.top = 20;
        // Horizontal fill stretches the titled border across the column; it is reset to NONE for
        // the checkboxes that follow.
        constraints1.fill = GridBagConstraints.HORIZONTAL;
        add(noGrammar, constraints1);

        ignoreStyleSheetPI = new JCheckBox(Msg.msg("opt.ignoreStyleSheetPI"));
        constraints1.gridy += 1;
        constraints1.fill = GridBagConstraints.NONE;
        add(ignoreStyleSheetPI, constraints1);

        warnAboutLossOfPhysicalStructure = new JCheckBox(
            Msg.msg("opt.warnAboutLossOfPhysicalStructure"));
        constraints1.gridy += 1;
        add(warnAboutLossOfPhysicalStructure, constraints1);

        infoAboutReadOnlyInclusions = new JCheckBox(
            Msg.msg("opt.infoAboutReadOnlyInclusions"));
        constraints1.gridy += 1;
        constraints1.insets.top = 0;
        add(infoAboutReadOnlyInclusions, constraints1);

        // The panel's own rows use fresh constraints with weightx 1.0; the bottom inset of 5 added
        // on its second row leaves room above the border.
        constraints1 = new GridBagConstraints();
        constraints1.insets.top = 5;
        constraints1.insets.left = 5;
        constraints1.insets.right = 5;
        constraints1.anchor = GridBagConstraints.WEST;
        constraints1.fill = GridBagConstraints.NONE;
        constraints1.weightx = 1.0;

        guessIgnorableWhitespace = new JCheckBox(
            Msg.msg("opt.guessIgnorableWhitespace"));
        constraints1.gridx = 0;
        constraints1.gridy = 0;
        noGrammar.add(guessIgnorableWhitespace, constraints1);

        useHelperDocumentType = new JCheckBox(
            Msg.msg("opt.useHelperDocumentType"));
        constraints1.gridy += 1;
        constraints1.insets.bottom = 5;
        noGrammar.add(useHelperDocumentType, constraints1);
    }

    public void fillTab(Preferences prefs)
    {
        // Defaults apply when a key is absent: only useURLChooser and ignoreStyleSheetPI start
        // unchecked.
        useURLChooser.setSelected(
            prefs.getBoolean("useURLChooser", false));

	useURLChooserToSaveCopy.setSelected(
	    prefs.getBoolean("useURLChooserToSaveCopy", true));

        guessIgnorableWhitespace.setSelected(
            prefs.getBoolean("guessIgnorableWhitespace", true));

        useHelperDocumentType.setSelected(
            prefs.getBoolean("useHelperDocumentType", true));

        ignoreStyleSheetPI.setSelected(
            prefs.getBoolean("ignoreStyleSheetPI", false));
        warnAboutLossOfPhysicalStructure.setSelected(
            prefs.getBoolean("warnAboutLossOfPhysicalStructure", true));
        infoAboutReadOnlyInclusions.setSelected(
            prefs.getBoolean("infoAboutReadOnlyInclusions", true));
    }

    // Returns true if everything ok.
    public boolean validateTab(Preferences prefs)
    {
        prefs.putBoolean("useURLChooser",
            useURLChooser.isSelected());

        prefs.putBoolean("useURLChooserToSaveCopy",
	    useURLChooserToSaveCopy.isSelected());

        prefs.putBoolean("guessIgnorableWhitespace",
            guessIgnorableWhitespace.isSelected());

        prefs.putBoolean("useHelperDocumentType",
            useHelperDocumentType.isSelected());

        prefs.putBoolean("ignoreStyleSheetPI",
            ignoreStyleSheetPI.isSelected());
        prefs.putBoolean("warnAboutLossOfPhysicalStructure",
            warnAboutLossOfPhysicalStructure.isSelected());
        prefs.putBoolean("infoAboutReadOnlyInclusions",
            infoAboutReadOnlyInclusions.isSelected());

        return true;
    }

    public void applyTab(Preferences prefs)
    {
	// App.

        JToggleButton tg = null;

        // The toolbar is searched for the toggle button bound to the same action instance as
        // "toggleUseURLChooser"; the first match is updated, and with no such button only the
        // loader step runs.
        App app = getApp();
        AppAction action = app.getAction("toggleUseURLChooser");
        JToolBar toolbar = app.getToolBar();
        for (int i = 0, n = toolbar.getComponentCount(); i < n; ++i) {
            Component comp = toolbar.getComponent(i);
            if (comp instanceof JToggleButton) {
                JToggleButton comp2 = (JToggleButton) comp;
                if (comp2.getAction() == action) {
                    tg = comp2;
                    break;
                }
            }
        }

        if (tg != null) {
            // The toggle follows the stored preference, with the same false default as fillTab,
            // not the checkbox itself.
            tg.setSelected(
                prefs.getBoolean("useURLChooser", false));
        }

        // Apply to the XML loader.

        app.getXMLLoader().applyOpenPreferences();
    }

    private JCheckBox useURLChooser;
    private JCheckBox useURLChooserToSaveCopy;
    private JCheckBox guessIgnorableWhitespace;
    private JCheckBox useHelperDocumentType;
    private JCheckBox ignoreStyleSheetPI;
    private JCheckBox warnAboutLossOfPhysicalStructure;
    private JCheckBox infoAboutReadOnlyInclusions;
}
