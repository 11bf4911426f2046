/*
 * Builds the Swing editor for an XHTML select element: a scrolled JList when multiple is present
 * or size is above 1, otherwise a non-editable combo box. Both views list Option wrappers
 * collected from the select's option children and from options inside its optgroup children, and
 * they mirror each option's selected attribute. User selection is written back by applySelection,
 * which adds or removes selected on each option inside one beginEdit/endEdit pair. Document
 * changes arrive in elementChanged, which rebuilds the model, or only resyncs the selection when
 * nothing but option selected attributes changed. A selecting flag set during elementChanged stops
 * those programmatic updates from being written back.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.gadget.WrappedComponent;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.styledview.ComponentFactory;
import com.obdelio.xmledit.styledview.ComponentUtil;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Select implements ComponentFactory
{
    private static final Name
        OPTION_ELEM = Name.get(Namespace.XHTML, "option"),
        OPTGROUP_ELEM = Name.get(Namespace.XHTML, "optgroup");

    private static final Name
        MULTIPLE_ATTR = Name.get("multiple"),
        SIZE_ATTR = Name.get("size"),
        LABEL_ATTR = Name.get("label"),
        VALUE_ATTR = Name.get("value"),
        SELECTED_ATTR = Name.get("selected"),
        DISABLED_ATTR = Name.get("disabled");

    public Component createComponent(final Element element,
                                     Style style,
                                     StyleValue[] styleValues,
                                     StyledViewFactory viewFactory,
                                     boolean[] isEnabledHolder)
    {
        JComponent component;

        // For example, size="3" gives a list, while no size and no multiple give a combo box.
        if (element.hasAttribute(MULTIPLE_ATTR) ||
            element.getIntAttribute(SIZE_ATTR, 1, Integer.MAX_VALUE, 1) > 1)
        {
            // A select is represented by a scrolled list.

            component = new List(element);
            // Style goes to the inner JList rather than the scroll pane, while the combo box is
            // styled itself.
            ComponentUtil.applyStyle(((List)component).list, style);
        }
        else
        {
            // A select is represented by a combo box.

            component = new Combo(element);
            ComponentUtil.applyStyle(component, style);
        }

        // Registers the select's size, multiple and disabled attributes with the view factory; the
        // first two decide which component kind is built here.
        viewFactory.addDependency(Namespace.XHTML, "select",
                                  Namespace.NONE, "size");
        viewFactory.addDependency(Namespace.XHTML, "select",
                                  Namespace.NONE, "multiple");
        viewFactory.addDependency(Namespace.XHTML, "select",
                                  Namespace.NONE, "disabled");

        // The cast holds for both branches because Combo and List each implement
        // SimpleElementEditor.
        viewFactory.getCustomViewManager().add(
            (CustomViewManager.SimpleElementEditor)component, element);

        ComponentUtil.addFocusGainedListener(component, element, viewFactory);

        return component;
    }

    // ------------------------------------------------------------------
    // Private nested classes
    // ------------------------------------------------------------------

    private static final class Option
    {
        public final Element element;

        public Option(Element element)
        {
            this.element = element;
        }

        public boolean isSelected()
        {
            // Presence alone counts; the attribute's value is never read.
            return element.hasAttribute(SELECTED_ATTR);
        }

        public boolean isDisabled()
        {
            if (element.hasAttribute(DISABLED_ATTR))
            {
                return true;
            }
            else
            {
                // The parent is an optgroup or the select itself, so a disabled select also
                // disables its direct option children.
                Element parent = element.getParentElement();
                if (parent != null && parent.hasAttribute(DISABLED_ATTR))
                {
                    // An optgroup can be disabled.
                    return true;
                }
            }

            return false;
        }

        public String toString()
        {
            // Fallback chain: label, then non-empty text, then value, then "???". Only null skips
            // label, so label="" shows an empty entry. <option value="x"></option> shows "x".
            String s = element.getAttribute(LABEL_ATTR);

            if (s == null)
            {
                s = element.getText();
                if (s == null || s.length() == 0)
                {
                    s = element.getAttribute(VALUE_ATTR);
                    if (s == null)
                    {
                        s = "???";
                    }
                }
            }

            return XMLText.collapseWhiteSpace(s);
        }
    };

    /**
     * Passed to toArray only as the array type.
     */
    private static final Option[] NO_OPTIONS = new Option[0];

    private static final class Combo
        extends JComboBox
        implements WrappedComponent, TextLines,
                   CustomViewManager.SimpleElementEditor
    {
        public final Element element;

        private ComponentWrapper componentWrapper;
        /**
         * True while elementChanged updates the selection, so the listeners ignore the events this
         * causes.
         */
        private boolean selecting;

        public Combo(Element element)
        {
            super();

            this.element = element;

            setEditable(false);
            setRenderer(new Renderer());

            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event)
                {
                    if (selecting)
                        return;

                    ComboBoxModel model = getModel();

                    Object[] selectedItems;
                    Object selectedItem = model.getSelectedItem();
                    // A null selection becomes an empty array, which makes applySelection remove
                    // selected from every option.
                    if (selectedItem != null)
                    {
                        selectedItems = new Object[1];
                        selectedItems[0] = selectedItem;
                    }
                    else
                        selectedItems = new Object[0];

                    applySelection(model, selectedItems, element.getDocument());
                }
            });
        }

        public void customViewAdded()
        {
            // Null events force a full refresh (see needRefresh), which builds the first model.
            elementChanged(null);
        }

        public void customViewRemoved()
        {
        }

        public void commitChanges()
        {
        }

        public void elementChanged(DocumentEvent[] events)
        {
            selecting = true;

            if (needRefresh(events))
            {
                refresh();
            }
            else
            {
                // An attribute @selected changed on one or more option.

                Option[] options = getOptions(getModel());

                // Set just the selected item. Note that multiple
                // selection is not possible in this case.

                setSelectedItem(options.length > 0 ? options[0] : null);
                // If no option carries selected, the first option set by the preceding line stays
                // chosen; otherwise the first selected option in document order replaces it.
                setSelectedOption(options);
            }

            selecting = false;
        }

        private void refresh()
        {
            Option[] options = getOptions(element);

            // Each refresh creates new Option wrappers. applySelection compares by identity, so it
            // only ever matches items of the current model.
            setModel(new DefaultComboBoxModel<Option>(options));

            // A DefaultComboBoxModel built from a non-empty array already selects its first item,
            // so a select with no selected option displays its first option.
            setSelectedOption(options);
            setEnabled(!element.hasAttribute(DISABLED_ATTR));

            if (componentWrapper != null)
            {
                // Null until setComponentWrapper is called; the wrapper is refreshed after the
                // model or enabled state changes.
                componentWrapper.refresh();
            }
        }

        private void setSelectedOption(Option[] options)
        {
            for (Option option : options)
            {
                if (option.isSelected())
                {
                    setSelectedItem(option);
                    break;
                }
            }
        }

        public void setComponentWrapper(ComponentWrapper componentWrapper)
        {
            this.componentWrapper = componentWrapper;
        }

        public ComponentWrapper getComponentWrapper()
        {
            return componentWrapper;
        }

        public int getFirstBaseLine()
        {
            return ComponentUtil.getBaseLine(this);
        }

        public int getLastBaseLine()
        {
            // A combo box shows one line, so its first and last baselines are equal.
            return getFirstBaseLine();
        }
    }

    private static final class List
        extends JScrollPane
        implements WrappedComponent, TextLines,
                   CustomViewManager.SimpleElementEditor
    {
        public final Element element;
        /**
         * The JList lives inside this scroll pane's viewport; styling, selection and the enabled
         * state act on it rather than on the pane.
         */
        public final JList list;

        private ComponentWrapper componentWrapper;
        private boolean selecting;

        public List(Element element)
        {
            super();

            this.element = element;

            list = new JList<Option>();
            list.setSelectionMode(getSelectionMode(element));
            list.setVisibleRowCount(getVisibleRowCount(element));
            list.setCellRenderer(new Renderer());
            list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event)
                {
                    if (selecting)
                        return;

                    // getSelectedValues returns the selected Option objects themselves, which
                    // applySelection matches by reference.
                    applySelection(list.getModel(),
                                   list.getSelectedValues(),
                                   element.getDocument());
                }
            });

            getViewport().setView(list);
        }

        private static int getSelectionMode(Element element)
        {
            int selectionMode;
            if (element.hasAttribute(MULTIPLE_ATTR))
                selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
            else
                selectionMode = ListSelectionModel.SINGLE_SELECTION;

            return selectionMode;
        }

        private static int getVisibleRowCount(Element element)
        {
            return element.getIntAttribute(SIZE_ATTR, 2, Integer.MAX_VALUE, 5);
        }

        public void customViewAdded()
        {
            elementChanged(null);
        }

        public void customViewRemoved()
        {
        }

        public void commitChanges()
        {
        }

        public void elementChanged(DocumentEvent[] events)
        {
            selecting = true;

            if (needRefresh(events))
            {
                refresh();
            }
            else
            {
                // An attribute @selected changed on one or more option.

                Option[] options = getOptions(list.getModel());
                // Unlike the combo box, the list restores several selected options here.
                setSelectedOptions(options);
            }

            selecting = false;
        }

        private void refresh()
        {
            Option[] options = getOptions(element);

            // setListData replaces the model, so the old selection is discarded before
            // setSelectedOptions restores it.
            list.setListData(options);

            int selectionMode = getSelectionMode(element);
            // Mode and row count are set only when they differ, avoiding needless updates when
            // only options changed.
            if (selectionMode != list.getSelectionMode())
                list.setSelectionMode(selectionMode);

            setSelectedOptions(options);

            int visibleRowCount = getVisibleRowCount(element);
            if (visibleRowCount != list.getVisibleRowCount())
                list.setVisibleRowCount(visibleRowCount);

            list.setEnabled(!element.hasAttribute(DISABLED_ATTR));

            if (componentWrapper != null)
            {
                componentWrapper.refresh();
            }
        }

        private void setSelectedOptions(Option[] options)
        {
            ListSelectionModel selectionModel = list.getSelectionModel();
            // Clearing first deselects options that lost their selected attribute.
            selectionModel.clearSelection();

            for (int i=0; i < options.length; ++i)
            {
                Option option = options[i];
                if (option.isSelected())
                {
                    // In SINGLE_SELECTION mode each call replaces the previous one, so with
                    // several selected options the last one in document order is shown.
                    selectionModel.addSelectionInterval(i, i);
                }
            }
        }

        public void setComponentWrapper(ComponentWrapper componentWrapper)
        {
            this.componentWrapper = componentWrapper;
        }

        public ComponentWrapper getComponentWrapper()
        {
            return componentWrapper;
        }

        public int getFirstBaseLine()
        {
            return ComponentUtil.getBaseLine(this, list.getVisibleRowCount(), false);
        }

        public int getLastBaseLine()
        {
            return ComponentUtil.getBaseLine(this, list.getVisibleRowCount(), true);
        }
    }

    private static final class Renderer extends DefaultListCellRenderer
    {
        public Renderer()
        {
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index,
                                               isSelected, cellHasFocus);
            // Disabled options, including those in a disabled optgroup, are drawn disabled; the
            // text comes from Option.toString.
            if (value != null && (value instanceof Option))
                setEnabled(!((Option)value).isDisabled());

            return this;
        }
    }

    // ------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------

    private static final Option[] getOptions(Element element)
    {
        java.util.List<Option> options = new ArrayList<Option>();
        getOptions(element, options);
        // Flattens options in document order, e.g. <option A/><optgroup><option
        // B/></optgroup><option C/> gives [A, B, C].
        return options.toArray(NO_OPTIONS);
    }

    private static final void getOptions(Element element,
                                         java.util.List<Option> options)
    {
        Node childNode = element.getFirstChild();
        while (childNode != null)
        {
            if (childNode.getType() == Node.Type.ELEMENT)
            {
                element = (Element)childNode;

                Name elemName = element.getName();
                // Child elements other than option and optgroup are ignored, and optgroups are
                // searched at any depth.
                if (elemName == OPTION_ELEM)
                {
                    options.add(new Option(element));
                }
                else if (elemName == OPTGROUP_ELEM)
                {
                    getOptions(element, options);
                }
            }

            childNode = childNode.getNextSibling();
        }
    }

    private static final boolean needRefresh(DocumentEvent[] events)
    {
        // Null events (first display) always require a rebuild.
        if (events == null)
            return true;

        // Returns false only if every event is an AttributeEvent for selected on an option
        // element, in which case the caller just resyncs the selection. An empty array also
        // returns false.
        for (DocumentEvent event : events)
        {
            if (event instanceof AttributeEvent)
            {
                AttributeEvent attributeEvent = (AttributeEvent)event;

                boolean ignore = (attributeEvent.getName() == SELECTED_ATTR);
                if (ignore)
                {
                    Element source = attributeEvent.getElementSource();
                    if (source == null || source.getName() != OPTION_ELEM)
                        ignore = false;
                }

                if (!ignore)
                    return true;
            }
            else
                return true;
        }

        return false;
    }

    private static final Option[] getOptions(ListModel model)
    {
        int numOption = model.getSize();
        Option[] options = new Option[numOption];
        for (int i=0; i < numOption; ++i)
        {
            // The cast holds only because refresh fills both models with Option objects alone.
            options[i] =  (Option)model.getElementAt(i);
        }

        return options;
    }

    private static final void applySelection(ListModel model,
                                             Object[] selectedItems,
                                             Document document)
    {
        int editCount = 0;

        int numOption = model.getSize();
        for (int i=0; i < numOption; ++i)
        {
            Option option = (Option)model.getElementAt(i);

            // Only options whose state differs are written. For example, with A selected and B
            // not, picking B adds selected on B and removes it from A, giving two changes inside
            // one edit. Re-picking A changes nothing and opens no edit.
            boolean old = option.isSelected();
            boolean new_ = false;
            for (int j=0; j < selectedItems.length; ++j)
            {
                Object selectedItem = selectedItems[j];
                if (selectedItem == option)
                {
                    new_ = true;
                    break;
                }
            }

            if (new_ && !old)
            {
                // beginEdit is called on the first change only, and endEdit at the end only if a
                // change happened, so each user selection is at most one edit.
                if (++editCount == 1)
                {
                    document.beginEdit();
                }

                ComponentUtil.putAttribute(option.element, SELECTED_ATTR, "selected");
            }
            else if (!new_ && old)
            {
                if (++editCount == 1)
                {
                    document.beginEdit();
                }

                ComponentUtil.removeAttribute(option.element, SELECTED_ATTR);
            }
        }

        if (editCount > 0)
        {
            document.endEdit();
        }
    }
}
