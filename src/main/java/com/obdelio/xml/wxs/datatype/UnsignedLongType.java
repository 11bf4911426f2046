/*
 * Defines unsignedLong as a NonNegativeIntegerType with an upper bound of 18446744073709551615.
 * readResolve maps a deserialized instance without a base type back to BASE.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;
import java.math.BigInteger;

public class UnsignedLongType extends NonNegativeIntegerType
{
    public static final UnsignedLongType BASE = new UnsignedLongType();

    protected UnsignedLongType()
    {
	facets |= 0x40;
	// The value 2^64-1 exceeds the long range, so it is built from a BigInteger string.
	maxInclusive = new IntegerValue(new BigInteger("18446744073709551615"));
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes p)
    {
	return "unsignedLong";
    }
}
