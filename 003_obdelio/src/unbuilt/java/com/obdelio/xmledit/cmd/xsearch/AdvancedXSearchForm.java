/*
 * Provides a Swing panel where the user types an XPath node-set expression into an editable combo
 * box whose list holds earlier expressions. getInfo trims the typed text and parses it against the
 * caller's namespace map. It marks the field bad and returns null if the text is empty or fails to
 * parse; otherwise it returns both the text and its parsed form. addToHistory, setHistory and
 * getHistory read and write the combo box model as a list of strings, and restore the current
 * selection after each change.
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

@SuppressWarnings("serial")
public class AdvancedXSearchForm extends JPanel {
	private JComboBox expression;

	public AdvancedXSearchForm() {
		super(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();
		gc.insets.top = 5;
		gc.insets.left = 5;
		gc.insets.right = 5;
		gc.anchor = GridBagConstraints.WEST;

		String s;
		JLabel fl;
		s = Msg.msg("AXSF.expression");
		fl = new JLabel(DialogUtil.buttonLabel(s));
		DialogUtil.setDisplayedMnemonic(fl, s);
		gc.gridx = 0;
		gc.gridy = 0;
		add(fl, gc);

		expression = new JComboBox();
		Font font = expression.getFont();
		// The editor uses a monospaced font two points smaller than the default, but never below
		// 12: a default size of 14 gives 12, and a default of 12 also stays 12.
		expression.setFont(
			new Font("Monospaced", Font.PLAIN, Math.max(12, font.getSize()-2))
		);
		expression.setEditable(true);
		
		// Sixty columns on the editor's text field sets the preferred width that the combo box
		// takes in the layout.
		getExpressionField().setColumns(60);
		gc.gridy++;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 1;
		gc.insets.top = 1;
		gc.insets.bottom = 5;
		add(expression, gc);
		fl.setLabelFor(expression);
	}

	public JTextField getExpressionField() {
		// The cast requires the combo box editor to be a text field; getInfo reads this field and
		// marks it bad on error.
		return (JTextField) expression.getEditor().getEditorComponent();
	}

	// Returns null if an error occured.
	public XSearchFormInfo getInfo(NamespacePrefixMap namespaces) {
		JTextField expressionField = getExpressionField();
		String expressionLiteral = expressionField.getText().trim();
		if (expressionLiteral.length() == 0) {
			DialogUtil.badField(expressionField);
			return null;
		}

		NodeSetExpr expression;
		try {
			expression = ExprParser.parseNodeSetExpr(expressionLiteral,
							namespaces);
		} catch (ParseException e) {
			DialogUtil.badField(expressionField);
			return null;
		}

		// Writes the trimmed text back as the selected item; this does not add it to the list,
		// which only addToHistory does.
		this.expression.setSelectedItem(expressionLiteral);
		return new XSearchFormInfo(expressionLiteral, expression);
	}

	public void addToHistory(String expression) {
		if (expression == null || expression.length() == 0) {
			return;
		}

		DefaultComboBoxModel model =
			(DefaultComboBoxModel) this.expression.getModel();
		Object oldSelect = model.getSelectedItem();
		// Removing an existing copy before inserting at index 0 moves a reused expression to the
		// front instead of listing it twice.
		model.removeElement(expression); // avoid duplicates

		int size = model.getSize();
		// After the duplicate is removed, a full list of 10 drops its oldest (last) entry, so the
		// insert below leaves 10 again.
		if (size == 10) {
			model.removeElementAt(size-1);
		}

		model.insertElementAt(expression, 0);
		// Insertions and removals can change the model's selection, so the text the user was
		// editing is put back.
		model.setSelectedItem(oldSelect);
	}

	public void setHistory(String[] array) {
		DefaultComboBoxModel model =
			(DefaultComboBoxModel) this.expression.getModel();
		Object oldSelect = model.getSelectedItem();
		model.removeAllElements();

		for (int i = 0; i < array.length; ++i) {
			model.addElement(array[i]);
		}

		model.setSelectedItem(oldSelect);
	}

	public String[] getHistory() {
		DefaultComboBoxModel model =
			(DefaultComboBoxModel) this.expression.getModel();
		int size = model.getSize();
		String[] array = new String[size];
		for (int i = 0; i < size; ++i) {
			// The cast holds as long as only strings are put in the model, which is what the
			// methods here add.
			array[i] = (String) model.getElementAt(i);
		}

		return array;
	}
}
