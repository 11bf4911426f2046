/*
 * Builds an XPath node-set expression from form choices: an axis, an optional element name, an
 * optional attribute test and an optional text test. Each checkbox enables its row through
 * itemStateChanged, and unchecking clears and disables that row again. getInfo validates names
 * against a namespace prefix map, assembles the expression string, appends a positional predicate
 * that keeps one node, parses the result and returns it with its text. Action listeners and
 * commands are passed to all four text fields, so Enter in any of them fires the same action.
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

public class SimpleXSearchForm extends JPanel implements ItemListener
{
    /**
     * Axis choices in the order the axis combo shows them; the blank lines mirror the separator
     * items there.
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

        DESCENDANT_OF_DOCUMENT,
    };

    /**
     * Comparison used by both the attribute and the text rows.
     */
    private enum Op {
        EQUALS,
        CONTAINS,
        MATCHES
    };

    private JComboBox axisCombo;
    private JTextField elementNameField;

    private JCheckBox attributeToggle;
    private JTextField attributeNameField;
    private JComboBox attributeOpCombo;
    private JTextField attributeValueField;

    private JCheckBox textToggle;
    private JComboBox textOpCombo;
    private JTextField textField;

    /**
     * Lays out three row panels and a hint; the toggle methods run last because they touch fields
     * of both rows, and since both checkboxes start unchecked, both rows start disabled.
     */
    public SimpleXSearchForm()
    {
        super(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.anchor = GridBagConstraints.WEST;

        JPanel findPanel = new JPanel(new GridBagLayout());
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        add(findPanel, DialogUtil.px(c));

        JPanel whatPanel = new JPanel(new GridBagLayout());
        c.gridy++;
        add(whatPanel, DialogUtil.px(c));

        JPanel howPanel = new JPanel(new GridBagLayout());
        c.gridy++;
        add(howPanel, DialogUtil.px(c));

        HintLabel hint = new HintLabel(Msg.msg("SXSF.emptyFieldMeansAny"));
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.left = 5;
        c.insets.bottom = 5;
        add(hint, DialogUtil.px(c));

        GridBagConstraints c2;

        //---

        c2 = new GridBagConstraints();
        c2.insets.left = 5;
        c2.anchor = GridBagConstraints.WEST;

        String msg = Msg.msg("SXSF.find");
        JLabel findLabel = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(findLabel, msg);
        c2.gridx = 0;
        c2.gridy = 0;
        findPanel.add(findLabel, DialogUtil.px(c2));

        // Items with a null value are blank separators; getInfo returns null when one of them is
        // selected.
        LabeledValue[] axisItems = {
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

        axisCombo = new JComboBox(axisItems);
        c2.gridx++;
        findPanel.add(axisCombo, DialogUtil.px(c2));

        findLabel.setLabelFor(axisCombo);

        msg = Msg.msg("SXSF.elementName");
        JLabel elementNameLabel = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(elementNameLabel, msg);
        c2.gridx++;
        findPanel.add(elementNameLabel, DialogUtil.px(c2));

        elementNameField = new JTextField(15);
        c2.gridx++;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        c2.insets.right = 5;
        findPanel.add(elementNameField, DialogUtil.px(c2));

        elementNameLabel.setLabelFor(elementNameField);

        //---

        c2 = new GridBagConstraints();
        c2.insets.left = 5;
        c2.anchor = GridBagConstraints.WEST;

        msg = Msg.msg("SXSF.havingAttribute");
        attributeToggle = new JCheckBox(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(attributeToggle, msg);
        attributeToggle.addItemListener(this);
        c2.gridx = 0;
        c2.gridy = 0;
        whatPanel.add(attributeToggle, DialogUtil.px(c2));

        attributeNameField = new JTextField(15);
        c2.gridx++;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        whatPanel.add(attributeNameField, DialogUtil.px(c2));

        // The same array feeds both operator combos.
        LabeledValue[] opItems = {
            new LabeledValue(Msg.msg("SXSF.equals"),
                             Op.EQUALS),
            new LabeledValue(Msg.msg("SXSF.contains"),
                             Op.CONTAINS),
            new LabeledValue(Msg.msg("SXSF.matches"),
                             Op.MATCHES),
        };

        attributeOpCombo = new JComboBox(opItems);
        c2.gridx++;
        c2.fill = GridBagConstraints.NONE;
        c2.weightx = 0.0;
        whatPanel.add(attributeOpCombo, DialogUtil.px(c2));

        attributeValueField = new JTextField(15);
        c2.gridx++;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        c2.insets.right = 5;
        whatPanel.add(attributeValueField, DialogUtil.px(c2));

        //---

        c2 = new GridBagConstraints();
        c2.insets.left = 5;
        c2.anchor = GridBagConstraints.WEST;

        msg = Msg.msg("SXSF.containingText");
        textToggle = new JCheckBox(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(textToggle, msg);
        textToggle.addItemListener(this);
        c2.gridx = 0;
        c2.gridy = 0;
        howPanel.add(textToggle, DialogUtil.px(c2));

        textOpCombo = new JComboBox(opItems);
        c2.gridx++;
        howPanel.add(textOpCombo, DialogUtil.px(c2));

        textField = new JTextField(20);
        c2.gridx++;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        c2.insets.right = 5;
        howPanel.add(textField, DialogUtil.px(c2));

        //---

        toggleAttribute();
        toggleText();
    }

    public JTextField getElementNameField()
    {
        return elementNameField;
    }

    /**
     * Only the two checkboxes register this listener, so any source other than attributeToggle is
     * treated as textToggle.
     */
    @Override public void itemStateChanged(ItemEvent e)
    {
        if (e.getSource() == attributeToggle) {
            toggleAttribute();
        } else { // == textToggle
            toggleText();
        }
    }

    private void toggleAttribute()
    {
        Color background;
        boolean enabled;

        // An enabled row borrows the element name field's background; a disabled one takes the
        // panel's background.
        if (attributeToggle.isSelected()) {
            background = elementNameField.getBackground();
            enabled = true;
        } else {
            background = getBackground();
            enabled = false;
        }

        // Index 0 is EQUALS, so a re-checked row starts empty with the first operator.
        if (! enabled) {
            //Don't leave junk behind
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

        if (textToggle.isSelected()) {
            background = elementNameField.getBackground();
            enabled = true;
        } else {
            background = getBackground();
            enabled = false;
        }

        if (! enabled) {
            //Don't leave junk behind
            textOpCombo.setSelectedIndex(0);
            textField.setText("");
        }

        textOpCombo.setEnabled(enabled);

        textField.setBackground(background);
        textField.setEnabled(enabled);
    }

    //---

    public void addActionListener(ActionListener listener)
    {
        // A JTextField fires its action on Enter, so the same listener runs from whichever field
        // has focus.
        elementNameField.addActionListener(listener);
        attributeNameField.addActionListener(listener);
        attributeValueField.addActionListener(listener);
        textField.addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener)
    {
        elementNameField.removeActionListener(listener);
        attributeNameField.removeActionListener(listener);
        attributeValueField.removeActionListener(listener);
        textField.removeActionListener(listener);
    }

    public void setActionCommand(String command)
    {
        elementNameField.setActionCommand(command);
        attributeNameField.setActionCommand(command);
        attributeValueField.setActionCommand(command);
        textField.setActionCommand(command);
    }

    //---

    public XSearchFormInfo getInfo(NamespacePrefixMap nsmap)
    {
        // The switch below assigns axis for every What value, and the final predicate step reads
        // axis.
        String axis = null;
        boolean needsWildcard = false;

        // A blank separator yields null without flagging any field.
        LabeledValue item = (LabeledValue) axisCombo.getSelectedItem();
        if (item.value == null) {
            // separator
            return null;
        }

        switch ((What) item.value) {
        case DESCENDANT_OR_FOLLOWING:
            // The union forms carry a "_" placeholder for the element name and set needsWildcard,
            // so the name is substituted into both branches instead of appended.
            axis = "(descendant::_|following::_)";
            needsWildcard = true;
            break;
        case FOLLOWING:
            axis = "following::";
            break;
        case FOLLOWING_SIBLING:
            axis = "following-sibling::";
            break;

        case PRECEDING_OR_ANCESTOR:
            axis = "(preceding::_|ancestor::_)";
            needsWildcard = true;
            break;
        case PRECEDING:
            axis = "preceding::";
            break;
        case PRECEDING_SIBLING:
            axis = "preceding-sibling::";
            break;

        case DESCENDANT:
            axis = "descendant::";
            break;
        case DESCENDANT_OR_SELF:
            axis = "descendant-or-self::";
            break;
        case CHILD:
            axis = "child::";
            break;

        case ANCESTOR:
            axis = "ancestor::";
            break;
        case ANCESTOR_OR_SELF:
            axis = "ancestor-or-self::";
            break;
        case PARENT:
            axis = "parent::";
            break;

        case DESCENDANT_OF_DOCUMENT:
            axis = "//";
            break;
        }

        StringBuilder buf = new StringBuilder();

        //Build the element name part

        String elementName = elementNameField.getText().trim();
        if (elementName.length() == 0) {
            // Any element's name.

            // Union axes hold a "_" placeholder for the element name.
            if (needsWildcard) {
                // Example: an empty name with DESCENDANT_OR_FOLLOWING gives
                // "(descendant::*|following::*)".
                axis = axis.replace('_', '*');
                buf.append(axis);
            } else {
                buf.append(axis);
                buf.append("*");
            }
        } else {
            // A null result means the text is not a valid name; the field is flagged and nothing
            // is built.
            Name name = Name.parse(elementName, false, nsmap);
            if (name == null) {
                DialogUtil.badField(elementNameField);
                return null;
            }

            // The reformatted name, not the typed text, is placed into the expression.
            elementName = name.format(true, nsmap);

            if (needsWildcard) {
                elementName = StringUtil
                    .replaceAll(axis, "_", elementName);
                buf.append(elementName);
            } else {
                buf.append(axis);
                buf.append(elementName);
            }
        }

        //Build the attribute part

        if (attributeToggle.isSelected()) {
            // Attribute and text tests become separate predicates, so both must hold.
            buf.append('[');

            String attributeName = attributeNameField.getText().trim();
            if (attributeName.length() == 0) {
                // Any attribute name.
                attributeName = "*";
            } else {
                // The name is only checked here; the typed text is still what gets appended.
                Name name = Name.parse(attributeName, true, nsmap);
                if (name == null) {
                    DialogUtil.badField(attributeNameField);
                    return null;
                }
            }

            // The value is not trimmed, so leading and trailing spaces are part of the comparison.
            String value = attributeValueField.getText();
            // With no value only presence is tested, as in "[@id]" or "[@*]", and the operator is
            // ignored.
            if (value.length() == 0) {
                buf.append('@');
                buf.append(attributeName);
            } else {
                item = (LabeledValue) attributeOpCombo.getSelectedItem();
                if (item.value != null) {
                    switch ((Op) item.value) {
                    case EQUALS:
                        // A wildcard name becomes a nested attribute step such as "[./@*[.='x']]"
                        // so each attribute is tested on its own; in XPath 1.0, passing @*
                        // straight to contains() or matches() would use only the first attribute's
                        // string value.
                        if (attributeName.indexOf('*') >= 0) {
                            buf.append("./@");
                            buf.append(attributeName);
                            buf.append("[.=");
                            buf.append(quoteString(value));
                            buf.append("]");
                        } else {
                            buf.append('@');
                            buf.append(attributeName);
                            buf.append('=');
                            buf.append(quoteString(value));
                        }
                        break;

                    case CONTAINS:
                        if (attributeName.indexOf('*') >= 0) {
                            buf.append("./@");
                            buf.append(attributeName);
                            buf.append("[contains(.,");
                            buf.append(quoteString(value));
                            buf.append(")]");
                        } else {
                            buf.append("contains(@");
                            buf.append(attributeName);
                            buf.append(',');
                            buf.append(quoteString(value));
                            buf.append(')');
                        }
                        break;

                    case MATCHES:
                        if (attributeName.indexOf('*') >= 0) {
                            buf.append("./@");
                            buf.append(attributeName);
                            buf.append("[matches(.,");
                            buf.append(quoteString(value));
                            buf.append(")]");
                        } else {
                            buf.append("matches(@");
                            buf.append(attributeName);
                            buf.append(',');
                            buf.append(quoteString(value));
                            buf.append(')');
                        }
                        break;
                    }
                }
            }

            buf.append(']');
        }

        //Build the text part

        if (textToggle.isSelected()) {
            buf.append('[');

            // As with the attribute value, the text is used untrimmed.
            String value = textField.getText();
            // An empty text field only requires the element's string value to be non-empty.
            if (value.length() == 0) {
                buf.append("string(.)!=''");
            } else {
                // Example: CONTAINS with "foo", an empty name and DESCENDANT_OR_FOLLOWING builds
                // "(descendant::*|following::*)[contains(.,'foo')][1]".
                item = (LabeledValue) textOpCombo.getSelectedItem();
                if (item.value != null) {
                    switch ((Op) item.value) {
                    case EQUALS:
                        buf.append(".=");
                        buf.append(quoteString(value));
                        break;

                    case CONTAINS:
                        buf.append("contains(.,");
                        buf.append(quoteString(value));
                        buf.append(')');
                        break;

                    case MATCHES:
                        buf.append("matches(.,");
                        buf.append(quoteString(value));
                        buf.append(')');
                        break;
                    }
                }
            }

            buf.append(']');
        }

        //N.B.: "preceding" and "ancestor" are axes iterated in reverse document
        //order!

        if (axis.charAt(0) == '(' &&
            (axis.indexOf("preceding") >= 0 ||
             axis.indexOf("ancestor") >= 0)) {
            // A predicate on a parenthesized union counts in document order, so for the
            // preceding-or-ancestor union the nearest node is the last one, e.g.
            // "(preceding::*|ancestor::*)[last()]".
            buf.append("[last()]");
        } else {
            // On a plain step the predicate counts along the axis itself, so [1] is already the
            // nearest node even on the reverse axes preceding, preceding-sibling, ancestor and
            // ancestor-or-self.
            buf.append("[1]");
        }

        String expressionString = buf.toString();
        NodeSetExpr expr;

        // A failure here comes from the generated text rather than one input field, so it is
        // reported in an error alert with the expression and the parser's reason instead of
        // flagging a field.
        try {
            expr = ExprParser
                .parseNodeSetExpr(expressionString, nsmap);
        } catch (ParseException exc) {
            //SHOULD NOT HAPPEN
            Alert.showError
                (this, Msg.msg("SXSF.internalError",
                               expressionString,
                               ThrowableUtil.reason(exc)));
            return null;
        }

        return new XSearchFormInfo(expressionString, expr);
    }

    /**
     * Makes an XPath string literal, preferring single quotes, then double quotes, as the text
     * allows.
     */
    private static final String quoteString(String s)
    {
        // Example: it's becomes "it's" in double quotes, while plain abc becomes 'abc'.
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }

        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }

        // Only when both quote kinds occur, each double quote is replaced by the text &#34; and
        // the result is wrapped in double quotes.
        return "\"" + StringUtil.replaceAll(s, "\"", "&#34;") + "\"";
    }
}
