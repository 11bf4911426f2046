/*
 * Edits three window preferences, the booleans showBothViews and treeViewAtRight and the integer
 * treeViewPercent, through two check boxes and a slider. createPane builds the widgets and must
 * run before the other methods, which all use them. fillPane copies stored values into the
 * widgets, and validatePane writes the widget states back under the same keys.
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
import javax.swing.border.Border;

/**
 * Window options Preferences Sheet.
 *
 * Preferences managed: showBothViews, treeViewAtRight, treeViewPercent.
 */
public class WindowOptions extends PreferencesSheet {
    /**
     * showBothViews gates the other two controls: treeViewAtRight and treeViewPercent are enabled
     * only while it is checked.
     */
    private JCheckBox showBothViews;
    private JCheckBox treeViewAtRight;
    private JSlider treeViewPercent;

    public WindowOptions() {
        super("window", Msg.msg("win.title"));
    }

    @Override
    protected PreferencesSheetPane createPane() {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        // The controls sit in a nested panel with an untitled titled border, added as the only
        // cell of the sheet's pane; the constraints are then reset for the inner grid.
        JPanel childPane = new JPanel(new GridBagLayout());
        childPane.setBorder(BorderFactory.createTitledBorder((Border)null));

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.insets.bottom = 5;
        pane.add(childPane, c);

        c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;

        showBothViews = new JCheckBox(Msg.msg("win.showBothViews"));
        showBothViews.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    enableBothViewsFrame();
                }
            });

        c.gridx = 0;
        c.gridy = 0;
        // The two check boxes span both columns, while the label and the slider share the last
        // row.
        c.gridwidth = 2;
        childPane.add(showBothViews, c);

        treeViewAtRight = new JCheckBox(Msg.msg("win.treeViewAtRight"));

        ++c.gridy;
        childPane.add(treeViewAtRight, c);

        MultiLineJLabel label = 
            new MultiLineJLabel(Msg.msg("win.treeViewPercent"));
        
        ++c.gridy;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets.right = 0;
        c.insets.bottom = 5;
        childPane.add(label, c);

        // Horizontal slider (orientation 0) from 10 to 90, starting at 33. Standard labels with
        // increment 80 starting at 10 give labels only at 10 and 90, while major ticks every 10
        // mark 10, 20, up to 90.
        treeViewPercent = new JSlider(0/*orientation*/, 10/*min*/, 90/*max*/, 33/*value*/);
        treeViewPercent.setLabelTable(
            treeViewPercent.createStandardLabels(80/*increment*/, 10));
        treeViewPercent.setPaintLabels(true);
        treeViewPercent.setMajorTickSpacing(10);
        treeViewPercent.setPaintTicks(true);

        ++c.gridx;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        childPane.add(treeViewPercent, c);
        
        return pane;
    }

    /**
     * Called from the check box listener and from fillPane, because setSelected called from code
     * fires no action event, so otherwise the enabled state would not follow loaded preferences.
     */
    private void enableBothViewsFrame() {
        boolean selected = showBothViews.isSelected();
        treeViewAtRight.setEnabled(selected);
        treeViewPercent.setEnabled(selected);
    }

    @Override
    public void focusPane() {
        showBothViews.requestFocus();
    }

    @Override
    public void fillPane(Preferences prefs) {
        showBothViews.setSelected(prefs.getBoolean("showBothViews", false));
        treeViewAtRight.setSelected(prefs.getBoolean("treeViewAtRight", false)); 
        // The bounds and default passed here match the slider's 10, 90 and 33.
        treeViewPercent.setValue(prefs.getInt("treeViewPercent", 10, 90, 33));
        enableBothViewsFrame();
    }

    @Override
    public boolean validatePane(Preferences prefs) {
        // Values are stored without checks, so this sheet never rejects input and always returns
        // true.
        prefs.putBoolean("showBothViews", showBothViews.isSelected());
        prefs.putBoolean("treeViewAtRight", treeViewAtRight.isSelected());
        prefs.putInt("treeViewPercent", treeViewPercent.getValue());
        return true;
    }
}
