/*
 * Defines the built-in long type as a NonStringType whose text is parsed into LongValue objects
 * backed by a Java long. Like IntegerType, it sets bit 0x800 in both facets and fixedFacets with
 * fractionDigits 0 and reports the supported facet mask 4088.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

public class LongType extends NonStringType
{
    /**
     * Singleton instance.
     */
    public static final LongType BASE = new LongType();

    // ---

    protected LongType()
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
	return 4088;
    }

    protected Value doParse(String s, PrefixToNamespace p2n, UnparsedEntities unparsedEntities) 
	throws InvalidDataException
    {
	return LongValue.parseLong(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "long";
    }
}
