/*
 * Modal form for creating or editing one SFTP public-key entry: host, optional port, user name,
 * private key file and key passphrase. editEntry copies an entry, or defaults, into the fields
 * built by createForm. It then shows the dialog and returns whatever ok or cancel left in result
 * once the dialog is hidden. ok checks the fields in order, marks the first bad one and keeps the
 * dialog open, otherwise builds a new entry; cancel clears result. The browse button fills the
 * key-file field through choosePrivateKeyFile.
 */
package com.obdelio.xmleditext.ftp_vdrive;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class EditEntryDialog extends DialogBase
{
    private JTextField hostField;
    private JTextField portField;
    private JTextField userNameField;
    private JTextField privateKeyFileField;
    private JPasswordField privateKeyPasswordField;

    /**
     * Set by ok to the validated entry and reset to null by cancel; editEntry returns it after
     * setVisible(true) returns, so null means no entry was confirmed.
     */
    private SFTPPublicKeys.Entry result = null;

    public EditEntryDialog(Dialog dialog)
    {
        super(dialog, Msg.msg("EED.title"), true);

        initialize(dialog, 30);
    }

    public EditEntryDialog(Component component)
    {
        super(component, Msg.msg("EED.title"), true);

        initialize(component, 30);
    }

    protected Component createForm()
    {
        // Server fields go in a titled panel at the top and user fields in a second panel in the
        // centre, each laid out as its own two-column grid.
        JPanel container = new JPanel(new BorderLayout(5, 5));

        JPanel serverPanel = new JPanel(new GridBagLayout());
        serverPanel.setBorder(
           BorderFactory.createTitledBorder(Msg.msg("EED.server")));
        container.add(serverPanel, BorderLayout.NORTH);

        JPanel userPanel = new JPanel(new GridBagLayout());
        userPanel.setBorder(
           BorderFactory.createTitledBorder(Msg.msg("EED.user")));
        container.add(userPanel, BorderLayout.CENTER);

        GridBagConstraints c = new GridBagConstraints();
        Component label;

        // One constraints object is reused for every cell, so each later cell must reset any fill,
        // weightx, gridwidth or inset it does not want from the previous one.
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        label = new MultiLineJLabel(Msg.msg("EED.host"));
        c.gridx = 0;
        c.gridy = 0;
        serverPanel.add(label, c);

        hostField = new JTextField(20);
        // Text fields sit in column 1 and take the extra width (weightx 1), while the labels in
        // column 0 keep their preferred size.
        c.gridx++;
        c.insets.left = 2;
        c.insets.right = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        serverPanel.add(hostField, c);

        label = new MultiLineJLabel(Msg.msg("EED.port"));
        c.gridx = 0;
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.left = 5;
        serverPanel.add(label, c);

        portField = new JTextField(10);
        c.gridx++;
        c.insets.left = 2;
        c.insets.right = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        serverPanel.add(portField, c);

        label = new HintLabel(Msg.msg("EED.portHint"));
        c.gridx = 0;
        c.gridy++;
        // The hint spans both columns under the port row; top inset 1 keeps it close to the field
        // and bottom inset 5 closes the panel.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.top = 1;
        c.insets.left = 5;
        c.insets.bottom = 5;
        serverPanel.add(label, c);

        // Fresh constraints for the user panel, so the bottom inset, small top inset and
        // two-column span left by the port hint do not carry over.
        c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        label = new MultiLineJLabel(Msg.msg("EED.userName"));
        c.gridx = 0;
        c.gridy = 0;
        userPanel.add(label, c);

        userNameField = new JTextField(20);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.left = 2;
        c.insets.right = 5;
        userPanel.add(userNameField, c);

        label = new MultiLineJLabel(Msg.msg("EED.privateKeyFile"));
        c.gridx = 0;
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;

        // The label is anchored low-left and the browse button right on the same row, so both line
        // up just above the key-file field on the next row.
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets.left = 5;
        userPanel.add(label, c);

        JButton button = new JButton(new ImageIcon(
            EditEntryDialog.class.getResource("browse.png")));
        DialogUtil.setIconic(button);
        button.setToolTipText(Msg.msg("EEE.choosePrivateKeyFile"));
        // The dialog itself is the listener, and the action command carries the name of the
        // choosePrivateKeyFile method.
        button.setActionCommand("choosePrivateKeyFile");
        button.addActionListener(this);
        c.gridx++;
        c.anchor = GridBagConstraints.EAST;
        c.insets.left = 2;
        c.insets.right = 5;
        userPanel.add(button, c);

        // Spans both columns so a long path has room; top inset 1 keeps it near its label, and the
        // password row below restores top inset 5 and gridwidth 1.
        privateKeyFileField = new JTextField(40);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 1;
        c.insets.left = 5;
        c.insets.right = 5;
        userPanel.add(privateKeyFileField, c);

        label = new MultiLineJLabel(Msg.msg("EED.password"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.top = 5;
        c.insets.left = 5;
        userPanel.add(label, c);

        privateKeyPasswordField = new JPasswordField(20);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.left = 2;
        c.insets.right = 5;
        userPanel.add(privateKeyPasswordField, c);

        label = new HintLabel(Msg.msg("EED.passwordHint"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.top = 1;
        c.insets.left = 5;
        c.insets.bottom = 5;
        userPanel.add(label, c);

        return container;
    }

    public SFTPPublicKeys.Entry editEntry(SFTPPublicKeys.Entry initialEntry)
    {
        // Defaults for a new entry are all empty except the user name, which comes from the
        // user.name system property, or is empty when that property is absent.
        String host = "";
        String port = "";
        String userName = System.getProperty("user.name");
        if (userName == null) userName = "";
        String privateKeyFile = "";
        String privateKeyPassword = "";

        if (initialEntry != null) {
            if (initialEntry.host != null) {
                host = initialEntry.host;
            }
            // Only a positive port is shown, so an entry whose port is -1 gets an empty field, and
            // ok turns that back into -1.
            if (initialEntry.port > 0) {
                port = Integer.toString(initialEntry.port);
            }
            if (initialEntry.userName != null) {
                userName = initialEntry.userName;
            }
            if (initialEntry.privateKeyFile != null) {
                privateKeyFile = initialEntry.privateKeyFile.getPath();
            }
            if (initialEntry.privateKeyPassword != null) {
                privateKeyPassword = initialEntry.privateKeyPassword;
            }
        }

        hostField.setText(host);
        portField.setText(port);
        userNameField.setText(userName);
        privateKeyFileField.setText(privateKeyFile);
        privateKeyPasswordField.setText(privateKeyPassword);

        // Pressing Enter triggers the first dialog button, which the inline note identifies as OK.
        getRootPane().setDefaultButton(dialogButtons[0]/*ok*/);

        pack();
        setLocationRelativeTo(dialogAnchor);

        hostField.requestFocus();

        // result is read right after this call, so it depends on ok or cancel having set it before
        // the dialog was hidden.
        setVisible(true);
        return result;
    }

    public void choosePrivateKeyFile()
    {
        File initialFile = null;
        // A non-empty current path seeds the chooser and is made absolute, so a relative entry
        // resolves against the working directory.
        String path = privateKeyFileField.getText().trim();
        if (path.length() > 0) {
            initialFile = new File(path).getAbsoluteFile();
        }

        ChooseFileOptions options = new ChooseFileOptions();
        options.title = Msg.msg("EEE.choosePrivateKeyFile");
        // Hidden files are listed so that key files inside hidden folders can be picked.
        options.showHiddenFiles = true;

        File file = ChooseFile.chooseOpenFile(this, initialFile, options);
        // A null return leaves the field as it was.
        if (file == null) return;

        privateKeyFileField.setText(file.getAbsolutePath());
    }

    public void ok()
    {
        // Host and user name are required after trimming; an empty value marks the field and
        // leaves the dialog open.
        String host = hostField.getText().trim();
        if (host.length() == 0) {
            DialogUtil.badField(hostField);
            return;
        }

        // -1 stands for no port and is kept when the field is empty.
        int port = -1;

        String portString = portField.getText().trim();

        if (portString.length() > 0) {
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException ignored/*doesn't parse*/) {
            }

            // Text that does not parse leaves port at -1 and so also fails here. For example "22"
            // passes, while "abc", "1" and "70000" show an error naming the typed text and mark
            // the field.
            if (port < 2 || port > 65535) {
                Alert.showError(this, Msg.msg("EED.invalidPort", portString));
                DialogUtil.badField(portField);
                return;
            }
        }

        String userName = userNameField.getText().trim();
        if (userName.length() == 0) {
            DialogUtil.badField(userNameField);
            return;
        }

        // The key file is required and must name an existing regular file; an empty path, a folder
        // or a missing file all mark the field.
        File privateKeyFile = null;
        String path = privateKeyFileField.getText().trim();
        if (path.length() > 0) {
            privateKeyFile = new File(path);
            if (!privateKeyFile.isFile()) {
                privateKeyFile = null;
            }
        }
        if (privateKeyFile == null) {
            DialogUtil.badField(privateKeyFileField);
            return;
        }

        // An empty password field is stored as null, not as an empty string.
        String privateKeyPassword = null;
        char[] pc = privateKeyPasswordField.getPassword();
        if (pc != null && pc.length > 0) {
            privateKeyPassword = new String(pc);
        }

        result = new SFTPPublicKeys.Entry(host, port, userName,
                                          privateKeyFile, privateKeyPassword);

        // Hiding the dialog lets editEntry return result; dispose then releases the window's
        // resources.
        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }
}
