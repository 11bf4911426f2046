/*
 * Shows one labeled, editable, monospaced combo box where the user types an XPath node-set
 * expression. getInfo trims the editor text and parses it against a namespace prefix map,
 * returning the text with its parsed form or null after flagging the field. The combo's item list
 * also serves as an expression history that addToHistory, getHistory and setHistory maintain as
 * strings.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.ParseException;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AdvancedXSearchForm extends JPanel
{
    private JComboBox expression;

    public AdvancedXSearchForm()
    {
        super(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        String msg = Msg.msg("AXSF.expression");
        JLabel expressionLabel = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(expressionLabel, msg);
        c.gridx = 0;
        c.gridy = 0;
        add(expressionLabel, DialogUtil.px(c));

        expression = new JComboBox();
        Font f = expression.getFont();
        // Keeps the look-and-feel's font size but switches to a monospaced face.
        expression.setFont(new Font(Font.MONOSPACED, Font.PLAIN, f.getSize()));
        expression.setEditable(true);
        getExpressionField().setColumns(60);
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 1;
        c.insets.bottom = 5;
        add(expression, DialogUtil.px(c));

        expressionLabel.setLabelFor(expression);
    }

    /**
     * Casts the combo's editor component, so a non-JTextField editor would throw
     * ClassCastException here.
     */
    public JTextField getExpressionField()
    {
        return (JTextField) expression.getEditor().getEditorComponent();
    }

    public XSearchFormInfo getInfo(NamespacePrefixMap nsmap)
    {
        JTextField f = getExpressionField();
        String value = f.getText().trim();

        if (value.length() == 0) {
            DialogUtil.badField(f);
            return null;
        }

        NodeSetExpr expr;

        try {
            expr = ExprParser.parseNodeSetExpr(value, nsmap);
        } catch (ParseException exc) {
            DialogUtil.badField(f);
            return null;
        }

        // Puts the exact trimmed text that was parsed back in the editor; a DefaultComboBoxModel
        // selects it without adding it to the list.
        expression.setSelectedItem(value);
        return new XSearchFormInfo(value, expr);
    }

    public void addToHistory(String value)
    {
        if (value == null || value.length() == 0) {
            return;
        }

        //WARNING: we're relying on the fact that all items inserted into this
        //JComboBox are Strings.

        DefaultComboBoxModel model = (DefaultComboBoxModel)
            expression.getModel();
        Object selected = model.getSelectedItem();

        // Removing first keeps each entry once: 10 entries without value lose their last one,
        // while 10 entries that contain value drop to 9 and need no trim.
        model.removeElement(value);
        int size = model.getSize();
        if (size == 10) {
            model.removeElementAt(size - 1);
        }

        model.insertElementAt(value, 0);
        // Removing the selected element makes the model select another, so the earlier selection
        // is restored to leave the editor text alone.
        model.setSelectedItem(selected);
    }

    public void setHistory(String[] history)
    {
        DefaultComboBoxModel model = (DefaultComboBoxModel)
            expression.getModel();
        Object selected = model.getSelectedItem();

        // Replaces every item without the 10-entry trim that addToHistory applies, saving and
        // restoring the selection around it.
        model.removeAllElements();
        for (int i = 0; i < history.length; ++i) {
            model.addElement(history[i]);
        }
        model.setSelectedItem(selected);
    }

    public String[] getHistory()
    {
        DefaultComboBoxModel model = (DefaultComboBoxModel)
            expression.getModel();
        int size = model.getSize();
        String[] history = new String[size];
        for (int i = 0; i < size; ++i) {
            history[i] = (String) model.getElementAt(i);
        }
        return history;
    }
}
