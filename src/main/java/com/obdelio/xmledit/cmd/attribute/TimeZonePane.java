/*
 * Edits an optional time zone offset: a checkbox turns the offset on or off, two radio buttons
 * pick its sign, and two spinners hold hours (0 to 23) and minutes (0 to 59). Callers exchange the
 * offset as a three-int array of sign, hour and minute, where a sign of 0 means no time zone;
 * setInfo loads such an array and getInfo builds one. The checkbox and the local-zone button reach
 * the panel through actionPerformed, and each path that sets the checkbox then calls
 * toggleTimeZone, so the other controls are enabled only while a zone is included.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

// Time zone pane used by SelectDateDialog, SelectTimeDialog and
// SelectDateTimeDialog.

class TimeZonePane extends JPanel implements ActionListener {
    // Time zone -------------------------------------------------------

    private JCheckBox tzToggle;

    /**
     * The group keeps the two sign buttons exclusive, so getInfo only needs to test tzSignPlus and
     * treats anything else as negative.
     */
    private ButtonGroup tzSignGroup;
    private JRadioButton tzSignPlus;
    private JRadioButton tzSignMinus;

    private JSpinner tzHourField;
    private JSpinner tzMinuteField;

    private JButton localTZButton;

    public TimeZonePane() {
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.top = 2;
        constraints.insets.left = 2;

        String key = "TZP.addTimeZone";
        String label = Msg.msg(key);
        tzToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(tzToggle, label);
        tzToggle.setSelected(false);
        tzToggle.addActionListener(this);
        tzToggle.setActionCommand("toggleTimeZone");

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 6;
        constraints.insets.right = 2;
        add(tzToggle, constraints);

        JLabel utcLabel = new JLabel("UTC");
        constraints.gridy += 1;
        constraints.gridwidth = 1;
        constraints.insets.right = 0;
        add(utcLabel, constraints);

        Box tzRadioBox = Box.createHorizontalBox();
        constraints.gridx += 1;
        constraints.insets.left = 4;
        add(tzRadioBox, constraints);

        tzSignPlus = new JRadioButton("+");
        tzRadioBox.add(tzSignPlus);

        tzSignMinus = new JRadioButton("-");
        tzRadioBox.add(tzSignMinus);

        tzSignGroup = new ButtonGroup();
        tzSignGroup.add(tzSignPlus);
        tzSignGroup.add(tzSignMinus);

        tzSignPlus.setSelected(true);

        SpinnerNumberModel tzHourModel = new SpinnerNumberModel(0, 0, 23, 1);
        tzHourField = new JSpinner(tzHourModel);
        // The "00" pattern pads single digits, so an hour of 5 shows as 05.
        tzHourField.setEditor(new JSpinner.NumberEditor(tzHourField, "00"));

        constraints.gridx += 1;
        add(tzHourField, constraints);

        JLabel tzColonLabel = new JLabel(":");
        constraints.gridx += 1;
        add(tzColonLabel, constraints);

        SpinnerNumberModel tzMinuteModel = new SpinnerNumberModel(0, 0, 59, 1);
        tzMinuteField = new JSpinner(tzMinuteModel);
        tzMinuteField.setEditor(new JSpinner.NumberEditor(tzMinuteField, "00"));

        constraints.gridx += 1;
        add(tzMinuteField, constraints);

        localTZButton =
            new JButton(new ImageIcon(
                TimeZonePane.class.getResource("localTimeZone.png")));
        DialogUtil.setIconic(localTZButton);
        key = "TZP.localTimeZone";
        localTZButton.setToolTipText(Msg.msg(key));

        localTZButton.addActionListener(this);
        localTZButton.setActionCommand("localTimeZone");

        constraints.gridx += 1;
        constraints.insets.left = 16;
        constraints.insets.right = 2;
        add(localTZButton, constraints);

        // Runs once here so the sign, spinners and button start disabled, matching the unchecked
        // toggle.
        toggleTimeZone();
    }

    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();

        if ("toggleTimeZone".equals(cmd)) {
            toggleTimeZone();
        } else if ("localTimeZone".equals(cmd)) {
            localTimeZone();
        }
    }

    /**
     * Disabling leaves the values in place, so unchecking and rechecking the box restores what was
     * shown.
     */
    private void toggleTimeZone() {
        boolean enable = tzToggle.isSelected();

        tzSignPlus.setEnabled(enable);
        tzSignMinus.setEnabled(enable);
        tzHourField.setEnabled(enable);
        tzMinuteField.setEnabled(enable);

        localTZButton.setEnabled(enable);
    }

    /**
     * Uses the default zone's offset at this instant, so daylight saving is included. Example: an
     * offset of -16200000 ms gives sign -1, hour 4 and minute 30, shown as UTC - 04:30.
     */
    private void localTimeZone() {
        TimeZone tz = TimeZone.getDefault();

        int offset = tz.getOffset(System.currentTimeMillis());
        int sign = offset >= 0 ? 1 : -1;
        // The sign is shown separately; hour and minute are magnitudes.
        int absOffset = Math.abs(offset);
        int hour = absOffset / (60 * 60 * 1000);
        int minute = (absOffset % (60 * 60 * 1000)) / (60 * 1000);

        if (sign >= 0) {
            tzSignPlus.setSelected(true);
        } else {
            tzSignMinus.setSelected(true);
        }

        tzHourField.setValue(new Integer(hour));
        tzMinuteField.setValue(new Integer(minute));
    }

    /**
     * tzInfo needs at least three entries. A zero sign unchecks the toggle but still selects plus
     * and loads the hour and minute, which toggleTimeZone then disables. Example: {-1, 5, 0}
     * checks the box, selects minus and shows 05:00.
     */
    public void setInfo(int[] tzInfo) {
        tzToggle.setSelected(tzInfo[0] != 0);

        if (tzInfo[0] >= 0) {
            tzSignPlus.setSelected(true);
        } else {
            tzSignMinus.setSelected(true);
        }

        tzHourField.setValue(new Integer(tzInfo[1]));
        tzMinuteField.setValue(new Integer(tzInfo[2]));

        toggleTimeZone();
    }

    /**
     * When the toggle is unchecked all three entries stay 0, the encoding setInfo reads as no time
     * zone, whatever the spinners show.
     */
    public int[] getInfo() {
        int[] tzInfo = new int[3];

        if (tzToggle.isSelected()) {
            tzInfo[0] = tzSignPlus.isSelected() ? 1 : -1;
            tzInfo[1] = ((Integer) tzHourField.getValue()).intValue();
            tzInfo[2] = ((Integer) tzMinuteField.getValue()).intValue();
        }

        return tzInfo;
    }
}
