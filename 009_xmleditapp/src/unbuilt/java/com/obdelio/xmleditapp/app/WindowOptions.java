/*
 * An options tab for window layout preferences. It holds a tools-at-left checkbox with a restart
 * note, a titled panel with the tree view side and its width percentage, and three more
 * checkboxes. fillTab loads the widgets from preferences with their defaults, and validateTab
 * writes every widget back, so the two must use the same keys.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.awtutil.MultiLineLabelUtil;
import com.obdelio.xmledit.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class WindowOptions extends OptionsTab
{
    private JCheckBox toolsAtLeft;

    private JCheckBox treeViewAtRight;
    private JSlider treeViewPercent;

    private JCheckBox addInteractiveMargins;
    private JCheckBox switchStyleSheet;
    private JCheckBox selectFieldUsingChooser;

    public WindowOptions(OptionsDialog dialog) {
        super(dialog, new GridBagLayout());

        GridBagConstraints gridBagCons;
        JPanel panel;
        MultiLineLabel label;

        gridBagCons = new GridBagConstraints();
        // One constraints object is reused for every row of the tab. gridy is bumped after each
        // add, and insets and fill are changed in place, so each change carries over to later rows
        // until it is reset.
        gridBagCons.insets.top = 5;
        gridBagCons.insets.left = 5;
        gridBagCons.insets.right = 5;
        gridBagCons.anchor = GridBagConstraints.WEST;
        gridBagCons.gridx = 0;
        gridBagCons.gridy = 0;

        toolsAtLeft = new JCheckBox(Msg.msg("opt.toolsAtLeft"));

        add(toolsAtLeft, gridBagCons);
        gridBagCons.gridy++;

        label = MultiLineLabelUtil.newHelpLabel(Msg.msg("opt.needAppRestart"));

        // A smaller top inset keeps the restart note close to the checkbox above it.
        gridBagCons.insets.top = 1;
        add(label, gridBagCons);
        gridBagCons.gridy++;

        // /////////////////////////////////////////////////////////////////////
        // Both views
        // /////////////////////////////////////////////////////////////////////

        panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder(new EtchedBorder(),
                                         Msg.msg("opt.bothViews")));

        // This 20-pixel top inset also stays in effect for the three checkboxes below, spacing
        // them apart.
        gridBagCons.insets.top = 20;
        // The panel stretches to the tab's width; fill goes back to NONE for the checkboxes that
        // follow.
        gridBagCons.fill = GridBagConstraints.HORIZONTAL;

        add(panel, gridBagCons);
        gridBagCons.gridy++;

        addInteractiveMargins = new JCheckBox(
            Msg.msg("opt.addInteractiveMargins"));
        gridBagCons.fill = GridBagConstraints.NONE;
        add(addInteractiveMargins, gridBagCons);
        gridBagCons.gridy++;

        switchStyleSheet = new JCheckBox(Msg.msg("opt.switchStyleSheet"));
        add(switchStyleSheet, gridBagCons);
        gridBagCons.gridy++;

        selectFieldUsingChooser = new JCheckBox(
            Msg.msg("opt.selectFieldUsingChooser"));
        // The bottom inset is set only for the last row, leaving space under the tab's content.
        gridBagCons.insets.bottom = 5;
        add(selectFieldUsingChooser, gridBagCons);
        gridBagCons.gridy++;

        // Contents of the "both views" panel.

        GridBagConstraints cons = new GridBagConstraints();
        // The panel was already added to the tab above; its children are added now with their own
        // constraints object.
        cons.insets.top = 5;
        cons.insets.bottom = 5;
        cons.insets.left = 5;
        cons.insets.right = 5;
        cons.anchor = GridBagConstraints.WEST;
        cons.fill = GridBagConstraints.NONE;
        cons.weightx = 1.0;

        treeViewAtRight = new JCheckBox(Msg.msg("opt.treeViewAtRight"));
        cons.gridx = 0;
        cons.gridy = 0;
        // Spanning two columns puts the checkbox above both the label and the slider.
        cons.gridwidth = 2;

        panel.add(treeViewAtRight, cons);

        label = MultiLineLabelUtil.newLabel(Msg.msg("opt.treeViewPercent"));
        cons.gridx = 0;
        cons.gridy = 1;
        cons.gridwidth = 1;
        cons.anchor = GridBagConstraints.NORTHWEST;

        panel.add(label, cons);

        // The range is 10 to 90 percent, starting at 33.
        treeViewPercent = new JSlider(JSlider.HORIZONTAL, 10, 90, 33);
        // Labels every 80 starting from 10 give marks only at 10 and 90, while major ticks fall
        // every 10.
        treeViewPercent.setLabelTable(treeViewPercent.createStandardLabels(80,
                                                                           10));
        treeViewPercent.setPaintLabels(true);
        treeViewPercent.setMajorTickSpacing(10);
        treeViewPercent.setPaintTicks(true);

        cons.gridx = 1;
        cons.gridy = 1;
        cons.anchor = GridBagConstraints.WEST;
        cons.fill = GridBagConstraints.HORIZONTAL;

        panel.add(treeViewPercent, cons);
    }

    public void fillTab(Preferences prefs) {
        toolsAtLeft.setSelected(prefs.getBoolean("toolsAtLeft", false));

        treeViewAtRight.setSelected(prefs.getBoolean("treeViewAtRight", false));
        // 10, 90 and 33 match the slider's range and starting value.
        treeViewPercent.setValue(prefs.getInt("treeViewPercent", 10, 90, 33));

        addInteractiveMargins.setSelected(
            prefs.getBoolean("addInteractiveMargins", false));
        // Style sheet switching defaults to on; the other checkboxes default to off.
        switchStyleSheet.setSelected(prefs.getBoolean("switchStyleSheet", true));
        selectFieldUsingChooser.setSelected(
            prefs.getBoolean("selectFieldUsingChooser", false));
    }

    public boolean validateTab(Preferences prefs) {
        prefs.putBoolean("toolsAtLeft", toolsAtLeft.isSelected());

        prefs.putBoolean("treeViewAtRight", treeViewAtRight.isSelected());
        prefs.putInt("treeViewPercent", treeViewPercent.getValue());

        prefs.putBoolean("addInteractiveMargins",
                         addInteractiveMargins.isSelected());
        prefs.putBoolean("switchStyleSheet", switchStyleSheet.isSelected());
        prefs.putBoolean("selectFieldUsingChooser",
                         selectFieldUsingChooser.isSelected());

        // Returns true unconditionally; no value on this tab is rejected.
        return true;
    }
}
