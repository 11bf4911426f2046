/*
 * Defines the built-in NMTOKENS type as a list whose items are NMTOKENType.BASE values and which
 * must hold at least one item.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class NMTOKENSType extends ListType
{
    /**
     * Singleton instance.
     */
    public static final NMTOKENSType BASE = new NMTOKENSType();

    // ---

    protected NMTOKENSType()
    {
	super(NMTOKENType.BASE);

	// getListMinLength tests bit 2, so it returns 1 for this type and an empty list falls below
	// the minimum.
	facets |= 2;
	minLength = 1;
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	// Deserializing the built-in type yields the singleton.
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "NMTOKENS";
    }
}
