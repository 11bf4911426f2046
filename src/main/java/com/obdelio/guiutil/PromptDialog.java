package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog to prompt the user for some &quot;one-line&quot; string value.
 */
public class PromptDialog extends DialogBase {
    protected boolean addBrowseButton;

    protected JLabel promptLabel;
    protected JTextField valueField;
    protected BrowseButton browseButton;
    protected URL baseURL;

    protected boolean allowAnyString;

    protected String result;

    public PromptDialog(Dialog parent) {
        this(parent, true, false);
    }

    public PromptDialog(Dialog parent, boolean addBrowseButton,
                        boolean permissiveDialog) {
        super(parent, "", true);
        initialize(parent, addBrowseButton, permissiveDialog);
    }

    public PromptDialog(Component parent) {
        this(parent, true, false);
    }

    public PromptDialog(Component parent, boolean addBrowseButton,
                        boolean permissiveDialog) {
        super(parent, "", true);
        initialize(parent, addBrowseButton, permissiveDialog);
    }

    protected void initialize(Component parent, boolean addBrowseButton,
                              boolean permissiveDialog) {
        // Button flags understood by DialogBase.
        int buttons = 26;

        if (permissiveDialog) {
            buttons |= 0x40;
        }

        // createForm reads this field to decide whether the browse button column exists.
        this.addBrowseButton = addBrowseButton;

        super.initialize(parent, buttons);
    }

    /**
     * Layout: row 0 holds the prompt across both columns, row 1 the field and optional browse
     * button, and row 2 the optional hint. The bottom inset of 5 goes on whichever row is last.
     */
    protected Component createForm() {
        JPanel root = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;

        // Create fields.

        promptLabel = new JLabel("???");

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.insets.top = 5;
        c.insets.left = 5;
        root.add(promptLabel, c);

        HintLabel hintLabel = createHint();
        
        valueField = new JTextField(60);

        c.gridy++;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 1;
        // The field row gets the bottom margin only when no hint row follows.
        if (hintLabel == null) {
            c.insets.bottom = 5;
        }
        if (!addBrowseButton) {
            c.insets.right = 5;
        }
        root.add(valueField, c);

        if (addBrowseButton) {
            browseButton = new BrowseButton();
            browseButton.setActionCommand("browse");
            browseButton.addActionListener(this);

            ++c.gridx;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.insets.left = 2;
            c.insets.right = 5;
            root.add(browseButton, c);
        }

        if (hintLabel != null) {
            c.gridx = 0;
            c.gridy++;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.insets.right = 5;
            c.insets.bottom = 5;
            root.add(hintLabel, c);
        }

        return root;
    }

    /**
     * Subclasses may return a hint shown under the field. Null means no hint row.
     */
    protected HintLabel createHint() {
        return null;
    }

    public void ok() { // Does not override an AWT method.
        // A null from checkValue keeps the dialog open and flags the field.
        result = checkValue(valueField.getText());
        
        if (result == null) {
            DialogUtil.badField(valueField);
        } else {
            setVisible(false);
            dispose();
        }
    }

    /**
     * Unless allowAnyString is set, the value is trimmed and blank input is rejected as null. For
     * example, "  a " becomes "a".
     */
    protected String checkValue(String value) {
        if (allowAnyString) {
            return value;
        }

        value = value.trim();

        return value.length() > 0 ? value : null;
    }

    public void cancel() { // Does not override an AWT method.
        // Null is what getValue reports for a cancelled prompt.
        result = null;
        setVisible(false);
        dispose();
    }

    public void browse() {
        // browseButton exists only when addBrowseButton was true.
        String uri = browseButton.getSelection(this, baseURL);

        if (uri != null) {
            valueField.setText(uri);
        }
    }

    /**
     * Prompts the user for a string value.
     *
     * @param caption Dialog's caption. If <code>null</code>, the
     * default caption is preserved.
     * @param prompt Prompt message displayed to the user.
     * @param value Default value assigned to the underlying TextField.
     * @param baseURL Current working directory (used by the browse button,
     * if any).
     * @param allowAnyString If true, accept any string, including empty or
     * blank ones, as is.
     *
     * @return String specified by the user when closing the dialog,
     * <code>null</code> otherwise (which clearly indicates that operation
     * was cancelled).
     */
    public String getValue(String caption, String prompt,
                           String value, URL baseURL,
                           boolean allowAnyString) {
        this.baseURL = baseURL;
        this.allowAnyString = allowAnyString;

        if (caption != null) {
            setTitle(caption);
        }

        promptLabel.setText(prompt);

        valueField.setText(value != null ? value : "");
        valueField.selectAll();

        getRootPane().setDefaultButton(dialogButtons[0]);

        setLocationRelativeTo(dialogAnchor);
        // Packed after the prompt and value are set, so the size fits them.
        pack();

        valueField.requestFocus();
        setVisible(true);

        // Whatever ok or cancel stored in result once the dialog is hidden.
        return result;
    }
}

// end of PromptDialog.java
