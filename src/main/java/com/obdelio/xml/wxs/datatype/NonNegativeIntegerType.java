/*
 * Defines the built-in nonNegativeInteger type as IntegerType with a lower bound of 0.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;
import java.math.BigInteger;

public class NonNegativeIntegerType extends IntegerType
{
    /**
     * Singleton instance.
     */
    public static final NonNegativeIntegerType BASE = new NonNegativeIntegerType();

    // ---

    protected NonNegativeIntegerType()
    {
	// Sets bit 0x200 together with minInclusive 0; PositiveIntegerType, running after this
	// constructor, raises the value to 1.
	facets |= 0x200;
	minInclusive = new IntegerValue(new BigInteger("0"));
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	// Deserializing the built-in type yields the singleton.
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "nonNegativeInteger";
    }
}
