/*
 * Defines the built-in nonPositiveInteger type as IntegerType with an upper bound of 0.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;
import java.math.BigInteger;

public class NonPositiveIntegerType extends IntegerType
{
    /**
     * Singleton instance.
     */
    public static final NonPositiveIntegerType BASE = new NonPositiveIntegerType();

    // ---

    protected NonPositiveIntegerType()
    {
	// Sets bit 0x40 together with maxInclusive 0; NegativeIntegerType, running after this
	// constructor, lowers the value to -1.
	facets |= 0x40;
	maxInclusive = new IntegerValue(new BigInteger("0"));
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	// Deserializing the built-in type yields the singleton.
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "nonPositiveInteger";
    }
}
