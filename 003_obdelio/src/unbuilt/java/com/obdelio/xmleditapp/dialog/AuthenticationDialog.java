/*
 * Shows a modal Swing dialog that asks for a user name and a password for an authentication
 * prompt, with a check box for keeping them. createForm builds the labelled fields that
 * getPassword later fills. A caller fills an Info and passes it to getPassword, which copies its
 * values into the fields, shows the dialog and blocks. ok or cancel then sets result and hides the
 * dialog, and getPassword returns that result.
 */
package com.obdelio.xmleditapp.dialog;

import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AuthenticationDialog extends DialogBase
{
   /**
    * Carries values both ways: the caller's prompt and prefilled user name, password and save flag
    * go in, and ok returns a fresh Info holding what was typed, with prompt left unset.
    */
   public static final class Info
   {
      public String prompt;
      public String userName;
      public char[] password;
      public boolean save;

      public Info()
      {}
   }

   private JLabel promptLabel;
   private JTextField userNameField;
   private JPasswordField passwordField;
   private JCheckBox saveToggle;

   /**
    * Written by ok or cancel and read by getPassword once the modal setVisible call returns.
    */
   private Info result; // null means canceled

   public AuthenticationDialog(Component dialogParent)
   {
      super(dialogParent, Msg.msg("auth.title"), true); // modal

      result = null;
      initialize(dialogParent, 26);
   }

   /**
    * Lays the form out on a GridBagLayout: column 0 holds the lock icon spanning all five rows,
    * column 1 the labels, column 2 the text fields, while the two prompt rows and the check box
    * span columns 1 and 2. One GridBagConstraints object is reused, so each block changes only
    * some settings and inherits the rest from the block before; reordering the blocks changes the
    * insets, fill and width of later components.
    */
   protected Component createForm()
   {
      JPanel panel = new JPanel(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();

      constraints.insets.top = 5;
      constraints.insets.bottom = 5;
      constraints.insets.left = 5;
      constraints.insets.right = 5;

      // The icon is loaded as a resource relative to this class's package.
      JLabel lockLabel = new JLabel(
         new ImageIcon(classForName("com.obdelio.xmleditapp.dialog.AuthenticationDialog").getResource("password.gif")));
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridheight = 5;
      constraints.anchor = GridBagConstraints.NORTH;
      constraints.ipadx = 2;
      constraints.ipady = 2;
      panel.add(lockLabel, constraints);

      JLabel prompt1Label = new JLabel(Msg.msg("auth.prompt1"));
      constraints.gridx = 1;
      constraints.gridy = 0;
      constraints.gridwidth = 2;
      constraints.gridheight = 1;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.ipadx = 0;
      constraints.ipady = 0;
      // A zero bottom inset here and a zero top inset on the next row keep the two prompt lines
      // close together.
      constraints.insets.bottom = 0;
      panel.add(prompt1Label, constraints);

      // Placeholder text only; getPassword replaces it before each showing.
      promptLabel = new JLabel("<identifies the authentication realm>");
      constraints.gridx = 1;
      constraints.gridy = 1;
      constraints.insets.top = 0;
      constraints.insets.bottom = 5;
      panel.add(promptLabel, constraints);

      String userNameLabel = Msg.msg("auth.userName");
      JLabel userNameLabel2 = new JLabel(DialogUtil.buttonLabel(userNameLabel));
      DialogUtil.setDisplayedMnemonic(userNameLabel2, userNameLabel);
      constraints.gridx = 1;
      constraints.gridy = 2;
      constraints.gridwidth = 1;
      constraints.insets.top = 15;
      panel.add(userNameLabel2, constraints);

      userNameField = new JTextField(20);
      // Enter in this field, as in the password field, sends action command ok to this dialog's
      // action handling.
      userNameField.setActionCommand("ok");
      userNameField.addActionListener(this);
      constraints.gridx = 2;
      constraints.gridy = 2;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0;
      panel.add(userNameField, constraints);

      userNameLabel2.setLabelFor(userNameField);

      String passwordLabel = Msg.msg("auth.password");
      JLabel passwordLabel2 = new JLabel(DialogUtil.buttonLabel(passwordLabel));
      DialogUtil.setDisplayedMnemonic(passwordLabel2, passwordLabel);
      constraints.gridx = 1;
      constraints.gridy = 3;
      // fill and weightx are reset so the label does not stretch; only the field column takes
      // extra width.
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0;
      constraints.insets.top = 5;
      panel.add(passwordLabel2, constraints);

      passwordField = new JPasswordField(20);
      passwordField.setActionCommand("ok");
      passwordField.addActionListener(this);
      constraints.gridx = 2;
      constraints.gridy = 3;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0;
      panel.add(passwordField, constraints);

      passwordLabel2.setLabelFor(passwordField);

      String savePasswordLabel = Msg.msg("auth.savePassword");
      saveToggle = new JCheckBox(DialogUtil.buttonLabel(savePasswordLabel));
      DialogUtil.setMnemonic(saveToggle, savePasswordLabel);
      constraints.gridx = 1;
      constraints.gridy = 4;
      constraints.gridwidth = 2;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0;
      panel.add(saveToggle, constraints);

      return panel;
   }

   public Info getPassword(Info info)
   {
      // An absent prompt shows an empty line rather than the message formatted with null.
      promptLabel.setText(
         info.prompt == null ? "" : Msg.msg("auth.prompt2", info.prompt));

      String userName = info.userName;
      if ( userName == null )
      {
         // Without a stored user name, the login name from the user.name system property is
         // offered; if that is null too, the field is left empty.
         userName = System.getProperty("user.name");
      }
      userNameField.setText(userName == null ? "" : userName);

      passwordField.setText(
         info.password == null ? "" : new String(info.password));
      saveToggle.setSelected(info.save);

      // Set on each call so that Enter triggers the first dialog button.
      getRootPane().setDefaultButton(dialogButtons[0]);

      // pack resizes to fit the new prompt text; setVisible(true) on this modal dialog blocks
      // until ok or cancel hides it.
      pack();
      setLocationRelativeTo(dialogAnchor);
      userNameField.requestFocus();
      setVisible(true);
      return result;
   }

   /**
    * Validates before closing: an empty user name after trimming, or an empty password, marks that
    * field through DialogUtil.badField and returns with the dialog still open, so getPassword
    * keeps blocking. Only a complete entry reaches result.
    */
   public void ok()
   {
      Info info = new Info();

      info.userName = userNameField.getText().trim();
      if ( info.userName.length() == 0 )
      {
         DialogUtil.badField(userNameField);
         return;
      }

      info.password = passwordField.getPassword();
      if ( info.password == null || info.password.length == 0 )
      {
         DialogUtil.badField(passwordField);
         return;
      }
      
      info.save = saveToggle.isSelected();

      result = info;
      setVisible(false);
      dispose();
   }

   /**
    * Clears result so that getPassword returns null.
    */
   public void cancel()
   {
      result = null;
      setVisible(false);
      dispose();
   }

   /**
    * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying
    * its message, so callers need no try block.
    */
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
