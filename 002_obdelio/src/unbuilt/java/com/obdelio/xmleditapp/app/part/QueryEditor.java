/*
 * Builds or edits a FileSearch.Query in a dialog from five inputs: parent path, node type, node
 * name, operator and searched text. edit(q) resets the form, fills it from q, shows the dialog and
 * returns whatever ok() or cancel() has left in edited by the time setVisible(true) returns. ok()
 * parses the inputs in a fixed order and stops at the first bad one: it shows the reason, marks
 * that field and keeps the dialog open. nodeTypeChanged keeps the name field's enabled state in
 * step with the selected node type.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xmleditapp.app.part.FileSearch.NameMatcher;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class QueryEditor extends DialogBase {
    public QueryEditor(Dialog owner) {
	super(owner, DialogUtil.dialogTitle(Msg.msg("SFP.editQueryToolTip")),
	      91);
    }
    
    public QueryEditor(Component owner) {
	super(owner, DialogUtil.dialogTitle(Msg.msg("SFP.editQueryToolTip")),
	      91);
    }
    
    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------
    
    private final static LabeledValue[] NODE_TYPE_ITEMS = new LabeledValue[] {
	new LabeledValue(Msg.msg("QE.element"), 
			 XNode.Type.ELEMENT),
	new LabeledValue(Msg.msg("QE.attribute"), 
			 XNode.Type.ATTRIBUTE),
	new LabeledValue(Msg.msg("QE.processingInstruction"), 
			 XNode.Type.PROCESSING_INSTRUCTION),
	new LabeledValue(Msg.msg("QE.comment"), 
			 XNode.Type.COMMENT),
    };
    
    /**
     * Order matters in both item arrays: index 0 is what edit() selects by default, and it stays
     * selected when indexOfValue cannot find the query's value.
     */
    private final static LabeledValue[] OP_ITEMS = new LabeledValue[] {
	new LabeledValue(Msg.msg("QE.contains"), 
			 FileSearch.Op.CONTAINS),
	new LabeledValue(Msg.msg("QE.equals"), 
			 FileSearch.Op.EQUALS),
	new LabeledValue(Msg.msg("QE.matches"), 
			 FileSearch.Op.MATCHES),
    };
    
    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------
    
    private JTextField parentsField;
    private JComboBox nodeTypeCombo;
    private JTextField nodeNameField;
    private JComboBox opCombo;
    private JTextField searchedField;
    
    /**
     * The result of the current edit session: a new query after a successful ok(), null after
     * cancel or when the dialog closes without ok, since edit() clears it before showing.
     */
    private FileSearch.Query edited;
    
    // -----------------------------------------------------------------------
    // Form
    // -----------------------------------------------------------------------
    
    protected Component createForm() {
	// A two-column grid in which most rows span both columns; only the node type combo and the
	// name field share a row.
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 5;
	c.insets.left = 5;
	c.insets.right = 5;
	
	// Width, in text columns, of the parents and searched-text fields; the name field uses 20
	// because it shares its row with the combo.
	final int COLUMNS = 40;
	
	String text = Msg.msg("QE.emptyFieldHint");
	HintLabel label = new HintLabel(text);
	c.gridx = 0;
	c.gridy = 0; 
	c.anchor = GridBagConstraints.CENTER;
	c.gridwidth = 2;
	form.add(label, c);
	
	text = Msg.msg("QE.parentElements");
	JLabel fieldLabel = new JLabel(text);
	DialogUtil.setDisplayedMnemonic(fieldLabel, text);
	c.gridy++; 
	c.anchor = GridBagConstraints.WEST;
	// Groups of inputs are separated by a top inset of 20, while each hint line sits 2 pixels
	// under its field.
	c.insets.top = 20;
	form.add(fieldLabel, c);
	
	parentsField = new JTextField(COLUMNS);
	c.gridy++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	c.insets.top = 2;
	form.add(parentsField, c);
	// Links the label to the field so the label's mnemonic moves focus into the parents field.
	fieldLabel.setLabelFor(parentsField);
	
	String[] examples = new String[] {
	    "para",
	    "entry/para",
	    "entry/*",
	    "row/*/para",
	    "foreign/{http://www.w3.org/2000/svg}*"
	};
	text = Msg.msg("QE.fieldExamples", joinExamples(examples));
	label = new HintLabel(text);
	c.gridy++;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0;
	form.add(label, c);
	
	nodeTypeCombo = new JComboBox(NODE_TYPE_ITEMS);
	nodeTypeCombo.setEditable(false);
	nodeTypeCombo.addActionListener(this);
	// The action command is the name of the nodeTypeChanged method below.
	nodeTypeCombo.setActionCommand("nodeTypeChanged");
	c.gridy++;
	c.gridwidth = 1;
	c.insets.top = 20;
	// No right inset, so the combo sits directly beside the name field.
	c.insets.right = 0;
	form.add(nodeTypeCombo, c);
	
	nodeNameField = new JTextField(20);
	c.gridx++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	c.insets.right = 5;
	form.add(nodeNameField, c);
	
	examples = new String[] {
	    "para",
	    "*:para",
	    "{*}para",
	    "{}para",
	    "db:para",
	    "{http://docbook.org/ns/docbook}para",
	    "db:*",
	    "{http://docbook.org/ns/docbook}*",
	    "id",
	    "{}id",
	    "xml:id",
	    "php",
	    "xml-stylesheet",
	};
	text = Msg.msg("QE.fieldExamples", joinExamples(examples));
	label = new HintLabel(text);
	// Return to the first column and span both columns again after the two-column row.
	c.gridx = 0;
	c.gridy++;
	c.gridwidth = 2;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0;
	c.insets.top = 2;
	form.add(label, c);
	
	opCombo = new JComboBox(OP_ITEMS);
	opCombo.setEditable(false);
	c.gridy++;
	c.insets.top = 20;
	form.add(opCombo, c);
	
	searchedField = new JTextField(COLUMNS);
	c.gridx = 0;
	c.gridy++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	c.insets.top = 2;
	form.add(searchedField, c);
	
	examples = new String[] {
	    "introduction",
	    "we'll learn to",
	    "vin ros\u00e9!",
	    "^section(\\d+)",
	};
	text = Msg.msg("QE.fieldExamples", joinExamples(examples));
	label = new HintLabel(text);
	c.gridy++;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0;
	// Only the last row gets a bottom inset, which pads the bottom of the form.
	c.insets.bottom = 5;
	form.add(label, c);
	
	return form;
    }
    
    /**
     * Joins the examples with ", " and starts a new line once the running length reaches 80; the
     * check happens before each item, so a line can run past 80. For "a" and "b", col is 1 after
     * "a", 3 after the separator and 4 after "b", giving "a, b".
     */
    private static String joinExamples(String[] examples) {
	StringBuilder buf = new StringBuilder();
	int col = 0;
	
	for (int i = 0; i < examples.length; ++i) {
	    if (i > 0) {
		if (col >= 80) {
		    buf.append(",\n");
		    col = 0;
		} else {
		    buf.append(", ");
		    col += 2;
		}
	    }
	    
	    buf.append(examples[i]);
	    col += examples[i].length();
	}
	return buf.toString();
    }
    
    /**
     * A comment has no name to match, so selecting COMMENT clears and disables the name field; any
     * other type, or no selection, leaves it enabled.
     */
    public void nodeTypeChanged() {
	boolean enableNameField = true;
	LabeledValue item = (LabeledValue)nodeTypeCombo.getSelectedItem();
	if (item != null && item.value == XNode.Type.COMMENT) {
	    nodeNameField.setText("");
	    enableNameField = false;
	}
	nodeNameField.setEnabled(enableNameField);
    }
    
    // -----------------------------------------------------------------------
    // OK
    // -----------------------------------------------------------------------
    
    public void ok() {
	// Step 1.
	
	NameMatcher[] parents = null;
	
	// A blank parents field leaves parents null, meaning no parent constraint. The path is split
	// on '/', as in the hint examples such as "entry/para".
	String s = parentsField.getText().trim();
	if (s.length() > 0) {
	    try {
		parents = FileSearch.Query.parseParents(s);
	    } catch (IllegalArgumentException x) {
		Alert.showError(this, ThrowableUtil.reason(x));
		DialogUtil.badField(parentsField);
		return;
	    }
	}
	
	// Step 2.
	
	LabeledValue item = (LabeledValue)nodeTypeCombo.getSelectedItem();
	// With an empty selection, the combo's text field is marked as bad and no query is built.
	if (item == null) {
	    JTextField field = DialogUtil.getTextField(nodeTypeCombo);
	    DialogUtil.badField(field);
	    return;
	}
	
	XNode.Type nodeType = (XNode.Type)item.value;
	NameMatcher nodeName = null;
	
	s = nodeNameField.getText().trim();
	if (s.length() > 0) {
	    try {
		// Processing-instruction targets use their own parser, and element and attribute names
		// share parseName. A COMMENT name is dropped even if text remains in the field.
		switch (nodeType) {
		case PROCESSING_INSTRUCTION:
		    nodeName = FileSearch.Query.parsePITarget(s);
		    break;
		
		case COMMENT:
		    // Ignore.
		    nodeName = null;
		    break;
		
		default:
		    nodeName = FileSearch.Query.parseName(s);
		    break;
		}
	    } catch (IllegalArgumentException x) {
		Alert.showError(this, ThrowableUtil.reason(x));
		DialogUtil.badField(nodeNameField);
		return;
	    }
	}
	
	// Step 3.
	
	item = (LabeledValue)opCombo.getSelectedItem();
	if (item == null) {
	    JTextField field = DialogUtil.getTextField(opCombo);
	    DialogUtil.badField(field);
	    return;
	}
	
	FileSearch.Op op = (FileSearch.Op)item.value;
	
	// Step 4.
	
	String searchedText = null;
	Pattern searchedPattern = null;
	
	s = searchedField.getText().trim();
	if (s.length() > 0) {
	    // Only MATCHES compiles the text into a Pattern; other operators keep the trimmed text as
	    // typed. At most one of searchedText and searchedPattern is set, and both stay null when
	    // the field is blank.
	    if (op == FileSearch.Op.MATCHES) {
		try {
		    searchedPattern = FileSearch.Query.parsePattern(s, true);
		} catch (IllegalArgumentException x) {
		    Alert.showError(this, ThrowableUtil.reason(x));
		    DialogUtil.badField(searchedField);
		    return;
		}
	    } else {
		searchedText = s;
	    }
	}
	
	edited = new FileSearch.Query(nodeType, nodeName, 
				      op, searchedText, true, searchedPattern, 
				      parents);
	
	// The dialog closes only after all four steps have passed.
	setVisible(false);
 	dispose();
    }
    
    // -----------------------------------------------------------------------
    // Cancel
    // -----------------------------------------------------------------------
    
    public void cancel() {
	edited = null;
	setVisible(false);
 	dispose();
    }
    
    // -----------------------------------------------------------------------
    // Public
    // -----------------------------------------------------------------------
    
    public FileSearch.Query edit(FileSearch.Query q) {
	// Every field is reset first, so a null q, or one with null members, shows the defaults.
	parentsField.setText("");
	nodeTypeCombo.setSelectedIndex(0);
	nodeNameField.setText("");
	opCombo.setSelectedIndex(0);
	searchedField.setText("");
	
	if (q != null) {
	    if (q.parents != null) {
		String parents = joinParents(q.parents);
		parentsField.setText(parents);
	    }
	    
	    if (q.nodeType != null) {
		int i = LabeledValue.indexOfValue(NODE_TYPE_ITEMS, 
						  q.nodeType);
		if (i >= 0) {
		    nodeTypeCombo.setSelectedIndex(i);
		}
	    }
	    
	    if (q.nodeName != null) {
		// The name matcher is written back in its string form.
		nodeNameField.setText(q.nodeName.toString());
	    }
	    
	    if (q.op != null) {
		int i = LabeledValue.indexOfValue(OP_ITEMS, q.op);
		if (i >= 0) {
		    opCombo.setSelectedIndex(i);
		}
	    }
	    
	    // Searched text takes precedence over a pattern; a pattern is shown through its source
	    // string.
	    if (q.searchedText != null) {
		searchedField.setText(q.searchedText);
	    } else if (q.searchedPattern != null) {
		searchedField.setText(q.searchedPattern.pattern());
	    }
	}
	
	// Brings the name field's enabled state in line with whatever type is now selected.
	nodeTypeChanged();
	
	// Makes Enter trigger the OK button.
	getRootPane().setDefaultButton(dialogButtons[0]);// OK
	pack();
	setLocationRelativeTo(dialogAnchor);
	
	parentsField.requestFocus();
	
	// Cleared before showing, so a dialog closed without ok() returns null.
	edited = null;
	setVisible(true);
	
	return edited;
    }
    
    /**
     * Joins the parent matchers with '/', the separator used in the parent-path examples.
     */
    private static String joinParents(NameMatcher[] parents) {
	StringBuilder buf = new StringBuilder();
	
	for (int i = 0; i < parents.length; ++i) {
	    if (i > 0) {
		buf.append('/');
	    }
	    
	    buf.append(parents[i]);
	}
	
	return buf.toString();
    }
}
