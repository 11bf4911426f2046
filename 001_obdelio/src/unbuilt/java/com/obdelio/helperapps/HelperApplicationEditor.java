/*
 * Runs a dialog for creating or editing one helper-application entry: a file type (description,
 * MIME types, extensions, magic strings, XML name patterns) plus a command. editEntry fills the
 * form from an entry, or blanks it when given none, shows the dialog, and returns the `result`
 * field once setVisible(true) returns. ok and cancel are the only writers of `result`. ok sets it
 * only after every field parses and validates, and cancel clears it. The format helpers turn
 * stored values into text, and the parse helpers used by ok turn that text back into values.
 */
package com.obdelio.helperapps;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.Base16;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HelperApplicationEditor extends DialogBase {
    private JTextField descriptionField;
    private JTextField mimeTypesField;
    private JTextField extensionsField;
    private JTextField magicStringsField;
    private JTextField xmlNamePatternsField;
    private JButton chooseInternalHelperButton;
    private JButton chooseApplicationButton;
    private JTextField commandField;

    /**
     * Set by ok to the validated entry and reset to null by cancel; editEntry returns whatever it
     * holds when the dialog is hidden.
     */
    private HelperApplications.Entry result = null;
    
    public HelperApplicationEditor(Component dialogAnchor) {
	super(dialogAnchor, "", true);
	initialize(dialogAnchor, 90);
    }

    /**
     * Stacks rows in a GridBagLayout by bumping gridy: label, field, then an optional hint for
     * each criterion. Each text field sends action command "ok" to this dialog, so pressing Enter
     * in any field goes through the same handling as the OK button.
     */
    protected Component createForm() {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	// Everything spans both columns except the command row, where the label sits in column 0 and
	// the button panel in column 1.
	gbc.gridwidth = 2;
	gbc.insets.top = 5;
	gbc.insets.left = 5;
	gbc.insets.right = 5;
	gbc.anchor = GridBagConstraints.WEST;

	String title;
	JLabel lab;

	title = Msg.msg("helper.editor.description");
	lab = new JLabel(DialogUtil.buttonLabel(title));
	DialogUtil.setDisplayedMnemonic(lab, title);
        gbc.gridx = 0;
	gbc.gridy = 0;
	panel.add(lab, DialogUtil.px(gbc));
	
	descriptionField = new JTextField(40);
	descriptionField.setActionCommand("ok");
	descriptionField.addActionListener(this);
	
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	// A 2-pixel top inset keeps each field close under its label, while the 10-pixel inset before
	// the next label separates the groups.
	gbc.insets.top = 2;
	panel.add(descriptionField, DialogUtil.px(gbc));
	lab.setLabelFor(descriptionField);

	title = Msg.msg("helper.editor.mimeTypes");
	lab = new JLabel(DialogUtil.buttonLabel(title));
	DialogUtil.setDisplayedMnemonic(lab, title);
	
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	gbc.insets.top = 10;
	panel.add(lab, DialogUtil.px(gbc));

	mimeTypesField = new JTextField(40);
	mimeTypesField.setActionCommand("ok");
	mimeTypesField.addActionListener(this);

	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	gbc.insets.top = 2;
	panel.add(mimeTypesField, DialogUtil.px(gbc));
	lab.setLabelFor(mimeTypesField);

	// The hint combines example MIME types with the note that several items are separated by
	// spaces, which is the form ok expects.
	HintLabel hint = new HintLabel(Msg.msg("helper.editor.mimeTypesHint",
					       "text/plain, image/jpeg, application/pdf, application/x-java-help-index")
				       +"\n"+Msg.msg("helper.editor.multipleItemsSeparatedBySpace"));
			 
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	panel.add(hint, DialogUtil.px(gbc));

	title = Msg.msg("helper.editor.extensions");
	lab = new JLabel(DialogUtil.buttonLabel(title));
	DialogUtil.setDisplayedMnemonic(lab, title);
	
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	gbc.insets.top = 10;
	panel.add(lab, DialogUtil.px(gbc));

	extensionsField = new JTextField(40);
	extensionsField.setActionCommand("ok");
	extensionsField.addActionListener(this);

	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	gbc.insets.top = 2;
	panel.add(extensionsField, DialogUtil.px(gbc));
	lab.setLabelFor(extensionsField);

	hint = new HintLabel(Msg.msg("helper.editor.extensionsHint",
				     "txt, jpeg, jpg, pdf, hhp"));
			 
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	panel.add(hint, DialogUtil.px(gbc));

	title = Msg.msg("helper.editor.magicStrings");
	lab = new JLabel(DialogUtil.buttonLabel(title));
	DialogUtil.setDisplayedMnemonic(lab, title);
	
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	gbc.insets.top = 10;
	panel.add(lab, DialogUtil.px(gbc));

	magicStringsField = new JTextField(40);
	magicStringsField.setActionCommand("ok");
	magicStringsField.addActionListener(this);

	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	gbc.insets.top = 2;
	panel.add(magicStringsField, DialogUtil.px(gbc));
	lab.setLabelFor(magicStringsField);

	hint = new HintLabel(Msg.msg("helper.editor.magicStringsHint",
				     "\"II\", 4949, \"MM\", 4D4D, \"GIF87a\", "+
				     "\"GIF89a\", 89504E47"));
			 
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	panel.add(hint, DialogUtil.px(gbc));

	title = Msg.msg("helper.editor.xmlNamePatterns");
	lab = new JLabel(DialogUtil.buttonLabel(title));
	DialogUtil.setDisplayedMnemonic(lab, title);
	
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	gbc.insets.top = 10;
	panel.add(lab, DialogUtil.px(gbc));

	xmlNamePatternsField = new JTextField(40);
	xmlNamePatternsField.setActionCommand("ok");
	xmlNamePatternsField.addActionListener(this);
	
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	gbc.insets.top = 2;
	panel.add(xmlNamePatternsField, DialogUtil.px(gbc));
	lab.setLabelFor(xmlNamePatternsField);

	hint = new HintLabel(Msg.msg("helper.editor.xmlNamePatternsHint",
				     "{http://www.w3.org/2000/svg}svg, {http://www.w3.org/2000/svg}*,"+
				     " {*}svg,\n{http://www.w3.org/1998/Math/MathML}math"));
			 
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	panel.add(hint, DialogUtil.px(gbc));

	// (command)

	title = Msg.msg("helper.editor.command");
	lab = new JLabel(DialogUtil.buttonLabel(title));
	DialogUtil.setDisplayedMnemonic(lab, title);
	
	gbc.gridy += 1;
	// Only this row uses one column per cell, so the command label and its choose buttons share a
	// line; the wider top inset sets the command apart from the file-type criteria.
	gbc.gridwidth = 1;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	gbc.insets.top = 30;
	panel.add(lab, DialogUtil.px(gbc));

	JPanel buttonPanel = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEFT, 2, 0));
	gbc.gridx += 1;
	gbc.anchor = GridBagConstraints.EAST;
	gbc.insets.left = 3;
	gbc.insets.right = 3;
	panel.add(buttonPanel, DialogUtil.px(gbc));
	
	commandField = new JTextField(40);
	commandField.setActionCommand("ok");
	commandField.addActionListener(this);
	
	// Restores column, width, anchor and insets so the command field spans the full width like the
	// other fields.
	gbc.gridx = 0;
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	gbc.gridwidth = 2;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.insets.top = 2;
	gbc.insets.left = 5;
	gbc.insets.right = 5;
	panel.add(commandField, DialogUtil.px(gbc));
	lab.setLabelFor(commandField);

	hint = new HintLabel(HelperApplicationsOptions.commandHint());
			 
	gbc.gridy += 1;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	// A bottom inset is added only for the last row, leaving space below the form.
	gbc.insets.bottom = 5;
	panel.add(hint, DialogUtil.px(gbc));
	
	// Fetched once and kept final so the listener can capture it; when it is null, no
	// internal-helper button is created.
	final InternalHelper internalHelper = HelperApplications.getInternalHelper();
	
	// Both choose buttons share this listener and are told apart by action command. A null
	// command, from a cancelled chooser or a missing internal helper, leaves the command field
	// unchanged.
	ActionListener lis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    String command = null;
		    
		    String actionCommand = e.getActionCommand();
		    if ("chooseApplication".equals(actionCommand)) {
			command = HelperApplicationsOptions.chooseCommand(HelperApplicationEditor.this);
		    } else if ("chooseInternalHelper".equals(actionCommand)) {
			if (internalHelper != null)
			    command = internalHelper.getCommandTemplate();
		    }

		    if (command != null)
			commandField.setText(command);
		}
	    };

	if (internalHelper != null) {
	    Icon icon = internalHelper.getIcon();
	    chooseInternalHelperButton = new JButton(icon);
	    IconResource.setDisabledIcon(chooseInternalHelperButton, icon);
	    DialogUtil.setIconic(chooseInternalHelperButton);
	    chooseInternalHelperButton.setToolTipText(internalHelper.getToolTip());
	    chooseInternalHelperButton.setActionCommand("chooseInternalHelper");
	    chooseInternalHelperButton.addActionListener(lis);
	    
	    buttonPanel.add(chooseInternalHelperButton);
	}
	
	// browse.png

	Icon icon = new IconResource(HelperApplicationEditor.class, "browse.png");
	chooseApplicationButton = new JButton(icon);
	chooseApplicationButton.setDisabledIcon(icon);
	DialogUtil.setIconic(chooseApplicationButton);
	chooseApplicationButton.setToolTipText(Msg.msg("HA.chooseHelper"));
	chooseApplicationButton.setActionCommand("chooseApplication");
	chooseApplicationButton.addActionListener(lis);

	buttonPanel.add(chooseApplicationButton);
	
	return panel;
    }

    /**
     * Every field is cleared first so text from an earlier edit never carries over, and a null
     * entry leaves the form empty for a new entry.
     */
    public HelperApplications.Entry editEntry(HelperApplications.Entry entry, String title) {
	setTitle(title);

	descriptionField.setText("");
	mimeTypesField.setText("");
	extensionsField.setText("");
	magicStringsField.setText("");
	xmlNamePatternsField.setText("");

	commandField.setText("");
	
	if (entry != null) {
	    FileType ft = entry.fileType;

	    if (ft.description != null)
		descriptionField.setText(ft.description);
	    // List values are joined with single spaces, the same separator ok splits on when reading
	    // them back.
	    if (ft.mimeTypes != null)
		mimeTypesField.setText(StringUtil.join(' ', ft.mimeTypes));
	    if (ft.extensions != null)
		extensionsField.setText(StringUtil.join(' ', ft.extensions));
	    // Each magic string is formatted on its own, space-separated, so it comes back as one
	    // token in ok.
	    if (ft.magicStrings != null) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < ft.magicStrings.length; ++i) {
		    byte[] value = ft.magicStrings[i];
		    
		    if (i > 0)
			buf.append(' ');
		    formatMagicString(value, buf);
		}
		magicStringsField.setText(buf.toString());
	    }
	    if (ft.xmlNamePatterns != null) {
	        StringBuilder buf = new StringBuilder();
		for (int i = 0; i < ft.xmlNamePatterns.length; ++i) {
		    String[] name = ft.xmlNamePatterns[i];
		    
		    if (i > 0)
			buf.append(' ');
		    formatXMLNamePattern(name, buf);
		}
		xmlNamePatternsField.setText(buf.toString());
	    }
	    
	    commandField.setText(entry.command);
	}
	
	// Makes the first dialog button the default, so Enter on a focused component other than a text
	// field also triggers it.
	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();
	setLocationRelativeTo(dialogAnchor);
	
	descriptionField.requestFocus();
	setVisible(true);

	return result;
    }

    /**
     * Writes a value as quoted text only when every byte is printable ASCII from 0x21 to 0x7E and
     * is not a double quote, because a space would split the token and a quote would end the
     * quoting early. Bytes are signed, so any byte above 0x7F is negative and forces Base16. For
     * example, "GIF89a" is written quoted, while the bytes 89 50 4E 47 are written as hex because
     * the first byte is -119.
     */
    private static final void formatMagicString(byte[] value, StringBuilder buf) {
        boolean asText = true;
	for (int j = 0; j < value.length; ++j) {
	    byte c = value[j];
	    if (c < '\u0021' || c > '\u007e' || c == '"') {
		asText = false;
		break;
	    }
	}
	if (asText) {
	    try {
		String s = new String(value, "US-ASCII");
		buf.append('"');
		buf.append(s);
		buf.append('"');
	    } catch (UnsupportedEncodingException x) {
		asText = false;
	    }
	}
	if (!asText)
	    buf.append(Base16.encode(value));
    }

    /**
     * Produces the "{namespace}name" form that parseXMLNamePattern reads, or just the name when
     * there is no namespace.
     */
    private static final void formatXMLNamePattern(String[] value, StringBuilder buf) {
	// value[0] is the namespace ("" when none), value[1] the local name.
	if (value[0].length() > 0) {
	    buf.append('{');
	    buf.append(value[0]);
	    buf.append('}');
	}
	buf.append(value[1]);
    }
    
    /**
     * Checks the fields in order. At the first failure it marks that field with badField and
     * returns, leaving the dialog open and `result` untouched. Fields left blank become null.
     */
    public void ok() {
	Object r = null;

	String[] mimeTypes = null;
	String[] extensions = null;
	byte[][] magicStrings = null;
	String[][] xmlNamePatterns = null;
	
	String description = descriptionField.getText().trim();
	if (description.length() == 0)
	    description = null;

	String t = mimeTypesField.getText().trim();
	if (t.length() > 0) {
	    mimeTypes = StringUtil.split(t);
	    for (int i = 0; i < mimeTypes.length; ++i) {
		t = mimeTypes[i];
		// Each MIME token must contain a slash, so "text" is rejected while "text/plain" passes.
		if (t.indexOf('/') < 0) {
		    DialogUtil.badField(mimeTypesField);
		    return;
		}
	    }
	}
	
	t = extensionsField.getText().trim();
	if (t.length() > 0) {
	    extensions = StringUtil.split(t);
	}

	t = magicStringsField.getText().trim();
	if (t.length() > 0) {
	    String[] values = StringUtil.split(t);
	    magicStrings = new byte[values.length][];
	    for (int i = 0; i < values.length; ++i) {
		magicStrings[i] = parseMagicString(values[i]);
		if (magicStrings[i] == null) {
		    DialogUtil.badField(magicStringsField);
		    return;
		}
	    }
	}

	t = xmlNamePatternsField.getText().trim();
	if (t.length() > 0) {
	    String[] values = StringUtil.split(t);
	    xmlNamePatterns = new String[values.length][];
	    for (int i = 0; i < values.length; ++i) {
		xmlNamePatterns[i] = parseXMLNamePattern(values[i]);
		if (xmlNamePatterns[i] == null) {
		    DialogUtil.badField(xmlNamePatternsField);
		    return;
		}
	    }
	}
	
	// At least one matching criterion is required, and the description and command do not count
	// toward it. The extensions field is flagged as the place to start.
	if (mimeTypes == null && extensions == null &&
	    magicStrings == null && xmlNamePatterns == null) {
	    DialogUtil.badField(extensionsField);
	    Alert.showError(this, Msg.msg("helper.editor.missingFileTypeInfo"));
	    return;
	}

	// checkCommand returns null when it rejects the command, so the dialog stays open on the
	// command field.
	String command = HelperApplicationsOptions.checkCommand(commandField.getText().trim(), this);
	if (command == null) {
	    DialogUtil.badField(commandField);
	    return;
	}

	// The FileType or Entry constructor may still reject the combination with
	// IllegalArgumentException, and its reason is shown to the user.
	try {
	    r = new HelperApplications.Entry(new FileType(description, mimeTypes,
							  extensions, magicStrings, xmlNamePatterns),
					     command);
	} catch (IllegalArgumentException x) {
	    Alert.showError(this, Msg.msg("helper.editor.invalidSpec", ThrowableUtil.reason(x)));
	    return;
	}
	
	// Only reached after every check has passed, so `result` is never set to a partly valid entry.
	result = (HelperApplications.Entry) r;

	setVisible(false);
	dispose();
    }

    /**
     * Accepts text enclosed in matching double or single quotes whose inner characters are all in
     * the range 33 to 126. Any other token, including a quoted one that fails that check, goes to
     * Base16.decode whole, and a null from the decoder makes ok flag the field. For example, 'II'
     * yields the bytes 0x49 0x49, 4D4D is decoded as hex, and a single character returns null at
     * once.
     */
    private static final byte[] parseMagicString(String s) {
	byte[] r = null;

	int n = s.length();
	if (n < 2)
	    return null;
	
	if ((s.charAt(0) == '"' && s.charAt(n-1) == '"') ||
	    (s.charAt(0) == '\'' && s.charAt(n-1) == '\'')) {
	    String text = s.substring(1, n-1);// Strip leading/trailing quotes
	    n = text.length();
	    if (n > 0) {
		r = new byte[n];
		for (int i = 0; i < n; ++i) {
		    char c = text.charAt(i);
		    if (c < 33 || c > 126) {
			r = null;
			break;
		    }
		    r[i] = (byte) c;
		}
	    }
	}

	if (r == null)
	    r = Base16.decode(s);
	
	return r;
    }
    
    private static final String[] parseXMLNamePattern(String s) {
	String[] r = null;

	int n = s.length();
	if (n == 0)
	    return null;
	
	// The lastIndexOf call also stores the position of the closing brace in n. A token that does
	// not start with '{', or has no '}' after position 0, is treated as an unqualified name.
	if (s.charAt(0) != '{' || (n = s.lastIndexOf('}')) <= 0) {
	    // Not namespace qualified.

	    // "name", "prefix:name", ":", "*"
	    if (!XMLText.isName(s) && !"*".equals(s)) {
		return null;
	    }
	    // An unqualified name may carry a prefix, so it is checked with isName, and it is stored
	    // with an empty namespace.
	    r = new String[] {"", s};
	} else {
	    // Namespace qualified.

	    if (n+1 == s.length())// [{...}]
		return null;
	    String ns = s.substring(1, n);
	    String name = s.substring(n+1);
	    // "{}svg" ends up stored the same way as a plain "svg", with an empty namespace and a name
	    // checked by isName.
	    if (ns.length() == 0) {
		if (!XMLText.isName(name) && !"*".equals(name)) {
		    return null;
		}
		r = new String[] {"", name};
	    } else {
		// A qualified name must be an NCName or "*". The namespace may be "*", as in "{*}svg", but
		// "{*}*" is rejected because it would match every name.
		if ((!XMLText.isNCName(name) && !"*".equals(name)) ||
		    ("*".equals(ns) && "*".equals(name))) {
		    return null;
		}
		// A namespace made only of whitespace is refused.
		if (ns.trim().length() == 0) {
		    return null;
		}
		r = new String[] {ns, name};
	    }
	}
	
	return r;
    }
    
    /**
     * Clears `result` so editEntry returns null even if an earlier ok had stored an entry.
     */
    public void cancel() {
        result = null;
	
	setVisible(false);
	dispose();
    }
}
