/*
 * Defines the built-in integer type as a NonStringType whose text is parsed into
 * arbitrary-precision IntegerValue objects. The constructor sets bit 0x800 in both facets and
 * fixedFacets and sets fractionDigits to 0. The signed integer types in this package extend it and
 * add their bounds.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

public class IntegerType extends NonStringType
{
    /**
     * Singleton instance.
     */
    public static final IntegerType BASE = new IntegerType();

    // ---

    protected IntegerType()
    {
	facets |= 0x800;
	fractionDigits = 0;
	fixedFacets |= 0x800;
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	// Deserializing the built-in type yields the singleton.
	return (baseType == null) ? BASE : this;
    }

    public int getSupportedFacets()
    {
	// Fixed mask 4088 of the facets this type allows, the same value LongType returns.
	return 4088;
    }

    protected Value doParse(String s, PrefixToNamespace p2n, UnparsedEntities unparsedEntities) 
	throws InvalidDataException
    {
	return IntegerValue.parseInteger(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "integer";
    }
}
