/*
 * Swing panel with a labeled, editable combo box for typing an XPath expression. getInfo trims the
 * text and parses it with a namespace prefix map. On empty or unparsable input it flags the field
 * and returns null; otherwise it selects the text and returns it with its parsed expression. The
 * combo box model doubles as the search history. setHistory and getHistory load and save it, and
 * addToHistory moves an expression to the front and drops the last entry when exactly ten are
 * held.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.NodeSetExpr;
import com.obdelio.xmledit.xpath.ParseException;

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

        String labelName = Msg.msg("AXSF.expression");

        JLabel label = new JLabel(DialogUtil.buttonLabel(labelName));
        // The mnemonic is taken from the same message text as the label.
        DialogUtil.setDisplayedMnemonic(label, labelName);

        c.gridx = 0;
        c.gridy = 0;
        add(label, c);

        expression = new JComboBox();

        // A monospace font rocks for editing XPath expressions. 
        Font font = expression.getFont(); // current size
        // Shrinks the default size by 2 but never below 12; for example, 13 gives 12 and 16 gives
        // 14.
        expression.setFont(new Font("Monospaced", Font.PLAIN,
                                    Math.max(12, font.getSize()-2)));

        expression.setEditable(true);

        // The default Swing combo box editor is a JTextField, which getExpressionField relies on
        // when it casts.
        JTextField field = getExpressionField();
        field.setColumns(60);

        // Second row: the combo box stretches horizontally and takes all spare width.
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        c.insets.top = 1;
        c.insets.bottom = 5;
        add(expression, c);

        label.setLabelFor(expression);
    }

    public JTextField getExpressionField()
    {
        return (JTextField) expression.getEditor().getEditorComponent();
    }

    public XSearchFormInfo getInfo(NamespacePrefixMap prefixMap, boolean xpath2)
    {
        JTextField field = getExpressionField();
        String thisExpression = field.getText().trim();

        // The text was trimmed, so a whitespace-only entry also counts as empty.
        if (thisExpression.length() == 0) {
            DialogUtil.badField(field);
            return null;
        }

        NodeSetExpr expr;

        try {
            // The xpath2 flag is passed straight to the parser; a ParseException flags the field
            // just as empty input does.
            expr = ExprParser.parseNodeSetExpr(thisExpression, prefixMap, xpath2);
        } catch (ParseException woops) {
            DialogUtil.badField(field);
            return null;
        }

        // Only selects the expression; it is not added to the history list here.
        expression.setSelectedItem(thisExpression);

        XSearchFormInfo info = new XSearchFormInfo(thisExpression, expr);
        return info;
    }

    public void addToHistory(String thisExpression)
    {
        if ((thisExpression == null) || (thisExpression.length() == 0)) {
            return;
        }

        DefaultComboBoxModel model = (DefaultComboBoxModel) expression.getModel();
        // The selection is saved because removing and inserting elements can change the model's
        // selected item.
        Object selection = model.getSelectedItem();

        // Removes any existing copy first, so the expression appears only once, at the front.
        model.removeElement(thisExpression);

        int n = model.getSize();

        // Example: with ten entries and a new expression, the last entry is dropped, the new one
        // is inserted at index 0, and ten remain. If the expression was already present, its
        // removal leaves nine and nothing else is dropped.
        if (n == 10) {
            // Max number of items in history: 10.
            model.removeElementAt(n - 1);
        }

        model.insertElementAt(thisExpression, 0);
        model.setSelectedItem(selection);
    }

    public void setHistory(String history[])
    {
        DefaultComboBoxModel model = (DefaultComboBoxModel) expression.getModel();
        Object selection = model.getSelectedItem();
        model.removeAllElements();

        // Entries are loaded in order as given, with no ten-item cap and no duplicate removal.
        for (int i = 0; i < history.length; i++) {
            model.addElement(history[i]);
        }

        model.setSelectedItem(selection);
    }

    public String[] getHistory()
    {
        DefaultComboBoxModel model = (DefaultComboBoxModel) expression.getModel();

        int n = model.getSize();
        String history[] = new String[n];

        for (int i = 0; i < n; i++) {
            // Assumes every entry is a String, as addToHistory and setHistory insert.
            history[i] = (String) model.getElementAt(i);
        }

        return history;
    }
}
