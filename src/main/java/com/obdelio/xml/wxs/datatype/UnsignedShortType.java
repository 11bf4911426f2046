/*
 * Defines unsignedShort as an IntType bounded to 0 through 65535. readResolve maps a deserialized
 * instance without a base type back to BASE.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class UnsignedShortType extends IntType
{
    public static final UnsignedShortType BASE = new UnsignedShortType();

    protected UnsignedShortType()
    {
	facets |= 0x200;
	minInclusive = new IntValue(0);

	facets |= 0x40;
	// The maximum, 2^16-1, does not fit in a short, so an int value holds it.
	maxInclusive = new IntValue(65535);
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes p)
    {
	return "unsignedShort";
    }
}
