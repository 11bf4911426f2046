/*
 * Shows a value as a non-editable Swing combo box whose dropdown lists the ListItems built from
 * the style parameters. setParameters fills the item array. getTemplate lazily builds one shared
 * combo box, while doCreateComponent builds a separate one for each editor and commits every
 * selection the user makes. setValue selects the item whose value matches the text, or appends a
 * placeholder NotAListItem when none matches. While it does so, it raises the "settingValue"
 * client property so that the item listener ignores the selection it causes. getValue reads back
 * the value of the selected item.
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
 * A {@link ValueEditorRenderer} for rendering {@link ComboBox}.
 */
public final class ComboBoxRenderer extends ValueEditorRenderer {

    /**
     * Non-resizable list of items (dropdown list).
     * May not be <code>null</code>.
     */
    public ListItem[] items = new ListItem[0];

    /**
     * Marks a model entry that is not one of the configured items; setValue uses this type to find
     * and remove the placeholder it appended earlier at the end of the model.
     */
    private static class NotAListItem extends ListItem {
        public NotAListItem(String value, String label) {
            super(value, label);
        }
    }

    // One template shared between all components.
    private JComboBox template = null;

    public ComboBoxRenderer() {
    }

    /**
     * The same parameters go to the superclass and to FormUtil.parametersToItems. A null result is
     * turned into an empty array, so items is never null, which hashCode, equals and setValue rely
     * on.
     */
    public void setParameters(StyleValue[] parameters,
                              Style style,
                              StyledViewFactory styledViewFactory,
                              Element element,
                              Name eeInstantiationContext) {
        super.setParameters(parameters, style, styledViewFactory,
                            element, eeInstantiationContext);

        items = FormUtil.parametersToItems(parameters, style, styledViewFactory,
                                           element, eeInstantiationContext);
        if (items == null) {
            items = new ListItem[0];
        }
    }

    /**
     * XORs the superclass hash with each item's hash. Equal renderers have equal items in the same
     * order, so they get the same hash; reordered item lists also hash alike but compare unequal.
     */
    public int hashCode() {
        int h = super.hashCode();

        for (int i = 0; i < items.length; ++i) {
            h ^= items[i].hashCode();
        }

        return h;
    }

    /**
     * Needs superclass equality plus item arrays of the same length with pairwise equal items in
     * the same order.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ComboBoxRenderer)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }

        ComboBoxRenderer that = (ComboBoxRenderer) obj;

        if (this.items.length != that.items.length) {
            return false;
        }
        for (int i = 0; i < this.items.length; ++i) {
            if (!this.items[i].equals(that.items[i])) {
                return false;
            }
        }

        return true;
    }

    //-----------------------------------------------------------------------
    // Template

    public Component getTemplate() {
        // Built on the first call and reused after that; it gets no item listener, so a selection
        // made in it commits nothing.
        if (template == null) {
            template = createComboBox();
        }
        return template;
    }

    private JComboBox createComboBox() {
        // The model is built over the configured items; the box is not editable, so the user can
        // only pick a listed entry.
        JComboBox c = new JComboBox(new DefaultComboBoxModel(this.items));
        c.setEditable(false);
        return c;
    }

    //-----------------------------------------------------------------------
    // GadgetView

    protected Component doCreateComponent(final ValueEditorVP editor) {
        // A new combo box for each editor, because the listener below captures this editor and
        // this component.
        final JComboBox c = createComboBox();

        c.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Called twice when selection changes (once with
                    // ItemEvent.DESELECTED; once with ItemEvent.SELECTED).
                    if (!Boolean.TRUE.equals(c.getClientProperty("settingValue")) &&
                        e.getStateChange() == ItemEvent.SELECTED) {
                        // Only selections that setValue did not cause get here. The commit happens
                        // right away, so each pick is written back as soon as it is made.
                        setCommitNeeded(editor, c, true);
                        commit(editor, c, true);
                    }
                }
            }
        );

        // Starts as FALSE; setValue sets it to TRUE only while it changes the selection itself.
        c.putClientProperty("settingValue", Boolean.FALSE);
        return c;
    }

    /**
     * Returns false only when there are no items, leaving the component untouched; otherwise it
     * always returns true. For example, with item values "a" and "b", setValue("c") appends and
     * selects NotAListItem("c", "c"). A later setValue("a") first removes that placeholder, then
     * selects "a". A null value gets a placeholder with value "-" and a null label, so getValue
     * then returns "-".
     */
    protected boolean setValue(ValueEditorVP editor,
                               Component component,
                               String value) {
        JComboBox c = (JComboBox) component;

        boolean success = false;
        if (this.items.length > 0) {
            c.putClientProperty("settingValue", Boolean.TRUE);

            DefaultComboBoxModel m = (DefaultComboBoxModel) c.getModel();

            // At most one placeholder exists, and it is always last, because each call removes the
            // previous one before it may add another.
            int lastIndex = m.getSize()-1;
            if (m.getElementAt(lastIndex) instanceof NotAListItem) {
                m.removeElementAt(lastIndex);
            }

            ListItem selectedItem = this.items[0];
            if (value != null) {
                for (int i = 0; i < this.items.length; ++i) {
                    if (value.equals(this.items[i].value)) {
                        selectedItem = this.items[i];
                        success = true;
                        break;
                    }
                }
            }

            if (!success) {
                if (value != null) {
                    selectedItem = new NotAListItem(value, value);
                } else {
                    selectedItem = new NotAListItem("-", null);
                }

                m.addElement(selectedItem);
                success = true;
            }

            // setSelectedItem fires item events; the flag raised above keeps the listener from
            // committing them.
            c.setSelectedItem(selectedItem);

            c.putClientProperty("settingValue", Boolean.FALSE);
        }

        return success;
    }

    protected String getValue(ValueEditorVP editor,
                              Component component) {
        JComboBox c = (JComboBox) component;

        // For a placeholder this is the text it was created with, so a value that is not in the
        // list survives a round trip unchanged.
        ListItem selectedItem = (ListItem) c.getSelectedItem();
        return selectedItem == null ? null : selectedItem.value;
    }

    protected void showError(ValueEditorVP editor,
                             Component component) {
        super.showError(editor, component);
        configure(editor, component);
    }

    //-----------------------------------------------------------------------
    // StyledCanvasGadgetRenderer

    public int getFirstBaseLine(ComponentImageBox box) {
        // Baseline comes from FormUtil for the editor view part; getLastBaseLine returns this same
        // value.
        return FormUtil.getBaseLine((ValueEditorVP) box);
    }

    public int getLastBaseLine(ComponentImageBox box) {
        return getFirstBaseLine(box);
    }
}
