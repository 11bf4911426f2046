/*
 * Defines IDREFS as a list type whose items are IDREFType.BASE, with minLength set to 1 in the
 * constructor.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class IDREFSType extends ListType
{
    public static final IDREFSType BASE = new IDREFSType();

    protected IDREFSType()
    {
	super(IDREFType.BASE);

	// Sets flag 2 in the inherited facets mask at the same time as minLength = 1.
	facets |= 2;
	minLength = 1;
    }

    private Object readResolve() throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "IDREFS";
    }
}
