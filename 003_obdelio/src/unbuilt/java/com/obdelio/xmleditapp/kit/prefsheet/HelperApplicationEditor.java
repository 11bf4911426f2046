/*
 * Provides a dialog for creating or editing one helper-application entry, which pairs file-type
 * criteria (description, MIME types, extensions, magic strings, XML name patterns) with a command.
 * editEntry loads an entry into the text fields, or clears them for a new one, then shows the
 * dialog and returns the result field. ok parses and checks every field, builds the entry into
 * result and closes; cancel clears result and closes. Magic strings and XML name patterns are
 * stored as byte arrays and namespace/local-name pairs, so paired format and parse helpers convert
 * them to and from the space-joined text shown in the fields.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.xmledit.command.FileType;
import com.obdelio.xmledit.command.HelperApplications;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.HintLabel;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HelperApplicationEditor extends DialogBase
{
    private JTextField descriptionField;
    private JTextField mimeTypesField;
    private JTextField extensionsField;
    private JTextField magicStringsField;
    private JTextField xmlNamePatternsField;

    private JButton chooseApplicationButton;
    private JTextField commandField;

    /**
     * Set only by ok, after every check passes, and cleared by cancel; editEntry returns it, so
     * null means no entry was built.
     */
    private HelperApplications.Entry result = null;

    public HelperApplicationEditor(Dialog dialog)
    {
        // The empty title is replaced by editEntry's setTitle on each call.
        super(dialog, "", true);
        initialize(dialog, 90);
    }

    public HelperApplicationEditor(Component parent)
    {
        super(parent, "", true);
        initialize(parent, 90);
    }

    /**
     * One GridBagConstraints object is reused for every row, so each row resets fill, weightx and
     * insets.top left over from the row before: labels get a top inset of 10, fields 2, and hints
     * keep the field's value.
     */
    protected Component createForm()
    {
        JPanel p = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = 2;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        String text = Msg.msg("helper.editor.description");
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        c.gridx = 0;
        c.gridy = 0;
        p.add(label, c);

        descriptionField = new JTextField(40);
        // Pressing Enter in a JTextField fires an action event, here with command "ok" sent to
        // this dialog as listener; every text field in the form is set up the same way.
        descriptionField.setActionCommand("ok");
        descriptionField.addActionListener(this);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        p.add(descriptionField, c);

        label.setLabelFor(descriptionField);

        text = Msg.msg("helper.editor.mimeTypes");
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.insets.top = 10;
        p.add(label, c);

        mimeTypesField = new JTextField(40);
        mimeTypesField.setActionCommand("ok");
        mimeTypesField.addActionListener(this);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        p.add(mimeTypesField, c);

        label.setLabelFor(mimeTypesField);

        // The example list is passed as a parameter of the localized hint message rather than
        // being part of its key.
        HintLabel hint = new HintLabel(
            Msg.msg("helper.editor.mimeTypesHint", 
                    "text/plain, image/jpeg, application/excel"));

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        p.add(hint, c);

        text = Msg.msg("helper.editor.extensions");
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.insets.top = 10;
        p.add(label, c);

        extensionsField = new JTextField(40);
        extensionsField.setActionCommand("ok");
        extensionsField.addActionListener(this);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        p.add(extensionsField, c);

        label.setLabelFor(extensionsField);

        hint = new HintLabel(
            Msg.msg("helper.editor.extensionsHint", "txt, jpeg, jpg, xls"));

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        p.add(hint, c);

        text = Msg.msg("helper.editor.magicStrings");
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.insets.top = 10;
        p.add(label, c);

        magicStringsField = new JTextField(40);
        magicStringsField.setActionCommand("ok");
        magicStringsField.addActionListener(this);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        p.add(magicStringsField, c);

        label.setLabelFor(magicStringsField);

        hint = new HintLabel(
            Msg.msg("helper.editor.magicStringsHint",
                    "\"II\", 4949, \"MM\", 4D4D, \"GIF87a\", \"GIF89a\", " +
                    "89504E47"));

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        p.add(hint, c);

        text = Msg.msg("helper.editor.xmlNamePatterns");
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.insets.top = 10;
        p.add(label, c);

        xmlNamePatternsField = new JTextField(40);
        xmlNamePatternsField.setActionCommand("ok");
        xmlNamePatternsField.addActionListener(this);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        p.add(xmlNamePatternsField, c);

        label.setLabelFor(xmlNamePatternsField);

        hint = new HintLabel(
            Msg.msg("helper.editor.xmlNamePatternsHint",
                    "{http://www.w3.org/2000/svg}svg, " +
                    "{http://www.w3.org/2000/svg}*, " +
                    "{*}svg,\n" +
                    "{}mml:math, mml:math"));

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        p.add(hint, c);

        text = Msg.msg("helper.editor.command");
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        c.gridy++;
        // The command row holds two cells, the label in column 0 and the button right-aligned in
        // column 1, so gridwidth drops to 1 here and is restored to 2, with WEST anchor, for the
        // command field below.
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.insets.top = 30;
        p.add(label, c);

        text = Msg.msg("helper.editor.chooseApplication");

        chooseApplicationButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(chooseApplicationButton, text);

        c.gridx++;
        c.anchor = GridBagConstraints.EAST;
        p.add(chooseApplicationButton, c);

        commandField = new JTextField(40);
        commandField.setActionCommand("ok");
        commandField.addActionListener(this);

        c.gridx = 0;
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        p.add(commandField, c);

        label.setLabelFor(commandField);

        hint = new HintLabel(HelperApplicationsOptions.commandHint());

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        // Only the last row gets a bottom inset, which leaves a margin under the whole form.
        c.insets.bottom = 5;
        p.add(hint, c);

        chooseApplicationButton.setActionCommand("chooseApplication");

        chooseApplicationButton.addActionListener
            (new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // The chooser gets this dialog as parent; a null return leaves the command
                    // field as it was.
                    String command = 
                        HelperApplicationsOptions.chooseCommand
                        (HelperApplicationEditor.this);

                    if (command != null) {
                        commandField.setText(command);
                    }
                }
            });

        return p;
    }

    public HelperApplications.Entry editEntry
        (HelperApplications.Entry entry, String title)
    {
        setTitle(title);

        // Clearing every field first keeps values from a previous call out of a reused editor, and
        // gives a blank form when entry is null.
        descriptionField.setText("");
        mimeTypesField.setText("");
        extensionsField.setText("");
        magicStringsField.setText("");
        xmlNamePatternsField.setText("");
        commandField.setText("");

        if (entry != null)
        {
            // Only the arrays inside fileType are null-checked; entry.fileType itself is used
            // directly.
            FileType fileType = entry.fileType;

            if (fileType.description != null)
            {
                descriptionField.setText(fileType.description);
            }

            if (fileType.mimeTypes != null)
            {
                // Items are joined with single spaces; ok splits the field back with
                // StringUtil.split.
                mimeTypesField.setText
                    (StringUtil.join(fileType.mimeTypes, ' '));
            }

            if (fileType.extensions != null)
            {
                extensionsField.setText
                    (StringUtil.join(fileType.extensions, ' '));
            }

            if (fileType.magicStrings != null)
            {
                StringBuffer sb = new StringBuffer();

                // Each byte array becomes one token, either quoted text or hex, with a space
                // between tokens.
                for (int i = 0; i < fileType.magicStrings.length; ++i) {
                    byte[] b = fileType.magicStrings[i];

                    if (i > 0) {
                        sb.append(' ');
                    }

                    formatMagicString(b, sb);
                }

                magicStringsField.setText(sb.toString());
            }

            if (fileType.xmlNamePatterns != null)
            {
                StringBuffer sb = new StringBuffer();

                for (int i = 0; i < fileType.xmlNamePatterns.length; ++i) {
                    String[] s = fileType.xmlNamePatterns[i];

                    if (i > 0) {
                        sb.append(' ');
                    }

                    formatXMLNamePattern(s, sb);
                }

                xmlNamePatternsField.setText(sb.toString());
            }

            commandField.setText(entry.command);
        }

        // Makes the first of the base class's dialog buttons the default button before packing and
        // placing the dialog.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);

        descriptionField.requestFocus();
        setVisible(true);

        // Read after setVisible(true); by then ok may have set result or cancel cleared it.
        return result;
    }

    /**
     * Uses the quoted form only when every byte lies in '!'..'~' and is not a double quote, since
     * parseMagicString reads quoted text literally and rejects spaces; bytes above 127 are
     * negative in Java, so the < '!' test catches them too. Example: the bytes of AB give "AB"
     * with quotes, while {0x00, 0x41} gives hex because 0x00 < '!'.
     */
    private static final void formatMagicString(byte[] b, StringBuffer sb)
    {
        boolean inASCII = true;

        for (int i = 0; i < b.length; ++i) {
            if (b[i] < '!' || b[i] > '~' || b[i] == '"') {
                inASCII = false;
                break;
            }
        }

        if (inASCII) {
            try {
                String s = new String(b, "US-ASCII");
                sb.append('"');
                sb.append(s);
                sb.append('"');
            } catch (UnsupportedEncodingException e) {
                inASCII = false;
            }
        }

        if (! inASCII) {
            // Any byte array that fails the printable test is written as Base16 text instead.
            sb.append(Base16.encode(b));// Hexadecimal format
        }
    }

    /**
     * s[0] is the namespace and s[1] the local name; an empty namespace is written without braces,
     * which parses back to the same pair, e.g. {"", "mml:math"} gives mml:math and {"*", "svg"}
     * gives {*}svg.
     */
    private static final void 
        formatXMLNamePattern(String[] s, StringBuffer sb)
    {
        if (s[0].length() > 0)
        {
            sb.append('{');
            sb.append(s[0]);
            sb.append('}');
        }

        sb.append(s[1]);
    }

    /**
     * Checks fields top to bottom; at the first bad one it marks that field with badField and
     * returns, leaving the dialog open and result unchanged. A field that is blank after trimming
     * becomes null, not an empty array.
     */
    public void ok()
    {
        String[] mimeTypes = null;
        String[] extensions = null;
        byte[][] magicStrings = null;
        String[][] xmlNamePatterns = null;

        String field = descriptionField.getText().trim();

        // A blank description is stored as null.
        String description = null;
        if (field.length() > 0) {
            description = field;
        }

        field = mimeTypesField.getText().trim();
        if (field.length() > 0)
        {
            mimeTypes = StringUtil.split(field);

            // Each MIME type must contain a slash.
        
            for (int i = 0; i < mimeTypes.length; ++i) {
                // For example text/plain passes, while plain alone marks the whole MIME field bad.
                int slash = mimeTypes[i].indexOf('/');

                if (slash < 0) {
                    DialogUtil.badField(mimeTypesField);
                    return;
                }
            }
        }

        field = extensionsField.getText().trim();
        if (field.length() > 0)
        {
            extensions = StringUtil.split(field);
        }

        field = magicStringsField.getText().trim();
        if (field.length() > 0)
        {
            String[] s = StringUtil.split(field);

            magicStrings = new byte[s.length][];

            for (int i = 0; i < s.length; ++i)
            {
                // One unparsable token rejects the whole field.
                magicStrings[i] = parseMagicString(s[i]);

                if (magicStrings[i] == null) {
                    DialogUtil.badField(magicStringsField);
                    return;
                }
            }
        }

        field = xmlNamePatternsField.getText().trim();
        if (field.length() > 0)
        {
            String[] s = StringUtil.split(field);

            xmlNamePatterns = new String[s.length][];

            for (int i = 0; i < s.length; ++i)
            {
                xmlNamePatterns[i] = parseXMLNamePattern(s[i]);

                if (xmlNamePatterns[i] == null) {
                    DialogUtil.badField(xmlNamePatternsField);
                    return;
                }
            }
        }

        // At least one of the four criteria must be given; a description and a command alone are
        // refused, with the extensions field marked and an error shown.
        if (mimeTypes == null &&
            extensions == null &&
            magicStrings == null &&
            xmlNamePatterns == null)
        {
            DialogUtil.badField(extensionsField);

            Alert.showError
                (this, Msg.msg("helper.editor.missingFileTypeInfo"));

            return;
        }

        // checkCommand returns the command text to store, or null when it rejects it; it receives
        // this dialog as parent.
        String command = HelperApplicationsOptions.checkCommand
            (commandField.getText().trim(), this);
        if (command == null)
        {
            DialogUtil.badField(commandField);
            return;
        }

        // The FileType or Entry constructor may throw IllegalArgumentException for input the
        // checks above let through; its reason is shown and the dialog stays open.
        try {
            result = new HelperApplications.Entry
                (new FileType(description, mimeTypes, extensions,
                              magicStrings, xmlNamePatterns),
                 command);
        } catch (IllegalArgumentException ex) {
            Alert.showError
                (this, Msg.msg("helper.editor.invalidSpec", MiscUtil.reason(ex)));
            return;
        }

        // The dialog is hidden and disposed only after result has been set.
        setVisible(false);
        dispose();
    }

    /**
     * Accepts a token in double or single quotes whose content is one or more chars in '!'..'~',
     * giving one byte per char ('GIF' gives 3 bytes), or else hex decoded by Base16; returns null
     * when neither form works.
     */
    private static final byte[] parseMagicString(String s)
    {
        int len = s.length();
        // A quoted token needs at least its two quote marks, so anything shorter is rejected at
        // once.
        if (len < 2) {
            return null;
        }

        byte[] b = null;

        if ((s.charAt(0) == '"' && s.charAt(len-1) == '"') ||
            (s.charAt(0) == '\'' && s.charAt(len-1) == '\''))
        {
            String quoted = s.substring(1, len-1);
            int quotedLen = quoted.length();

            // Empty quotes yield no bytes here, so the whole token, quotes included, goes on to
            // hex decoding.
            if (quotedLen > 0)
            {
                b = new byte[quotedLen];

                for (int i = 0; i < quotedLen; ++i) {
                    char ch = quoted.charAt(i);
                    // Spaces, control characters and anything beyond '~' make the quoted reading
                    // fail, so the token is then tried as hex.
                    if (ch < '!' || ch > '~') {
                        b = null;
                        break;
                    }

                    b[i] = (byte)ch;
                }
            }
        }

        // If Base16.decode throws InvalidDataException, b stays null and the caller marks the
        // field bad.
        if (b == null)
        {
            try {
                b = Base16.decode(s);
            } catch (InvalidDataException e) {}
        }

        return b;
    }

    private static final String[] parseXMLNamePattern(String s)
    {
        int len = s.length();
        if (len == 0) {
            return null;
        }

        String[] a = null;

        if (s.charAt(0) == '{')
        {
            // With no closing brace this is -1, so a stays null and the whole token, brace
            // included, is checked as a plain name below.
            int end = s.lastIndexOf('}');

            if (end > 0)
            {
                // A pattern such as {ns} with nothing after the brace has no local name and is
                // rejected.
                if (end+1 == len) {
                    return null;
                }

                String ns = s.substring(1, end);
                String ln = s.substring(end+1);

                // With {} the local name is checked with isName, which allows a prefix, so
                // {}mml:math gives {"", "mml:math"}.
                if (ns.length() == 0)
                {
                    // '*' is not a name, but {}* is allowed.
                    if (! XMLUtil.isName(ln) &&
                        !"*".equals(ln))
                    {
                        return null;
                    }

                    a = new String[] { "", ln };
                }
                else
                {
                    // A non-empty namespace needs an NCName, which has no colon, so {uri}a:b is
                    // rejected while {uri}* is allowed.
                    if (!XMLUtil.isNCName(ln) &&
                        !"*".equals(ln))
                    {
                        return null;
                    }

                    // '{*}*' is equivalent to *.

                    if ("*".equals(ns) && "*".equals(ln)) {
                        return null;
                    }

                    // The namespace URI must not be blank.

                    if (ns.trim().length() == 0) {
                        return null;
                    }
                    
                    a = new String[] { ns, ln };
                }
            }
        }

        // A token without braces is taken with no namespace: mml:math gives {"", "mml:math"}, the
        // same pair as {}mml:math, and * gives {"", "*"}.
        if (a == null)
        {
            if (!XMLUtil.isName(s) &&
                !"*".equals(s))
            {
                return null;
            }

            a = new String[] { "", s };
        }
        
        return a;
    }

    /**
     * Clearing result makes editEntry return null for this edit.
     */
    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }
}
