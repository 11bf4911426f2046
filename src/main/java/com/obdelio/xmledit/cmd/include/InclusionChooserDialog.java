/*
 * A modal dialog whose content pane is an InclusionChooser. chooseInclusion fills the chooser,
 * shows the dialog, blocks until it closes and returns the choice. A selection event from the
 * chooser closes it with that choice, while Escape or closing the window closes it with null. The
 * dialog adds itself as a listener on the chooser, so a caller that shares the chooser must remove
 * it afterwards.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.load.SimpleInclusionScheme;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class InclusionChooserDialog extends JDialog
    implements ActionListener, // Escape key
               InclusionChooserListener
{
    private Component parentComponent;
    private Component dialogAnchor;

    private InclusionChooser inclusionChooser;

    /**
     * Stays null unless a selection event arrives, which is how a cancel is reported.
     */
    private InclusionChoice result = null;

    public InclusionChooserDialog(Component parentComponent, String title)
    {
        this(parentComponent, title, new InclusionChooser());
    }

    public InclusionChooserDialog(Component parentComponent, String title,
                                  InclusionChooser inclusionChooser)
    {
        // Default modality is application-modal, so setVisible(true) in chooseInclusion blocks
        // until done hides the dialog.
        super(DialogUtil.getDialogOwner(parentComponent), title,
              Dialog.DEFAULT_MODALITY_TYPE);

        this.parentComponent = parentComponent;
        this.dialogAnchor = DialogUtil.getDialogAnchor(parentComponent);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                done(null);
            }
        });

        // Content pane /////////////////////////////////////////////

        this.inclusionChooser = inclusionChooser;

        // Add a default border (unless some external border is specified).

        if (inclusionChooser.getBorder() == null) {
            // Added only when the chooser has no border, so a shared chooser keeps a border set
            // earlier.
            inclusionChooser.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
        }

        inclusionChooser.addInclusionChooserListener(this);

        setContentPane(inclusionChooser);

        // We are done ////////////////////////////////////////////////////

        inclusionChooser.registerKeyboardAction(
            this, "cancel", 
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        pack();
        setResizable(true);
    }

    /*-implements InclusionChooserListener-------------------------*/

    public void inclusionSelected(InclusionChooserEvent event)
    {
        done(event.choice);
    }

    /*-implements ActionListener----------------------------------*/

    public void actionPerformed(ActionEvent event)
    {
        done(null);
    }

    /*-private/package--------------------------------------------*/

    private void done(InclusionChoice result)
    {
        // The result is stored before hiding, because hiding lets the blocked setVisible call
        // return and read it.
        this.result = result;

        setVisible(false);
        dispose();
    }

    /*-public-----------------------------------------------------*/

    public InclusionChoice chooseInclusion(URL baseURL,
                                           SimpleInclusionScheme[] schemes)
    {
        // The form is filled before pack so that the dialog's size fits the listed includables.
        inclusionChooser.fillForm(baseURL, schemes);

        // Enter presses the chooser's OK button.
        getRootPane().setDefaultButton(inclusionChooser.getOKButton());

        // Compute the minimum size prior to sizing the dialog.

        pack();

        // Center this dialog relatively to its anchor component.

        setLocationRelativeTo(dialogAnchor);

        // Set keyboard focus before display.

        inclusionChooser.getTextField().requestFocus();

        // Show it.

        setVisible(true);

        // Return input data or null if the user cancelled this dialog.

        return result;
    }
}
