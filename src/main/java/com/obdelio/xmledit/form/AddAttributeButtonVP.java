/*
 * Shows a menu of attributes that can be added to the viewed element, and adds the chosen one.
 * getMenuSpec asks the document's ElementEditor which attribute fields may be added and drops
 * unnamed and xsi ones. It labels the rest and returns label and attribute-name pairs sorted by
 * label. executeCommand parses its id as an attribute name and sets that attribute on the element.
 * The useDefaultValue flag fixed at construction decides whether the schema default or a
 * placeholder value is written.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AddAttributeButtonVP extends MenuButtonVP
{
    public AddAttributeButtonVP(Style style,
                                StyledElementView view,
                                StyledElementViewPart.Role role,
                                boolean useDefaultValue)
    {
        super(style, view, role);
        this.useDefaultValue = useDefaultValue;
    }

    // ---

    public MenuSpec getMenuSpec()
    {
        ElementEditor elementEditor =
            ((DocumentView) getRoot()).getElementEditor();

        Element element = view.getElement();
        // The editor is pointed at this element before canAddAttribute fills fields; a false
        // result yields no menu.
        elementEditor.editElement(element);

        ArrayList<Field> fields = new ArrayList<Field>();
        if(!elementEditor.canAddAttribute(fields))
            return null;

        // ---

        ArrayList<String[]> fieldsAsMenuItems = new ArrayList<String[]>();
        HashMap<String, LabelEntry> labelToEntryMap =
            new HashMap<String, LabelEntry>();

        for(int i = 0; i < fields.size(); ++i)
        {
            Field field = fields.get(i);

            Name name = field.getFieldName();
            if(name == null || name.namespace == Namespace.XSI)
                continue;

            String label = field.getFieldLabel(true, element);

            // Repeated labels are told apart by a count suffix: the first keeps its label, the
            // second becomes label-2 and the third label-3.
            LabelEntry entry = labelToEntryMap.get(label);
            if(entry == null)
            {
                entry = new LabelEntry(label);
                labelToEntryMap.put(label, entry);
            }
            ++entry.count;

            if(entry.count > 1)
                label += "-" + Integer.toString(entry.count);

            // Each item pairs the visible label with the attribute name as a string.
            fieldsAsMenuItems.add(new String[] {label, name.toString()});
        }

        // ---

        int itemCount = fieldsAsMenuItems.size();
        if(itemCount == 0)
            return null;

        // Sorted by label with String.compareTo, which is case-sensitive, so for ASCII labels
        // uppercase letters sort before lowercase ones.
        if(itemCount > 1)
            Collections.sort(fieldsAsMenuItems, compareItems);

        // createMenuSpec gets a flat array alternating label and name; two items give {label0,
        // name0, label1, name1}.
        String[] menuItems = new String[2*itemCount];
        for(int i = 0, j = 0; i < itemCount; ++i)
        {
            String[] fieldAsMenuItem = fieldsAsMenuItems.get(i);
            menuItems[j++] = fieldAsMenuItem[0];
            menuItems[j++] = fieldAsMenuItem[1];
        }

        return createMenuSpec(menuItems);
    }

    public Object executeCommand(Gadget gadget, String id, int x, int y)
    {
        // An id that does not parse as a Name is ignored and no attribute is added.
        Name attributeName = Name.fromString(id);
        if(attributeName == null)
            return null;

        Element element = view.getElement();

        String value = null;
        // The default is looked up only when enabled. A missing default and the disabled case both
        // write the placeholder "???".
        if(useDefaultValue)
            value = DocumentTypeUtil.getDefaultValue(element, attributeName);
        if(value == null)
            value = "???";

        element.putAttribute(attributeName, value);

        return null;
    }

    // private

    private static final class LabelEntry
    {
        public String label;
        /**
         * Number of fields met so far in this menu with this label, used to build the suffix.
         */
        public int count;

        public LabelEntry(String label)
        {
            this.label = label;
            this.count = 0;
        }
    }

    private static final class ItemComparator implements Comparator<String[]>
    {
        public int compare(String[] o1, String[] o2)
        {
            return o1[0].compareTo(o2[0]);
        }
    }

    private static final ItemComparator compareItems = new ItemComparator();

    private boolean useDefaultValue;
}
