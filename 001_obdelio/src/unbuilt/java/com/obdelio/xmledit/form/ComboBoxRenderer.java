/*
 * Renders an attribute value as a non-editable Swing combo box whose entries are ListItems built
 * by FormUtil.parametersToItems. setParameters must run before getTemplate or doCreateComponent,
 * because both build their model from the items array. setValue selects the item whose value
 * matches the attribute string. When none matches, it appends a temporary NotAListItem so the
 * unknown value is still shown. A "settingValue" client property marks these programmatic changes
 * so the item listener does not commit them back, and getValue returns the selected item's value.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * ComboBox renderer.
 */
public final class ComboBoxRenderer extends ValueEditorRenderer
{
    /**
     * Kept non-null so that hashCode, sameComboBoxRenderer and setValue can iterate without null
     * checks.
     */
    public ListItem [] items = new ListItem[0];

    private JComboBox template = null;

    public ComboBoxRenderer()
    {
	super("combo-box");
    }

    public void setParameters(StyleValue [] params, Style style, 
	StyledViewFactory factory, Element element, Name attrName)
    {
	super.setParameters(params, style, factory, element, attrName);

	items = FormUtil.parametersToItems(params, style, factory, 
					   element, attrName);
	// A null result becomes an empty array, so setValue then leaves the box untouched and returns
	// false.
	if (items == null) {
	    items = new ListItem[0];
	}
    }

    public int hashCode()
    {
	int hash = super.hashCode();

	// The XOR of item hashes ignores order while sameComboBoxRenderer compares items position by
	// position, so renderers that are equal still get equal hashes.
	for (ListItem item : items) {
	    hash ^= item.hashCode();
	}

	return hash;
    }

    public boolean equals(Object obj)
    {
	if (obj != null && obj instanceof ComboBoxRenderer) {
	    return sameComboBoxRenderer((ComboBoxRenderer) obj);
	} else {
	    return false;
	}
    }

    protected boolean sameComboBoxRenderer(ComboBoxRenderer other)
    {
	if (!sameValueEditorRenderer(other)) {
	    return false;
	}

	int length = items.length;
	if (length != other.items.length) {
	    return false;
	}

	for (int i = 0; i < length; ++i) {
	    if (!items[i].equals(other.items[i])) {
		return false;
	    }
	}

	return true;
    }

    public Component getTemplate()
    {
	// Created on the first call and reused afterwards.
	if (template == null) {
	    template = createComboBox();
	}
	return template;
    }

    private JComboBox createComboBox()
    {
	JComboBox component = new JComboBox(new DefaultComboBoxModel(items));
	component.setEditable(false);
	return component;
    }
    
    protected Component doCreateComponent(final ValueEditorVP editor)
    {
	final JComboBox component = createComboBox();
	component.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent event) {
		    // Ignores selections made by setValue and the DESELECTED event that a change also
		    // fires, so only a user pick commits.
		    if (Boolean.TRUE.equals(component.getClientProperty("settingValue")) ||
			event.getStateChange() != ItemEvent.SELECTED) {
			return;
		    }
		    
		    setCommitNeeded(editor, component, true);
		    commit(editor, component, true);
		}
	    });

	// Starts false so that user selections are committed until setValue sets the flag.
	component.putClientProperty("settingValue", Boolean.FALSE);
	return component;
    }

    protected boolean setValue(ValueEditorVP editor, Component component, 
			       String str)
    {
	JComboBox comboBox = (JComboBox) component;
	boolean valid = false;

	// With no items, the combo box is left unchanged and false is returned.
	if (items.length > 0) {
	    comboBox.putClientProperty("settingValue", Boolean.TRUE);

	    DefaultComboBoxModel model = (DefaultComboBoxModel) 
		comboBox.getModel();
	    // Removes the placeholder left by a previous call, so the list holds at most one
	    // NotAListItem.
	    int last = model.getSize() - 1;
	    if (model.getElementAt(last) instanceof NotAListItem) {
		model.removeElementAt(last);
	    }

	    ListItem selected = items[0];

	    if (str != null) {
		for (int i = 0; i < items.length; ++i) {
		    if (str.equals(items[i].value)) {
			selected = items[i];
			valid = true;
			break;
		    }
		}
	    }
	    
	    // Example: with item values "a" and "b", the string "c" appends NotAListItem("c","c"),
	    // while null appends one shown as "-" with a null value. In both cases the method returns
	    // true.
	    if (!valid) {
		if (str != null) {
		    selected = new NotAListItem(str, str);
		} else {
		    selected = new NotAListItem("-", null);
		}
		
		model.addElement(selected);
		valid = true;
	    } 

	    comboBox.setSelectedItem(selected);

	    comboBox.putClientProperty("settingValue", Boolean.FALSE);
	}

	return valid;
    }

    protected String getValue(ValueEditorVP editor, Component component)
    {
	ListItem item = (ListItem) ((JComboBox) component).getSelectedItem();
	// A NotAListItem yields its own value, which is either the unmatched string or null.
	return (item == null) ? null : item.value;
    }

    protected void showError(ValueEditorVP editor, Component component)
    {
	super.showError(editor, component);
	configure(editor, component);
    }

    public int getFirstBaseLine(ComponentImageBox gadget)
    {
	return FormUtil.getBaseLine((ValueEditorVP) gadget);
    }

    public int getLastBaseLine(ComponentImageBox gadget)
    {
	// Uses the same baseline as the first line, since the component is treated as a single line.
	return getFirstBaseLine(gadget);
    }

    /**
     * Marker subclass that lets setValue recognise and remove the placeholder entry it added.
     */
    private static class NotAListItem extends ListItem
    {
	public NotAListItem(String name, String value)
	{
	    super(name, value);
	}
    }    
}
