/*
 * Modal Swing dialog around an InclusionChooser panel. The constructor makes the chooser its
 * content pane, listens to it and binds Esc; chooseInclusion fills the form, shows the dialog and
 * blocks until done hides it, then returns the stored choice. A selection stores the chosen value,
 * while closing the window or pressing Esc stores null. Because the chooser may be shared, the
 * caller must remove this dialog as a listener afterwards.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.load.SimpleInclusionScheme;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A dialog that allows the user to choose an Includable.
 */
public class InclusionChooserDialog extends JDialog
    implements ActionListener, InclusionChooserListener
{
    private Component dialogAnchor;

    private InclusionChooser inclusionChooser;

    /**
     * Null until a selection arrives; stays null on cancel or close.
     */
    private InclusionChoice result = null;

    /**
     * Constructor.
     */
    public InclusionChooserDialog(Component anchor, String title)
    {
        this(anchor, title, new InclusionChooser());
    }

    /**
     * Constructor.
     */
    public InclusionChooserDialog(Component anchor, String title,
                                  InclusionChooser inclusionChooser)
    {
        // The third argument makes the dialog modal, which is what lets setVisible(true) in
        // chooseInclusion block.
        super(AWTUtil.getFrame(anchor), title, true);

        // Kept only to position the dialog when it is shown.
        dialogAnchor = AWTUtil.getDialogAnchor(anchor);

        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    done(null);
                }
            });

        this.inclusionChooser = inclusionChooser;

        // Padding is added only when the caller has not already given the chooser a border.
        if (inclusionChooser.getBorder() == null) {
            inclusionChooser.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }

        inclusionChooser.addInclusionChooserListener(this);

        setContentPane(inclusionChooser);

        KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // The "cancel" command string is not inspected; actionPerformed treats any action as
        // cancel.
        inclusionChooser.registerKeyboardAction(
            this, "cancel", cancel,
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        pack();
        setResizable(true);
    }

    // ------------------------------------------------------------------------
    // InclusionChooserListener
    // ------------------------------------------------------------------------

    /**
     * Called after user chose an entry in the inclusion chooser.
     */
    public void inclusionSelected(InclusionChooserEvent event)
    {
        done(event.choice);
    }

    // ------------------------------------------------------------------------
    // ActionListener
    // ------------------------------------------------------------------------

    public void actionPerformed(ActionEvent event)
    {
        // This happens when Esc is pressed -> treat it as an order to
        // press the Cancel button.
        done(null);
    }

    /**
     * The result is stored before hiding, because hiding ends the blocking setVisible call and
     * chooseInclusion then returns this field.
     */
    private void done(InclusionChoice result)
    {
        this.result = result;

        setVisible(false);
        dispose();
    }

    // ------------------------------------------------------------------------
    // InclusionChooserDialog
    // ------------------------------------------------------------------------

    public InclusionChoice chooseInclusion(
                                URL currentDocURL,
                                SimpleInclusionScheme[] inclusionSchemes)
    {
        // The form is refilled on every call, and pack runs again because the new content can
        // change the dialog's size.
        inclusionChooser.fillForm(currentDocURL, inclusionSchemes);

        // The "OK" button of the inclusion chooser is the default button.
        getRootPane().setDefaultButton(inclusionChooser.getOKButton());

        pack();
        setLocationRelativeTo(dialogAnchor);

        inclusionChooser.getTextField().requestFocus();

        setVisible(true); // Blocks.

        return result;
    }
}
