package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Calendar;
import java.util.Locale;

/**
 * A modal dialog letting the user change the date and time of a Calendar with a {@link SetDateTimePane}.
 */
@SuppressWarnings("serial")
public class SetDateTimeDialog extends DialogBase {
    /**
     * The pane shown by the dialog. Created before {@link #createForm} is called, so that
     * a subclass may put it in a form of its own.
     */
    protected SetDateTimePane editor;
    private boolean ok;

    public SetDateTimeDialog(Dialog owner, String title) {
        // Without a locale, the calendar and the pane use the default locale.
        this(owner, title, Locale.getDefault());
    }

    public SetDateTimeDialog(Dialog owner, String title, Locale locale) {
        super(owner, title, true);
        initialize(owner, locale);
    }

    public SetDateTimeDialog(Component owner, String title) {
        this(owner, title, Locale.getDefault());
    }

    public SetDateTimeDialog(Component owner, String title, Locale locale) {
        super(owner, title, true);
        initialize(owner, locale);
    }

    private void initialize(Component owner, Locale locale) {
        editor = createDateTimePane(Calendar.getInstance(locale), locale);
        initialize(owner, STYLE_MODAL | STYLE_FORM_MARGINS | STYLE_OK_CANCEL_BUTTONS);
    }

    /**
     * Called once by the constructor; may be overridden to customize the pane.
     */
    protected SetDateTimePane createDateTimePane(Calendar calendar, Locale locale) {
        return new SetDateTimePane(calendar, locale);
    }

    protected Component createForm() {
        return editor;
    }

    protected void focusForm() {
        editor.focusForm();
    }

    /**
     * Lets the user change the date and time of <code>calendar</code>.
     *
     * @return true if the user clicked OK, and <code>calendar</code> then holds the new
     * date and time; false if the dialog was cancelled, and <code>calendar</code> is unchanged.
     */
    public boolean setDateTime(Calendar calendar) {
        // The pane edits a clone, so changes made before Cancel never reach the caller's calendar.
        editor.setCalendar((Calendar) calendar.clone());

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        focusForm();

        // This is reset on every call, since a disposed dialog may be shown again and only ok()
        // sets it true.
        ok = false;
        // The dialog is modal, so this blocks until ok() or cancel() hides it.
        setVisible(true);

        if (ok) {
            // Only the instant is copied; the caller's time zone and other settings stay as they
            // were.
            calendar.setTimeInMillis(editor.getCalendar().getTimeInMillis());
        }
        return ok;
    }

    public void ok() {
        ok = true;
        setVisible(false);
        dispose();
    }

    public void cancel() {
        setVisible(false);
        dispose();
    }
}
