package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Calendar;

/**
 * A modal dialog letting the user change the time of a Calendar with a {@link SetTimePane}.
 */
@SuppressWarnings("serial")
public class SetTimeDialog extends DialogBase {
    /**
     * The pane shown by the dialog. Created before {@link #createForm} is called, so that
     * a subclass may put it in a form of its own.
     */
    protected SetTimePane editor;
    private boolean ok;

    public SetTimeDialog(Dialog owner, String title) {
        super(owner, title, true);
        initialize(owner);
    }

    public SetTimeDialog(Component owner, String title) {
        super(owner, title, true);
        initialize(owner);
    }

    private void initialize(Component owner) {
        // This uses the default locale, and setTime replaces this calendar with a clone of the
        // caller's.
        editor = createTimePane(Calendar.getInstance());
        initialize(owner, STYLE_MODAL | STYLE_FORM_MARGINS | STYLE_OK_CANCEL_BUTTONS);
    }

    /**
     * Called once by the constructor; may be overridden to customize the pane.
     */
    protected SetTimePane createTimePane(Calendar calendar) {
        return new SetTimePane(calendar);
    }

    protected Component createForm() {
        return editor;
    }

    protected void focusForm() {
        editor.focusForm();
    }

    /**
     * Lets the user change the time of <code>calendar</code>.
     *
     * @return true if the user clicked OK, and <code>calendar</code> then holds the new
     * time; false if the dialog was cancelled, and <code>calendar</code> is unchanged.
     */
    public boolean setTime(Calendar calendar) {
        // Editing a clone keeps the caller's calendar unchanged when the dialog is cancelled.
        editor.setCalendar((Calendar) calendar.clone());

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        focusForm();

        // This is reset on each call, as a disposed dialog can be shown again and only ok() sets
        // it true.
        ok = false;
        // This blocks here while the modal dialog is open.
        setVisible(true);

        if (ok) {
            // Only the instant is copied; the caller's time zone is kept.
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
