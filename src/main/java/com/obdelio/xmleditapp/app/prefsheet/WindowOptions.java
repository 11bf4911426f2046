/*
 * Preference sheet named "window" that sets the layout of the tree view. It has a checkbox for
 * showing both views, a checkbox placing the tree view at the right, and a 10–90 slider for the
 * tree view's share. fillPane loads the three values from Preferences, and validatePane writes
 * them back under the same keys. The last two controls are enabled only while the first checkbox
 * is checked.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class WindowOptions extends PreferencesSheet
{
    private JCheckBox showBothViews;
    private JCheckBox treeViewAtRight;
    private JSlider treeViewPercent;

    public WindowOptions()
    {
        super("window", Msg.msg("win.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = 
            new PreferencesSheetPane(new GridBagLayout());

        GridBagConstraints gbc0 = new GridBagConstraints();
        gbc0.insets.top = 5;
        gbc0.insets.left = 5;
        gbc0.insets.right = 5;
        gbc0.anchor = GridBagConstraints.WEST;

        // All controls sit in one etched-border panel placed at cell (0,0) of the sheet pane.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEtchedBorder());

        gbc0.fill = GridBagConstraints.HORIZONTAL;
        gbc0.gridx = 0;
        gbc0.gridy = 0;
        gbc0.insets.bottom = 5;
        
        pane.add(panel, gbc0);

        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.insets.top = 5;
        gbc1.insets.left = 5;
        gbc1.insets.right = 5;
        gbc1.anchor = GridBagConstraints.WEST;
        gbc1.fill = GridBagConstraints.NONE;
        // Both checkboxes span two columns; the label and the slider share the third row.
        gbc1.weightx = 1.0;

        {
            showBothViews = new JCheckBox(Msg.msg("win.showBothViews"));
            showBothViews.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt)
                    {
                        enableBothViewsFrame();
                    }
                });
            gbc1.gridx = 0;
            gbc1.gridy = 0;
            gbc1.gridwidth = 2;
            panel.add(showBothViews, gbc1);

            treeViewAtRight = new JCheckBox(Msg.msg("win.treeViewAtRight"));
            gbc1.gridy++;
            panel.add(treeViewAtRight, gbc1);

            MultiLineJLabel label = new MultiLineJLabel(Msg.msg("win.treeViewPercent"));
            gbc1.gridy++;
            gbc1.gridwidth = 1;
            gbc1.anchor = GridBagConstraints.NORTHWEST;
            // The label's right inset is dropped so it sits close to the slider, and the bottom
            // inset from this row on pads the last row.
            gbc1.insets.right = 0;
            gbc1.insets.bottom = 5;
            panel.add(label, gbc1);

            // Range 10 to 90 with 33 as the initial value, the same numbers passed to getInt in
            // fillPane.
            treeViewPercent = new JSlider(JSlider.HORIZONTAL, 
                                          10, 90, 33); 
            // Labels start at 10 with an increment of 80, so only 10 and 90 get labels, while
            // ticks fall every 10.
            treeViewPercent.setLabelTable(treeViewPercent.createStandardLabels(80, 10));
            treeViewPercent.setPaintLabels(true);
            treeViewPercent.setMajorTickSpacing(10);
            treeViewPercent.setPaintTicks(true);
            gbc1.gridx++;
            gbc1.insets.right = 5;
            gbc1.anchor = GridBagConstraints.WEST;
            gbc1.fill = GridBagConstraints.HORIZONTAL;
            panel.add(treeViewPercent, gbc1);
        }

        return pane;
    }

    private void enableBothViewsFrame()
    {
        // Called from the checkbox listener and after fillPane, so loading an unchecked preference
        // also greys out the dependent controls.
        boolean enabled = showBothViews.isSelected();

        treeViewAtRight.setEnabled(enabled);
        treeViewPercent.setEnabled(enabled);
    }

    public void focusPane()
    {
        showBothViews.requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        showBothViews.setSelected(prefs.getBoolean("showBothViews", false));
        treeViewAtRight.setSelected(prefs.getBoolean("treeViewAtRight", false));
        treeViewPercent.setValue(prefs.getInt("treeViewPercent", 10, 90, 33));

        enableBothViewsFrame();
    }

    public boolean validatePane(Preferences prefs)
    {
        prefs.putBoolean("showBothViews", showBothViews.isSelected());
        prefs.putBoolean("treeViewAtRight", treeViewAtRight.isSelected());
        prefs.putInt("treeViewPercent", treeViewPercent.getValue());

        // Always accepts, since checkboxes and a bounded slider cannot hold an out-of-range value.
        return true;
    }
}
