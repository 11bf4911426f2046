package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.SetDatePane;
import com.obdelio.guiutil.SetDateTimeDialog;
import com.obdelio.guiutil.SetDateTimePane;
import com.obdelio.guiutil.SetTimePane;
import com.obdelio.xml.wxs.datatype.DateTimeUtil;
import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JTabbedPane;

public class SelectDateTimeDialog extends SetDateTimeDialog {
    /*
     * @param owner the dialog from which this dialog is launched.
     */
    public SelectDateTimeDialog(Dialog owner, String msg) {
        super(owner, msg);
    }

    /*
     * @param owner the dialog from which this dialog is launched.
     */
    public SelectDateTimeDialog(Dialog owner, String msg, Locale locale) {
        super(owner, msg, locale);
    }

    /*
     * @param owner the frame from which this dialog is launched.
     */
    public SelectDateTimeDialog(Component owner, String msg) {
        super(owner, msg);
    }

    /*
     * @param owner the frame from which this dialog is launched.
     */
    public SelectDateTimeDialog(Component owner, String msg, Locale locale) {
        super(owner, msg, locale);
    }

    /////////////////////////////////////////////////////////////////

    protected SetDateTimePane
        createDateTimePane(Calendar calendar, Locale locale) {
        return new SetDateTimePane(calendar, locale) {
            protected SetDatePane createDatePane(Calendar calendar,
                                                 Locale locale) {
                // The Today button of SelectDateTimeDialog sets today's date
                // in the *current* time zone.

                return new SetDatePane(calendar, locale) {
                    protected void today() {
                        // Only year, month and day change; the hour, minute and second already in
                        // the calendar are kept.
                        Calendar now = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
                        calendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
                        calendar.set(Calendar.DATE, now.get(Calendar.DATE));
                    }
                };
            }

            protected SetTimePane createTimePane(Calendar calendar) {
                 // The Now button of SelectDateTimeDialog sets the current time
                 // in the *current* time zone.

                return new SetTimePane(calendar) {
                    protected void now() {
                        // Only hour, minute and second change; the date and milliseconds are kept.
                        Calendar now = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, now.get(Calendar.SECOND));
                    }
                };
            }
        };
    }

    /**
     * Set by createForm; the time zone accessors rely on it being built first.
     */
    private JTabbedPane tabbedPane;
    private TimeZonePane tzPane;

    /*
     * Displays a datetime tab and a timezone tab.
     */
    protected Component createForm() {
        tabbedPane = new JTabbedPane();

        String key = "SDTD.dateTime";
        String label = Msg.msg(key);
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
        // Switches back to the first tab before focusing, so the focused editor is the one on
        // screen.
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
     * @see SelectDateTimeDialog#setTimeZoneInfo
     */
    public int[] getTimeZoneInfo() {
        return tzPane.getInfo();
    }

    /**
     * Let the user edit a datetime value.
     *
     * @param initialValue the inital editor value (unused if it's not a
     * valid datetime...).
     *
     * @return the selected datetime value with optional timezone (eg.
     * "1988-08-01T22:45:01+01:00"), or <code>null</code> (if user
     * clicked Cancel).
     *
     * @see #getTimeZoneInfo
     */
    public String selectDateTime(String initialValue) {
        // Decode initialValue into a datetime
        DateTimeValue initialDate = null;

        if (initialValue != null) {
            initialValue = initialValue.trim();
            if (initialValue.length() > 0) {
                try {
                    // Unlike the date and time dialogs, the whole string must parse as a datetime;
                    // on failure it is ignored and the dialog starts from the current moment.
                    initialDate = DateTimeValue.parseDateTime(initialValue);
                } catch (InvalidDataException e) {
                }
            }
        }

        int[] tzInfo = new int[3];
        // Fills tzInfo as a side effect; the caller reads it back into the time zone pane.
        Calendar initialCalendar = getCalendar(initialDate, tzInfo);
        setTimeZoneInfo(tzInfo);

        // The edited result lands in initialCalendar itself, which is why it is passed straight to
        // formatCalendar.
        if (!setDateTime(initialCalendar)) {
            return null;
        }

        return formatCalendar(
            initialCalendar, true, true, getTimeZoneInfo());
    }

    ////

    /*
     * @nullable dateTime
     */
    static Calendar getCalendar(DateTimeValue dateTime, int[] tzInfo) {
        // Built in the default time zone; the value's own offset is kept apart in tzInfo and never
        // applied to the calendar.
        Calendar calendar = Calendar.getInstance();

        if (dateTime == null) {
            // No value: the current moment with milliseconds cleared, and a zero sign, meaning no
            // time zone.
            tzInfo[0] = tzInfo[1] = tzInfo[2] = 0;
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            tzInfo[0] = dateTime.getTimeZoneSign();
            tzInfo[1] = dateTime.getTimeZoneHour();
            tzInfo[2] = dateTime.getTimeZoneMinute();

            int year = dateTime.getYear();
            int month = dateTime.getMonth();
            int date = dateTime.getDay();

            int hour = dateTime.getHour();
            int minute = dateTime. getMinute();
            double second = dateTime.getSecond();

            // Splits fractional seconds into whole seconds and milliseconds, for example 1.25
            // gives 1 and 250. Since rint rounds to nearest, 1.75 gives 2 and -250, and the
            // negative value is rolled back into the seconds by the calendar.
            double dummy = Math.rint(second);
            int milli = (int) ((second - dummy) * 1000.0);
            second = dummy;

            // XML months run from 1 to 12 but Calendar months from 0, so the month is shifted down
            // by one.
            calendar.set(year, month - 1, date, hour, minute, (int) second);
            calendar.set(Calendar.MILLISECOND, milli);
        }

        return calendar;
    }

    /**
     * Builds an XML Schema style lexical form; tzInfo has a zero sign when no time zone suffix is
     * wanted.
     */
    static String formatCalendar(
        Calendar calendar, boolean withDate, boolean withTime, int[] tzInfo)
    {
        StringBuilder valueBuilder = new StringBuilder();

        if (withDate) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH); // 0-11
            int date = calendar.get(Calendar.DATE);
            month += 1; // 1-12

            // A negative year is written as a minus sign followed by the padded magnitude, for
            // example -44 becomes "-0044".
            if (year < 0) {
                valueBuilder.append('-');
                year = -year;
                DateTimeUtil.appendPadded(year, 4, valueBuilder);
            } else {
                DateTimeUtil.appendPadded(year, 4, valueBuilder);
            }

            valueBuilder.append('-');
            DateTimeUtil.appendPadded(month, 2, valueBuilder);

            valueBuilder.append('-');
            DateTimeUtil.appendPadded(date, 2, valueBuilder);
        }

        if (withDate && withTime) {
            valueBuilder.append('T');
        }

        if (withTime) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            DateTimeUtil.appendPadded(hour, 2, valueBuilder);

            valueBuilder.append(':');
            DateTimeUtil.appendPadded(minute, 2, valueBuilder);

            valueBuilder.append(':');
            // Milliseconds are never written, so a fractional second from the initial value is
            // dropped on output.
            DateTimeUtil.appendPadded(second, 2, valueBuilder);
        }

        // --------
        DateTimeUtil.appendTimeZone(
            tzInfo[0], tzInfo[1], tzInfo[2], valueBuilder);

        return valueBuilder.toString();
    }
}
