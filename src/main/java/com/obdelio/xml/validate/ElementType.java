package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.util.List;

/**
 * Information about an element type.
 */

public interface ElementType
{
    /**
     * Constant for the content types returned by
     * {@link #getElementContentType getElementContentType}.
     */
    public static final int CONTENT_TYPE_EMPTY = 0;

    /**
     * Constant for the content types returned by
     * {@link #getElementContentType getElementContentType}.
     */
    public static final int CONTENT_TYPE_DATA = 1;

    /**
     * Constant for the content types returned by
     * {@link #getElementContentType getElementContentType}.
     */
    public static final int CONTENT_TYPE_ELEMENT_ONLY = 2;

    /**
     * Constant for the content types returned by
     * {@link #getElementContentType getElementContentType}.
     * A kind of mixed content.
     */
    public static final int CONTENT_TYPE_MIXED1 = 3;

    /**
     * Constant for the content types returned by
     * {@link #getElementContentType getElementContentType}.
     * A kind of mixed content.
     */
    public static final int CONTENT_TYPE_MIXED2 = 4;

    /**
     * Constant for the content types returned by
     * {@link #getElementContentType getElementContentType}.
     */
    public static final int CONTENT_TYPE_OTHER = 5;

    /**
     * Constant for the <code>option</code> argument of method
     * {@link #createInstance createInstance}.
     * Specifies that attributes must be added to the result element.
     * @see #createInstance
     */
    public static final int OPTION_ADD_ATTRIBUTES = 1<<0;

    /**
     * Constant for the <code>option</code> argument of method
     * {@link #createInstance createInstance}.
     * Specifies that values for ID attributes must be generated.
     * @see #createInstance
     */
    public static final int OPTION_GENERATE_IDS = 1<<1;

    /**
     * Constant for the <code>option</code> argument of method
     * {@link #createInstance createInstance}.
     * Specifies that child elements must be added too.
     * @see #createInstance
     */
    public static final int OPTION_ADD_CHILD_ELEMENTS = 1<<2;

    /**
     * Constant for the <code>option</code> argument of method
     * {@link #createInstance createInstance}.
     * Specifies that choices must be made.
     * @see #createInstance
     * @see #OPTION_FAVOR_SIMPLEST_CHOICE
     */
    public static final int OPTION_MAKE_CHOICES = 1<<3;

    /**
     * Constant for the <code>option</code> argument of method
     * {@link #createInstance createInstance}.
     * Specifies that the simplest choices should be favored. This option
     * is used in conjunction with
     * {@link #OPTION_MAKE_CHOICES OPTION_MAKE_CHOICES}.
     * @see #createInstance
     */
    public static final int OPTION_FAVOR_SIMPLEST_CHOICE = 1<<4;

    /**
     * Constant for the <code>option</code> argument of method
     * {@link #createInstance createInstance}.
     * Specifies that attributes should have no value.
     * @see #createInstance
     */
    public static final int OPTION_EMPTY_ATTRIBUTES = 1<<5;

    /**
     * Return one of the {@link ContentType} constants,
     * depending on this <code>ElementType</code>'s content type.
     */
    public abstract ContentType getElementContentType();

    /**
     * Return this <code>ElementType</code>'s {@link DataType data type}.
     * This method may return <code>null</code> according to
     * {@link #getElementContentType getElementContentType}.
     */
    public abstract DataType getElementDataType();

    /**
     * Return this <code>ElementType</code>'s fixed element value.
     * This method may return <code>null</code> according to
     * {@link #getElementContentType getElementContentType}.
     */
    public abstract Object getElementFixedValue();

    /**
     * Return this <code>ElementType</code>'s default element value.
     * This method may return <code>null</code> according to
     * {@link #getElementContentType getElementContentType}.
     */
    public abstract Object getElementDefaultValue();

    /**
     * Return this <code>ElementType</code>'s attribute fields.
     */
    public abstract Field[] getAttributeFields();

    /**
     * Return this <code>ElementType</code>'s attribute fields having
     * a name class that contain candidate <code>name</code>.
     *
     * @param name name to match.
     */
    public abstract void getAttributeFields(Name name, List fields);

    /**
     * <code>True</code> if this attribute <code>field</code>
     * is required, <code>false</code> otherwise
     */
    public abstract boolean isRequiredAttribute(Field field);

    /**
     * Return this <code>ElementType</code>'s
     * {@link Data default attribute value}.
     */
    public abstract Data getAttributeDefaultValue(Name attributeName);

    /**
     * Return this <code>ElementType</code>'s child element fields.
     */
    public abstract Field[] getChildElementFields();

