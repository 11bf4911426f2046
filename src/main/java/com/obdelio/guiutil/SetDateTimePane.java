package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * A {@link SetDatePane} above a {@link SetTimePane}, both editing the same Calendar in place.
 */
@SuppressWarnings("serial")
public class SetDateTimePane extends JPanel {
    protected SetDatePane datePane;
    protected SetTimePane timePane;

    public SetDateTimePane(Calendar calendar, Locale locale) {
        super(new BorderLayout(0, AWTUtil.px(5)));

        // An override runs during construction, before subclass fields are set, so it cannot use
        // them.
        datePane = createDatePane(calendar, locale);
        add(datePane, BorderLayout.CENTER);

        timePane = createTimePane(calendar);
        add(timePane, BorderLayout.SOUTH);
    }

    /**
     * Called by the constructor; may be overridden to customize the date pane.
     */
    protected SetDatePane createDatePane(Calendar calendar, Locale locale) {
        return new SetDatePane(calendar, locale);
    }

    /**
     * Called by the constructor; may be overridden to customize the time pane.
     */
    protected SetTimePane createTimePane(Calendar calendar) {
        return new SetTimePane(calendar);
    }

    public void focusForm() {
        datePane.focusForm();
    }

    /**
     * The time pane holds the same Calendar, so this includes its edits.
     */
    public Calendar getCalendar() {
        return datePane.getCalendar();
    }

    /**
     * Sets the Calendar edited by both panes and refreshes them.
     */
    public void setCalendar(Calendar calendar) {
        // Both panes must get the same object, or getCalendar would miss the time edits.
        datePane.setCalendar(calendar);
        timePane.setCalendar(calendar);
    }
}
