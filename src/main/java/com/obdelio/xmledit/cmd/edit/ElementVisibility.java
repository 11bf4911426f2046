/*
 * Decides whether a named item is visible at an element by walking from that element up through
 * its ancestors and looking for a name listed in the item's visibleInside array. It also stores
 * and fetches the ElementVisibility a document uses as a document property.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

/**
  Element categories, stored as a document property, telling inside which
  elements a named item is visible.
*/
public final class ElementVisibility extends NamedItemVisibility
{
    public ElementVisibility(Category[] categories)
    {
        super(categories);
    }

    /**
     * True as soon as elem or any ancestor's name is in visibleInside; a null elem gives false,
     * and visibleInside must not be null.
     */
    protected boolean testIsVisible(NamedItem item, Element elem) 
    {
        Name[] visibleInside = item.visibleInside;
        assert(visibleInside != null);
        
        for (Element e = elem; e != null; e = e.getParentElement()) {
            if (ArrayUtil.find(visibleInside, e.getName()) >= 0) {
                return true;
            }
        }

        return false;
    }

    static public final Name ELEMENT_VISIBILITY_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "elementVisibility");

    public static void setElementVisibility(Document doc, 
        ElementVisibility visibility)
    {
        // A null or empty category array removes the property, so getElementVisibility then
        // returns null.
        if (visibility == null || visibility.categories.length == 0) {
            doc.removeProperty(ELEMENT_VISIBILITY_PROPERTY);
        } else {
            doc.putProperty(ELEMENT_VISIBILITY_PROPERTY, visibility);
        }
    }

    /**
     * Returns null when there is no element, when the element has no document, or when nothing is
     * stored.
     */
    public static ElementVisibility getElementVisibility(Element elem)
    {
        if (elem == null) {
            return null;
        }

        Document doc = elem.getDocument();
        if (doc == null) {
            return null;
        }

        return (ElementVisibility) doc.getProperty(ELEMENT_VISIBILITY_PROPERTY);
    }
}
