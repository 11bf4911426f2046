/*
 * Defines the built-in negativeInteger type by lowering the upper bound inherited from
 * NonPositiveIntegerType.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;
import java.math.BigInteger;

public class NegativeIntegerType extends NonPositiveIntegerType
{
    /**
     * Singleton instance.
     */
    public static final NegativeIntegerType BASE = new NegativeIntegerType();

    // ---

    protected NegativeIntegerType()
    {
	facets |= 0x40;
	// The superclass constructor has already set maxInclusive to 0; this replaces it with -1, and
	// bit 0x40 is already set, so the OR has no further effect.
	maxInclusive = new IntegerValue(new BigInteger("-1"));
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	// Deserializing the built-in type yields the singleton.
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "negativeInteger";
    }
}
