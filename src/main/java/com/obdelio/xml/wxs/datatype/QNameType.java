/*
 * Built-in QName type: parsing hands the literal and the in-scope prefix mapping to
 * QNameValue.parseQName, so the result depends on document context, which
 * isContextDependentDataType reports as true. Only facets 1 through 32 can be restricted
 * (1+2+4+8+16+32 = 63). readResolve maps a deserialized built-in, one with no baseType, back onto
 * the shared BASE instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

/**
 * XML Schema QName built-in datatype. 
 */
public class QNameType extends NonStringType
{
    public static final QNameType BASE = new QNameType();

    protected QNameType() {}
    
    private Object readResolve() throws ObjectStreamException
    {
        return baseType == null ? BASE : this;
    }

    // -----------------------------------------------------------------------

    public int getSupportedFacets()
    {
	// length, minLength, maxLength, pattern, enumeration, whiteSpace
	return 63;
    }
    
    protected Value doParse(String s, PrefixToNamespace prefixToNS,
	UnparsedEntities ents) throws InvalidDataException
    {
	return QNameValue.parseQName(s, prefixToNS);
    }

    public boolean isContextDependentDataType()
    {
	return true;
    }
    
    public String getDataTypeLabel(NamespaceToPrefixes nsToPrefixes)
    {
	return "QName";
    }
}
