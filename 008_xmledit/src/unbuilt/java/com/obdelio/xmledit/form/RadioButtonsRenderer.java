/*
 * Renders a form value as a panel of radio buttons, or of check boxes when selection is multiple,
 * with one button per list item and the item's value as that button's action command.
 * setParameters must run first, because it fills the items and layout options that createPanel,
 * getRowCount, equals and hashCode read. doCreateComponent builds a fresh panel and wires its
 * buttons to commit on each click. setValue and getValue then convert between the attribute string
 * and the selected buttons by matching action commands. The styling setters and showError act on
 * the panel's buttons rather than on the panel itself.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public final class RadioButtonsRenderer extends ValueEditorRenderer {
    /**
     * Never null after setParameters, which replaces a null result from FormUtil with an empty
     * array.
     */
    public ListItem[] items = new ListItem[0];
    /**
     * A value of zero or less, such as the default -1, means unset; a positive columns value takes
     * precedence over rows in both createPanel and getRowCount.
     */
    public int rows = -1;
    public int columns = -1;
    public boolean multiple = false;
    /**
     * '\0' means unset: values are then split as an XML whitespace list and joined with a single
     * space.
     */
    public char separator = '\0';

    /**
     * Built once by getTemplate and then reused; later setParameters calls do not rebuild it.
     */
    private JPanel template = null;

    public void setParameters(
    StyleValue[] parameters, Style style,
    StyledViewFactory factory, Element context, Name element) {
	super.setParameters(parameters, style, factory, context, element);

	// Gather the items first, then the options.

	items = FormUtil.parametersToItems(
	    parameters, style, factory, context, element);
	
	if (items == null) {
	    items = new ListItem[0];
	}
	
	// Parameters come as name/value pairs, and n drops a trailing odd entry, so 5 entries give n =
	// 4 and two pairs. Parsing stops at the first name entry whose type is not 2, and every later
	// pair is ignored.
	for (int i = 0, n = parameters.length/2*2; i < n; i += 2) {
	    StyleValue p = parameters[i];

	    if (p.type != 2) {
		break;
	    }
	    
	    String pname = p.string;
	    StyleValue pvalue = parameters[i + 1];	    

	    if ("columns".equals(pname)) {
		columns = pvalue.intValue(context, -1);
	    } else if ("rows".equals(pname)) {
		rows = pvalue.intValue(context, -1);
	    } else if ("selection".equals(pname)) {
		// Any selection value other than "multiple", including null, gives single selection.
		multiple = "multiple".equals(pvalue.stringValue(context));
	    } else if ("separator".equals(pname)) {
		String string = pvalue.stringValue(context);
		// Only the first character of the string is kept; an empty or null string leaves the
		// previous separator in place.
		if (string != null && string.length() > 0) {
		    separator = string.charAt(0);
		}
	    }
	}
    }

    /**
     * XOR makes the item part independent of item order. equals still compares items in order, and
     * equal objects still get equal hashes.
     */
    public int hashCode() {
	int hc = super.hashCode();

	for (int i = 0; i < items.length; ++i) {
	    hc ^= items[i].hashCode();
	}

	return hc ^ columns ^ rows ^ (multiple ? 1 : 0) ^ separator;
    }

    public boolean equals(Object object) {
	if (object == null || !(object instanceof RadioButtonsRenderer)) {
	    return false;
	}

	if (!super.equals(object)) {
	    return false;
	}

	RadioButtonsRenderer other = (RadioButtonsRenderer)object;

	if (columns != other.columns || rows != other.rows ||
	multiple != other.multiple || separator != other.separator ||
	items.length != other.items.length) {
	    return false;
	}

	for (int i = 0; i < items.length; ++i) {
	    if (!items[i].equals(other.items[i])) {
		return false;
	    }
	}
	
	return true;
    }

    public Component getTemplate() {
	if (template == null) {
	    template = createPanel();
	}

	return template;
    }

    private JPanel createPanel() {
	JPanel panel;
	AbstractButton button;
	
	panel = new JPanel(new GridBagLayout());
	panel.setOpaque(false);
	panel.setBorder(new EmptyBorder(1, 1, 1, 1));

	int actualColumns;
	// Example: 23 items with neither option set give 10 columns and 3 rows. With rows = 4, the
	// grid fills downward instead and moves to the next column after every 4 buttons.
	if (columns > 0) {
	    actualColumns = columns;
	} else if (rows > 0) {
	    // -1 selects the column-major branch of the placement loop below.
	    actualColumns = -1;
	} else {
	    actualColumns = items.length;
	    if (actualColumns > 10) {
		actualColumns = 10;
	    }
	}
	
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 1;
	gbc.insets.left = 1;
	gbc.insets.right = 1;
	gbc.insets.bottom = 1;
	gbc.anchor = GridBagConstraints.WEST;

	int x = 0;
	int y = 0;

	for (int i = 0; i < items.length; ++i) {
	    ListItem item = items[i];

	    if (multiple) {
		button = new JCheckBox(item.toString());
	    } else {
		button = new JRadioButton(item.toString());
	    }

	    // The action command carries the item value, which setValue matches against and getValue
	    // reports.
	    button.setActionCommand(item.getValue());

	    gbc.gridx = x;
	    gbc.gridy = y;

	    panel.add(button, gbc);

	    // Row-major filling: with 3 columns, buttons 0 to 2 land on row 0 and button 3 starts row
	    // 1 at x = 0.
	    if (actualColumns > 0) {
		++x;
		if (x == actualColumns) {
		    x = 0;
		    ++y;
		}
	    } else {
		++y;
		if (y == rows) {
		    y = 0;
		    ++x;
		}
	    }
	}

	return panel;
    }

    protected Component doCreateComponent(final ValueEditorVP editor) {
	final JPanel panel;
	ActionListener listener;

	panel = createPanel();

	// One listener instance is shared by all buttons of this panel.
	listener = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Check boxes toggle on their own, so only the commit below runs.
		if (multiple) {
		    // Do nothing.
		} else {
		    JRadioButton choice = (JRadioButton)e.getSource();

		    // Without a ButtonGroup, clicking the selected radio button clears it. Reselecting it
		    // and returning keeps one choice selected and skips the commit, because the value has
		    // not changed.
		    if (!choice.isSelected()) {
			choice.setSelected(true);
			return;
		    }

		    // Unselect everyone but choice and also avoid multiple 
		    // selection.

		    for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
			JRadioButton button = 
			    (JRadioButton)panel.getComponent(i);

			if (button != choice && choice.isSelected()) {
			    button.setSelected(false);
			}
		    }
		}

		// Each click marks the value as changed and commits it at once.
		setCommitNeeded(editor, panel, true);
		commit(editor, panel, true);
	    }
	};

	// Buttons are the panel's only children, so every child can be cast to AbstractButton.
	for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	    AbstractButton button = (AbstractButton)panel.getComponent(i);
	    button.addActionListener(listener);
	}

	return panel;
    }

    protected boolean setValue(
    ValueEditorVP editor, Component component, String value) {
	// Returns whether the value matched. With no items, it returns false and leaves the buttons
	// untouched.
	JPanel panel = (JPanel)component;
	boolean matched = false;

	if (items.length > 0) {
	    int i, n;
	    
	    // Starts from a blank state, so a null value leaves every button cleared and returns
	    // false.
	    for (i = 0, n = panel.getComponentCount(); i < n; ++i) {
		AbstractButton button = (AbstractButton)panel.getComponent(i);
		button.setSelected(false);
	    }

	    if (value != null) {
		if (multiple) {
		    String[] values;

		    if (separator == '\0') {
			values = XMLUtil.splitList(value);
		    } else {
			values = StringUtil.split(value, separator);
		    }

		    int count = 0;

		    // Each listed value selects the first button with an equal action command. Example: "a
		    // x" against buttons a and b selects a, counts 1 of 2 and returns false. A repeated
		    // value such as "a a" is counted once and also fails.
		    for (i = 0; i < values.length; ++i) {
			String v = values[i];
			int j = 0;

			for (; j < n; ++j) {
			    AbstractButton button = 
				(AbstractButton)panel.getComponent(j);

			    if (v.equals(button.getActionCommand())) {
				if (!button.isSelected()) {
				    button.setSelected(true);
				    ++count;
				}

				break;
			    }
			}
		    }

		    matched = (count == values.length);
		} else {
		    for (i = 0; i < n; ++i) {
			AbstractButton button = 
			    (AbstractButton)panel.getComponent(i);

			// Only the first button with that action command is selected.
			if (value.equals(button.getActionCommand())) {
			    button.setSelected(true);
			    matched = true;
			    break;
			}
		    }
		}
	    }
	}

	return matched;
    }

    protected String getValue(
    ValueEditorVP editor, Component component) {
	JPanel panel = (JPanel)component;

	// Buttons are read in panel order. With buttons a, b and c, of which a and c are selected, and
	// separator ',', the result is "a,c"; with none selected, it is the empty string.
	char sep = (separator == '\0' ? ' ' : separator);
	StringBuffer buffer = new StringBuffer();

	for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	    AbstractButton button = (AbstractButton)panel.getComponent(i);

	    if (button.isSelected()) {
		if (buffer.length() > 0) {
		    buffer.append(sep);
		}

		buffer.append(button.getActionCommand());
	    }
	}

	return buffer.toString();
    }

    /**
     * Beeps, moves focus to the first button if there is one, then applies configure to the
     * component.
     */
    protected void showError(ValueEditorVP editor, Component component) {
	JPanel panel = (JPanel)component;
	
	panel.getToolkit().beep();

	if (panel.getComponentCount() > 0) {
	    panel.getComponent(0).requestFocus();
	}

	configure(editor, component);
    }
    
    /**
     * Applied to each button in turn, since the buttons are what display the text.
     */
    protected void setFont(
    ValueEditorVP editor, Component component, Font font) {
	JPanel panel = (JPanel)component;
	
	for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	    AbstractButton button = (AbstractButton)panel.getComponent(i);
	    button.setFont(font);
	}
    }

    protected void setForeground(
    ValueEditorVP editor, Component component, Color color) {
	JPanel panel = (JPanel)component;
	
	for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	    AbstractButton button = (AbstractButton)panel.getComponent(i);
	    button.setForeground(color);
	}
    }

    protected void setBackground(
    ValueEditorVP editor, Component component, Color color) {
	JPanel panel = (JPanel)component;
	
	for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	    AbstractButton button = (AbstractButton)panel.getComponent(i);
	    button.setBackground(color);
	}
    }

    protected void setOpaque(
    ValueEditorVP editor, Component component, boolean opaque) {
	JPanel panel = (JPanel)component;
	
	for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	    AbstractButton button = (AbstractButton)panel.getComponent(i);
	    button.setOpaque(opaque);
	}
    }

    /**
     * FormUtil derives both baselines from the row count, with false for the first line and true
     * for the last.
     */
    public int getFirstBaseLine(ComponentImageBox box) {
	return FormUtil.getBaseLine((ValueEditorVP)box, getRowCount(), false);
    }

    public int getLastBaseLine(ComponentImageBox box) {
	return FormUtil.getBaseLine((ValueEditorVP)box, getRowCount(), true);
    }

    /**
     * Gives the number of grid rows createPanel produces. Example: 7 items with columns = 3 give
     * (7 + 2)/3 = 3 rows; with rows = 4 they give min(4, 7) = 4.
     */
    private int getRowCount() {
	if (columns > 0) {
	    return (items.length + (columns - 1))/columns;
	}
	if (rows > 0) {
	    return Math.min(rows, items.length);
	}

	// Guards the division below, since zero items would give zero columns.
	if (items.length == 0) {
	    return 0;
	}

	// Same default column count as createPanel().

	int numColumns = items.length;
	if (numColumns > 10) {
	    numColumns = 10;
	}

	return (items.length + (numColumns - 1))/numColumns;
    }
}
