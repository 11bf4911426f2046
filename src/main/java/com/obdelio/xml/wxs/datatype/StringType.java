/*
 * Built-in string type whose constructor sets whiteSpace to preserve (0) without fixing it, so
 * Restriction.setWhiteSpace lets a derived type move to replace or collapse.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class StringType extends AnyStringType
{
    public static final StringType BASE = new StringType();

    protected StringType()
    {
	// whiteSpace = preserve
	facets |= 0x20;
	whiteSpace = 0;
    }

    private Object readResolve() throws ObjectStreamException
    {
        return baseType == null ? BASE : this;
    }
    
    // -----------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes nsToPrefixes)
    {
	return "string";
    }
}
