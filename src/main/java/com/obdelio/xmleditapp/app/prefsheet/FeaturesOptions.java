/*
 * Builds a preferences sheet with a restart notice followed by one check box per entry of
 * FeatureList.ALL, each with a hint label below it. The stored form is the list of features the
 * user turned off, kept under "unselectedFeatures": fillPane checks every box whose feature is
 * absent from that list, and validatePane rebuilds the list from the unchecked boxes. createPane
 * must run before fillPane, validatePane and focusPane, because they index the featureToggles
 * array it creates.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.DialogUtil;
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

public class FeaturesOptions extends PreferencesSheet 
{
    /**
     * Parallel to FeatureList.ALL: index i of both arrays refers to the same feature.
     */
    private JCheckBox[] featureToggles;

    public FeaturesOptions()
    {
        super("features", Msg.msg("feat.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = 
            new PreferencesSheetPane(new GridBagLayout());

	GridBagConstraints c = new GridBagConstraints();
	c.insets.left = 5;
	c.insets.right = 5;

        String text = Msg.msg("needAppRestart");
        // Strip the enclosing parentheses, if any.
        {
            // Both ends must match: a text that starts with "(" but does not end with ")" is kept
            // whole.
            if (text.startsWith("(") && text.endsWith(")"))
                text = text.substring(1, text.length()-1);
        }

        HintLabel note = new HintLabel(text);

        c.gridx = 0;
	c.gridy = 0;
	c.insets.top = 5;
	c.insets.bottom = 5;
	c.anchor = GridBagConstraints.CENTER;
	pane.add(note, DialogUtil.px(c));

	// Only the notice is centered; every row added after it is left-aligned.
	c.anchor = GridBagConstraints.WEST;

        String[] allFeatures = FeatureList.ALL;
        int n = allFeatures.length;
        featureToggles = new JCheckBox[n];

        for (int i = 0; i < n; ++i)
        {
            // Message ids derive from the feature name: feature "x" takes its label from "feat.x"
            // and its hint from "feat.x.toolTip".
            String resId = "feat." + allFeatures[i];
            featureToggles[i] = new JCheckBox(Msg.msg(resId));

            c.gridy++;
            c.insets.top = 5;
            c.insets.bottom = 0;
            c.insets.left = 5;
            pane.add(featureToggles[i], DialogUtil.px(c));

            resId = resId + ".toolTip";
            text = Msg.msg(resId);

            note = new HintLabel(text);
            c.gridy++;
            c.insets.top = 0;
            c.insets.bottom = 5;
            // The hint is indented 25 instead of 5 so it sits under its own check box.
            c.insets.left = 25;
            c.gridy++;
            pane.add(note, DialogUtil.px(c));
        }

        return pane;
    }

    public void focusPane()
    {
        featureToggles[0].requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        String[] allFeatures = FeatureList.ALL;
        int n = allFeatures.length;

        // FeatureList.UNSELECTED supplies the list when the key is not stored.
        String[] unselectedFeatures = 
            prefs.getStrings("unselectedFeatures", FeatureList.UNSELECTED);

        for (int i = 0; i < n; ++i) 
        {
            featureToggles[i].setSelected
                (! StringList.contains(unselectedFeatures, allFeatures[i]));
        }
    }

    public boolean validatePane(Preferences prefs)
    {
        String[] allFeatures = FeatureList.ALL;
        int n = allFeatures.length;

        // Starts empty and appends each unchecked feature in FeatureList.ALL order, so an empty
        // list is stored when every box is checked.
        String[] unselectedFeatures = StringUtil.EMPTY_LIST;
        for (int i = 0; i < n; ++i) 
        {
            if (! featureToggles[i].isSelected())
                unselectedFeatures = 
                    StringList.append(unselectedFeatures, allFeatures[i]);
        }

        prefs.putStrings("unselectedFeatures", unselectedFeatures);

        // This sheet never rejects its input.
        return true;
    }
}
