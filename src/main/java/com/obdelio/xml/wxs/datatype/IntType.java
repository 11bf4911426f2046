/*
 * Provides the int built-in type through a shared BASE instance. The constructor pins
 * fractionDigits at 0, and parsing goes to IntValue.parseInt.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

public class IntType extends NonStringType
{
    public static final IntType BASE = new IntType();

    protected IntType()
    {
	// Sets bit 0x800 in both facets and fixedFacets while fractionDigits is set to 0; the mask
	// 4088 returned below includes that bit.
	facets |= 0x800;
	fractionDigits = 0;
	fixedFacets |= 0x800;
    }

    /**
     * A deserialized instance whose baseType is null is replaced by BASE, keeping identity with
     * the shared singleton.
     */
    private Object readResolve() throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    public int getSupportedFacets()
    {
        return 4088;
    }

    protected Value doParse(String data, PrefixToNamespace p2n, 
	UnparsedEntities unparsedEntities)
        throws InvalidDataException
    {
        return IntValue.parseInt(data);
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "int";
    }
}
