/*
 * A dialog for editing a list of action calls such as "play() hide()". edit() fills the editable
 * combo's text field with the collapsed initial text and shows the dialog. ok() collapses
 * whitespace in what was typed and closes only if it matches ACTIONS_PATTERN; cancel() closes with
 * null. edit returns whatever result holds once setVisible(true) returns.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class OnclickEditor extends DialogBase
{
    public OnclickEditor(Component dialogAnchor)
    {
        super(dialogAnchor, Msg.msg("OCE.title"), 91);
    }

    @Override
    protected Component createForm()
    {
        final JPanel form = new JPanel(new GridBagLayout());

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;

        String label = Msg.msg("OCE.prompt");
        final JLabel dataLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(dataLabel, label);

        gbc.gridx = 0;
        gbc.gridy = 0;
        form.add(dataLabel, DialogUtil.px(gbc));

        // The choices are single actions; since the combo is editable, longer lists are typed into
        // its text field and checked in ok().
        final String[] items = new String[] {
            "play()",
            "pause()",
            "resume()",
            "mute()",
            "unmute()",
            "show()",
            "hide()",
        };

        piDataCombo = new JComboBox<String>(items);
        piDataCombo.setEditable(true);

        // The combo's editor field, so its text, not the selected item, is what edit fills and ok
        // reads.
        final JTextField piDataField = getPIDataField();
        piDataField.setColumns(40);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 1;
        gbc.insets.bottom = 5;

        form.add(piDataCombo, DialogUtil.px(gbc));
        // Ties the label's mnemonic to the combo so it moves focus to the input.
        dataLabel.setLabelFor(piDataCombo);

        return form;
    }

    private JTextField getPIDataField()
    {
        return DialogUtil.getTextField(piDataCombo);
    }
    
    @Override
    public void ok()
    {
        final JTextField piDataField = getPIDataField();

        final String collapsed = XMLText.collapseWhiteSpace(piDataField.getText());
        result = collapsed;

        // An empty value is rejected without an error message.
        String err = null;
        boolean valid = false;

        if (result.length() != 0)
        {
            // matches() requires the whole text to fit: "play() hide()" and "play(x)" pass, since
            // arguments without ')' or whitespace are allowed, while "play( )" and "stop()" fail.
            if (result.matches(ACTIONS_PATTERN))
                valid = true;
            else
                err = Msg.msg("OCE.syntaxError", ACTIONS_PATTERN);
        }

        if (valid)
        {
            setVisible(false);
            dispose();
        }
        else
        {
            // On failure the dialog stays open, the field is marked bad and result is cleared so
            // the rejected text is never returned.
            if (err != null)
                Alert.showError(this, err);

            DialogUtil.badField(piDataField);
            result = null;
        }
    }

    @Override
    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    public String edit(String piData)
    {
        final JTextField piDataField = getPIDataField();

        final String collapsed = (piData == null) ? "" :
            XMLText.collapseWhiteSpace(piData);
        piDataField.setText(collapsed);
        // The first dialog button becomes the default, so Enter triggers it.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();

        setLocationRelativeTo(dialogAnchor);
        piDataField.requestFocus();

        // Reset before showing so a value from a previous run is never returned.
        result = null;
        setVisible(true);

        return result;
    }

    private JComboBox<String> piDataCombo;
    private String result;

    private static final String ACTION_PATTERN = 
        "(play|pause|resume|mute|unmute|show|hide)\\([^)\\s]*\\)";
    /**
     * One action, then any number more, each preceded by at least one whitespace character.
     */
    private static final String ACTIONS_PATTERN =  
        ACTION_PATTERN + "(\\s+" + ACTION_PATTERN + ")*";
}
