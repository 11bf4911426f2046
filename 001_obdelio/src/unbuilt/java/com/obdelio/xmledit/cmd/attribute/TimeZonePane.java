/*
 * Lets the user enter an optional UTC offset as a sign, an hour from 0 to 23 and a minute from 0
 * to 59. A check box switches the offset on and off. A button fills the fields from the default
 * time zone's current offset. setInfo and getInfo pass the value in and out as a three-int array
 * of sign, hour and minute, where a sign of 0 means no offset.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Listens to its own check box and button, and actionPerformed routes their action commands to
 * toggleTimeZone or localTimeZone.
 */
class TimeZonePane extends JPanel implements ActionListener {
    // Controls
    private JCheckBox tzToggle;
    /**
     * Grouping the plus and minus radio buttons means selecting one deselects the other.
     */
    private ButtonGroup tzSignGroup;
    private JRadioButton tzSignPlus;
    private JRadioButton tzSignMinus;
    private JSpinner tzHourField;
    private JSpinner tzMinuteField;
    private JButton localTZButton;

    public TimeZonePane() {
        this.setLayout(new GridBagLayout());

        // One constraints object is reused for every cell, so gridx, gridwidth and insets carry
        // over from one add to the next and the order of these steps decides the layout.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        c.insets.left = 2;

        // Row 1.
        String msg = Msg.msg("TZP.addTimeZone");
        tzToggle =
            new JCheckBox(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(tzToggle, msg);
        tzToggle.setSelected(false);
        tzToggle.addActionListener(this);
        tzToggle.setActionCommand("toggleTimeZone");

        c.gridx = 0;
        c.gridy = 0;
        // Six columns are spanned: the UTC label, sign box, hour, colon, minute and the
        // local-time-zone button use gridx 0 to 5.
        c.gridwidth = 6;
        c.insets.right = 2;
        add(tzToggle, DialogUtil.px(c));

        // Row 2.
        JLabel utcLabel = new JLabel("UTC");

        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        add(utcLabel, DialogUtil.px(c));

        Box signBox = Box.createHorizontalBox();

        c.gridx++;
        c.insets.left = 4;
        add(signBox, DialogUtil.px(c));

        tzSignPlus = new JRadioButton("+");
        signBox.add(tzSignPlus);

        tzSignMinus = new JRadioButton("-");
        signBox.add(tzSignMinus);

        tzSignGroup = new ButtonGroup();
        tzSignGroup.add(tzSignPlus);
        tzSignGroup.add(tzSignMinus);

        // Plus starts selected, so an offset that is enabled but not otherwise set reads back with
        // sign 1.
        tzSignPlus.setSelected(true);

        SpinnerNumberModel model =
            new SpinnerNumberModel(0, 0, 23, 1); // default, min, max, step
        tzHourField = new JSpinner(model);
        // The "00" pattern pads to two digits, so 5 shows as 05.
        tzHourField.setEditor(new JSpinner.NumberEditor(tzHourField, "00"));

        c.gridx++;
        add(tzHourField, DialogUtil.px(c));

        JLabel colonLabel = new JLabel(":");

        c.gridx++;
        add(colonLabel, DialogUtil.px(c));

        model = new SpinnerNumberModel(0, 0, 59, 1); // default, min, max, step
        tzMinuteField = new JSpinner(model);
        tzMinuteField.setEditor(new JSpinner.NumberEditor(tzMinuteField, "00"));

        c.gridx++;
        add(tzMinuteField, DialogUtil.px(c));

        IconResource icon =
            new IconResource(TimeZonePane.class, "localTimeZone.png");
        localTZButton = new JButton(icon);
        localTZButton.setDisabledIcon(icon);
        DialogUtil.setIconic(localTZButton);
        localTZButton.setToolTipText(Msg.msg("TZP.localTimeZone"));
        localTZButton.addActionListener(this);
        localTZButton.setActionCommand("localTimeZone");

        c.gridx++;
        c.insets.left = 16;
        c.insets.right = 2;
        add(localTZButton, DialogUtil.px(c));

        // The check box starts unselected, so this call leaves every offset control disabled until
        // it is ticked.
        toggleTimeZone();
    }

    //
    // ActionListener.
    //

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("toggleTimeZone".equals(cmd))
            toggleTimeZone();
        else if ("localTimeZone".equals(cmd))
            localTimeZone();
    }

    /**
     * Every offset control, including the local-time-zone button, follows the check box state.
     */
    private void toggleTimeZone() {
        boolean toogled = tzToggle.isSelected();
        tzSignPlus.setEnabled(toogled);
        tzSignMinus.setEnabled(toogled);
        tzHourField.setEnabled(toogled);
        tzMinuteField.setEnabled(toogled);
        localTZButton.setEnabled(toogled);
    }

    private void localTimeZone() {
        TimeZone current = TimeZone.getDefault();
        // The offset is taken at the current instant, so it includes any daylight saving shift in
        // effect now.
        int offset = current.getOffset(System.currentTimeMillis());

        int sign, hour, minute;
        if (offset >= 0)
            sign = 1;
        else
            sign = -1;

        // The sign is shown separately; the fields hold the magnitude.
        hour = Math.abs(offset) / (60 * 60 * 1000);
        minute = Math.abs(offset) % (60 * 60 * 1000);
        minute = minute / (60 * 1000);

        if (sign >= 0)
            tzSignPlus.setSelected(true);
        else
            tzSignMinus.setSelected(true);

        tzHourField.setValue(new Integer(hour));
        tzMinuteField.setValue(new Integer(minute));
    }

    //
    // Misc.
    //

    public void setInfo(int[] tz) {
        tzToggle.setSelected(tz[0] != 0); // tz[0] may be 1 or -1
        // A zero sign also selects plus, though the fields are then disabled.
        if (tz[0] >= 0)
            tzSignPlus.setSelected(true);
        else
            tzSignMinus.setSelected(true);
        tzHourField.setValue(new Integer(tz[1]));
        tzMinuteField.setValue(new Integer(tz[2]));
        // Needed because setSelected on the check box fires no action event, so the enabled state
        // would not otherwise follow the new value.
        toggleTimeZone();
    }

    public int[] getInfo() {
        // When the box is unchecked the array stays all zeros, whatever the fields show.
        int[] tz = new int[3];
        if (tzToggle.isSelected()) {
            tz[0] = tzSignPlus.isSelected() ? 1 : -1;
            // The cast holds because both spinner models were built from int values, which box to
            // Integer.
            tz[1] = ((Integer) tzHourField.getValue()).intValue();
            tz[2] = ((Integer) tzMinuteField.getValue()).intValue();
        }
        return tz;
    }
}
