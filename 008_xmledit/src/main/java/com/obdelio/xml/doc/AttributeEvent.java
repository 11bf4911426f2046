package com.obdelio.xml.doc;

import com.obdelio.xmledit.xmlutil.Name;

public class ElementAttributeEvent extends DocumentEvent
{
    // A Node has been modified (NON-standard).
    public static final int FIRST = 20;       // smallest integer for modification events
    /**
     * Ids 20 to 29 are reserved for attribute events, and only the first three are used.
     */
    public static final int LAST = 29;        // largest integer for modification events

    // Event ids for Element modification events
    public static final int ATTRIBUTE_ADDED = FIRST+0; // An Attribute has been added to an Element
    public static final int ATTRIBUTE_CHANGED = FIRST+1; // An Attribute on an Element has been changed
    public static final int ATTRIBUTE_REMOVED = FIRST+2; // An Attribute has been removed from an Element

    /**
     * For ATTRIBUTE_ADDED oldValue is null, and for ATTRIBUTE_REMOVED newValue is null, as Element
     * sends them.
     */
    private Name name;
    private String oldValue;
    private String newValue;

    /**
     * The no-argument form, together with initialize, lets one event object be filled again for
     * each notification.
     */
    public ElementAttributeEvent()
    {}

    public ElementAttributeEvent(Object source, int id,
                                 Name name, String oldValue, String newValue)
    {
        initialize(source, id, name, oldValue, newValue);
    }

    public void initialize(Object source, int id,
                           Name name, String oldValue, String newValue)
    {
        super.initialize(source, id);

        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * This cast is valid only when the source is an Element, as it is for events sent by Element.
     */
    public Element getElementSource()
    {
        return (Element) source;
    }

    public Name getName()
    {
        return name;
    }

    public String getOldValue()
    {
        return oldValue;
    }

    public String getNewValue()
    {
        return newValue;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName());
        buffer.append("[source=");
        buffer.append(source);
        buffer.append(",id=");
        switch (id)
        {
        case ATTRIBUTE_ADDED:
            buffer.append("ATTRIBUTE_ADDED");
            break;

        case ATTRIBUTE_CHANGED:
            buffer.append("ATTRIBUTE_CHANGED");
            break;

        case ATTRIBUTE_REMOVED:
            buffer.append("ATTRIBUTE_REMOVED");
            break;

        // Ids outside the three known ones are printed as plain numbers.
        default:
            buffer.append(id);
            break;
        }
        buffer.append(",name=");
        buffer.append(name);
        buffer.append(",oldValue=");
        buffer.append(oldValue);
        buffer.append(",newValue=");
        buffer.append(newValue);
        buffer.append(']');
        return buffer.toString();
    }
}
