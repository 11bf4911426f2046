/*
 * Built-in short type: the constructor sets fractionDigits to 0 and marks it fixed, parsing goes
 * through ShortValue.parseShort, and readResolve maps a deserialized built-in back onto BASE.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

/**
 * XML Schema short built-in datatype. 
 */
public class ShortType extends NonStringType
{
    public static final ShortType BASE = new ShortType();
    
    protected ShortType()
    {
	// fractionDigits fixed to 0
	facets |= 0x800;
	fractionDigits = 0;
	// Because the facet is marked fixed, Restriction.setFractionDigits accepts only 0 for a type
	// derived directly from this one.
	fixedFacets |= 0x800;	
    }
    
    private Object readResolve() throws ObjectStreamException
    {
        return baseType == null ? BASE : this;
    }
    
    // -----------------------------------------------------------------------

    public int getSupportedFacets()
    {
	// pattern through fractionDigits
	return 4088;
    }
    
    protected Value doParse(String s, PrefixToNamespace prefixToNS,
	UnparsedEntities ents) throws InvalidDataException
    {
	return ShortValue.parseShort(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes nsToPrefixes)
    {
	return "short";
    }
}
