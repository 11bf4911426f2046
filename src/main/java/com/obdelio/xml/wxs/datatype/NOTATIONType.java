/*
 * Defines the built-in NOTATION type, which parses as QNameType does but whose checkFacets refuses
 * any definition lacking bit 0x10 in facets.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class NOTATIONType extends QNameType
{
    /**
     * Singleton instance.
     */
    public static final NOTATIONType BASE = new NOTATIONType();

    // ---

    protected NOTATIONType()
    {
	// enumeration mandatory
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	// Deserializing the built-in type yields the singleton.
	return (baseType == null) ? BASE : this;
    }

    public void checkFacets()
	throws InvalidTypeException
    {
	// No super call is made, so this bit test is the whole facet check for this type.
	if ((facets & 0x10) == 0) {
	    throw new InvalidTypeException("enumeration-required-notation",
		Msg.msg("mandatoryEnumeration"));
	}
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "NOTATION";
    }
}
