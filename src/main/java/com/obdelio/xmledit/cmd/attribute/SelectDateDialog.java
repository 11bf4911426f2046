package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.SetDateDialog;
import com.obdelio.guiutil.SetDatePane;
import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.DateValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JTabbedPane;

/**
 * XXX allow datetime ?
 */
public class SelectDateDialog extends SetDateDialog {
    /*
     * @param owner the dialog from which this dialog is launched.
     */
    public SelectDateDialog(Dialog owner, String msg) {
        super(owner, msg);
    }

    /*
     * @param owner the dialog from which this dialog is launched.
     */
    public SelectDateDialog(Dialog owner, String msg, Locale locale) {
        super(owner, msg, locale);
    }

    /*
     * @param owner the frame from which this dialog is launched.
     */
    public SelectDateDialog(Component owner, String msg) {
        super(owner, msg);
    }

    /*
     * @param owner the frame from which this dialog is launched.
     */
    public SelectDateDialog(Component owner, String msg, Locale locale) {
        super(owner, msg, locale);
    }

    /////////////////////////////////////////////////////////////////

    protected SetDatePane createDatePane(Calendar calendar, Locale locale) {
        // The Today button of SelectDateDialog sets today's date in the
        // *current* time zone.

        return new SetDatePane(calendar, locale) {
            protected void today() {
                // Only year, month and day are copied from the current clock; the edited
                // calendar's time fields and its own time zone stay as they were.
                Calendar now = Calendar.getInstance();
                calendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
                calendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
                calendar.set(Calendar.DATE, now.get(Calendar.DATE));
            }
        };
    }

    /**
     * Both fields are set by createForm, so setTimeZoneInfo, getTimeZoneInfo and focusForm must
     * not run before the form is built.
     */
    private JTabbedPane tabbedPane;
    private TimeZonePane tzPane;

    /*
     * Displays a date tab and a timezone tab.
     */
    protected Component createForm() {
        tabbedPane = new JTabbedPane();

        String key = "SDTD.date";
        String label = Msg.msg(key);
        // The tab label and its mnemonic are taken from the same message, so the tab index passed
        // to setDisplayedMnemonic must match the order of the add calls.
        tabbedPane.add(DialogUtil.buttonLabel(label), this.editor);
        DialogUtil.setDisplayedMnemonic(tabbedPane, 0, label);

        key = "SDTD.timeZone";
        label = Msg.msg(key);
        tzPane = new TimeZonePane();
        tabbedPane.add(DialogUtil.buttonLabel(label), tzPane);
        DialogUtil.setDisplayedMnemonic(tabbedPane, 1, label);

        // Forces the date tab to be the visible one, even if the time zone tab was left selected
        // last time.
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
     * @return the timezone info.
     * @see SelectDateDialog#setTimeZoneInfo
     */
    public int[] getTimeZoneInfo() {
        return tzPane.getInfo();
    }

    /**
     * Lets the user edit a date value; returns <code>null</code> if the
     * dialog was cancelled.
     */
    public String selectDate(String initialValue) {
        DateTimeValue initialDate = null;

        if (initialValue != null) {
            initialValue = initialValue.trim();
            if (initialValue.length() > 0) {
                try {
                    // The value is parsed as a date only; any text that is not a valid date leaves
                    // initialDate null, so the dialog opens on today's date with no time zone.
                    DateValue value = DateValue.parseDate(initialValue);
                    initialDate = value.getDateTime();
                } catch (InvalidDataException e) {
                }
            }
        }

        // Filled in by getCalendar with sign, hour and minute; all three are zero when there is no
        // parsed value.
        int[] tzInfo = new int[3];
        Calendar initialCalendar =
            SelectDateTimeDialog.getCalendar(initialDate, tzInfo);
        setTimeZoneInfo(tzInfo);

        // setDate edits initialCalendar in place, so after it returns true the same object holds
        // the user's choice.
        if (!setDate(initialCalendar)) {
            return null;
        }

        // Date only, no time part; the time zone suffix comes from the pane, not from the original
        // value.
        return SelectDateTimeDialog.formatCalendar(
            initialCalendar, true, false, getTimeZoneInfo());
    }
}
