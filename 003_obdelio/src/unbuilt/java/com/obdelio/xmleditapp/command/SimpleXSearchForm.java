/*
 * Builds a Swing panel where the user picks an XPath axis, an element name, an optional attribute
 * test and an optional text test, then turns those choices into an XPath query string and parses
 * it. The constructor lays out three rows of controls plus a hint. The two checkboxes drive
 * toggleAttribute and toggleText, which enable the matching fields or clear and disable them.
 * getInfo reads every field, validates names through parseName, quotes literals through
 * quoteString, and appends a predicate that keeps a single node. It returns null when a field is
 * bad or the query does not parse. The listener and action-command methods forward to the four
 * text fields, so pressing Enter in any of them reaches the caller.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.HintLabel;
import com.obdelio.xmledit.guiutil.LabeledValue;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.NodeSetExpr;
import com.obdelio.xmledit.xpath.ParseException;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Form used to formulate a simple XPath search query.
 *
 */
public class SimpleXSearchForm extends JPanel implements ItemListener
{
	/**
	 * Constructor.
	 */
	public SimpleXSearchForm()
	{
		// The outer layout stacks four rows in one column: axis and element name, attribute test,
		// text test, then the hint.
		super(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets.top = 5;
		c.anchor = GridBagConstraints.WEST;

		// ---

		JPanel p = new JPanel(new GridBagLayout());
		// The three row panels fill horizontally with weight 1, so their text fields can grow when
		// the form is widened.
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		add(p, c);

		JPanel attribute = new JPanel(new GridBagLayout());
		++c.gridy;
		add(attribute, c);

		JPanel text = new JPanel(new GridBagLayout());
		++c.gridy;
		add(text, c);

		HintLabel hint = new HintLabel(
			Msg.msg("SXSF.emptyFieldMeansAny")); // NOI18N
		// The hint keeps its natural size and is the only row with a bottom inset, closing off the
		// form.
		++c.gridy;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.insets.bottom = 5;
		add(hint, c);

		// ---

		c = new GridBagConstraints();
		// Fresh constraints for the inside of the first row; each following control moves one
		// column right by incrementing gridx.
		c.insets.left = 5;
		c.anchor = GridBagConstraints.WEST;

		String s = Msg.msg("SXSF.find"); // NOI18N
		JLabel l = new JLabel(DialogUtil.buttonLabel(s));
		DialogUtil.setDisplayedMnemonic(l, s);
		c.gridx = 0;
		c.gridy = 0;
		p.add(l, c);

		// Entries labelled "" with value -1 act as visual separators between axis groups; if one
		// is selected, getInfo hits its default case and returns null.
		LabeledValue[] choices = {
			// NOI18N
			new LabeledValue(Msg.msg("SXSF.descendantOrFollowing"),
				WHAT_DESCENDANT_OR_FOLLOWING),
			new LabeledValue(Msg.msg("SXSF.following"), WHAT_FOLLOWING),
			new LabeledValue(Msg.msg("SXSF.followingSibling"),
				WHAT_FOLLOWING_SIBLING),
			new LabeledValue("", -1),
			new LabeledValue(Msg.msg("SXSF.precedingOrAncestor"),
				WHAT_PRECEDING_OR_ANCESTOR),
			new LabeledValue(Msg.msg("SXSF.preceding"), WHAT_PRECEDING),
			new LabeledValue(Msg.msg("SXSF.precedingSibling"),
				WHAT_PRECEDING_SIBLING),
			new LabeledValue("", -1),
			new LabeledValue(Msg.msg("SXSF.descendant"), WHAT_DESCENDANT),
			new LabeledValue(Msg.msg("SXSF.descendantOrSelf"),
				WHAT_DESCENDANT_OR_SELF),
			new LabeledValue(Msg.msg("SXSF.child"), WHAT_CHILD),
			new LabeledValue("", -1),
			new LabeledValue(Msg.msg("SXSF.ancestor"), WHAT_ANCESTOR),
			new LabeledValue(Msg.msg("SXSF.ancestorOrSelf"),
				WHAT_ANCESTOR_OR_SELF),
			new LabeledValue(Msg.msg("SXSF.parent"), WHAT_PARENT),
			new LabeledValue("", -1),
			new LabeledValue(Msg.msg("SXSF.descendantOfDocument"),
				WHAT_DESCENDANT_OF_DOCUMENT),
		};
		axisCombo = new JComboBox<>(choices);
		++c.gridx;
		p.add(axisCombo, c);
		l.setLabelFor(axisCombo);

		// ---

		s = Msg.msg("SXSF.elementName"); // NOI18N
		l = new JLabel(DialogUtil.buttonLabel(s));
		DialogUtil.setDisplayedMnemonic(l, s);
		++c.gridx;
		p.add(l, c);

		// Only the element name field gets horizontal fill and weight in this row, so it absorbs
		// any extra width.
		elementNameField = new JTextField(15);
		++c.gridx;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets.right = 5;
		p.add(elementNameField, c);
		l.setLabelFor(elementNameField);

		// ---

		c = new GridBagConstraints();
		c.insets.left = 5;
		c.anchor = GridBagConstraints.WEST;

		s = Msg.msg("SXSF.havingAttribute"); // NOI18N
		attributeToggle = new JCheckBox(DialogUtil.buttonLabel(s));
		DialogUtil.setMnemonic(attributeToggle, s);
		// Checking or unchecking reports to itemStateChanged, which enables or clears the rest of
		// this row.
		attributeToggle.addItemListener(this);
		c.gridx = 0;
		c.gridy = 0;
		attribute.add(attributeToggle, c);

		// ---

		attributeNameField = new JTextField(15);
		++c.gridx;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		attribute.add(attributeNameField, c);

		// getInfo reads each entry's int value rather than its index, so this array only sets
		// display order; the text row reuses it.
		LabeledValue[] operators = {
			// NOI18N
			new LabeledValue(Msg.msg("SXSF.equals"), OP_EQUALS),
			new LabeledValue(Msg.msg("SXSF.contains"), OP_CONTAINS),
			new LabeledValue(Msg.msg("SXSF.matches"), OP_MATCHES),
		};
		attributeOpCombo = new JComboBox<>(operators);
		++c.gridx;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		attribute.add(attributeOpCombo, c);

		attributeValueField = new JTextField(15);
		++c.gridx;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets.right = 5;
		attribute.add(attributeValueField, c);

		// ---

		c = new GridBagConstraints();
		c.insets.left = 5;
		c.anchor = GridBagConstraints.WEST;

		s = Msg.msg("SXSF.containingText"); // NOI18N
		textToggle = new JCheckBox(DialogUtil.buttonLabel(s));
		DialogUtil.setMnemonic(textToggle, s);
		textToggle.addItemListener(this);
		c.gridx = 0;
		c.gridy = 0;
		text.add(textToggle, c);

		// ---

		textOpCombo = new JComboBox<>(operators);
		++c.gridx;
		text.add(textOpCombo, c);

		textField = new JTextField(20);
		++c.gridx;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets.right = 5;
		text.add(textField, c);

		// ---

		toggleAttribute();
		toggleText();
	}

	// ItemListener
	//////////////////////////////////////////////////////////////////////

	/**
	 * ItemListener implementation.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// Within this class, only the two checkboxes register this listener, so any source other
		// than attributeToggle is treated as textToggle.
		if ( e.getSource() == attributeToggle ) {
			toggleAttribute();
		} else {
			toggleText();
		}
	}

	private void toggleAttribute()
	{
		Color background;
		boolean enabled;

		// Enabled fields borrow the element name field's background so they look like live inputs;
		// disabled ones take the panel background.
		if ( attributeToggle.isSelected() ) {
			background = elementNameField.getBackground();
			enabled = true;
		} else {
			background = getBackground();
			enabled = false;
		}

		// Unchecking clears the name and value and resets the operator to the first entry, so
		// re-checking starts from an empty test.
		if ( !enabled ) {
			attributeNameField.setText("");
			attributeOpCombo.setSelectedIndex(0);
			attributeValueField.setText("");
		}

		attributeNameField.setBackground(background);
		attributeNameField.setEnabled(enabled);
		attributeOpCombo.setEnabled(enabled);
		attributeValueField.setBackground(background);
		attributeValueField.setEnabled(enabled);
	}

	private void toggleText()
	{
		Color background;
		boolean enabled;

		// Same scheme as toggleAttribute, except only the text field's background changes; the
		// operator combo keeps its own look.
		if ( textToggle.isSelected() ) {
			background = elementNameField.getBackground();
			enabled = true;
		} else {
			background = getBackground();
			enabled = false;
		}

		if ( !enabled ) {
			textOpCombo.setSelectedIndex(0);
			textField.setText("");
		}

		textOpCombo.setEnabled(enabled);
		textField.setBackground(background);
		textField.setEnabled(enabled);
	}

	/**
	 * Adds the specified ActionListener.
	 */
	public void addActionListener(ActionListener l)
	{
		// Each text field fires on Enter, so one listener covers the whole form; the combos and
		// checkboxes are not wired to it.
		elementNameField.addActionListener(l);
		attributeNameField.addActionListener(l);
		attributeValueField.addActionListener(l);
		textField.addActionListener(l);
	}

	/**
	 * Removes the specified ActionListener.
	 */
	public void removeActionListener(ActionListener l)
	{
		elementNameField.removeActionListener(l);
		attributeNameField.removeActionListener(l);
		attributeValueField.removeActionListener(l);
		textField.removeActionListener(l);
	}

	/**
	 * Sets the action command for the internal text fields.
	 */
	public void setActionCommand(String s)
	{
		// Giving all four fields one command string lets the listener handle any of them the same
		// way.
		elementNameField.setActionCommand(s);
		attributeNameField.setActionCommand(s);
		attributeValueField.setActionCommand(s);
		textField.setActionCommand(s);
	}

	/**
	 * Fetches the XPath query formulated by this form.
	 */
	public XSearchFormInfo getInfo(NamespacePrefixMap prefixMap,
		boolean namespaceAware)
	{
		String axis; // an XPath axis
		// Set for the two union choices, whose axis string holds "_" placeholders that stand in
		// for the node test.
		boolean descendantOrFollowing = false; // Hack...

		// Switches on the int value stored in the selected LabeledValue, not on the combo index.
		switch ( ((LabeledValue)axisCombo.getSelectedItem()).intValue() ) {
		case WHAT_DESCENDANT_OR_FOLLOWING:
			axis = "(descendant::_|following::_)";
			descendantOrFollowing = true;
			break;
		case WHAT_FOLLOWING:
			axis = "following::";
			break;
		case WHAT_FOLLOWING_SIBLING:
			axis = "following-sibling::";
			break;
		case WHAT_PRECEDING_OR_ANCESTOR:
			axis = "(preceding::_|ancestor::_)";
			descendantOrFollowing = true; // hack
			break;
		case WHAT_PRECEDING:
			axis = "preceding::";
			break;
		case WHAT_PRECEDING_SIBLING:
			axis = "preceding-sibling::";
			break;
		case WHAT_DESCENDANT:
			axis = "descendant::";
			break;
		case WHAT_DESCENDANT_OR_SELF:
			axis = "descendant-or-self::";
			break;
		case WHAT_DESCENDANT_OF_DOCUMENT:
			axis = "//"; // short for "/descendant-or-self::node()/"
			break;
		case WHAT_CHILD:
			axis = "child::";
			break;
		case WHAT_ANCESTOR:
			axis = "ancestor::";
			break;
		case WHAT_ANCESTOR_OR_SELF:
			axis = "ancestor-or-self::";
			break;
		case WHAT_PARENT:
			axis = "parent::";
			break;
		default:
			return null;
		}

		StringBuffer querySb = new StringBuffer();

		// 1. element name.

		String s = elementNameField.getText().trim();
		// An empty name means any element: union axes get "*" for each "_", giving
		// "(descendant::*|following::*)", while the others get "*" appended, giving "child::*".
		if ( s.length() == 0 ) {
			// NOI18N
			if ( descendantOrFollowing ) {
				// NOI18N
				querySb.append(axis.replace('_', '*'));
			} else {
				querySb.append(axis);
				querySb.append("*");
			}
		} else {
			// A null Name marks the text as unusable, so the field is flagged and the query
			// abandoned. Example: "para" with descendant-or-following gives
			// "(descendant::para|following::para)".
			Name elementName = parseName(s, false, prefixMap, namespaceAware);
			if ( elementName == null ) {
				DialogUtil.badField(elementNameField);
				return null;
			}

			// Without namespace awareness, the name is rewritten by Name.format with the prefix
			// map before going into the query; with it, the typed text is used as is.
			if ( !namespaceAware ) {
				s = elementName.format(true, prefixMap);
			}

			// NOI18N
			if ( descendantOrFollowing ) {
				// NOI18N
				querySb.append(StringUtil.replaceAll(axis, "_", s));
			} else {
				querySb.append(axis);
				querySb.append(s);
			}
		}

		// 2. attribute testing.

		if ( attributeToggle.isSelected() ) {
			// 2.1 attribute name.

			querySb.append('[');

			// Trimmed; an empty attribute name becomes "*", matching any attribute.
			s = attributeNameField.getText().trim();
			String attributeName;

			if ( s.length() == 0 ) {
				attributeName = "*";
			} else {
				Name an = parseName(s, true, prefixMap, namespaceAware);
				if ( an == null ) {
					DialogUtil.badField(attributeNameField);
					return null;
				}

				// The typed text goes into the query; the parsed Name only serves to validate it.
				attributeName = s;
			}

			// 2.2 attribute value test.

			s = attributeValueField.getText();

			// The value is not trimmed, so a value of spaces still counts; an empty value only
			// tests for existence, e.g. "[@id]".
			if ( s.length() == 0 ) {
				querySb.append('@');
				querySb.append(attributeName);
			} else {
				// With name "id" and value "x": equals gives "[@id='x']", contains gives
				// "[contains(@id,'x')]" and matches gives "[matches(@id,'x')]".
				int op = ((LabeledValue)attributeOpCombo.getSelectedItem())
					.intValue();
				switch ( op ) {
				case OP_CONTAINS:
					// NOI18N
					querySb.append("contains(@");
					querySb.append(attributeName);
					querySb.append(',');
					querySb.append(quoteString(s));
					querySb.append(')');
					break;
				case OP_MATCHES:
					// NOI18N
					querySb.append("matches(@");
					querySb.append(attributeName);
					querySb.append(',');
					querySb.append(quoteString(s));
					querySb.append(')');
					break;
				case OP_EQUALS:
					querySb.append('@');
					querySb.append(attributeName);
					querySb.append('=');
					querySb.append(quoteString(s));
					break;
				default:
					break;
				}
			}

			querySb.append(']');
		}

		// 3. text testing.

		if ( textToggle.isSelected() ) {
			querySb.append('[');

			// Not trimmed, so leading and trailing whitespace are part of the test.
			String text = textField.getText();
			// With no text, the predicate keeps nodes whose string value is not empty.
			if ( text.length() == 0 ) {
				// NOI18N
				querySb.append("string(.)!=''");
			} else {
				// Example with "foo": contains gives "[contains(.,'foo')]" and equals gives
				// "[.='foo']".
				int op = ((LabeledValue)textOpCombo.getSelectedItem()).intValue();
				switch ( op ) {
				case OP_CONTAINS:
					// NOI18N
					querySb.append("contains(.,");
					querySb.append(quoteString(text));
					querySb.append(')');
					break;
				case OP_MATCHES:
					// NOI18N
					querySb.append("matches(.,");
					querySb.append(quoteString(text));
					querySb.append(')');
					break;
				case OP_EQUALS:
					// NOI18N
					querySb.append(".=");
					querySb.append(quoteString(text));
					break;
				default:
					break;
				}
			}

			querySb.append(']');
		}

		// 4. make sure there's at most one match.

		// Hack... With these two axes, select the last matching element
		// instead of the first one.

		if ( axis.charAt(0) == '(' &&
			( axis.indexOf("preceding") >= 0 ||
			  axis.indexOf("ancestor") >= 0 ) ) {
			// NOI18N
			querySb.append("[last()]");
		} else {
			// NOI18N
			querySb.append("[1]");
		}

		// ---

		String query = querySb.toString();
		// Full example: following, "para", attribute id equals x gives
		// "following::para[@id='x'][1]"; preceding-or-ancestor with empty fields gives
		// "(preceding::*|ancestor::*)[last()]".
		NodeSetExpr querySpec;

		try {
			// The query is parsed with the same prefix map and namespace setting used for the
			// names. A parse failure is shown as an internal error with the query text and reason.
			querySpec = ExprParser.parseNodeSetExpr(query, prefixMap,
				namespaceAware);
		} catch ( ParseException ex ) {
			com.obdelio.xmledit.guiutil.Alert.showError(this,
				Msg.msg("SXSF.internalError", // NOI18N
					query, MiscUtil.reason(ex)));
			return null;
		}

		// Returns both the query text and its parsed form.
		return new XSearchFormInfo(query, querySpec);
	}

	private static final Name parseName(String name, boolean attribute,
		NamespacePrefixMap prefixMap, boolean namespaceAware)
	{
		// Tries Name.parse with the prefix map first. Only when that fails, namespace awareness is
		// on and XMLUtil.isName accepts the raw text does it fall back to Name.get. Otherwise it
		// returns null.
		Name result = Name.parse(name, attribute, prefixMap);

		if ( result == null && namespaceAware && XMLUtil.isName(name) ) {
			result = Name.get(name);
		}

		return result;
	}

	private static final String quoteString(String s)
	{
		// Uses apostrophes when the text has none, so a"b becomes 'a"b'; otherwise it uses double
		// quotes if it can, so it's becomes "it's".
		if ( s.indexOf('\'') < 0 ) {
			return "'" + s + "'"; // NOI18N
		}

		if ( s.indexOf('"') < 0 ) {
			return "\"" + s + "\""; // NOI18N
		}

		// Contains both apostrophe (') and double-quotation mark (").

		return "\"" + // NOI18N
			StringUtil.replaceAll(s, "\"", "&#34;") + // NOI18N
			"\""; // NOI18N
	}

	// Private
	//////////////////////////////////////////////////////////////////////

	// NOTE: This order must match the order of the elements in the
	// axisCombo.

	private static final int WHAT_DESCENDANT_OR_FOLLOWING = 0;
	private static final int WHAT_FOLLOWING = 1;
	private static final int WHAT_FOLLOWING_SIBLING = 2;
	private static final int WHAT_PRECEDING_OR_ANCESTOR = 3;
	private static final int WHAT_PRECEDING = 4;
	private static final int WHAT_PRECEDING_SIBLING = 5;
	private static final int WHAT_DESCENDANT = 6;
	private static final int WHAT_DESCENDANT_OR_SELF = 7;
	private static final int WHAT_CHILD = 8;
	private static final int WHAT_ANCESTOR = 9;
	private static final int WHAT_ANCESTOR_OR_SELF = 10;
	private static final int WHAT_PARENT = 11;
	private static final int WHAT_DESCENDANT_OF_DOCUMENT = 12;

	/**
	 * Codes carried by the shared operators array and read back through intValue in getInfo.
	 */
	private static final int OP_EQUALS = 0;
	private static final int OP_CONTAINS = 1;
	private static final int OP_MATCHES = 2;

	/**
	 * Holds LabeledValue entries; getInfo casts the selected item back to LabeledValue to get its
	 * code.
	 */
	private JComboBox axisCombo;

	private JTextField elementNameField;

	/**
	 * Its selection alone decides whether getInfo adds an attribute predicate; textToggle plays
	 * the same role for the text predicate.
	 */
	private JCheckBox attributeToggle;

	private JTextField attributeNameField;
	private JComboBox attributeOpCombo;
	private JTextField attributeValueField;

	private JCheckBox textToggle;

	private JComboBox textOpCombo;
	private JTextField textField;
}
