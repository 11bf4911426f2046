package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;

/**
 * Helpers for getting attribute values without a document type, 
 * possibly using an {@link AttributeDefaultValue} to supply the values
 * of the attributes which are not specified.
 *
 * @see DocumentTypeUtil#getElementAttribute
 */
public final class AttributeUtil
{
    /**
     * Only static helpers; the class is never instantiated.
     */
    private AttributeUtil()
    {}

    /**
     * Returns the value of specified attribute of specified element. If 
     * the element does not have this attribute, the value given by
     * <tt>defaultValue</tt> (may be null) is returned.
     *
     * @return attribute value or null
     */
    public static String getAttribute(Element element, Name name,
                                      AttributeDefaultValue defaultValue)
    {
        String value = element.getAttribute(name);
        // The default is used only when the attribute is absent; an empty value counts as present.
        if (value == null && defaultValue != null) {
            value = defaultValue.getAttributeDefaultValue(element, name);
        }
        return value;
    }

    /**
     * Same as {@link #getAttribute getAttribute} except that the ancestors
     * of specified element are searched too (inheritable attributes 
     * such as <tt>xml:space</tt> or <tt>xml:lang</tt>).
     */
    public static String lookupAttribute(Element element, Name name,
                                         AttributeDefaultValue defaultValue)
    {
        Tree tree = element;
        // Stops at the first parent that is not an Element, such as the document, or at null.
        while (tree instanceof Element) {
            String value = getAttribute((Element) tree, name, defaultValue);
            // The first non-null value wins, so the nearest element overrides farther ancestors. A
            // default returned at a nearer level also hides an explicit attribute higher up.
            if (value != null) {
                return value;
            }
            tree = tree.getParent();
        }
        return null;
    }

    /**
     * Same as {@link #lookupAttribute(Element,Name,AttributeDefaultValue)}
     * except that several attribute names are tried, in the specified order, 
     * on each element before trying its parent.
     */
    public static String lookupAttribute(Element element, Name[] names,
                                         AttributeDefaultValue defaultValue)
    {
        Tree tree = element;
        while (tree instanceof Element) {
            // All names are tried on one element before going up, so name order matters only
            // within one level.
            for (Name name : names) {
                String value = 
                    getAttribute((Element) tree, name, defaultValue);
                if (value != null) {
                    return value;
                }
            }
            tree = tree.getParent();
        }
        return null;
    }

    /**
     * Returns the effective <tt>xml:space</tt> attribute of specified 
     * element (i.e. inherited from its ancestors), taking into account
     * {@link PreserveSpaceDefaultValue}.
     */
    public static String getSpaceAttribute(Element element)
    {
        return lookupAttribute(element, Name.XML_SPACE,
                               PreserveSpaceDefaultValue.INSTANCE);
    }

    /**
     * Returns true if the effective <tt>xml:space</tt> attribute of 
     * specified element is "preserve".
     *
     * @see #getSpaceAttribute
     */
    public static boolean hasPreserveSpace(Element element)
    {
        String value = getSpaceAttribute(element);
        // Trimmed, so " preserve " counts; the comparison is case-sensitive.
        return (value != null && value.trim().equals("preserve"));
    }
}
