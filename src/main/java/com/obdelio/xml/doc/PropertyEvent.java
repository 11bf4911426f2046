package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/**
 * Event describing a change in a property of a Node. The value of a property
 * which has been added is <code>null</code> before the change; the value of a
 * property which has been removed is <code>null</code> after the change.
 *
 * @see Node#putProperty
 */
public class PropertyEvent extends DocumentEvent
{
    private Name name;
    private Object oldValue;
    private Object newValue;

    public PropertyEvent()
    {
    }

    public PropertyEvent(Object source, Name name, 
                         Object oldValue, Object newValue)
    {
        initialize(source, name, oldValue, newValue);
    }

    public void initialize(Object source, Name name, 
                           Object oldValue, Object newValue)
    {
        // The type is always PROPERTY_CHANGED; callers cannot choose another one.
        super.initialize(source, Type.PROPERTY_CHANGED);

        // A null oldValue marks an added property and a null newValue a removed one; no separate
        // flag records which happened.
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * Returns the Node whose property has changed. This cast is valid only
     * when the source is a Node, as it is for events sent by Node.
     */
    public Node getNodeSource()
    {
        return (Node) source;
    }

    /**
     * Returns the name of the property.
     */
    public Name getName()
    {
        return name;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getName());
        buffer.append("[source=");
        buffer.append(source);
        buffer.append(",name=");
        buffer.append(name);
        buffer.append(",oldValue=");
        // Null values print as the word null, unlike TextEvent, which prints nothing for a null
        // string.
        buffer.append(oldValue);
        buffer.append(",newValue=");
        buffer.append(newValue);
        buffer.append(']');
        return buffer.toString();
    }
}
