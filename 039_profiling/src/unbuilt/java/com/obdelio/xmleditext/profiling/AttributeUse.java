package com.obdelio.xmleditext.profiling;

import com.obdelio.xml.name.Name;

import java.util.Arrays;

/**
 * Active attribute for some profile in a [ProfileSet].
 */
public final class AttributeUse
    implements Comparable<AttributeUse>
{
    /** Attribute qualified name. */
    public final Name name;

    /**
     * Active (must appear) attribute value(s). Sorted in ascending order.
     */
    public final String values[];

    /**
     * Use this attribute to flag an element.
     */
    public final boolean useToFlag;

    /** Immutable "null" object. */
    public final static AttributeUse[] EMPTY_LIST = new AttributeUse[0];

    // ---------------------------------------------------------------------
    // Package private
    // ---------------------------------------------------------------------

    /**
     * Creates a new attribute use.
     *
     * @param name name of attribute.
     * @param values active attribute values.
     * @param useToFlag use this attribute to flag an element.
     */
    public AttributeUse(Name name, String values[], boolean useToFlag)
    {
        // Sorts the caller's array in place, so the values field and the caller's array are the
        // same object.
        if(values.length > 1) {
            Arrays.sort(values);
        }

        this.name = name;
        this.values = values;
        this.useToFlag = useToFlag;
    }

    /** See Comparable. */
    public int compareTo(AttributeUse au)
    {
        // Ordering by name lets Profile keep its attributes sorted by attribute name.
        return this.name.compareTo(au.name);
    }
}
