/*
 * Holds a bit mask of options for filling in newly created elements, and converts it to and from a
 * newElementContent configuration element. load reads four attributes, falling back to defaults,
 * and rebuilds the mask from scratch. save appends a child element and writes all four attributes
 * back from the mask bits. The addChildElements token maps to nested bit sets, each adding one bit
 * to the previous: noChoice 0x04, firstChoice 0x0c, simplestChoice 0x1c,
 * elementOnlyContentNotEmpty 0x5c.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.List;

/**
 * Information on how to create the content of newly created elements.
 */
public final class NewElementContentInfo extends Info
{
    // Option bits: 0x01 add required attributes, 0x02 generate IDs,
    // 0x04 add child elements, 0x08 first choice, 0x10 simplest choice,
    // 0x20 empty attributes, 0x40 element-only content not empty.
    private int createInstanceOptions;

    public static final Name ADD_CHILD_ELEMENTS_ATTRIBUTE =
	Name.get(Namespace.NONE, "addChildElements");
    public static final Name ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE =
	Name.get(Namespace.NONE, "addRequiredAttributes");
    public static final Name EMPTY_ATTRIBUTES_ATTRIBUTE = 
	Name.get(Namespace.NONE, "emptyAttributes");
    public static final Name GENERATE_IDS_ATTRIBUTE = 
	Name.get(Namespace.NONE, "generateIds");

    public NewElementContentInfo()
    {
	// Required attributes, child elements with simplest choice.
	this(0x1d);
    }

    public NewElementContentInfo(int createInstanceOptions)
    {
	this.createInstanceOptions = createInstanceOptions;
    }

    public int getCreateInstanceOptions()
    {
	return createInstanceOptions;
    }

    public boolean load(Element element, PrefixToNamespace p2n,
			List<LoadError> errors)
    {
	boolean addRequiredAttributes = element.getBooleanAttribute(
	    ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE, true);
	boolean emptyAttributes = element.getBooleanAttribute(
	    EMPTY_ATTRIBUTES_ATTRIBUTE, false);
	boolean generateIds = element.getBooleanAttribute(
	    GENERATE_IDS_ATTRIBUTE, false);
	String addChildElements = element.getTokenAttribute(
	    ADD_CHILD_ELEMENTS_ATTRIBUTE, "simplestChoice");

	int options = 0;

	if (addRequiredAttributes) {
	    options |= 0x01;

	    // Empty attributes and generated IDs are recorded only when required attributes are added.
	    // With addRequiredAttributes false, both bits stay clear whatever their own attributes
	    // say.
	    if (emptyAttributes) {
		options |= 0x20;
	    }
	    if (generateIds) {
		options |= 0x02;
	    }
	}

	if ("elementOnlyContentNotEmpty".equals(addChildElements)) {
	    options |= 0x5c;
	}
	else if ("simplestChoice".equals(addChildElements)) {
	    options |= 0x1c;
	}
	else if ("firstChoice".equals(addChildElements)) {
	    options |= 0x0c;
	}
	else if ("noChoice".equals(addChildElements)) {
	    options |= 0x04;
	}
	else {
	    // createInstanceOptions is assigned only after every check passes, so an unknown token
	    // leaves the previous mask untouched.
	    LoadError.add(errors, element, "invalidAttribute", "addChildElements");
	    return false;
	}

	createInstanceOptions = options;
	return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element element)
    {
	Element newElementContent = new Element(Name.get(
	    Namespace.CONFIGURATION, "newElementContent"));
	element.appendChild(newElementContent);

	boolean addRequiredAttributes = 
	    ((createInstanceOptions & 0x01) != 0);
	// emptyAttributes and generateIds are written from their bits even when 0x01 is clear. On
	// reload, load ignores them in that case.
	boolean emptyAttributes = 
	    ((createInstanceOptions & 0x20) != 0);
	boolean generateIds =
	    ((createInstanceOptions & 0x02) != 0);

	String addChildElements;

	// Bits are tested from the widest choice down, so 0x5c maps back to elementOnlyContentNotEmpty
	// rather than simplestChoice. A mask with none of 0x40, 0x10 or 0x08 is written as noChoice,
	// and reloading that sets 0x04 even if it was clear.
	if ((createInstanceOptions & 0x40) != 0) {
	    addChildElements = "elementOnlyContentNotEmpty";
	}
	else if ((createInstanceOptions & 0x10) != 0) {
	    addChildElements = "simplestChoice";
	}
	else if ((createInstanceOptions & 0x08) != 0) {
	    addChildElements = "firstChoice";
	}
	else {
	    addChildElements = "noChoice";
	}

	newElementContent.putAttribute(ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE,
				       Boolean.toString(addRequiredAttributes));
	newElementContent.putAttribute(EMPTY_ATTRIBUTES_ATTRIBUTE,
				       Boolean.toString(emptyAttributes));
	newElementContent.putAttribute(GENERATE_IDS_ATTRIBUTE,
				       Boolean.toString(generateIds));
	newElementContent.putAttribute(ADD_CHILD_ELEMENTS_ATTRIBUTE,
				       addChildElements);

	return true;
    }

}
