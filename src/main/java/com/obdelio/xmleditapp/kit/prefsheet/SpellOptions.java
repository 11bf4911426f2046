/*
 * Presents and persists spell-checking options: a list of boolean flags and, outside the
 * restricted edition, a three-way choice of when to spell-check after a document opens. Two
 * parallel arrays of key names and defaults drive the flag checkboxes. The same index links a
 * checkbox, its preference key, its message key and its default. createPane builds the controls
 * before fillPane loads them and validatePane stores them, and applyPreferences then asks an
 * application part to reread the values.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SpellOptions extends AppPreferencesSheet {
    
    /**
     * Sized from OPTION_NAMES, which is initialized before any instance field, so there is one
     * slot per option name; the slots stay null until createPane fills them.
     */
    private JCheckBox[] options = new JCheckBox[OPTION_NAMES.length];

    private JRadioButton autoSpellCheckNever;
    private JRadioButton autoSpellCheckAlways;
    private JRadioButton autoSpellCheckSeeConfig;
    private ButtonGroup autoSpellCheckGroup;

    /**
     * Each name serves both as the preference key and, prefixed with "spell.", as the message key;
     * adding a name needs a matching entry in OPTION_DEFAULT_VALUES at the same index.
     */
    static private final String[] OPTION_NAMES = {
        "ignoreCase",
        "ignoreMixedCase",
        "ignoreDigits",
        "ignoreURL",
        "ignoreDuplicates",
        "checkPunctuation",
        "allowCompound",
        "allowPrefixes",
        "allowFileExtensions",
        "maxSuggestionForce"
    };

    /**
     * Defaults used by fillPane when a key is missing, indexed like OPTION_NAMES.
     */
    static private final boolean[] OPTION_DEFAULT_VALUES = {
        false,
        false,
        true,
        true,
        false,
        false,
        true,
        true,
        true,
        false
    };

    public SpellOptions()
    {
        super("spell", Msg.msg("spell.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new BorderLayout(20, 20));
        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(
            BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), 
                Msg.msg("spell.generalOptions")));
        // General options take the center and the auto spell-check panel takes the south, with
        // 20-pixel gaps between regions.
        pane.add(panel, BorderLayout.CENTER);

        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.insets.top = 5;
        gbc1.insets.left = 5;
        gbc1.insets.right = 5;
        gbc1.anchor = GridBagConstraints.WEST;
        gbc1.fill = GridBagConstraints.NONE;
        gbc1.weightx = 1.0d;

        gbc1.gridx = 0;
        gbc1.gridy = 0;

        for (int i = 0; i <= OPTION_NAMES.length - 1; ++i) {
            options[i] = new JCheckBox(Msg.msg("spell." + OPTION_NAMES[i]));
            // Only the last checkbox gets a bottom margin of 5.
            gbc1.insets.bottom = (i == OPTION_NAMES.length - 1) ? 5 : 0;
            panel.add(options[i], gbc1);
            ++gbc1.gridy;
        }

        // The radio buttons and their group exist only outside the restricted edition; every later
        // use is guarded by the same flag, because the buttons stay null otherwise.
        if (! Edition.IS_RESTRICTED_EDITION) { 
            panel = new JPanel(new GridBagLayout());
            panel.setBorder(
                BorderFactory.createTitledBorder(
                    BorderFactory.createEtchedBorder(), 
                    Msg.msg("spell.autoSpellCheck")));
            pane.add(panel, BorderLayout.SOUTH);
    
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.insets.top = 5;
            gbc2.insets.left = 5;
            gbc2.insets.right = 5;
            gbc2.anchor = GridBagConstraints.WEST;
            gbc2.fill = GridBagConstraints.NONE;
            gbc2.weightx = 1.0d;

            JLabel label = new JLabel(Msg.msg("spell.afterDocOpen"));
            gbc2.gridx = 0;
            gbc2.gridy = 0;
            panel.add(label, gbc2);

            autoSpellCheckNever = new JRadioButton(Msg.msg("spell.autoSpellCheckNever"));
            ++gbc2.gridy;
            gbc2.insets.left = 15;
            panel.add(autoSpellCheckNever, gbc2);

            autoSpellCheckAlways = new JRadioButton(Msg.msg("spell.autoSpellCheckAlways"));
            ++gbc2.gridy;
            panel.add(autoSpellCheckAlways, gbc2);

            autoSpellCheckSeeConfig = new JRadioButton(Msg.msg("spell.autoSpellCheckSeeConfig"));
            ++gbc2.gridy;
            gbc2.insets.bottom = 5;
            panel.add(autoSpellCheckSeeConfig, gbc2);

            // Grouping makes the three buttons mutually exclusive.
            autoSpellCheckGroup = new ButtonGroup();
            autoSpellCheckGroup.add(autoSpellCheckNever);
            autoSpellCheckGroup.add(autoSpellCheckAlways);
            autoSpellCheckGroup.add(autoSpellCheckSeeConfig);
        }

        return pane;
    }

    public void focusPane()
    {
        options[0].requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        for (int i = 0; i <= OPTION_NAMES.length - 1; ++i) {
            options[i].setSelected(
                prefs.getBoolean(OPTION_NAMES[i], OPTION_DEFAULT_VALUES[i]));
        }

        if (! Edition.IS_RESTRICTED_EDITION) {
            // Any value other than "never" or "always", including a missing key, selects the
            // see-configuration button.
            String autoSpellCheck = prefs.getString("autoSpellCheck", "seeConfig");

            if ("never".equals(autoSpellCheck)) {
                autoSpellCheckNever.setSelected(true);
            } else if ("always".equals(autoSpellCheck)) {
                autoSpellCheckAlways.setSelected(true);
            } else {
                autoSpellCheckSeeConfig.setSelected(true);
            }
        }
    }

    public boolean validatePane(Preferences prefs)
    {
        for (int i = 0; i <= OPTION_NAMES.length - 1; ++i) {
            prefs.putBoolean(OPTION_NAMES[i], options[i].isSelected());
        }

        if (! Edition.IS_RESTRICTED_EDITION) {
            String autoSpellCheck;

            // If no button is selected, the value falls through to "seeConfig"; after fillPane,
            // one button is always selected.
            if (autoSpellCheckNever.isSelected()) {
                autoSpellCheck = "never";
            } else if (autoSpellCheckAlways.isSelected()) {
                autoSpellCheck = "always";
            } else {
                autoSpellCheck = "seeConfig";
            }
    
            prefs.putString("autoSpellCheck", autoSpellCheck);
        }

        return true;
    }

    public void applyPreferences(Preferences prefs)
    {
        // Asks the part named "spellOptionsPart" to reapply, and does nothing when the application
        // has no such part.
        AppPart optionsPart = app.getPart("spellOptionsPart");
        
        if (optionsPart != null) {
            optionsPart.applyPreferences();
        }
    }
}
