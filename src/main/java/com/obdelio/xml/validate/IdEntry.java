package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

/**
 * An ID and all the elements having this ID.
 * <p>
 * More than one element means that the ID is a duplicate ID.
 * The elements are in document order, i.e. the first one is the element
 * which "owns" the ID.
 */
public final class IdEntry
{
    /**
     * The ID.
     */
    public final String id;

    /**
     * The elements having this ID. Never empty.
     */
    public Element[] elements;

    /**
     * The first element given becomes elements[0], the owner of the ID. Neither argument is
     * checked for null.
     */
    public IdEntry(String id, Element element)
    {
        this.id = id;
        this.elements = new Element[] { element };
    }

    /**
     * Adds another element having the same ID.
     */
    public void addElement(Element element)
    {
        // Appends at the end, keeping document order. Each call copies the whole array.
        Element[] tmp = new Element[elements.length + 1];
        System.arraycopy(elements, 0, tmp, 0, elements.length);
        tmp[elements.length] = element;
        elements = tmp;
    }
}
