package com.obdelio.xmleditapp.profiling;

import com.obdelio.xml.name.Name;

public final class AttributeUse
	implements Comparable<AttributeUse>
{
    /**
     * The values array is sorted in place, so the caller's array is reordered.
     */
    public AttributeUse(Name name, String[] values)
    {
	this(name, values, false);
    }

    /**
     * Same as AttributeUse(name, values); useToFlag: the attribute flags the elements having
     * these values rather than selecting them.
     */
    public AttributeUse(Name name, String[] values, boolean useToFlag)
    {
	if (values.length > 1) {
	    java.util.Arrays.sort(values);
	}

	this.name = name;
	this.values = values;
	this.useToFlag = useToFlag;
    }

    public int compareTo(AttributeUse au)
    {
	return name.compareTo(au.name);
    }

    // Fields...

    public final Name name;

    public final String[] values;

    public final boolean useToFlag;

    // Static...

    public final static AttributeUse[] EMPTY_LIST = {};
}
