/*
 * Modal dialog for editing the data of an onclick processing instruction: one or more action calls
 * such as play() separated by white space. edit puts the collapsed current data in the combo box's
 * text field, shows the dialog and returns whatever ok or cancel left in result once
 * setVisible(true) returns. ok accepts only non-empty text matching ACTIONS_PATTERN and otherwise
 * keeps the dialog open with the field marked bad. cancel, and any rejected attempt, leave result
 * null.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class OnclickEditor extends DialogBase
{
    public OnclickEditor(Dialog parent) {
        super(parent, Msg.msg("OCE.title"), 91);
    }

    public OnclickEditor(Component parent) {
        super(parent, Msg.msg("OCE.title"), 91);
    }

    /**
     * Lays out two rows in one column: the prompt label on row 0, then the combo box on row 1.
     */
    protected Component createForm() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;

        String prompt = Msg.msg("OCE.prompt");
        JLabel label = new JLabel(DialogUtil.buttonLabel(prompt));
        DialogUtil.setDisplayedMnemonic(label, prompt);
        c.gridx = 0;
        c.gridy = 0;
        panel.add(label, c);

        // These entries are only suggestions; the combo box is editable, so any text can be typed,
        // and ok alone decides what is accepted.
        String[] actions = {
            "play()", 
            "pause()", 
            "resume()", 
            "mute()", 
            "unmute()", 
            "show()", 
            "hide()"
        };
        piDataCombo = new JComboBox(actions);
        piDataCombo.setEditable(true);            
        // Setting the columns of the combo's editor field widens the combo's preferred size.
        getPIDataField().setColumns(40);

        // Horizontal fill with weightx 1.0 lets the combo stretch with the dialog, and the small
        // top inset keeps it close to its label.
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 1;
        c.insets.bottom = 5;
        panel.add(piDataCombo, c);

        // Ties the label's mnemonic to the combo, so the mnemonic moves focus there.
        label.setLabelFor(piDataCombo);

        return panel;
    }

    // private methods
    //-------------------------------------------------------------------------
    
    private JTextField getPIDataField() {
        // Both edit and ok go through the editor field rather than the selected item, so typed
        // text is what counts.
        return DialogUtil.getTextField(piDataCombo);
    }

    // Overriding DialogBase methods
    //-------------------------------------------------------------------------

    public void ok()
    {
        JTextField field = getPIDataField();
        result = XMLText.collapseWhiteSpace(field.getText());
        
        boolean accept = true;

        if (result.length() > 0) {
            // matches must cover the whole string: "play() hide(x)" passes, while "play(" and
            // "play(a b)" fail because an argument may hold neither white space nor ')'.
            accept = result.matches(ACTIONS_PATTERN);
        }

        // An empty field is rejected too, but without an error message.
        if (result.length() > 0 && accept) {
            setVisible(false);
            dispose();
        } else {
            // Only non-empty text that fails the pattern gets the error alert; empty text is just
            // marked as a bad field.
            if (!accept) {
                Alert.showError(this, 
                                Msg.msg("OCE.syntaxError", ACTIONS_PATTERN));
            }
            DialogUtil.badField(field);
            // Rejected text is never left in result, so it cannot be returned.
            result = null;
        }
    }

    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    // Specific methods
    //-------------------------------------------------------------------------

    public String edit(String piData)
    {
        JTextField field = getPIDataField();
        // A null argument shows an empty field.
        field.setText( piData==null ? "" : XMLText.collapseWhiteSpace(piData) );

        // Swing sends Enter to the default button, so Enter presses the first dialog button.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        field.requestFocus();
        
        // Cleared before showing, so a reused dialog never returns the value from an earlier edit.
        result = null;
        setVisible(true);
        return result;
    }

    // Instance variables
    //-------------------------------------------------------------------------

    private JComboBox piDataCombo;

    /**
     * Null means cancelled or not yet accepted.
     */
    private String result;

    // private constants.
    //-------------------------------------------------------------------------

    private static final String ACTION_PATTERN =
        "(play|pause|resume|mute|unmute|show|hide)\\([^)\\s]*\\)";

    /**
     * One action, then any number of further actions each preceded by white space, e.g. "pause()
     * mute()".
     */
    private static final String ACTIONS_PATTERN =
        ACTION_PATTERN + "(\\s+" + ACTION_PATTERN + ")*";
}
//-----------------------------------------------------------------------------
