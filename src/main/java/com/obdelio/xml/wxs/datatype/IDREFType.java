/*
 * Defines IDREF as an NCNameType that adds only its label and BASE singleton handling; parsing and
 * facets are inherited.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class IDREFType extends NCNameType
{
    public static final IDREFType BASE = new IDREFType();

    protected IDREFType()
    {
    }

    /**
     * A deserialized instance with a null baseType resolves to BASE.
     */
    private Object readResolve() throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "IDREF";
    }
}
