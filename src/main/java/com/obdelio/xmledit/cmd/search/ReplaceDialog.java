/*
 * Runs a modal dialog around a ReplaceForm and returns the options the user confirmed, or null.
 * getInfo() preloads the form, places and shows the dialog, then blocks until ok() or cancel()
 * dismisses it. ok() keeps the form's values in result only when they validate; otherwise it flags
 * the searched field and leaves the dialog open.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Component;

import javax.swing.BorderFactory;

public class ReplaceDialog
    extends DialogBase
{
    private ReplaceForm replaceForm;

    // null means "cancelled"
    private ReplaceForm.Info result = null;

    public
    ReplaceDialog(Component dialogAnchor, String title)
    {
        this(dialogAnchor, title, false, new ReplaceForm());
    }

    public
    ReplaceDialog(Component dialogAnchor, String title, boolean hasHelp)
    {
        this(dialogAnchor, title, hasHelp, new ReplaceForm());
    }

    public
    ReplaceDialog(Component dialogAnchor, String title, boolean hasHelp,
                  ReplaceForm replaceForm)
    {
        super(dialogAnchor, title, true/*modal*/);

        this.replaceForm = replaceForm;

        if (replaceForm.getBorder() == null) {
            replaceForm.setBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }

        int whichButtons = 27;
        if (hasHelp) {
            // Adds the help button.
            whichButtons |= 0x40;
        }
        initialize(dialogAnchor, whichButtons);
    }

    @Override
    protected Component
    createForm()
    {
        return replaceForm;
    }

    public ReplaceForm
    getReplaceForm()
    {
        return replaceForm;
    }

    public ReplaceForm.Info
    getInfo(ReplaceForm.Info initialInfo)
    {
        // A null initialInfo leaves whatever the form already holds.
        if (initialInfo != null) {
            replaceForm.setInfo(initialInfo);
        }

        // Makes dialogButtons[0] the default button, so Enter in the form triggers it.
        getRootPane().setDefaultButton(dialogButtons[0]);

        // Place the dialog but before displaying it.

        pack();
        setLocationRelativeTo(dialogAnchor);

        // Give the focus to the searched text field.

        replaceForm.getSearchedField().requestFocus();

        // Display this dialog. Comes back when it's dismissed.

        setVisible(true);

        // result was set during the blocking setVisible() call. It is non-null only if ok()
        // accepted the input.
        return result;
    }

    @Override
    public void
    ok()
    {
        // result is also getInfo()'s return value, so each rejection path resets it to null before
        // returning without closing.
        result = replaceForm.getInfo();

        // Check that searched string is valid.

        if (result.searched.length() == 0) {
            // Empty searched text is rejected: the field is flagged and the dialog stays open for
            // correction.
            DialogUtil.badField(replaceForm.getSearchedField());

            result = null;
            return;
        }

        // For regular expressions the pattern is compiled only to validate it; createMatcher()
        // returns null for a bad pattern. This dialog is passed as the anchor.
        if (result.regularExpression && 
            SearchUtil.createMatcher(result.searched, result.ignoreCase, 
                                     this) == null) {
            DialogUtil.badField(replaceForm.getSearchedField());

            result = null;
            return;
        }

        setVisible(false);
        dispose();
    }

    @Override
    public void
    cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }
}
