/*
 * A modal Swing dialog for creating or changing a helper application entry, which pairs a FileType
 * (description, MIME types, extensions, magic strings, XML name patterns) with a command.
 * createForm builds one labelled text field per item, plus buttons that fill the command field.
 * editEntry clears the fields, fills them from an existing entry if one is given, and shows the
 * dialog. For a modal dialog, setVisible(true) blocks until ok or cancel hides it; editEntry then
 * returns result. ok parses every field into arrays, marks the first bad field and keeps the
 * dialog open, or stores a new Entry in result and closes; cancel sets result to null.
 */
package com.obdelio.helperapps;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.util.Base16;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal dialog which can be used to add/edit a helper application.
 */
public class HelperApplicationEditor extends DialogBase {
    /**
     * Passes an empty title, which editEntry later replaces with setTitle, and true as the modal
     * flag; the value 90 goes unchanged to the inherited initialize.
     */
    public HelperApplicationEditor(Dialog ancestor) {
        super(ancestor, "", true);
        initialize(ancestor, 90);
    }

    public HelperApplicationEditor(Component ancestor) {
        super(ancestor, "", true);
        initialize(ancestor, 90);
    }

    /**
     * The text fields are created in createForm and read by editEntry and ok, so createForm must
     * have run before either of those is called.
     */
    private JTextField descriptionField;
    private JTextField mimeTypesField;
    private JTextField extensionsField;
    private JTextField magicStringsField;
    private JTextField xmlNamePatternsField;
    /**
     * Stays null when HelperApplications has no internal helper, because the button is created
     * only in that case.
     */
    private JButton chooseInternalHelperButton;
    private JButton chooseApplicationButton;
    private JTextField commandField;

