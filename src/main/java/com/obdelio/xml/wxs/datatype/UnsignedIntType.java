/*
 * Defines unsignedInt as a LongType bounded to 0 through 4294967295. readResolve maps a
 * deserialized instance without a base type back to BASE.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class UnsignedIntType extends LongType
{
    public static final UnsignedIntType BASE = new UnsignedIntType();

    protected UnsignedIntType()
    {
	facets |= 0x200;
	minInclusive = new LongValue(0L);

	facets |= 0x40;
	// The maximum, 2^32-1, does not fit in an int, so a long-based value holds it.
	maxInclusive = new LongValue(4294967295L);
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes p)
    {
	return "unsignedInt";
    }
}
