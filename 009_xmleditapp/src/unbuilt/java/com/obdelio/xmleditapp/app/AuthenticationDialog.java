/*
 * Modal dialog that asks for a user name and password in answer to an authentication prompt.
 * getPassword fills the fields from an Info, shows the dialog and blocks until ok or cancel hides
 * it. It then returns what those methods stored in result: a new Info on OK, null on cancel. The
 * OK button, Enter in either field, the Cancel button, Escape and closing the window all lead to
 * ok or cancel. The same dialog can be shown again, since each call resets every field.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.DialogUtil;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class AuthenticationDialog extends JDialog implements ActionListener
{
    private Frame frame;
    private JLabel promptLabel;
    private JTextField userNameField;
    private JPasswordField passwordField;
    private JCheckBox saveToggle;

    /**
     * Outcome of the latest showing, written by ok or cancel just before the dialog is hidden.
     */
    private Info result = null;

    public AuthenticationDialog(Frame frame)
    {
        super(frame, Msg.msg("auth.title"), true);

        this.frame = frame;

        addWindowListener(new WindowAdapter() 
        {
            public void windowClosing(WindowEvent e)
            {
                cancel();
            }
        });

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new GridBagLayout());
        contentPane.registerKeyboardAction(this, "cancel", 
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // One constraints object is reused for every component, so each setting carries over to
        // later rows until changed. For example, gridwidth 2 set for the first prompt line also
        // applies to promptLabel, and the user-name row sets it back to 1.
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.bottom = 5;
        c.insets.left = 5;
        c.insets.right = 5;

        JLabel label = new JLabel(
            new ImageIcon(AuthenticationDialog.class.getResource("password.gif")));
        c.gridx = 0;
        c.gridy = 0;
        // The icon sits in column 0 and spans the five rows of prompts, fields and check box.
        c.gridheight = 5;
        c.anchor = GridBagConstraints.NORTH;
        c.ipadx = 2; // about 4 pixels.
        c.ipady = 2;
        contentPane.add(label, c);

        label = new JLabel(Msg.msg("auth.prompt1"));
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.ipadx = 0;
        c.ipady = 0;
        c.insets.bottom = 0;
        contentPane.add(label, c);

        // Placeholder text only; getPassword replaces it before the dialog is shown.
        promptLabel = new JLabel("<identifies the authentication realm>");
        c.gridx = 1;
        c.gridy = 1;
        c.insets.top = 0;
        c.insets.bottom = 5;
        contentPane.add(promptLabel, c);

        String message = Msg.msg("auth.userName");

        label = new JLabel(DialogUtil.buttonLabel(message));
        DialogUtil.setDisplayedMnemonic(label, message);
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 1;
        // The larger top inset separates the fields from the prompt lines; the password row sets
        // it back to 5.
        c.insets.top = 15;
        contentPane.add(label, c);

        userNameField = new JTextField(20);
        // Note: JPasswordField is a subclass of JTextField.
        // JPasswordField.getText() is considered deprecated
        // because of security issues. As a consequence,
        // JPasswordField.getText() has weird behaviour.
        // But JTextField.getText() still works the way we want.

        c.gridx = 2;
        c.gridy = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Only the field column gets horizontal weight, so the fields absorb extra width when the
        // dialog is resized; the following label resets fill and weight.
        c.weightx = 1.0;
        contentPane.add(userNameField, c);

        // Enter in the field acts like OK.
        userNameField.setActionCommand("ok");
        userNameField.addActionListener(this);

        label.setLabelFor(userNameField);

        message = Msg.msg("auth.password");

        label = new JLabel(DialogUtil.buttonLabel(message));
        DialogUtil.setDisplayedMnemonic(label, message);
        c.gridx = 1;
        c.gridy = 3;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.top = 5;
        contentPane.add(label, c);

        passwordField = new JPasswordField(20);
        c.gridx = 2;
        c.gridy = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        contentPane.add(passwordField, c);

        passwordField.setActionCommand("ok");
        passwordField.addActionListener(this);

        label.setLabelFor(passwordField);

        message = Msg.msg("auth.savePassword");

        saveToggle = new JCheckBox(DialogUtil.buttonLabel(message));
        DialogUtil.setMnemonic(saveToggle, message);
        c.gridx = 1;
        c.gridy = 4;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        contentPane.add(saveToggle, c);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.CENTER;
        c.insets.top = 15;
        contentPane.add(buttonPanel, c);

        message = Msg.msg("ok");

        JButton button = new JButton(DialogUtil.buttonLabel(message));
        DialogUtil.setMnemonic(button, message);
        button.setActionCommand("ok");
        button.addActionListener(this);
        buttonPanel.add(button);
        // Lets Enter trigger OK from components that do not consume it themselves.
        getRootPane().setDefaultButton(button);

        message = Msg.msg("cancel");

        button = new JButton(DialogUtil.buttonLabel(message));
        DialogUtil.setMnemonic(button, message);
        button.setActionCommand("cancel");
        button.addActionListener(this);
        buttonPanel.add(button);

        pack();
        setResizable(true);
    }

    public Info getPassword(Info info)
    {
        // A null prompt clears the second prompt line; otherwise the prompt is inserted into the
        // "auth.prompt2" message.
        promptLabel.setText(info.prompt == null ? "" : 
            Msg.msg("auth.prompt2", info.prompt));

        String userName = info.userName;
        // Falls back to the login name of the user running the JVM.
        if(userName == null) // just in case
            userName = System.getProperty("user.name");

        userNameField.setText(userName == null ? "" : userName);
        passwordField.setText(info.password == null ? "" : new String(info.password));
        saveToggle.setSelected(info.save);

        // Packed again because the new prompt text may change the preferred width.
        pack();

        setLocationRelativeTo(frame);
        userNameField.requestFocus();

        setVisible(true); // This call blocks until the dialog is hidden.
        return result;
    }

    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();

        if(command.equals("ok"))
            ok();
        else if(command.equals("cancel"))
            cancel();
    }
  
    private void ok()
    {
        Info info = new Info();

        // Surrounding blanks are removed, so a name made only of spaces counts as empty.
        info.userName = userNameField.getText().trim();

        // On an empty field the dialog stays open and result is left unchanged, so the user can
        // correct the entry.
        if(info.userName.length() == 0)
        {
            DialogUtil.badField(userNameField);
            return;
        }

        info.password = passwordField.getPassword();

        if(info.password == null || info.password.length == 0)
        {
            DialogUtil.badField(passwordField);
            return;
        }

        info.save = saveToggle.isSelected();

        result = info;
        setVisible(false); // unblock show()
        dispose();
    }

    final void cancel()
    {
        result = null;
        setVisible(false); // unblock show()
        dispose();
    }
        
    /**
     * Carries data both ways. Prompt, userName, password and save prefill the dialog; the Info
     * created by ok has userName, password and save set and prompt left null.
     */
    public final static class Info
    {
        public String prompt;
        public String userName;
        public char[] password;
        public boolean save;
    }
}


/* Local Variables: */
/* c-basic-offset:4 */
/* End: */
