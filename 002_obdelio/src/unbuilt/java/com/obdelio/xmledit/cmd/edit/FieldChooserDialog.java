package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.Element;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Lets the user choose a field of an element.
 */
@SuppressWarnings({"serial"})
public class FieldChooserDialog extends JDialog
    implements ActionListener, FieldChooserListener
{
    /**
     * Constructs a FieldChooserDialog.
     * @param parent window or component to which this dialog is
     *   associated. May be null.
     * @param title title of the dialog.
     */
    public FieldChooserDialog(Component parent, String title)
    {
        this(parent, title, new FieldChooser());
    }

    /**
     * Constructs a FieldChooserDialog.
     * @param parent window or component to which this dialog is
     *   associated. May be null.
     * @param title title of the dialog.
     * @param fieldChooser a non-null field chooser.
     */
    public FieldChooserDialog(Component parent, String title,
        FieldChooser fieldChooser)
    {
        // The dialog is modal, so chooseField blocks in setVisible until done hides it.
        super(AWTUtil.getFrame(parent), title, true);
        dialogAnchor = AWTUtil.getDialogAnchor(parent);

        // Closing the window from its frame counts as cancel.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                done(null);
            }
        });

        this.fieldChooser = fieldChooser;
        // A default padding is added only when the caller has not set a border of its own.
        if (fieldChooser.getBorder() == null) {
            fieldChooser.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }
        fieldChooser.addFieldChooserListener(this);
        this.setContentPane(fieldChooser);

        // Escape anywhere in the window cancels, and actionPerformed closes with a null result.
        fieldChooser.registerKeyboardAction(this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

        this.pack();
        this.setResizable(true);
    }

    /**
     * Closes the dialog, keeping the choice carried by the event.
     */
    public void fieldSelected(FieldChooserEvent evt)
    {
        done(evt.choice);
    }

    public void actionPerformed(ActionEvent evt)
    {
        done(null);
    }

    // Every way of closing goes through here, so the result field is set before setVisible returns
    // in chooseField.
    private void done(FieldChoice result)
    {
        this.result = result;

        this.setVisible(false);
        this.dispose();
    }

    /**
     * Lets the user choose a field of an element.
     * @param choices a non-empty array of field choices.
     * @param context element for resolving ':' in wildcards.
     * @return a new, transient FieldChoice, if user selects a field;
     *   null, otherwise.
     */
    public FieldChoice chooseField(FieldChoice[] choices, Element context)
    {
        fieldChooser.fillForm(choices, context);
        // The default button is set on every call, so Enter submits through OK.
        this.getRootPane().setDefaultButton(fieldChooser.getOKButton());
        // Packed again because fillForm changes what the list holds.
        this.pack();
        this.setLocationRelativeTo(dialogAnchor);

        fieldChooser.getTextField().requestFocus();
        this.setVisible(true); // Blocks.

        return result;
    }

    private Component dialogAnchor;
    private FieldChooser fieldChooser;
    private FieldChoice result = null;
}
