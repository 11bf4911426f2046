/*
 * Renders an attribute value as a grid of radio buttons for single selection or check boxes for
 * multiple selection. setParameters reads the items and the layout, selection and separator
 * options. createPanel places one button per item in a GridBagLayout, with each button's action
 * command holding the item value. setValue and getValue map between a value string and the
 * selected buttons. In multiple mode the string is a list split by the separator, or by XML
 * whitespace when none is set. Button clicks enforce single selection, then commit the new value
 * through the ValueEditorVP.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public final class RadioButtonsRenderer extends ValueEditorRenderer
{
    /**
     * Parsed choice items. Never null after construction or setParameters.
     */
    public ListItem[] items;
    /**
     * rows and columns are -1 until set. A positive columns value takes priority over rows when
     * laying out the panel.
     */
    public int rows;
    public int columns;
    public boolean multiple;
    /**
     * The NUL character means no separator: values are split on XML whitespace and joined with a
     * space.
     */
    public char separator;

    public RadioButtonsRenderer()
    {
        super("radio-buttons");
        items = new ListItem[0];
        rows = -1;
        columns = -1;
        multiple = false;
        separator = '\0';
    }

    public void setParameters(StyleValue[] params, Style style,
                              StyledViewFactory factory,
                              Element target, Name attrName)
    {
        super.setParameters(params, style, factory, target, attrName);

        // A null result is replaced by an empty array, so later loops never need a null check.
        items = FormUtil.parametersToItems(params, style, factory,
                                           target, attrName);
        if(items == null) {
            items = new ListItem[0];
        }

        // Rounds down to an even count so a trailing unpaired name is skipped. Example: 5 params
        // give 4.
        int nparams = params.length / 2 * 2;

        for(int i = 0; i < nparams; i += 2) {
            StyleValue name = params[i];

            // Stops at the first name that is not an identifier. Options that came before it still
            // apply.
            if(name.type != StyleValue.Type.IDENTIFIER) {
                // Ignore the remaining name/value pairs.
                return;
            }

            String parameterName = name.string;
            StyleValue value = params[i+1];

            if("columns".equals(parameterName)) {
                columns = value.intValue(target, -1);
            } else if("rows".equals(parameterName)) {
                rows = value.intValue(target, -1);
            } else if("selection".equals(parameterName)) {
                // Any selection value other than "multiple" means single selection.
                multiple = "multiple".equals(value.stringValue(target));
	    } else if("separator".equals(parameterName)) {
		String str = value.stringValue(target);
		
		if(str != null && str.length() > 0) {
		    // Only the first character of the separator string is used. An empty or null string
		    // keeps the current separator.
		    separator = str.charAt(0);
		}
            }
        }
    }

    public int hashCode()
    {
        int hash = super.hashCode();

        for(int i = 0; i < items.length; ++i) {
            hash ^= items[i].hashCode();
        }

        // Folds the scalar options into the hash, matching the fields that equals compares.
        hash ^= columns ^ rows ^ (multiple ? 0x1 : 0x0) ^ separator;

        return hash;
    }

    public boolean equals(Object object)
    {
        if(object == null || !(object instanceof RadioButtonsRenderer)) {
            return false;
        }

        if(!super.equals(object)) {
            return false;
        }

        RadioButtonsRenderer o = (RadioButtonsRenderer)object;

        if(columns != o.columns || rows != o.rows ||
           multiple != o.multiple || separator != o.separator) {
            return false;
        }

        // Items are compared in order, so the same items in a different order are not equal.
        if(items.length != o.items.length) {
            return false;
        }

        for(int i = 0; i < items.length; ++i) {
            if(!items[i].equals(o.items[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * A single panel is built lazily and reused for each getTemplate call.
     */
    public Component getTemplate()
    {
        if(template == null) {
            template = createPanel();
        }

        return template;
    }

    /**
     * Each call builds a fresh panel and attaches one shared listener to all of its buttons.
     */
    protected Component doCreateComponent(final ValueEditorVP vp)
    {
	final JPanel panel = createPanel();

        ActionListener listener = new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
	        // No ButtonGroup is used, so single selection is enforced here by clearing the other
	        // radio buttons.
	        if(!multiple) {
	            JRadioButton source = (JRadioButton)event.getSource();

	            // Clicking a selected radio button unselects it. Reselecting it and returning
	            // skips the commit, since the value has not changed.
	            if(!source.isSelected()) {
	                // A radio button cannot be deselected by clicking it.
	                source.setSelected(true);
	                return;
	            }

	            for(int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	                JRadioButton radioButton = 
	                    (JRadioButton)panel.getComponent(i);

	                if(radioButton != source && source.isSelected()) {
	                    radioButton.setSelected(false);
	                }
                    }
                }

		// Marks the panel as needing a commit before committing, so the click is written to the
		// attribute.
		setCommitNeeded(vp, panel, true);
		commit(vp, panel, true);
	    }
        };

        for(int i = 0, n = panel.getComponentCount(); i < n; ++i) {
            AbstractButton button = (AbstractButton)panel.getComponent(i);
            button.addActionListener(listener);
        }

        return panel;
    }

    protected boolean setValue(ValueEditorVP vp, Component component,
                               String value)
    {
	JPanel panel = (JPanel)component;
        boolean valueValid = false;

        // With no items nothing is selected, and the value is reported invalid.
        if(items.length > 0) {
	    // Deselects all components
	    for(int i = 0, n = panel.getComponentCount(); i < n; ++i) {
		((AbstractButton)panel.getComponent(i)).setSelected(false);
	    }

            if(value != null) {
	        if(!multiple) {
	            for(int i = 0, n = panel.getComponentCount(); i < n; ++i) {
		        AbstractButton button = 
		            (AbstractButton)panel.getComponent(i);

		        // Single mode selects only the first button whose action command equals the value.
		        if(value.equals(button.getActionCommand())) {
		            button.setSelected(true);
		            valueValid = true;
		            break;
		        }
		    }
	        } else {
		    String[] values;

		    if (separator == '\0') {
			values = XMLText.splitList(value);
		    } else {
			values = StringUtil.split(value, separator);
		    }

		    // Counts buttons newly selected by this call.
		    int selected = 0;
		
		    for(int k = 0; k < values.length; ++k) {
		        String val = values[k];

		        for(int i = 0, n = panel.getComponentCount();
			    i < n; ++i) {

		            AbstractButton button = 
			        (AbstractButton)panel.getComponent(i);

		            if(val.equals(button.getActionCommand())) {
			        if(!button.isSelected()) {
			            button.setSelected(true);
				    ++selected;
		                }

		                break;
		            }
		        }
		    }

		    // The value is valid only if every listed value selected a distinct button. Example:
		    // "a a" selects one button, giving 1 versus 2, so it is invalid.
		    if(selected == values.length) {
		        valueValid = true;
		    }
	        }
	    }
        }

        return valueValid;
    }

    protected String getValue(ValueEditorVP vp, Component component)
    {
	JPanel panel = (JPanel)component;
        // Falls back to a space so getValue output can be split again on whitespace by setValue.
        char separatorChar = (separator != '\0') ? separator : ' ';

	StringBuilder sb = new StringBuilder();

	for(int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	    AbstractButton button = (AbstractButton)panel.getComponent(i);

	    if(button.isSelected()) {
		// Puts the separator only between selected values. No selection yields an empty string.
		if(sb.length() > 0) {
		    sb.append(separatorChar);
		}

		sb.append(button.getActionCommand());
	    }
	}

	return sb.toString();
    }

    protected void showError(ValueEditorVP vp, Component component)
    {
	JPanel panel = (JPanel)component;
        // Beeps and focuses the first button, then reapplies configuration to the panel.
        panel.getToolkit().beep();

        if(panel.getComponentCount() > 0) {
            panel.getComponent(0).requestFocus();
        }

        configure(vp, component);
    }

    /**
     * The panel itself is not styled. The setters below apply each setting to every button.
     */
    protected void setFont(ValueEditorVP vp, Component component, Font font)
    {
	JPanel panel = (JPanel)component;

	for(int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	    ((AbstractButton)panel.getComponent(i)).setFont(font);
	}
    }

    protected void setForeground(ValueEditorVP vp, Component component, 
				 Color fg)
    {
	JPanel panel = (JPanel)component;

	for(int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	    ((AbstractButton)panel.getComponent(i)).setForeground(fg);
	}
    }

    protected void setBackground(ValueEditorVP vp, Component component,
                                 Color bg)
    {
	JPanel panel = (JPanel)component;

	for(int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	    ((AbstractButton)panel.getComponent(i)).setBackground(bg);
	}
    }

    protected void setOpaque(ValueEditorVP vp, Component component,
			     boolean opaque)
    {
	JPanel panel = (JPanel)component;

	for(int i = 0, n = panel.getComponentCount(); i < n; ++i) {
	    ((AbstractButton)panel.getComponent(i)).setOpaque(opaque);
	}
    }

    public int getFirstBaseLine(ComponentImageBox box)
    {
	// Baselines are computed from the same row count the layout produces.
	return FormUtil.getBaseLine((ValueEditorVP)box, getRowCount(), false);
    }

    public int getLastBaseLine(ComponentImageBox box)
    {
	return FormUtil.getBaseLine((ValueEditorVP)box, getRowCount(), true);
    }

    // implementation --------------------------------------------------------

    private JPanel template;

    private JPanel createPanel()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	// The panel is transparent so the parent's background shows through. Its border is one empty
	// pixel on each side.
	panel.setOpaque(false); // match parent's background color
        panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        // Choose the grid shape: a positive columns value, then a positive rows value, then one
        // row of up to 10 buttons.
        int nrows, ncols;

	// Determines on how many rows and columns the radio buttons are laid out.
	// Default is 10 on the same line.

	if(columns > 0) {
            // Specified number of columns has higher priority.
            ncols = columns;
            nrows = -1;
	} else if(rows > 0) {
            ncols = -1;
            nrows = rows;
        } else {
            nrows = -1;
            ncols = items.length;

            if(ncols > 10) {
                ncols = 10;
            }
	}

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 1;
        c.insets.left = 1;
        c.insets.right = 1;
        c.insets.bottom = 1;
	c.anchor = GridBagConstraints.WEST;

        // x is the grid column and y is the grid row of the next button.
        int x = 0;
        int y = 0;

	// Create list of possible choices

	for(int i = 0; i < items.length; ++i) {
            ListItem item = items[i];

	    AbstractButton button;

	    if(multiple) {
		button = new JCheckBox(item.toString());
	    } else {
		button = new JRadioButton(item.toString());
	    }

	    button.setActionCommand(item.value);

	    c.gridx = x;
	    c.gridy = y;
	    panel.add(button, c);

	    // With a column count, buttons fill the grid row by row. Otherwise they fill it column by
	    // column, down nrows rows. Example: 7 items with 3 columns go into rows of 3, 3 and 1.
	    if(ncols > 0) {
		if(++x == ncols) {
		    ++y;
		    x = 0;
		}
	    } else {
		if(++y == nrows) {
		    ++x;
		    y = 0;
		}
	    }
	}

        return panel;
    }

    /**
     * Must agree with createPanel. Example: 7 items with columns 3 give (7 + 2) / 3 = 3 rows.
     */
    private int getRowCount()
    {
	if(columns > 0) {
	    return (items.length + (columns-1)) / columns;
        } else if(rows > 0) {
            // Fewer items than rows give only one partial column, so the count is capped by the
            // item count.
            return Math.min(rows, items.length);
        } else if(items.length == 0) {
            return 0;
        } else {
            int count = items.length;

            if(count > 10) {
                count = 10;
            }

            // Default layout of up to 10 per row. Example: 25 items give count 10, so (25 + 9) /
            // 10 = 3 rows.
            return (items.length + (count-1)) / count;
        }
    }
}
