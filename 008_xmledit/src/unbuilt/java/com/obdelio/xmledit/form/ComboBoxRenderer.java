/*
 * Makes a non-editable combo box edit one attribute value. The choices come from the style
 * parameters, and a user selection commits the chosen item's value. setValue shows the current
 * attribute value and adds a temporary entry when that value is not among the choices. A
 * "settingValue" client property on each box tells its listener when setValue is making the
 * selection, so these updates do not commit.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public final class ComboBoxRenderer extends ValueEditorRenderer
{
    public ListItem[] items;

    public ComboBoxRenderer()
    {
        items = new ListItem[0];
        template = null;
    }

    /**
     * Class for storing a non-listed item inside a combo-box.
     **/
    private static class NotAListItem extends ListItem
    {
        public NotAListItem(String label, String value)
        {
            super(label, value);
        }
    }

    public void setParameters(StyleValue[] parameters,
                              Style style,
                              StyledViewFactory viewFactory,
                              Element templateContext,
                              Name attrName)
    {
        super.setParameters(parameters, style, viewFactory, 
                            templateContext, attrName);

        // A null result from item parsing falls back to an empty list, which makes setValue do
        // nothing.
        items = FormUtil.parametersToItems(parameters, style, viewFactory,
                                           templateContext, attrName);
        if (items == null) {
            items = new ListItem[0]; // Error-recovery.
        }
    }

    public int hashCode()
    {
        int h = super.hashCode();

        // XOR ignores item order while equals compares position by position; equal renderers still
        // hash alike.
        for (int i = 0; i < items.length; ++i) {
            h ^= items[i].hashCode();
        }
        return h;
    }

    public boolean equals(Object object)
    {
        if (object != null && object instanceof ComboBoxRenderer) {
            if (!super.equals(object)) {
                return false;
            } else {
                ComboBoxRenderer renderer = (ComboBoxRenderer) object;
                if (items.length != renderer.items.length) {
                    return false;
                }

                for (int i = 0; i < items.length; ++i) {
                    if (!items[i].equals(renderer.items[i])) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    private JComboBox template;

    public Component getTemplate()
    {
        // The template is built once from the items present at the first call.
        if (template == null) {
            template = createComboBox();
        }
        return template;
    }

    private JComboBox createComboBox()
    {
        // Each box gets its own model over the items, so the extra entry that setValue adds stays
        // local to that box.
        JComboBox comboBox = new JComboBox(new DefaultComboBoxModel(items));
        comboBox.setEditable(false);
        return comboBox;
    }

    /**
     * Creates a JComboBox.
     **/
    protected Component doCreateComponent(final ValueEditorVP valueEditor)
    {
        final JComboBox comboBox = createComboBox();

        comboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event)
                {
                    boolean settingValue = Boolean.TRUE.equals(
                        comboBox.getClientProperty("settingValue"));

                    // Selections made inside setValue carry the flag and are ignored. Deselection
                    // events never commit, so a user change commits once.
                    if (!settingValue) {
                        int state = event.getStateChange();

                        if (state == ItemEvent.SELECTED) {
                            setCommitNeeded(valueEditor, comboBox, true);
                            commit(valueEditor, comboBox, true);
                        }
                    }
                }
            });

        // The flag starts cleared, so the first user selection commits.
        comboBox.putClientProperty("settingValue", Boolean.FALSE);

        return comboBox;
    }

    protected boolean setValue(ValueEditorVP valueEditor, Component comboC,
                               String value)
    {
        boolean settable = false;
        JComboBox comboBox = (JComboBox) comboC;

        // With no items nothing is selected and false is returned.
        if (items.length > 0) {
            // Avoid commit during setSelectedItem.
            comboBox.putClientProperty("settingValue", Boolean.TRUE);

            DefaultComboBoxModel model = 
                (DefaultComboBoxModel) comboBox.getModel();

            int n = model.getSize();

            // The model holds at least every item here, so n is at least 1. At most one unlisted
            // entry exists, because each call removes the previous one before possibly adding
            // another.
            if (model.getElementAt(n - 1) instanceof NotAListItem) {
                // Remove last 'non-listed' item.
                model.removeElementAt(n - 1);
            }

            ListItem selectedItem = items[0]; // Default.

            if (value != null) {
                for (int i = 0; i < items.length; ++i) {
                    if (value.equals(items[i].getValue())) {
                        selectedItem = items[i];
                        settable = true;
                        break;
                    }
                }
            }

            // Example: with values "a" and "b", value "c" adds and selects an entry labelled and
            // valued "c". A null value adds "-" with a null value. Either way the value counts as
            // settable.
            if (!settable) {
                if (value != null) {
                    selectedItem = new NotAListItem(value, value);
                } else {
                    selectedItem = new NotAListItem("-", null);
                }

                model.addElement(selectedItem);

                settable = true;
            }

            comboBox.setSelectedItem(selectedItem);

            // Cleared again so later user selections commit.
            comboBox.putClientProperty("settingValue", Boolean.FALSE);
        }

        return settable;
    }
    
    protected String getValue(ValueEditorVP valueEditor, Component comboC)
    {
        JComboBox comboBox = (JComboBox) comboC;

        ListItem selectedItem = (ListItem) comboBox.getSelectedItem();
        // The "-" entry yields null, as does an empty selection.
        return (selectedItem == null ? null : selectedItem.getValue());
    }

    protected void showError(ValueEditorVP valueEditor, Component comboC)
    {
        super.showError(valueEditor, comboC);
        // Reapplies configure after the superclass has shown the error.
        configure(valueEditor, comboC);
    }

    public int getFirstBaseLine(ComponentImageBox imageBox)
    {
        return FormUtil.getBaseLine((ValueEditorVP) imageBox);
    }

    public int getLastBaseLine(ComponentImageBox imageBox)
    {
        return getFirstBaseLine(imageBox);
    }
}
