package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Calendar;
import java.util.Locale;

/**
 * A modal dialog letting the user change the date of a Calendar with a {@link SetDatePane}.
 */
@SuppressWarnings("serial")
public class SetDateDialog extends DialogBase {
    /**
     * The pane shown by the dialog. Created before {@link #createForm} is called, so that
     * a subclass may put it in a form of its own.
     */
    protected SetDatePane editor;
    private boolean ok;

    public SetDateDialog(Dialog owner, String title) {
        this(owner, title, Locale.getDefault());
    }

    public SetDateDialog(Dialog owner, String title, Locale locale) {
        super(owner, title, true);
        initialize(owner, locale);
    }

    public SetDateDialog(Component owner, String title) {
        this(owner, title, Locale.getDefault());
    }

    public SetDateDialog(Component owner, String title, Locale locale) {
        super(owner, title, true);
        initialize(owner, locale);
    }

    private void initialize(Component owner, Locale locale) {
        // createDatePane is overridable and runs during construction, before a subclass's own
        // field initializers have run.
        editor = createDatePane(Calendar.getInstance(locale), locale);
        initialize(owner, STYLE_MODAL | STYLE_FORM_MARGINS | STYLE_OK_CANCEL_BUTTONS);
    }

    /**
     * Called once by the constructor; may be overridden to customize the pane.
     */
    protected SetDatePane createDatePane(Calendar calendar, Locale locale) {
        return new SetDatePane(calendar, locale);
    }

    protected Component createForm() {
        return editor;
    }

    protected void focusForm() {
        editor.focusForm();
    }

    /**
     * Lets the user change the date of <code>calendar</code>.
     *
     * @return true if the user clicked OK, and <code>calendar</code> then holds the new
     * date; false if the dialog was cancelled, and <code>calendar</code> is unchanged.
     */
    public boolean setDate(Calendar calendar) {
        // The pane edits a clone, so the caller's calendar is touched only on OK.
        editor.setCalendar((Calendar) calendar.clone());

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        focusForm();

        // Reset on every call so that an OK from an earlier call does not carry over.
        ok = false;
        // The dialog is modal, so this returns only after ok() or cancel() hides it.
        setVisible(true);

        if (ok) {
            // Only the instant is copied back; the caller's calendar keeps its own time zone and
            // other settings.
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