    @Override
    protected Component createForm() {
        // A single GridBagConstraints is reused for every row. Each row therefore sets fill,
        // weightx and insets.top again so that values from the row above do not leak into it.
        // gridwidth 2 makes a component span both columns, except for the two parts of the command
        // label row.
        final JPanel form = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = 2;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;

        // Description.

        String msg = Msg.msg("helper.editor.description");
        final JLabel descriptionLabel = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(descriptionLabel, msg);

        gbc.gridx = 0;
        gbc.gridy = 0;
        form.add(descriptionLabel, gbc);

        descriptionField = new JTextField(40);
        // Pressing Enter in this field sends the action command "ok" to this dialog. Every field
        // registers the same command, so Enter anywhere in the form is handled the same way.
        descriptionField.setActionCommand("ok");
        descriptionField.addActionListener(this);

        // Each field goes on the row below its label. It stretches horizontally with weight 1, and
        // its top inset of 2 keeps it close to the label.
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 2;
        form.add(descriptionField, gbc);

        descriptionLabel.setLabelFor(descriptionField);

        // mimeTypes.

        msg = Msg.msg("helper.editor.mimeTypes");
        final JLabel mimeTypesLabel = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(mimeTypesLabel, msg);

        gbc.gridy++;
        // Turns stretching off again for the label row; otherwise the label would inherit
        // HORIZONTAL fill and weight 1 from the field row above.
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.top = 10;
        form.add(mimeTypesLabel, gbc);

        mimeTypesField = new JTextField(40);
        mimeTypesField.setActionCommand("ok");
        mimeTypesField.addActionListener(this);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 2;
        form.add(mimeTypesField, gbc);

        mimeTypesLabel.setLabelFor(mimeTypesField);

        // The hint says items are separated by spaces, which is the same form editEntry uses when
        // it joins an entry's MIME types and extensions with ' '.
        HintLabel hintLabel = new HintLabel
            (Msg.msg("helper.editor.mimeTypesHint",
                 "text/plain, image/jpeg, application/pdf, application/x-java-help-index")
             + "\n" +
             Msg.msg("helper.editor.multipleItemsSeparatedBySpace"));

        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        form.add(hintLabel, gbc);

        // Extensions.

        msg = Msg.msg("helper.editor.extensions");
        final JLabel ftLabel = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(ftLabel, msg);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.top = 10;
        form.add(ftLabel, gbc);

        extensionsField = new JTextField(40);
        extensionsField.setActionCommand("ok");
        extensionsField.addActionListener(this);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 2;
        form.add(extensionsField, gbc);

        ftLabel.setLabelFor(extensionsField);

        hintLabel = new HintLabel
            (Msg.msg("helper.editor.extensionsHint",
                 "txt, jpeg, jpg, pdf, hhp"));

        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        form.add(hintLabel, gbc);

        // magicStrings.

        msg = Msg.msg("helper.editor.magicStrings");
        final JLabel magicLabel = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(magicLabel, msg);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.top = 10;
        form.add(magicLabel, gbc);

        magicStringsField = new JTextField(40);
        magicStringsField.setActionCommand("ok");
        magicStringsField.addActionListener(this);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 2;
        form.add(magicStringsField, gbc);

        magicLabel.setLabelFor(magicStringsField);

        // Shows both notations that parseMagicString accepts: quoted ASCII text such as "GIF89a",
        // and hex digits such as 89504E47.
        hintLabel = new HintLabel
            (Msg.msg("helper.editor.magicStringsHint",
                 "\"II\", 4949, \"MM\", 4D4D, \"GIF87a\", \"GIF89a\", 89504E47"));

        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        form.add(hintLabel, gbc);

        // XML name patterns.

        msg = Msg.msg("helper.editor.xmlNamePatterns");
        final JLabel xnpLabel = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(xnpLabel, msg);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.top = 10;
        form.add(xnpLabel, gbc);

        xmlNamePatternsField = new JTextField(40);
        xmlNamePatternsField.setActionCommand("ok");
        xmlNamePatternsField.addActionListener(this);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 2;
        form.add(xmlNamePatternsField, gbc);

        xnpLabel.setLabelFor(xmlNamePatternsField);

        // Shows the {namespace}local notation that parseXMLNamePattern reads and
        // formatXMLNamePattern writes, including * wildcards for either part.
        hintLabel = new HintLabel
            (Msg.msg("helper.editor.xmlNamePatternsHint",
                 "{http://www.w3.org/2000/svg}svg, "+
                 "{http://www.w3.org/2000/svg}*, "+
                 "{*}svg,\n"+
                 "{http://www.w3.org/1998/Math/MathML}math"));

        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        form.add(hintLabel, gbc);

        // Command.

        msg = Msg.msg("helper.editor.command");
        final JLabel commandLabel = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(commandLabel, msg);

        gbc.gridy++;
        // The command label row is split in two: the label takes column 0 and the button panel
        // takes column 1, anchored EAST. The top inset of 30 sets the command section apart from
        // the file type fields.
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.top = 30;
        form.add(commandLabel, gbc);

        final JPanel commandButtons =
            new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets.left = 3;
        gbc.insets.right = 3;
        form.add(commandButtons, gbc);

        commandField = new JTextField(40);
        commandField.setActionCommand("ok");
        commandField.addActionListener(this);

        // Restores the two-column span, the WEST anchor and the 5-pixel side insets that the
        // button panel changed, so the command field lines up with the fields above it.
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.top = 2;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        form.add(commandField, gbc);

        commandLabel.setLabelFor(commandField);

        hintLabel = new HintLabel(HelperApplicationsOptions.commandHint());

        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        // Only the last row gets a bottom inset, which leaves a margin under the form.
        gbc.insets.bottom = 5;
        form.add(hintLabel, gbc);

        // May be null. In that case no internal helper button is added, and the listener below
        // ignores "chooseInternalHelper".
        final InternalHelper internalHelper =
            HelperApplications.getInternalHelper();

        // One listener serves both command buttons and picks its action from the action command.
        // When the resulting command is null, for example when chooseCommand returns null, the
        // command field keeps its current text.
        final ActionListener commandBuilder = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    String command = null;

                    String cmd = event.getActionCommand();
                    if ("chooseApplication".equals(cmd)) {
                        // Build a command interactively.
                        command = HelperApplicationsOptions.chooseCommand(
                                      HelperApplicationEditor.this);
                    } else if ("chooseInternalHelper".equals(cmd) &&
                               internalHelper != null) {
                        command = internalHelper.getCommandTemplate();
                    }

                    if (command != null) {
                        commandField.setText(command);
                    }
                }
            };

        if (internalHelper != null) {
            chooseInternalHelperButton = new JButton(internalHelper.getIcon());
            DialogUtil.setIconic(chooseInternalHelperButton);
            chooseInternalHelperButton.setToolTipText(internalHelper.getToolTip());
            chooseInternalHelperButton.setActionCommand("chooseInternalHelper");
            chooseInternalHelperButton.addActionListener(commandBuilder);

            commandButtons.add(chooseInternalHelperButton);
        }

        // getResource looks up browse.png next to this class in its package.
        final ImageIcon browseIcon =
            new ImageIcon(HelperApplicationEditor.class.getResource("browse.png"));

        chooseApplicationButton = new JButton(browseIcon);
        DialogUtil.setIconic(chooseApplicationButton);
        chooseApplicationButton.setToolTipText(Msg.msg("HA.chooseHelper"));
        chooseApplicationButton.setActionCommand("chooseApplication");
        chooseApplicationButton.addActionListener(commandBuilder);

        commandButtons.add(chooseApplicationButton);

        return form;
    }

    /**
     * Edits an entry and returns it or returns null when the user
     * clicked on Cancel.
     */
    public HelperApplications.Entry editEntry(HelperApplications.Entry entry,
                                              String title) {
        setTitle(title);

        // Every field is cleared first. A null entry therefore gives a blank form, and no text
        // from an earlier call to editEntry on this instance stays behind.
        descriptionField.setText("");
        mimeTypesField.setText("");
        extensionsField.setText("");
        magicStringsField.setText("");
        xmlNamePatternsField.setText("");
        commandField.setText("");

        if (entry != null) {
            // Any of the FileType arrays and its description may be null, so each one is checked
            // before its field is filled.
            FileType ft = entry.fileType;

            if (ft.description != null) {
                descriptionField.setText(ft.description);
            }

            if (ft.mimeTypes != null) {
                mimeTypesField.setText(StringUtil.join(' ', ft.mimeTypes));
            }

            if (ft.extensions != null) {
                extensionsField.setText(StringUtil.join(' ', ft.extensions));
            }

            if (ft.magicStrings != null) {
                StringBuilder buffer = new StringBuilder();

                for (int i = 0; i < ft.magicStrings.length; ++i) {
                    byte[] magicString = ft.magicStrings[i];
                    if (i > 0) {
                        buffer.append(' ');
                    }

                    // Writes each item in the form that parseMagicString reads back, separated by
                    // spaces. For example, the bytes of GIF89a come out as "GIF89a", while bytes
                    // that cannot be quoted come out in Base16.
                    formatMagicString(magicString, buffer);
                }
                
                magicStringsField.setText(buffer.toString());
            }

            if (ft.xmlNamePatterns != null) {
                StringBuilder buffer = new StringBuilder();

                for (int i = 0; i < ft.xmlNamePatterns.length; ++i) {
                    String[] item = ft.xmlNamePatterns[i];
                    if (i > 0) {
                        buffer.append(' ');
                    }

                    formatXMLNamePattern(item, buffer);
                }

                xmlNamePatternsField.setText(buffer.toString());
            }

            commandField.setText(entry.command);
        }

        // Makes the first of the inherited dialog buttons the root pane default, so that Enter
        // activates it.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        descriptionField.requestFocus();
        // For a modal dialog this call blocks until ok or cancel hides the dialog, so result has
        // its final value by the next line.
        setVisible(true);

        return result;
    }

    private static final void formatMagicString(byte[] magicString,
                                                StringBuilder buffer) {
        // The quoted form is used only when every byte lies between '!' and '~' and is not a
        // double quote. A space would split the item when ok splits the field on spaces, and a
        // quote would end the quoted text too early.
        boolean isQuoted = true;

        for (int i = 0; i < magicString.length; ++i) {
            byte c = magicString[i];

            // Java bytes are signed, so any byte from 0x80 upwards is negative and fails c < '!'.
            // Such bytes therefore always force Base16 output.
            if (c < '!' || c > '~' || c == '"') {
                isQuoted = false;
                break;
            }
        }

        if (isQuoted) {
            try {
                // Every Java platform must support US-ASCII. The catch still switches to Base16 so
                // that some text is always appended.
                String s = new String(magicString, "US-ASCII");

                buffer.append('\"');
                buffer.append(s);
                buffer.append('\"');
            } catch (UnsupportedEncodingException ignored) {
                isQuoted = false;
            }
        }

        if (!isQuoted) {
            buffer.append(Base16.encode(magicString));
        }
    }
    
    private static final void formatXMLNamePattern(String[] item,
                                                   StringBuilder buffer) {
        // An empty namespace is not written, so ("", "svg") becomes svg, while ("*", "svg")
        // becomes {*}svg.
        if (item[0].length() > 0) {
            buffer.append('{');
            buffer.append(item[0]);
            buffer.append('}');
        }

        buffer.append(item[1]);
    }

    // result. Stores the result of editing.
    private HelperApplications.Entry result = null;

    /**
     * Handles Ok/Enter.
     *
     * @see #result
     */
    @Override
    public void ok() {
        // Fields are parsed in the order they appear in the form. At the first invalid one,
        // badField marks it and the method returns; the dialog stays open and result is left as it
        // was.
        String[] mimeTypes = null;
        String[] extensions = null;
        byte[][] magicStrings = null;
        String[][] xmlNamePatterns = null;

        // A blank description becomes null, so the FileType is built without one.
        String s = descriptionField.getText().trim();
        if (s.length() == 0) {
            s = null;
        }
        String description = s;

        s = mimeTypesField.getText().trim();
        if (s.length() > 0) {
            mimeTypes = StringUtil.split(s);
            for (int i = 0; i < mimeTypes.length; ++i) {
                // The only check made here is that each MIME type contains '/'. This is the same
                // rule FileType applies, but catching it here lets the exact field be marked.
                if (mimeTypes[i].indexOf('/') < 0) {
                    DialogUtil.badField(mimeTypesField);
                    return;
                }
            }
        }

        // Extensions are not validated here. FileType strips a leading "." and rejects an empty
        // result, so an item of just "." ends in the invalidSpec alert further down.
        s = extensionsField.getText().trim();
        if (s.length() > 0) {
            extensions = StringUtil.split(s);
        }

        s = magicStringsField.getText().trim();
        if (s.length() > 0) {
            String[] items = StringUtil.split(s);
            magicStrings = new byte[items.length][];

            for (int i = 0; i < items.length; ++i) {
                // For example, "GIF89a" in quotes becomes its six ASCII bytes, and 4D4D goes to
                // Base16.decode. A null result rejects the whole field.
                magicStrings[i] = parseMagicString(items[i]);
                if (magicStrings[i] == null) {
                    DialogUtil.badField(magicStringsField);
                    return;
                }
            }
        }

        s = xmlNamePatternsField.getText().trim();
        if (s.length() > 0) {
            String[] items = StringUtil.split(s);
            xmlNamePatterns = new String[items.length][];

            for (int i = 0; i < items.length; ++i) {
                xmlNamePatterns[i] = parseXMLNamePattern(items[i]);
                if (xmlNamePatterns[i] == null) {
                    DialogUtil.badField(xmlNamePatternsField);
                    return;
                }
            }
        }

        // Mirrors FileType's rule that at least one of the four kinds of file type information
        // must be present. The extensions field is the one marked when none is.
        if (mimeTypes == null && extensions == null
            && magicStrings == null && xmlNamePatterns == null) {
            DialogUtil.badField(extensionsField);
            Alert.showError(this, Msg.msg("helper.editor.missingFileTypeInfo"));
            return;
        }

        String command = commandField.getText().trim();
        // checkCommand returns null for a command it rejects, and in that case the command field
        // is marked.
        command = HelperApplicationsOptions.checkCommand(command, this);
        if (command == null) {
            DialogUtil.badField(commandField);
            return;
        }

        // FileType normalizes the values and checks them again. Any IllegalArgumentException it
        // throws is reported with its reason, and the dialog stays open.
        try {
            FileType ft = new FileType(description, mimeTypes, extensions,
                                       magicStrings, xmlNamePatterns);
            result = new HelperApplications.Entry(ft, command);
        } catch (IllegalArgumentException e) {
            Alert.showError(this, Msg.msg("helper.editor.invalidSpec",
                                      ThrowableUtil.reason(e)));
            return;
        }

        // result is assigned only on this successful path, just before hiding the dialog, so that
        // the blocked editEntry call returns the new entry.
        setVisible(false);
        dispose();
    }

    private static final byte[] parseMagicString(String s) {
        byte[] magicString = null;

        final int len = s.length();

        // Items shorter than two characters are rejected before either the quoted form or hex
        // decoding is tried.
        if (len < 2) {
            return null;
        }

        // Either double or single quotes are accepted, while formatMagicString writes only double
        // quotes. So 'a"b' yields the three bytes a, " and b.
        if ((s.charAt(0) == '\"' && s.charAt(len - 1) == '\"') ||
            (s.charAt(0) == '\'' && s.charAt(len - 1) == '\'')) {
            boolean isQuoted = true;

            String unquoted = s.substring(1, len - 1);  // Chop quotes.
            final int magicStringLen = unquoted.length();
            if (magicStringLen > 0) {
                magicString = new byte[magicStringLen];

                for (int i = 0; i < magicStringLen; ++i) {
                    char c = unquoted.charAt(i);

                    // A character outside '!'..'~' inside the quotes drops the quoted reading.
                    // Empty quotes do the same. In both cases the whole item, quotes included, is
                    // handed to Base16.decode below.
                    if (c < '!' || c > '~') {
                        isQuoted = false;
                        break;
                    }

                    // The range check above guarantees c is between '!' and '~', so this cast
                    // keeps its value unchanged.
                    magicString[i] = (byte) c;
                }

                if (!isQuoted) {
                    magicString = null;
                }
            }
        }

        if (magicString == null) {
            // A null from decode reaches ok through magicStrings[i], and ok then marks the magic
            // strings field.
            magicString = Base16.decode(s);
        }

        return magicString;
    }

    /**
     * Accepts {ns}local, {}local, {ns}*, {*}local, a bare local name, or *. Any other form returns
     * null, as does {*}*, an empty local name, or a namespace made only of spaces.
     */
    private static final String[] parseXMLNamePattern(String s) {
        String namespaceName = null;
        String localName = null;

        final int len = s.length();
        if (len == 0) {
            return null;
        }

        int p = -1;
        // Because lastIndexOf is used, the namespace may itself contain '}'. For example, {a}b}c
        // gives the namespace a}b and the local name c.
        if (s.charAt(0) == '{' && (p = s.lastIndexOf('}')) > 0) {
            if (p + 1 == len) {
                // Local name missing.
                return null;
            }

            namespaceName = s.substring(1, p);
            localName = s.substring(p + 1);

            // {}svg gives ("", "svg"), the same result as a bare svg. The local name is checked
            // with isName here and with isNCName when a namespace is given.
            if (namespaceName.length() == 0) {
                // No namespace name.
                if (XMLText.isName(localName) || "*".equals(localName)) {
                    return new String[] {"", localName};
                }

                return null;
            }

            // Rejects the pattern {*}* and a namespace made only of spaces, such as "{  }x". This
            // keeps the result within what the FileType constructor accepts.
            if ((XMLText.isNCName(localName) || "*".equals(localName))
                && !("*".equals(namespaceName) && "*".equals(localName))
                && namespaceName.trim().length() > 0) {
                return new String[] {namespaceName, localName};
            }

            return null;
        }

        // Without braces the whole item is the local name and the namespace is empty. A lone *
        // therefore gives ("", "*"), which FileType accepts, since only ("*", "*") is forbidden.
        if (XMLText.isName(s) || "*".equals(s)) {
            namespaceName = "";
            localName = s;
            return new String[] {namespaceName, localName};
        }

        return null;
    }

    /**
     * Handles Cancel/Escape.
     */
    @Override
    public void cancel() {
        // Clearing result here makes the blocked editEntry return null on Cancel or Escape.
        result = null;

        setVisible(false);
        dispose();
    }
}
