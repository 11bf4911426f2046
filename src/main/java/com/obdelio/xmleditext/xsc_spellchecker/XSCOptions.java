/*
 * Preference sheet that shows one check box per spell-checker option and moves their states
 * between the Preferences store and the factory. OPTION_NAMES and OPTION_DEFAULT_VALUES are
 * parallel arrays, indexed together with the options boxes; each name serves as both the
 * preference key and the message id for its label. createPane must run first, because it fills
 * options, which the other pane methods index.
 */
package com.obdelio.xmleditext.xsc_spellchecker;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

public final class XSCOptions extends PreferencesSheet {
    public final XSCFactory factory;

    // ---------------------------------------------------------------------
    // Spell Checker options
    // ---------------------------------------------------------------------

    private JCheckBox[] options;

    private static final String[] OPTION_NAMES = {
        "xsc.ignoreCase",
        "xsc.ignoreMixedCase",
        "xsc.ignoreDigits",
        "xsc.ignoreURL",
        "xsc.ignoreDuplicates",
        "xsc.checkPunctuation",
        "xsc.allowCompound",
        "xsc.allowPrefixes",
        "xsc.allowFileExtensions",
        "xsc.maxSuggestionForce"
    };

    /**
     * Must stay the same length as OPTION_NAMES and match the defaults used by
     * XSCFactory.applyPreferences.
     */
    private static final boolean[] OPTION_DEFAULT_VALUES = {
        false,
        true,
        true,
        true,
        false,
        false,
        true,
        true,
        true,
        false
    };

    public XSCOptions(XSCFactory factory) {
        super("xsc", factory.getName());
        this.factory = factory;

        options = new JCheckBox[OPTION_NAMES.length];
    }

    @Override    
    protected PreferencesSheetPane createPane() {
        // Zero rows means as many rows as needed in a single column: one check box per line, with
        // 5-pixel gaps.
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridLayout(0, 1, 5, 5));
        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        for (int i = 0; i < OPTION_NAMES.length; ++i) {
            JCheckBox cb = new JCheckBox(Msg.msg(OPTION_NAMES[i]));
            options[i] = cb;
            pane.add(cb);
        }

        return pane;
    }

    @Override    
    public void focusPane() {
        // Focuses the first box; before createPane runs, this entry is null.
        options[0].requestFocus();
    }

    @Override    
    public void fillPane(Preferences prefs) {
        for (int i = 0; i < OPTION_NAMES.length; ++i) {
            options[i].setSelected(prefs.getBoolean(OPTION_NAMES[i],
                                                    OPTION_DEFAULT_VALUES[i]));
        }
    }    

    @Override    
    public boolean validatePane(Preferences prefs) {
        for (int i = 0; i < OPTION_NAMES.length; ++i) {
            // Writes every option, changed or not; nothing is rejected, so the method always
            // returns true.
            prefs.putBoolean(OPTION_NAMES[i], options[i].isSelected());
        }

        return true;
    }

    @Override    
    public void applyPreferences(Preferences prefs) {
        factory.applyPreferences(prefs);
    }
}
