/*
 * Converts the attributes of a newElementContent configuration element into one int of option bits
 * and back. load builds the bits: 0x1 for required attributes, with 0x20 and 0x2 added only under
 * it, and one cumulative level for child elements: 0x4, then 0x8, 0x10 and 0x40, each level
 * including the lower ones. save always writes all four attributes, and it picks the child-element
 * level by testing the highest bit first.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.List;

public final class NewElementContentInfo extends Info
{
    /**
     * 29 is 0x1 plus 0x1c, the same value load produces when every attribute is absent.
     */
    public NewElementContentInfo()
    {
        // Required attributes, child elements, simplest choice.
        this(29);
    }

    public NewElementContentInfo(int createInstanceOptions)
    {
        this.createInstanceOptions = createInstanceOptions;
    }

    public NewElementContentInfo copy()
    {
        return new NewElementContentInfo(getCreateInstanceOptions());
    }

    public int getCreateInstanceOptions()
    {
        return createInstanceOptions;
    }

    public boolean load(Element element, LoadContext context,
                        List<LoadError> errorList)
    {
        // emptyAttributes and generateIds take effect only when addRequiredAttributes is true, so
        // saving with addRequiredAttributes false writes both of them back as false.
        boolean addReqAttrs = element.getBooleanAttribute(
            ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE, true);
        boolean emptyAttrs =  element.getBooleanAttribute(
            EMPTY_ATTRIBUTES_ATTRIBUTE, false);
        boolean genIds = element.getBooleanAttribute(GENERATE_IDS_ATTRIBUTE,
                                                     false);
        String addChildElements = element.getTokenAttribute(
            ADD_CHILD_ELEMENTS_ATTRIBUTE, "simplestChoice");

        int options = 0;

        if (addReqAttrs)
        {
            options |= 0x1;

            if (emptyAttrs)
                options |= 0x20;

            if (genIds)
                options |= 0x2;
        }

        // The levels are cumulative, for example 0x5c = 0x40|0x10|0x8|0x4. This is why save can
        // test 0x40, then 0x10, then 0x8.
        if ("elementOnlyContentNotEmpty".equals(addChildElements))
        {
            options |= 0x5c;
        }
        else if ("simplestChoice".equals(addChildElements))
        {
            options |= 0x1c;
        }
        else if ("firstChoice".equals(addChildElements))
        {
            options |= 0xc;
        }
        else if ("noChoice".equals(addChildElements))
        {
            options |= 0x4;
        }
        else
        {
            // On an unknown value, createInstanceOptions keeps its earlier value, because it is
            // only assigned after every check has passed.
            LoadError.add(errorList, element, "invalidAttribute",
                          "addChildElements");
            return false;
        }

        createInstanceOptions = options;
        return true;
    }

    public boolean save(NamespaceToPrefixes nsp, Element configElement)
    {
        Element element = new Element(Name.get(Namespace.CONFIGURATION,
                                               "newElementContent"));
        configElement.appendChild(element);

        boolean addReqAttrs =
            (createInstanceOptions & 0x1) != 0;
        boolean emptyAttrs =
            (createInstanceOptions & 0x20) != 0;
        boolean genIds =
            (createInstanceOptions & 0x2) != 0;

        String addChildElements;

        if ((createInstanceOptions & 0x40) != 0)
        {
            addChildElements = "elementOnlyContentNotEmpty";
        }
        else if ((createInstanceOptions & 0x10) != 0)
        {
            addChildElements = "simplestChoice";
        }
        else if ((createInstanceOptions & 0x8) != 0)
        {
            addChildElements = "firstChoice";
        }
        else
        {
            // Any value without the 0x8, 0x10 or 0x40 bit is saved as noChoice, including one
            // built without 0x4.
            addChildElements = "noChoice";
        }

        element.putAttribute(ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE, 
                             Boolean.toString(addReqAttrs));
        element.putAttribute(EMPTY_ATTRIBUTES_ATTRIBUTE, 
                             Boolean.toString(emptyAttrs));
        element.putAttribute(GENERATE_IDS_ATTRIBUTE, 
                             Boolean.toString(genIds));
        element.putAttribute(ADD_CHILD_ELEMENTS_ATTRIBUTE, 
                             addChildElements);

        return true;
    }

    private int createInstanceOptions;

    public static final Name ADD_CHILD_ELEMENTS_ATTRIBUTE =
        Name.get(Namespace.NONE, "addChildElements");
    public static final Name ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE =
        Name.get(Namespace.NONE, "addRequiredAttributes");
    public static final Name EMPTY_ATTRIBUTES_ATTRIBUTE =
        Name.get(Namespace.NONE, "emptyAttributes");
    public static final Name GENERATE_IDS_ATTRIBUTE =
        Name.get(Namespace.NONE, "generateIds");
}
