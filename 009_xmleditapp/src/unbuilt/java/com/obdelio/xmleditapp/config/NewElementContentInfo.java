/*
 * Keeps the options for filling in a newly created element as one bit set, mapped to and from four
 * attributes of a configuration element. Load turns the attributes into bits. Save adds a new
 * element to the document root and turns the bits back into attributes.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.ArrayList;

public final class NewElementContentInfo extends Info {

    public NewElementContentInfo() {
        // 29 is 0x1 | 0x4 | 0x8 | 0x10, which means add required attributes plus the simplest
        // choice. That is the same value load produces when none of the attributes is present.
        this(29);
    }

    public NewElementContentInfo(int createInstanceOptions) {
        this.createInstanceOptions = createInstanceOptions;
    }

    public int getCreateInstanceOptions() {
        return createInstanceOptions;
    }

// Xml I/O

    public boolean load(Element elem, PrefixToNamespace ptn, ArrayList errs) {
        boolean addRequired = elem.getBooleanAttribute(
            ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE, true);
        boolean emptyAttr = elem.getBooleanAttribute(
            EMPTY_ATTRIBUTES_ATTRIBUTE, false);
        boolean genIDs = elem.getBooleanAttribute(
            GENERATE_IDS_ATTRIBUTE, false);

        String addChildrenString = elem.getEnumAttribute(
            ADD_CHILD_ELEMENTS_ATTRIBUTE, CHILD_ELEMENT_CHOICES,
            SIMPLEST_CHOICE);

        int createInstanceOptions = 0;

        // Bits: 0x1 add required attributes, 0x20 empty attributes,
        // 0x2 generate IDs, 0x4 add child elements, 0x10 simplest choice.
        if (addRequired) {
            createInstanceOptions |= 0x1;

            if (emptyAttr) {
                createInstanceOptions |= 0x20;
            }

            if (genIDs) {
                createInstanceOptions |= 0x2;
            }
        }

        // The "none" choice adds no bits. 0xc is 0x4 | 0x8, and 0x1c is 0xc | 0x10.
        if (FIRST_CHOICE.equals(addChildrenString)) {
            createInstanceOptions |= 0xc;
        } else if (SIMPLEST_CHOICE.equals(addChildrenString)) {
            createInstanceOptions |= 0x1c;
        }

        this.createInstanceOptions = createInstanceOptions;

        // Returns true whatever the attribute values are, and never adds to errs.
        return true;
    }

    public boolean save(NamespaceToPrefixes ntp, Document doc) {
        Element elem =
            new Element(Name.get(CONFIGURATION_NAMESPACE, "newElementContent"));
        doc.getRootElement().appendChild(elem);

        boolean addRequired =
            (createInstanceOptions & 0x1) != 0;

        boolean emptyAttr =
            (createInstanceOptions & 0x20) != 0;

        boolean genIDs =
            (createInstanceOptions & 0x2) != 0;

        // Only 0x4 and 0x10 decide the saved choice, and 0x8 is not read. For example, with 29,
        // 0x4 and 0x10 are both set, so the choice is "simplestChoice".
        String addChildrenString;
        if ((createInstanceOptions & 0x4) == 0) {
            addChildrenString = NO_CHOICE;
        } else {
            if ((createInstanceOptions & 0x10) != 0) {
                addChildrenString = SIMPLEST_CHOICE;
            } else {
                addChildrenString = FIRST_CHOICE;
            }
        }

        elem.putAttribute(
            ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE, Boolean.toString(addRequired));
        elem.putAttribute(
            EMPTY_ATTRIBUTES_ATTRIBUTE, Boolean.toString(emptyAttr));
        elem.putAttribute(
            GENERATE_IDS_ATTRIBUTE, Boolean.toString(genIDs));
        elem.putAttribute(ADD_CHILD_ELEMENTS_ATTRIBUTE, addChildrenString);

        return true;
    }

//

    private static final String NO_CHOICE = "none";
    private static final String FIRST_CHOICE = "firstChoice";
    private static final String SIMPLEST_CHOICE = "simplestChoice";

    private static final String[] CHILD_ELEMENT_CHOICES =
        {NO_CHOICE, FIRST_CHOICE, SIMPLEST_CHOICE};

//

    private int createInstanceOptions = 29;
}
