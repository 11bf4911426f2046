/*
 * Built-in time type: parsing is delegated to TimeValue.parseTime, and readResolve maps a
 * deserialized built-in back onto BASE. The supported facets are 1016 (8+16+32+64+128+256+512),
 * which runs from pattern through minInclusive and excludes the length and digit facets.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

/**
 * XML Schema time built-in datatype. 
 */
public class TimeType extends NonStringType
{
    public static final TimeType BASE = new TimeType();

    protected TimeType() {}

    private Object readResolve() throws ObjectStreamException
    {
        return baseType == null ? BASE : this;
    }
    
    // -----------------------------------------------------------------------    

    public int getSupportedFacets()
    {
	// pattern, enumeration, whiteSpace and the four bounds
	return 1016;
    }
    
    protected Value doParse(String s, PrefixToNamespace prefixToNS, 
	UnparsedEntities ents) throws InvalidDataException
    {
	return TimeValue.parseTime(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes nsToPrefixes)
    {
	return "time";
    }
}