    /**
     * Return this <code>ElementType</code>'s child element fields having
     * a name class that contain candidate <code>name</code>.
     *
     * @param name name to match.
     */
    public abstract void getChildElementFields(Name name, List fields);

//----------------------------------------------------------------------
// Element/attribute structure.
//----------------------------------------------------------------------

    /**
     * <code>True</code> if element's attribute structure can be checked.
     * @see #checkStructure
     * @see #getStructure
     */
    public abstract boolean canCheckAttributeStructure();

    /*
     * Return true if attribute fields and child node items
     * correspond to a valid element structure.
     */
    public abstract boolean checkStructure(Field[] attributes, int attributeCount,
	Item[] childNodeItems, int childNodeItemCount);

    /**
     * Same as {@link #checkStructure checkStructure} except that only the
     * element's attribute structure is checked.
     *
     * @see #checkStructure
     */
    public abstract boolean checkAttributeStructure(Field[] attributes,
	int attributeCount, Item[] ignore, int ignore2);

    /**
     * Same as {@link #checkStructure checkStructure} except that only the
     * child element structure is checked.
     *
     * @see #checkStructure
     */
    public abstract boolean checkElementStructure(Field[] ignore, int ignore2,
	Item[] childNodeItems, int childNodeItemCount);

    /**
     * Changes <code>structure</code> according to the attributes
     * and child nodes present in an element's structure.
     *
     * @param ignoreSpace if true, whitespace-only text nodes are not
     * text which needs to be allowed by the content model
     * @return true if some modification has been applied to <code>structure</code>
     */
    public abstract boolean getStructure(Attribute[] attributes,
	int attributeCount, Node[] childNodes, int childNodeCount,
	boolean ignoreSpace, Structure structure);

    /**
     * Changes <code>structure</code> according to the attributes
     * and child nodes present in <code>element</code>'s structure.
     *
     * @see #getStructure(Attribute[],int,Node[],int,boolean,Structure)
     */
    public abstract boolean getStructure(Element element,
	boolean ignoreSpace, Structure structure);

    /**
     * Changes <code>structure</code> according to the attributes present
     * in an element's structure.
     * Same as {@link #getStructure(Attribute[],int,Node[],int,boolean,Structure)
     * getStructure} except that only the element's attribute structure is
     * retrieved.
     * @see #getStructure(Attribute[],int,Node[],int,boolean,Structure)
     */
    public abstract boolean getAttributeStructure(Attribute[] attributes,
	int attributeCount, Node[] ignore, int ignore2,
	boolean ignoreSpace, Structure structure);

    /**
     * Changes <code>structure</code> according to the attributes present
     * in <code>element</code>'s structure.
     * Same as {@link #getStructure(Element,boolean,Structure) getStructure}
     * except that only the element's attribute structure is
     * retrieved.
     * @see #getStructure(Element,boolean,Structure)
     */
    public abstract boolean getAttributeStructure(Element element,
	boolean ignoreSpace, Structure structure);

    /**
     * Changes <code>structure</code> according to the child nodes present
     * in an element's structure.
     * Same as {@link #getStructure(Attribute[],int,Node[],int,boolean,Structure)
     * getStructure} except that only the child element structure is
     * retrieved.
     * @see #getStructure(Attribute[],int,Node[],int,boolean,Structure)
     */
    public abstract boolean getElementStructure(Attribute[] ignore, int ignore2,
	Node[] childNodes, int childNodeCount,
	boolean ignoreSpace, Structure structure);

    /**
     * Changes <code>structure</code> according to the child nodes present
     * in <code>element</code>'s structure.
     * Same as {@link #getStructure(Element,boolean,Structure) getStructure}
     * except that only the child element structure is
     * retrieved.
     * @see #getStructure(Element,boolean,Structure)
     */
    public abstract boolean getElementStructure(Element element,
	boolean ignoreSpace, Structure structure);

//----------------------------------------------------------------------
// Flat lists.
//----------------------------------------------------------------------

    /*
     * Returns the AttributeType of an attribute field in the context
     * of its element.
     */
    public abstract AttributeType getAttributeType(Field field,
	Name attributeName);

    /*
     * Returns the ElementType of a child element field, given the name
     * of the child element.
     */
    public abstract ElementType getChildElementType(Field elementField,
	Name elementName);

    /*
     * Same as getChildElementType(Field, Name), given the child element
     * itself.
     */
    public abstract ElementType getChildElementType(Field elementField,
	Element element);

//----------------------------------------------------------------------
// ElementType.createInstance
//----------------------------------------------------------------------

    /**
     * Create an element conforming to this element type.
     *
     * @param option combination of the
     * <code>OPTION_<b>XXX</b></code> constants.
     */
    public abstract Element createInstance(Name elementName, int option);
}
