/*
 * Edits an attribute value by choosing from a fixed list in a non-editable combo box.
 * setParameters turns the style parameters into the item list, which also takes part in equality
 * and hashing. Each edited field gets its own combo box built from that list. setValue selects the
 * matching item, or appends one placeholder entry for a value outside the list, while a client
 * property tells the selection listener to ignore these programmatic changes so that only user
 * choices commit. getValue reads back the selected item's value.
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
 * Renderer based on a JComboBox. When edited, it behaves like a drop down
 * list controls: it does not accept arbitrary values entered by the user, but
 * only those in its list of possible values.
 */
public final class ComboBoxRenderer extends ValueEditorRenderer
{
    /** List of possible values. */
    public ListItem[] items;

    /** The template component. */
    private JComboBox tc;

    public ComboBoxRenderer()
    {
        super("combo-box");
        items = new ListItem[0];
        tc = null;
    }

    public void setParameters(StyleValue[] parameters, Style viewStyle,
                              StyledViewFactory viewFactory,
                              Element context, Name attrName)
    {
        super.setParameters(parameters, viewStyle, viewFactory, 
                            context, attrName);
        items = FormUtil.parametersToItems(parameters, viewStyle, viewFactory,
                                           context, attrName);
        // A null result from FormUtil is replaced by an empty list so later code can rely on items
        // being non-null.
        if (items == null) items = new ListItem[0];
    }

    public int hashCode()
    {
        int hash = super.hashCode();
        // Mixes each item's hash into the inherited one so that renderers that are equal also hash
        // alike.
        for (ListItem item : items) hash ^= item.hashCode();
        return hash;
    }

    public boolean equals(Object obj)
    {
        // Equal only when the inherited state matches and both hold equal items in the same order.
        if (obj != null && obj instanceof ComboBoxRenderer) {
	    if (!super.equals(obj)) return false;
            ComboBoxRenderer other = (ComboBoxRenderer)obj;

            int size = items.length;
            if (size != other.items.length) return false;
            for (int i = 0; i < size; ++i) {
                if (!items[i].equals(other.items[i]))
                    return false;
            }
            return true;
        }

        return false;
    }

    // -----------------------------------------------------------------------
    // ValueEditor metods
    // -----------------------------------------------------------------------
    
    public Component getTemplate()
    {
        // Built on first request and then reused; the template never gets the listener that edited
        // combo boxes receive.
        if (tc == null) {
            tc = createComboBox();
        }

        return tc;
    }

    // -----------------------------------------------------------------------
    // private's
    // -----------------------------------------------------------------------

    private static class NotAListItem extends ListItem {
        /**
         * Marks the placeholder entry that setValue adds for a value outside the list, so the next
         * call can recognise and remove it.
         */
        public NotAListItem(String label, String value) {
            super(label, value);
        }
    }

    private JComboBox createComboBox()
    {
        // DefaultComboBoxModel copies the array into its own list, so entries added to the model
        // later leave items unchanged.
        DefaultComboBoxModel model = new DefaultComboBoxModel(items);
        JComboBox comboBox = new JComboBox(model);
        comboBox.setEditable(false);
        return comboBox;
    }

    // -----------------------------------------------------------------------
    // ValueEditor abstract methods
    // -----------------------------------------------------------------------

    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        final JComboBox comboBox = createComboBox();

        comboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Ignores selection events caused by setValue, which raises this flag around
                    // its own changes.
                    if (Boolean.TRUE.equals(
                                comboBox.getClientProperty("settingValue")))
                        return;

                    // Only the selecting half of a change commits; the deselection event for the
                    // previous item is ignored.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        setCommitNeeded(editor, comboBox, true);
                        commit(editor, comboBox, true);
                    }
                }
            });

        // Starts cleared so the listener reacts to user choices from the outset.
        comboBox.putClientProperty("settingValue", Boolean.FALSE);

        return comboBox;
    }

    protected boolean setValue(ValueEditorVP vp, Component component,
                               String value)
    {
        // component is actually a JComboBox.
        JComboBox comboBox = (JComboBox)component;

        boolean settable = false;

        // With an empty list nothing is selected and false is returned.
        if (items.length > 0) {
            comboBox.putClientProperty("settingValue", Boolean.TRUE);

            DefaultComboBoxModel model = 
                (DefaultComboBoxModel)comboBox.getModel();

            // Remove a previously added NotAListItem.
            int size = model.getSize();
            // The model starts with all items, so its last entry is either the final item or the
            // placeholder from the previous call; removing it keeps at most one placeholder in the
            // model.
            if (model.getElementAt(size-1) instanceof NotAListItem) {
                model.removeElementAt(size-1);
            }

            // NB: comboBox "defaults" to items[0].
            ListItem itemFound = items[0];

            // Looks the value up by exact string match on item values; the first match wins.
            if (value != null) {
                int i;
                for (i = 0; i < items.length; ++i) {
                    if (value.equals(items[i].value)) {
                        itemFound = items[i];
                        settable = true;
                        break;
                    }
                }
            }

            // Example: with item values "a" and "b", a value "c" appends a placeholder labelled
            // "c", and a null value appends one labelled "-" whose value is null; either way the
            // value counts as settable.
            if (settable == false) {
                // Not an item in value list.
                ListItem item;
                if (value != null) {
                    // Invalid attribute.
                    item = new NotAListItem(value, value);
                } else {
                    // None specified.
                    item = new NotAListItem("-", null);
                }

                model.addElement(item);
                itemFound = item;
                settable = true;
            }

            comboBox.setSelectedItem(itemFound);
            comboBox.putClientProperty("settingValue", Boolean.FALSE);
        }

        return settable;
    }

    protected String getValue(ValueEditorVP vp, Component component)
    {
        // component is actually a JComboBox.
        JComboBox comboBox = (JComboBox)component;

        // A selected placeholder returns its own value, so an out-of-list value reads back
        // unchanged and null stays null.
        ListItem item = (ListItem)comboBox.getSelectedItem();
        return item == null ? null : item.value;
    }

    protected void showError(ValueEditorVP vp, Component component)
    {
        super.showError(vp, component);
        configure(vp, component); // Reset original value.
    }

    // -----------------------------------------------------------------------
    // ComponentImageBoxRenderer methods
    // -----------------------------------------------------------------------

    public int getFirstBaseLine(ComponentImageBox viewportBox) 
    {
        // The baseline is taken from the editor view by FormUtil; getLastBaseLine reuses the same
        // value.
        return FormUtil.getBaseLine((ValueEditorVP)viewportBox);
    }

    public int getLastBaseLine(ComponentImageBox viewportBox) 
    {
        return getFirstBaseLine(viewportBox);
    }
}
