/*
 * Records one attribute change on an element: the attribute name and its value before and after.
 * One instance can be refilled by initialize, which first sets source and type through the
 * DocumentEvent base and then the three attribute fields; the no-argument constructor leaves them
 * all null until then.
 */
package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/**
 * Event describing the addition, change or removal of an attribute of an
 * Element.
 */
public class AttributeEvent extends DocumentEvent
{
    private Name name;
    private String oldValue;
    private String newValue;

    public AttributeEvent()
    {}

    public AttributeEvent(Object source, Type type,
                          Name name, String oldValue, String newValue)
    {
        initialize(source, type, name, oldValue, newValue);
    }

    public void initialize(Object source, Type type,
                           Name name, String oldValue, String newValue)
    {
        super.initialize(source, type);

        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * The cast throws ClassCastException if the event was initialized with a source that is not an
     * Element.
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

    /**
     * Prints source, type, name and both values, so one message shows the whole change.
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getName());
        buffer.append("[source=");
        buffer.append(source);
        buffer.append(",type=");
        buffer.append(type);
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
