/*
 * Shows a login form (icon, realm prompt, user name, password and a remember checkbox) and hands
 * back what the user entered. getPassword fills the fields from an Info, shows the dialog and then
 * returns the result field. ok checks the fields and stores a new Info in result before hiding and
 * disposing the dialog, while cancel stores null. The returned value therefore depends on ok or
 * cancel having run before setVisible(true) returns. Whether an empty password is accepted is
 * fixed for each instance by the constructor flag.
 */
package com.obdelio.netutil;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AuthenticationDialog extends DialogBase
{
    /**
     * Checked by ok: when false an empty password field is rejected, and when true it is returned
     * as a zero-length array.
     */
    private boolean allowEmptyPassword;

    private JLabel promptLabel;
    private JTextField userNameField;
    private JPasswordField passwordField;
    private JCheckBox saveToggle;

    /**
     * Set only by ok (a new Info) or cancel (null), and read by getPassword after the dialog
     * closes.
     */
    private Info result = null;

    /**
     * Carries values both ways: getPassword reads one to prefill the form, and ok builds a new one
     * to return. password is a char array, which is the form JPasswordField returns.
     */
    public static final class Info
    {
        public String prompt;
        public String userName;
        public char[] password;
        public boolean save;
    }

    public AuthenticationDialog(Component dialogAnchor)
    {
        // Empty passwords are rejected by default.
        this(dialogAnchor, false);
    }

    public AuthenticationDialog(
        Component dialogAnchor, boolean allowEmptyPassword)
    {
        super(dialogAnchor, Msg.msg("auth.title"), true);
        this.allowEmptyPassword = allowEmptyPassword;
        initialize(dialogAnchor, 26);
    }

    // GUI
    // -------------------------------------------------------------------

    protected Component createForm()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        // One constraints object is reused for every component, so each setting stays in force
        // until it is changed; that is why later steps reset gridwidth, fill, weightx and the
        // insets explicitly.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.bottom = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;

        JLabel label;

        // getResource looks the image up next to this class, in its own package.
        Icon icon = new ImageIcon(loadClass(
            "com.obdelio.netutil.AuthenticationDialog")
                .getResource("password.gif"));
        label = new JLabel(icon);
        constraints.gridx = 0;
        constraints.gridy = 0;
        // The icon spans rows 0 to 4 in column 0, so every other component sits in columns 1 and
        // 2.
        constraints.gridheight = 5;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.ipadx = 2;
        constraints.ipady = 2;
        panel.add(label, constraints);

        label = new JLabel(Msg.msg("auth.prompt1"));
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.gridheight = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.insets.bottom = 0;
        panel.add(label, constraints);

        // Placeholder text only; getPassword replaces it before the dialog is shown.
        promptLabel = new JLabel("<identifies the authentication realm>");
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.insets.top = 0;
        constraints.insets.bottom = 5;
        panel.add(promptLabel, constraints);

        String str = Msg.msg("auth.userName");
        label = new JLabel(DialogUtil.buttonLabel(str));
        DialogUtil.setDisplayedMnemonic(label, str);
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.insets.top = 15;
        panel.add(label, constraints);

        userNameField = new JTextField(20);
            // Pressing Enter in the field sends the same "ok" action command to this dialog, so
            // the form can be submitted from the keyboard.
            userNameField.setActionCommand("ok");
            userNameField.addActionListener(this);
        constraints.gridx = 2;
        constraints.gridy = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        panel.add(userNameField, constraints);
        // Ties the label's mnemonic to the field, so the shortcut moves focus here.
        label.setLabelFor(userNameField);

        str = Msg.msg("auth.password");
        label = new JLabel(DialogUtil.buttonLabel(str));
        DialogUtil.setDisplayedMnemonic(label, str);
        constraints.gridx = 1;
        constraints.gridy = 3;
        // fill and weightx were set for the user name field and must be reset here, or this label
        // would stretch as well.
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.insets.top = 5;
        panel.add(label, constraints);

        passwordField = new JPasswordField(20);
            passwordField.setActionCommand("ok");
            passwordField.addActionListener(this);
        constraints.gridx = 2;
        constraints.gridy = 3;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        panel.add(passwordField, constraints);
        label.setLabelFor(passwordField);

        str = Msg.msg("auth.rememberUserInfo");
        saveToggle = new JCheckBox(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(saveToggle, str);
        constraints.gridx = 1;
        constraints.gridy = 4;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        panel.add(saveToggle, constraints);

        return panel;
    }

    // API
    // -------------------------------------------------------------------

    public Info getPassword(Info info)
    {
        // A null prompt leaves the line blank; otherwise the realm text is wrapped in the
        // auth.prompt2 message.
        promptLabel.setText((info.prompt == null ? "" :
            Msg.msg("auth.prompt2", info.prompt)));

        userNameField.setText(info.userName == null ? "" : info.userName);
        passwordField.setText(
            info.password == null ? "" : new String(info.password));
        saveToggle.setSelected(info.save);

        // Makes the first dialog button respond to Enter anywhere in the dialog.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        userNameField.requestFocus();
        // Control is expected back here only after ok or cancel has hidden the dialog, so that
        // result holds the answer.
        setVisible(true);

        return result;
    }

    // DialogBase
    // -------------------------------------------------------------------

    public void ok()
    {
        Info info = new Info();

        // The user name is trimmed. A blank or all-space name marks the field bad and leaves the
        // dialog open with result unchanged.
        info.userName = userNameField.getText().trim();
        if (info.userName.length() == 0) {
            DialogUtil.badField(userNameField);
            return;
        }

        // The password is taken as typed, without trimming.
        info.password = passwordField.getPassword();
        if (info.password == null || info.password.length == 0) {
            if (!allowEmptyPassword) {
                DialogUtil.badField(passwordField);
                return;
            } else {
                // An allowed empty password becomes a zero-length array, so callers never see
                // null.
                info.password = new char[0];
            }
        }

        info.save = saveToggle.isSelected();

        // result is set before the dialog is hidden, so getPassword finds it once showing ends.
        result = info;
        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    // Internal

    static Class loadClass(String name)
    {
        // Resolves the class by name and turns ClassNotFoundException into NoClassDefFoundError,
        // an unchecked error, so callers need no try block.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
