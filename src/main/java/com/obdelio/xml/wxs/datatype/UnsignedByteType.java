/*
 * Defines unsignedByte as a ShortType bounded to 0 through 255. readResolve maps a deserialized
 * instance without a base type back to BASE.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class UnsignedByteType extends ShortType
{
    public static final UnsignedByteType BASE = new UnsignedByteType();

    protected UnsignedByteType()
    {
	// Each facet bit is set together with the bound assigned on the next line.
	facets |= 0x200;
	minInclusive = new ShortValue((short) 0);

	facets |= 0x40;
	maxInclusive = new ShortValue((short) 255);
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes p)
    {
	return "unsignedByte";
    }
}
