/*
 * Builds an XPath node-set expression from simple form choices and returns it with its parsed
 * form. The choices are a search direction, an element name, an optional attribute test and an
 * optional text test. The two check boxes report to itemStateChanged, which enables their fields
 * or disables and clears them. getInfo joins an axis prefix, a name test, an attribute predicate,
 * a text predicate and a positional predicate that picks the nearest match. It then parses the
 * result with the namespace map, returning null on a separator, a bad name or a parse failure.
 * Action listeners and commands are applied to all four text fields, so pressing Enter in any of
 * them fires the same command.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.ParseException;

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

@SuppressWarnings("serial")
public class SimpleXSearchForm extends JPanel implements ItemListener {
	/**
	 * Search directions shown in axisCombo, in display order. getInfo maps each to an XPath axis
	 * prefix, and DESCENDANT_OR_FOLLOWING and PRECEDING_OR_ANCESTOR become unions of two axes.
	 */
	private enum What {
		DESCENDANT_OR_FOLLOWING,
		FOLLOWING,
		FOLLOWING_SIBLING,
		PRECEDING_OR_ANCESTOR,
		PRECEDING,
		PRECEDING_SIBLING,
		DESCENDANT,
		DESCENDANT_OR_SELF,
		CHILD,
		ANCESTOR,
		ANCESTOR_OR_SELF,
		PARENT,
		DESCENDANT_OF_DOCUMENT;
	}

	/**
	 * Comparison used by both the attribute test and the text test. EQUALS becomes an XPath "="
	 * and the other two become calls to the contains and matches functions.
	 */
	private enum Op {
		EQUALS,
		CONTAINS,
		MATCHES;
	}

	private JComboBox axisCombo;

	private JTextField elementNameField;

	private JCheckBox attributeToggle;
	private JTextField attributeNameField;
	private JComboBox attributeOpCombo;
	private JTextField attributeValueField;

	private JCheckBox textToggle;
	private JComboBox textOpCombo;
	private JTextField textField;

	public SimpleXSearchForm() {
		super(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();
		gc.insets.top = 5;
		gc.anchor = GridBagConstraints.WEST;

		JPanel p1 = new JPanel(new GridBagLayout());
		gc.gridx = 0; gc.gridy = 0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 1;
		add(p1, gc);

		JPanel p2 = new JPanel(new GridBagLayout());
		gc.gridy++;
		add(p2, gc);

		JPanel p3 = new JPanel(new GridBagLayout());
		gc.gridy++;
		add(p3, gc);

		HintLabel hl = new HintLabel(Msg.msg("SXSF.emptyFieldMeansAny"));
		gc.gridy++;
		gc.fill = GridBagConstraints.NONE;
		gc.weightx = 0;
		gc.insets.bottom = 5;
		add(hl, gc);
		
		String s;
		GridBagConstraints g1 = new GridBagConstraints();
		g1.insets.left = 5;
		g1.anchor = GridBagConstraints.WEST;
		
		s = Msg.msg("SXSF.find");
		JLabel fl = new JLabel(DialogUtil.buttonLabel(s));
		DialogUtil.setDisplayedMnemonic(fl, s);
		g1.gridx = 0; g1.gridy = 0;
		p1.add(fl, g1);

		// The entries with an empty label and a null value split the choices into groups; getInfo
		// returns null when one of them is selected.
		LabeledValue[] lvs = {
			new LabeledValue(Msg.msg("SXSF.descendantOrFollowing"),
				What.DESCENDANT_OR_FOLLOWING),
			new LabeledValue(Msg.msg("SXSF.following"),
				What.FOLLOWING),
			new LabeledValue(Msg.msg("SXSF.followingSibling"),
				What.FOLLOWING_SIBLING),

			new LabeledValue("", null),

			new LabeledValue(Msg.msg("SXSF.precedingOrAncestor"),
				What.PRECEDING_OR_ANCESTOR),
			new LabeledValue(Msg.msg("SXSF.preceding"),
				What.PRECEDING),
			new LabeledValue(Msg.msg("SXSF.precedingSibling"),
				What.PRECEDING_SIBLING),

			new LabeledValue("", null),

			new LabeledValue(Msg.msg("SXSF.descendant"),
				What.DESCENDANT),
			new LabeledValue(Msg.msg("SXSF.descendantOrSelf"),
				What.DESCENDANT_OR_SELF),
			new LabeledValue(Msg.msg("SXSF.child"),
				What.CHILD),

			new LabeledValue("", null),

			new LabeledValue(Msg.msg("SXSF.ancestor"),
				What.ANCESTOR),
			new LabeledValue(Msg.msg("SXSF.ancestorOrSelf"),
				What.ANCESTOR_OR_SELF),
			new LabeledValue(Msg.msg("SXSF.parent"),
				What.PARENT),

			new LabeledValue("", null),

			new LabeledValue(Msg.msg("SXSF.descendantOfDocument"),
				What.DESCENDANT_OF_DOCUMENT),
		};

		axisCombo = new JComboBox(lvs);
		g1.gridx++;
		p1.add(axisCombo, g1);
		fl.setLabelFor(axisCombo);

		s = Msg.msg("SXSF.elementName");
		fl = new JLabel(DialogUtil.buttonLabel(s));
		DialogUtil.setDisplayedMnemonic(fl, s);
		g1.gridx++;
		p1.add(fl, g1);

		elementNameField = new JTextField(15);
		g1.gridx++;
		g1.fill = GridBagConstraints.HORIZONTAL;
		g1.weightx = 1;
		g1.insets.right = 5;
		p1.add(elementNameField, g1);
		fl.setLabelFor(elementNameField);

		GridBagConstraints g2 = new GridBagConstraints();
		g2.insets.left = 5;
		g2.anchor = GridBagConstraints.WEST;

		s = Msg.msg("SXSF.havingAttribute");
		attributeToggle =
			new JCheckBox(DialogUtil.buttonLabel(s));
		DialogUtil.setMnemonic(attributeToggle, s);
		attributeToggle.addItemListener(this);
		g2.gridx = 0; g2.gridy = 0;
		p2.add(attributeToggle, g2);

		attributeNameField = new JTextField(15);
		g2.gridx++;
		g2.fill = GridBagConstraints.HORIZONTAL;
		g2.weightx = 1;
		p2.add(attributeNameField, g2);

		// Both operator combos are built from this one array, but each JComboBox gets its own
		// model, so their selections are independent.
		LabeledValue[] lvs2 = {
			new LabeledValue(Msg.msg("SXSF.equals"),
				Op.EQUALS),
			new LabeledValue(Msg.msg("SXSF.contains"),
				Op.CONTAINS),
			new LabeledValue(Msg.msg("SXSF.matches"),
				Op.MATCHES),
		};

		attributeOpCombo = new JComboBox(lvs2);
		g2.gridx++;
		g2.fill = GridBagConstraints.NONE;
		g2.weightx = 0;
		p2.add(attributeOpCombo, g2);
		
		attributeValueField = new JTextField(15);
		g2.gridx++;
		g2.fill = GridBagConstraints.HORIZONTAL;
		g2.weightx = 1;
		g2.insets.right = 5;
		p2.add(attributeValueField, g2);

		GridBagConstraints g3 = new GridBagConstraints();
		g3.insets.left = 5;
		g3.anchor = GridBagConstraints.WEST;

		s = Msg.msg("SXSF.containingText");
		textToggle = new JCheckBox(DialogUtil.buttonLabel(s));
		DialogUtil.setMnemonic(textToggle, s);
		textToggle.addItemListener(this);
		g3.gridx = 0; g3.gridy = 0;
		p3.add(textToggle, g3);

		textOpCombo = new JComboBox(lvs2);
		g3.gridx++;
		p3.add(textOpCombo, g3);
		
		textField = new JTextField(20);
		g3.gridx++;
		g3.fill = GridBagConstraints.HORIZONTAL;
		g3.weightx = 1;
		g3.insets.right = 5;
		p3.add(textField, g3);

		// Both check boxes start unchecked, so these calls disable and blank the optional fields
		// before the form is first shown.
		toggleAttribute();
		toggleText();
	}

	public JTextField getElementNameField() {
		return elementNameField;
	}

	/**
	 * Only the two check boxes register this listener, so any source other than attributeToggle is
	 * textToggle.
	 */
	public void itemStateChanged(ItemEvent event) {
		if (event.getSource() == attributeToggle) {
			toggleAttribute();
		} else { // textToggle
			toggleText();
		}
	}

	private void toggleAttribute() {
		Color bg;

		if (attributeToggle.isSelected()) {
			// Enabled fields take the element name field's background so they look like live
			// input, and disabled fields take the panel's background.
			bg = elementNameField.getBackground();

			attributeNameField.setBackground(bg);
			attributeNameField.setEnabled(true);

			attributeOpCombo.setEnabled(true);

			attributeValueField.setBackground(bg);
			attributeValueField.setEnabled(true);
		} else {
			bg = this.getBackground();

			// Unchecking clears the values and resets the operator to its first entry (EQUALS), so
			// checking the box again starts from a blank test.
			attributeNameField.setText("");
			attributeOpCombo.setSelectedIndex(0);
			attributeValueField.setText("");

			attributeNameField.setBackground(bg);
			attributeNameField.setEnabled(false);

			attributeOpCombo.setEnabled(false);

			attributeValueField.setBackground(bg);
			attributeValueField.setEnabled(false);
		}
	}

	private void toggleText() {
		Color bg;

		if (textToggle.isSelected()) {
			bg = elementNameField.getBackground();

			textOpCombo.setEnabled(true);
			textField.setBackground(bg);
			textField.setEnabled(true);
		} else {
			bg = this.getBackground();

			textOpCombo.setSelectedIndex(0);
			textField.setText("");

			textOpCombo.setEnabled(false);
			textField.setBackground(bg);
			textField.setEnabled(false);
		}
	}

	/**
	 * Only the text fields get the listener; the combos and check boxes do not fire it.
	 */
	public void addActionListener(ActionListener listener) {
		elementNameField.addActionListener(listener);
		attributeNameField.addActionListener(listener);
		attributeValueField.addActionListener(listener);
		textField.addActionListener(listener);
	}

	public void removeActionListener(ActionListener listener) {
		elementNameField.removeActionListener(listener);
		attributeNameField.removeActionListener(listener);
		attributeValueField.removeActionListener(listener);
		textField.removeActionListener(listener);
	}

	public void setActionCommand(String command) {
		elementNameField.setActionCommand(command);
		attributeNameField.setActionCommand(command);
		attributeValueField.setActionCommand(command);
		textField.setActionCommand(command);
	}

	public XSearchFormInfo getInfo(NamespacePrefixMap namespaces) {
		// Construct a complex XPath expression.

		LabeledValue lv = (LabeledValue) axisCombo.getSelectedItem();
		// A null value is one of the separator rows placed between groups.
		if (lv.value == null) { // separator
			return null;
		}

		// Part 1.
		// QualifiedName is empty means 'element of any qaulified name'.

		String part1;
		// When true, part1 is a union with '_' placeholders that the name test replaces; when
		// false, the name test is appended to part1.
		boolean last;
		switch ((What) lv.value) {
		case DESCENDANT_OR_FOLLOWING:
			part1 = "(descendant::_|following::_)";
			last = true; break;
		case FOLLOWING:
			part1 = "following::";
			last = false; break;
		case FOLLOWING_SIBLING:
			part1 = "following-sibling::";
			last = false; break;
		case PRECEDING_OR_ANCESTOR:
			part1 = "(preceding::_|ancestor::_)";
			last = true; break;
		case PRECEDING:
			part1 = "preceding::";
			last = false; break;
		case PRECEDING_SIBLING:
			part1 = "preceding-sibling::";
			last = false; break;
		case DESCENDANT:
			part1 = "descendant::";
			last = false; break;
		case DESCENDANT_OR_SELF:
			part1 = "descendant-or-self::";
			last = false; break;
		case CHILD:
			part1 = "child::";
			last = false; break;
		case ANCESTOR:
			part1 = "ancestor::";
			last = false; break;
		case ANCESTOR_OR_SELF:
			part1 = "ancestor-or-self::";
			last = false; break;
		case PARENT:
			part1 = "parent::";
			last = false; break;
		case DESCENDANT_OF_DOCUMENT:
		default:
			part1 = "//";
			last = false; break;
		}

		StringBuilder part2 = new StringBuilder();

		String elementName = elementNameField.getText().trim();
		if (elementName.length() == 0) {
			// For example, an empty name with DESCENDANT_OR_FOLLOWING gives
			// "(descendant::*|following::*)", and with CHILD gives "child::*".
			if (last) {
				part2.append(part1.replace('_', '*'));
			} else {
				part2.append(part1); part2.append("*");
			}
		} else {
			// A name that Name.parse rejects marks the field bad and cancels the search.
			Name n = Name.parse(elementName, false, namespaces);
			if (n == null) {
				DialogUtil.badField(elementNameField);
				return null;
			}
			// The name is written out again through the same namespace map that later parses the
			// whole expression.
			elementName = n.format(true, namespaces);

			if (last) {
				// Every placeholder is replaced, so the name "p" with PRECEDING_OR_ANCESTOR gives
				// "(preceding::p|ancestor::p)".
				part2.append(StringUtil.replaceAll(
					part1, "_", elementName));
			} else {
				part2.append(part1); part2.append(elementName);
			}
		}

		if (attributeToggle.isSelected()) {
			part2.append('[');

			String attributeName;
			attributeName = attributeNameField.getText().trim();
			if (attributeName.length() == 0) {
				// An empty attribute name matches any attribute.
				attributeName = "*";
			} else {
				if (Name.parse(attributeName, true, namespaces) == null) {
					DialogUtil.badField(attributeNameField);
					return null;
				}
			}

			// Unlike the names, the value is not trimmed, so leading and trailing spaces are part
			// of the compared text.
			String attributeValue = attributeValueField.getText();
			// An empty value only tests that the attribute exists, giving for example "[@id]" or
			// "[@*]".
			if (attributeValue.length() == 0) {
				part2.append('@');
				part2.append(attributeName);
			} else {
				lv = (LabeledValue) attributeOpCombo.getSelectedItem();
				if (lv.value != null) {
					switch ((Op) lv.value) {
					case EQUALS:
						// With a wildcard name, the test becomes a predicate on the attribute
						// nodes themselves, so the comparison runs against each matching
						// attribute.
						if (attributeName.indexOf('*') >= 0) {
							// ./@xml:* [. = "..."]
							part2.append("./@");
							part2.append(attributeName);
							part2.append("[.=");
							part2.append(quoteString(attributeValue));
							part2.append("]");
						} else {
							// @xml:attr = "..."
							part2.append('@');
							part2.append(attributeName);
							part2.append('=');
							part2.append(quoteString(attributeValue));
						}
						break;
					case CONTAINS:
						// Under XPath string conversion, contains(@*, ...) would only see the
						// first attribute's value, so the nested form "./@*[contains(.,'x')]" is
						// used to test every attribute.
						if (attributeName.indexOf('*') >= 0) {
							// ./@xml:* [contains(., "...")]
							part2.append("./@");
							part2.append(attributeName);
							part2.append("[contains(.,");
							part2.append(quoteString(attributeValue));
							part2.append(")]");
						} else {
							// contains(@xml:attr, "...")
							part2.append("contains(@");
							part2.append(attributeName);
							part2.append(',');
							part2.append(quoteString(attributeValue));
							part2.append(')');
						}
						break;
					case MATCHES:
						if (attributeName.indexOf('*') >= 0) {
							// ./@xml:* [matches(., "...")]
							part2.append("./@");
							part2.append(attributeName);
							part2.append("[matches(.,");
							part2.append(quoteString(attributeValue));
							part2.append(")]");
						} else {
							// matches(@xml:attr, "...")
							part2.append("matches(@");
							part2.append(attributeName);
							part2.append(',');
							part2.append(quoteString(attributeValue));
							part2.append(')');
						}
						break;
					default: break;
					}
				}
			}
			// Closes the attribute predicate opened above, so a checked box gives exactly one
			// bracketed predicate.
			part2.append(']');
		}

		if (textToggle.isSelected()) {
			part2.append('[');

			String textValue = textField.getText();
			// Checking the box with empty text requires the element to have a non-empty string
			// value, giving "[string(.)!='']".
			if (textValue.length() == 0) {
				// string(.)!=''
				part2.append("string(.)!=''");
			} else {
				lv = (LabeledValue) textOpCombo.getSelectedItem();
				if (lv.value != null) {
					switch ((Op) lv.value) {
					case EQUALS:
						// .="..."
						part2.append(".=");
						part2.append(quoteString(textValue));
						break;
					case CONTAINS:
						// contains(., "...")
						part2.append("contains(.,");
						part2.append(quoteString(textValue));
						part2.append(')');
						break;
					case MATCHES:
						// matches(., "...")
						part2.append("matches(.,");
						part2.append(quoteString(textValue));
						part2.append(')');
						break;
					default: break;
					}
				}
			}
			part2.append(']');
		}

		// A positional predicate after a parenthesised union counts in document order. For the
		// backward union, [last()] therefore picks the node closest before the context node. A
		// predicate on a single reverse-axis step such as "preceding::p[1]" counts in reverse
		// order, so [1] already gives the closest node there.
		if (part1.charAt(0) == '(' &&
		    (part1.indexOf("preceding") >= 0 ||
			part1.indexOf("ancestor") >= 0)) {
			part2.append("[last()]");
		} else {
			part2.append("[1]");
		}

		// For example, FOLLOWING, element "p", attribute "id" CONTAINS "a" and no text test give
		// "following::p[contains(@id,'a')][1]".
		String expressionLiteral = part2.toString();

		NodeSetExpr expression;
		try {
			// The expression is built only from checked names and quoted literals. Any parse error
			// is therefore shown in an alert with the text and the reason, instead of marking a
			// field.
			expression = ExprParser.parseNodeSetExpr(expressionLiteral,
					namespaces);
		} catch (ParseException e) {
			// Never happen!
			Alert.showError(this,
				Msg.msg("SXSF.internalError", expressionLiteral,
					ThrowableUtil.reason(e)));
			return null;
		}

		return new XSearchFormInfo(expressionLiteral, expression);
	}

	/**
	 * Single quotes are preferred. Double quotes are used when the text holds a single quote, for
	 * example a'b becomes "a'b". When both kinds occur, the text goes in double quotes with each
	 * double quote written as &#34;.
	 */
	private static final String quoteString(String s) {
		// An XPath 1.0 string literal has no escape for its own delimiter, so the quote character
		// is chosen from the text's content: "it's" gives "it's" in double quotes.
		if (s.indexOf('\'') < 0) {
			return "'" + s + "'";
		} else if (s.indexOf('"') < 0) {
			return "\"" + s + "\"";
		} else {
			return "\"" + StringUtil.replaceAll(s, "\"", "&#34;") +
					"\"";
		}
	}
}
