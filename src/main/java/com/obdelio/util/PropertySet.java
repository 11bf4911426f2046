package com.obdelio.util;

import java.util.Collections;
import java.util.Iterator;

/**
 * A set of properties, that is, values associated to keys (compared using
 * <code>equals</code>), which any object may attach to itself by extending
 * this class. The table is allocated only when the first property is put.
 */
public class PropertySet
{
    /**
     * Stays null until the first put, so an object without properties costs no table.
     */
    private LinearHashtable<Object,Object> properties;

    /**
     * Associates <code>value</code> to property <code>key</code>. A
     * <code>null</code> value removes the property.
     *
     * @return the previous value of the property, or <code>null</code>
     */
    public Object putProperty(Object key, Object value)
    {
        if (value == null) {
            // Null values are never stored, so a null from getProperty always means the property
            // is not set.
            return removeProperty(key);
        }
        if (properties == null) {
            properties = new LinearHashtable<Object,Object>();
        }
        return properties.put(key, value);
    }

    /**
     * Returns the value of property <code>key</code>, or <code>null</code>
     * if it is not set.
     */
    public Object getProperty(Object key)
    {
        return (properties == null) ? null : properties.get(key);
    }

    /**
     * Returns true if property <code>key</code> is set.
     */
    public boolean hasProperty(Object key)
    {
        return properties != null && properties.containsKey(key);
    }

    /**
     * Removes property <code>key</code>.
     *
     * @return the value the property had, or <code>null</code> if it was
     * not set
     */
    public Object removeProperty(Object key)
    {
        return (properties == null) ? null : properties.remove(key);
    }

    /**
     * Copies all the properties of <code>other</code> to this set, replacing
     * the values of the properties set in both.
     */
    public void putProperties(PropertySet other)
    {
        Iterator<Object[]> iter = other.getProperties();
        while (iter.hasNext()) {
            Object[] pair = iter.next();
            putProperty(pair[0], pair[1]);
        }
    }

    /**
     * Removes all the properties.
     */
    public void removeAllProperties()
    {
        // The table is dropped rather than cleared, and the next put allocates a new one.
        properties = null;
    }

    /**
     * Returns the number of properties set.
     */
    public int getPropertyCount()
    {
        return (properties == null) ? 0 : properties.size();
    }

    /**
     * Returns an iterator over the properties. Each item is a pair
     * <code>{key, value}</code>, as an <code>Object[2]</code>. The order is
     * unspecified.
     */
    public Iterator<Object[]> getProperties()
    {
        if (properties == null) {
            return Collections.emptyIterator();
        }

        final Iterator<KeyValuePair<Object,Object>> entries =
            properties.entries();
        // This iterator does not implement remove, so properties cannot be removed through it.
        return new Iterator<Object[]>() {
            public boolean hasNext()
            {
                return entries.hasNext();
            }

            public Object[] next()
            {
                KeyValuePair<Object,Object> entry = entries.next();
                // A fresh array is made for each item, so a caller may keep or change it without
                // affecting this set.
                return new Object[] { entry.key, entry.value };
            }
        };
    }
}
