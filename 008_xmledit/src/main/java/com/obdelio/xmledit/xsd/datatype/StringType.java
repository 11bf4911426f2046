package com.obdelio.xmledit.xsd.datatype;

import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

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
