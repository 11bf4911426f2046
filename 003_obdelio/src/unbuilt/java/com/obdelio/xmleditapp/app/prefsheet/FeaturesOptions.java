/*
 * Lets the user turn each feature in FeatureList.ALL on or off, storing only the turned-off ones
 * as the "unselectedFeatures" string list. createPane builds one checkbox per feature in
 * FeatureList.ALL order, so featureToggles[i] always pairs with features[i] in fillPane and
 * validatePane. createPane must run before the other methods, because they all read
 * featureToggles. A hint at the top says changes take effect only after a restart.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.xmleditapp.app.FeatureList;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

/**
 * "Options=>Features" preference sheet.
 */
public class FeaturesOptions extends PreferencesSheet
{
    public FeaturesOptions()
    {
        super("features", Msg.msg("feat.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        // Create pane

        PreferencesSheetPane pane = new PreferencesSheetPane
            (new GridBagLayout());

        // Create a vertical box layout:
        // - top, restart warning label, centered
        // - left, one toggle button per feature

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.insets.left = 5;
        gbc.insets.right = 5;

        // The shared restart message may come wrapped in parentheses, but here it stands alone as
        // a heading, so a text such as "(Restart needed)" is shown as "Restart needed".
        String warning = Msg.msg("needAppRestart");
        if (warning.startsWith("(") && warning.endsWith(")")) {
            warning = warning.substring(1, warning.length()-1);
        }
        HintLabel warningLabel = new HintLabel(warning);

        gbc.gridx = gbc.gridy = 0;
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        gbc.anchor = GridBagConstraints.CENTER;
        pane.add(warningLabel, gbc);

        gbc.anchor = GridBagConstraints.WEST;

        String[] features = FeatureList.ALL;
        int nfeatures = features.length;

        featureToggles = new JCheckBox[nfeatures];
        for (int i = 0; i < nfeatures; ++i) {
            // Each feature's label comes from the message key "feat." plus its name. Its hint
            // comes from that key plus ".toolTip" and is placed below the label with a 25-pixel
            // left indent.
            String key = "feat." + features[i];

            featureToggles[i] = new JCheckBox(Msg.msg(key));

            gbc.gridy++;
            gbc.insets.top = 5;
            gbc.insets.bottom = 0;
            gbc.insets.left = 5;
            pane.add(featureToggles[i], gbc);

            key += ".toolTip";
            warningLabel = new HintLabel(Msg.msg(key));

            gbc.gridy++;
            gbc.insets.top = 0;
            gbc.insets.bottom = 5;
            gbc.insets.left = 25;
            gbc.gridy++;
            pane.add(warningLabel, gbc);
        }

        return pane;
    }

    //---------------------------------------------------------------------

    public void focusPane()
    {
        featureToggles[0].requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        String[] features = FeatureList.ALL;
        int nfeatures = features.length;

        // When the preference is absent, FeatureList.UNSELECTED is the default off list. A box is
        // checked unless its feature name appears in the list, so any feature not named there
        // shows as on.
        String[] unselected = prefs.getStrings("unselectedFeatures",
                                               FeatureList.UNSELECTED);

        for (int i = 0; i < nfeatures; ++i) {
            featureToggles[i].setSelected(
                !StringList.contains(unselected, features[i]));
        }
    }

    public boolean validatePane(Preferences prefs)
    {
        String[] features = FeatureList.ALL;
        int nfeatures = features.length;

        // The list is rebuilt from scratch from the unchecked boxes, in FeatureList.ALL order.
        // When every box is checked, an empty list is still written rather than leaving the old
        // value.
        String[] unselected = StringUtil.EMPTY_LIST;

        for (int i = 0; i < nfeatures; ++i) {
            // Collect unselected features.
            if (!featureToggles[i].isSelected()) {
                unselected = StringList.append(unselected, features[i]);
            }               
        }

        prefs.putStrings("unselectedFeatures", unselected);

        // Always accepts, since a set of checkboxes cannot hold an invalid value.
        return true;
    }

    //---------------------------------------------------------------------

    private JCheckBox[] featureToggles;
}
