package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/**
 * Event describing the renaming of an Element.
 *
 * @see Element#setName
 */
public class ElementNameEvent extends DocumentEvent
{
    private Name oldName;

    /**
     * Leaves the event uninitialized; initialize must be called before the getters return anything
     * but null.
     */
    public ElementNameEvent()
    {
    }

    public ElementNameEvent(Element source, Name oldName)
    {
        initialize(source, oldName);
    }

    public void initialize(Element source, Name oldName)
    {
        super.initialize(source, Type.ELEMENT_NAME_CHANGED);
        // Only the old name is kept; the new name is read from the Element itself.
        this.oldName = oldName;
    }

    /**
     * Returns the renamed Element.
     */
    public Element getElementSource()
    {
        // Throws ClassCastException if source is not an Element.
        return (Element) source;
    }

    /**
     * Returns the name of the Element before the change. The new name is
     * given by the Element itself.
     */
    public Name getOldName()
    {
        return oldName;
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getName());
        buffer.append("[source=");
        buffer.append(source);
        buffer.append(",oldName=");
        buffer.append(oldName);
        buffer.append(']');
        return buffer.toString();
    }
}
