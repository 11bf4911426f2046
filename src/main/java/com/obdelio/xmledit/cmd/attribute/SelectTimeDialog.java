package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.SetTimeDialog;
import com.obdelio.guiutil.SetTimePane;
import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.TimeValue;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Calendar;

import javax.swing.JTabbedPane;

/**
 * XXX allow datetime ?
 * XXX join SelectTimeDialog, SelectDateDialog, SelectDateTimeDialog ?
 */
public class SelectTimeDialog extends SetTimeDialog {
    /*
     * @param owner the dialog from which this dialog is launched.
     */
    public SelectTimeDialog(Dialog owner, String msg) {
        super(owner, msg);
    }

    /*
     * @param owner the frame from which this dialog is launched.
     */
    public SelectTimeDialog(Component owner, String msg) {
        super(owner, msg);
    }

    /////////////////////////////////////////////////////////////////

    protected SetTimePane createTimePane(Calendar calendar) {
        return new SetTimePane(calendar) {
            protected void now() {
                 // The Now button of SelectTimeDialog sets the current time
                 // in the *current* time zone.

                Calendar now = Calendar.getInstance();
                // Only the time of day is replaced; the date part of the calendar is left as it
                // was.
                calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, now.get(Calendar.SECOND));
            }
        };
    }

    private JTabbedPane tabbedPane;
    private TimeZonePane tzPane;

    /*
     * Displays a time tab and a timezone tab.
     */
    protected Component createForm() {
        tabbedPane = new JTabbedPane();

        String key = "SDTD.time";
        String label = Msg.msg(key);
        // this.editor is the time editor created by the superclass; its tab must be at index 0 for
        // the mnemonic call below.
        tabbedPane.add(DialogUtil.buttonLabel(label), this.editor);
        DialogUtil.setDisplayedMnemonic(tabbedPane, 0, label);

        key = "SDTD.timeZone";
        label = Msg.msg(key);
        tzPane = new TimeZonePane();
        tabbedPane.add(DialogUtil.buttonLabel(label), tzPane);
        DialogUtil.setDisplayedMnemonic(tabbedPane, 1, label);

        tabbedPane.setSelectedIndex(0);
        return tabbedPane;
    }

    protected void focusForm() {
        tabbedPane.setSelectedIndex(0);
        this.editor.focusForm();
    }

    /*
     * @param tzInfo an array of 3 element containing
     * the time zone sign (0 if no time zone is specified) and the time
     * zone's hour and minute.
     */
    public void setTimeZoneInfo(int[] tzInfo) {
        tzPane.setInfo(tzInfo);
    }

    /*
     * @return the time zone info.
     */
    public int[] getTimeZoneInfo() {
        return tzPane.getInfo();
    }

    /**
     * Lets the user edit a time value; returns <code>null</code> if the
     * dialog was cancelled.
     */
    public String selectTime(String initialValue) {
        DateTimeValue initialTime = null;

        if (initialValue != null) {
            initialValue = initialValue.trim();
            if (initialValue.length() > 0) {
                try {
                    // Parsed as a time only; invalid text is ignored and the dialog starts from
                    // the current time with no time zone.
                    TimeValue value = TimeValue.parseTime(initialValue);
                    initialTime = value.getDateTime();
                } catch (InvalidDataException e) {
                }
            }
        }

        int[] tzInfo = new int[3];
        Calendar initialCalendar =
            SelectDateTimeDialog.getCalendar(initialTime, tzInfo);
        setTimeZoneInfo(tzInfo);

        if (!setTime(initialCalendar)) {
            return null;
        }

        // Time only; the date part the calendar carries is not written out.
        return SelectDateTimeDialog.formatCalendar(
            initialCalendar, false, true, getTimeZoneInfo());
    }
}
