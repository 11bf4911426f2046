/*
 * Modal dialog around a FieldChooser: chooseField fills the chooser, shows the dialog and returns
 * once it is hidden, with the picked choice or null. Every exit, whether a chooser event, Escape
 * or closing the window, goes through done, which stores result and disposes the dialog.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Element;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A modal dialog used to choose a {@link FieldChoice}.
 *
 * This dialog is a light wrapper around {@link FieldChooser}.
 */

public class FieldChooserDialog extends JDialog
    implements ActionListener, FieldChooserListener
{
    private Component parentComponent;
    private Component dialogAnchor;
    private FieldChooser fieldChooser;
    private FieldChoice result = null;

    public FieldChooserDialog(Component parent, String title)
    {
        this(parent, title, new FieldChooser());
    }

    public FieldChooserDialog(Component parent, String title,
        FieldChooser fieldChooser)
    {
        // Default modality makes setVisible(true) in chooseField block until done hides the
        // dialog.
        super(DialogUtil.getDialogOwner(parent), title,
            Dialog.DEFAULT_MODALITY_TYPE);

        this.parentComponent = parent;
        this.dialogAnchor = DialogUtil.getDialogAnchor(parent);

        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    done(null);
                }
            });

        this.fieldChooser = fieldChooser;
        // A border is added only when the caller's chooser has none.
        if (fieldChooser.getBorder() == null) {
            fieldChooser.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
        }

        fieldChooser.addFieldChooserListener(this);
        setContentPane(fieldChooser);

        // Escape key stroke.
        fieldChooser.registerKeyboardAction(
            this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        pack();
        setResizable(true);
    }

    public void fieldSelected(FieldChooserEvent e)
    {
        done(e.choice);
    }

    /**
     * Every action is treated as a cancel.
     */
    public void actionPerformed(ActionEvent e)
    {
        done(null);
    }

    private void done(FieldChoice choice)
    {
        result = choice;
        setVisible(false);
        dispose();
    }

    public FieldChoice chooseField(FieldChoice[] list, Element context)
    {
        fieldChooser.fillForm(list, context);

        // Set the button used when you hit [Enter].
        getRootPane().setDefaultButton(fieldChooser.getOKButton());

        // Packed again because fillForm may change the chooser's preferred size.
        pack();
        setLocationRelativeTo(dialogAnchor);

        fieldChooser.getTextField().requestFocus();

        // Blocks here until done runs and sets result.
        setVisible(true);

        return result;
    }
}
