/*
 * Defines the built-in positiveInteger type by raising the lower bound inherited from
 * NonNegativeIntegerType.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;
import java.math.BigInteger;

public class PositiveIntegerType extends NonNegativeIntegerType
{
    /**
     * Singleton instance.
     */
    public static final PositiveIntegerType BASE = new PositiveIntegerType();

    // ---

    protected PositiveIntegerType()
    {
	facets |= 0x200;
	// NonNegativeIntegerType's constructor runs first and sets minInclusive to 0; this replaces it
	// with 1, and bit 0x200 is already set, so the OR has no further effect.
	minInclusive = new IntegerValue(new BigInteger("1"));
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	// Deserializing the built-in type yields the singleton.
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "positiveInteger";
    }
}
