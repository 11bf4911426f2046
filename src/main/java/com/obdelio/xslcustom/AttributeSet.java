/*
 * Holds one attribute set: its name, the sets it uses and its Entry list, with lookup, merging and
 * custom-value editing. Names are matched by reference (==), so a lookup only finds the same Name
 * instance.
 */
package com.obdelio.xslcustom;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class AttributeSet
{
    public final Name name;
    /**
     * Arrays are replaced, not resized, when elements are added or removed.
     */
    public Name[] uses;
    public Entry[] attributes;

    public AttributeSet(Name name, Name[] uses)
    {
        this.name = name;
        this.uses = uses;
        this.attributes = Entry.EMPTY_LIST;
    }

    /**
     * An entry with the same Name instance replaces the old one in place, keeping its position;
     * otherwise it is appended.
     */
    public void add(Entry attribute)
    {
        int k = indexOf(attribute.name);
        if (k < 0)
            attributes = ArrayUtil.append(attributes, attribute);
        else
            attributes[k] = attribute;
    }

    private int indexOf(Name attrName) 
    {
        int n = attributes.length;

        for (int i = 0; i < n; ++i)
        {
            if (attributes[i].name == attrName)
                return i;
        }

        return -1;
    }

    public void mergeWith(AttributeSet other)
    {
        // Walking the other set's uses backwards while prepending keeps their order: uses [x]
        // merged with [a, b] becomes [b, x], then [a, b, x].
        Name[] useArray = other.uses;

        for (int i = useArray.length-1; i >= 0; --i) 
        {
            Name use = useArray[i];

            if (ArrayUtil.find(uses, use) < 0)
                uses = ArrayUtil.prepend(uses, use);
        }

        // A missing attribute is appended as the other set's own Entry object; an existing one
        // only takes over the other's stock value through mergeStockValue.
        for (Entry otherAttr : other.attributes) 
        {
            Entry attribute = get(otherAttr.name);
            if (attribute == null)
                attributes = ArrayUtil.append(attributes, otherAttr);
            else
                attribute.mergeStockValue(otherAttr);
        }
    }

    public Entry get(Name attrName)
    {
        for (Entry attribute : attributes) 
        {
            if (attribute.name == attrName)
                return attribute;
        }

        return null;
    }

    public boolean isCustomized()
    {
        for (Entry attribute : attributes) 
        {
            if (attribute.customValue != null)
                return true;
        }

        return false;
    }

    public String[] getUses(NamespaceToPrefixes nsToPrefix)
    {
        // Each used set name is formatted as a qualified name with the given namespace-to-prefix
        // mapping.
        int n = uses.length;
        if (n == 0)
            return StringUtil.EMPTY_LIST;
        
        String[] value = new String[n];

        for (int i = 0; i < n; ++i)
            value[i] = uses[i].format(true, nsToPrefix);

        return value;
    }

    // May create or destroy an attribute.
    // Returns the created or existing attribute, or null if there is none.

    public Entry setCustomValue(Name attrName, String customValue)
    {
        Entry attribute = null;

        // A null customValue for an absent name creates nothing and returns null; for a present
        // entry it clears the custom value, and the entry is removed once isVoid reports it empty.
        int k = indexOf(attrName);

        if (k < 0)
        {
            if (customValue != null)
            {
                attribute = new Entry(attrName, null, null, null, customValue); 
                attributes = ArrayUtil.append(attributes, attribute);
            }
        }
        else
        {
            attribute = attributes[k];
            attribute.customValue = customValue;

            if (attribute.isVoid())
            {
                attributes = ArrayUtil.removeAt(attributes, k);
                attribute = null;
            }
        }

        return attribute;
    }
}
