/*
 * Provides the hexBinary built-in type through the shared BASE instance. Parsing is delegated to
 * HexBinaryValue.parseHexBinary, and the supported facet mask is 63, narrower than the 1016
 * returned by the date-part types.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

public class HexBinaryType extends NonStringType
{
    public static final HexBinaryType BASE = new HexBinaryType();

    protected HexBinaryType()
    {
    }

    /**
     * An instance deserialized with a null baseType is replaced by BASE, preserving identity with
     * the singleton; derived types are kept as read.
     */
    private Object readResolve() throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    public int getSupportedFacets()
    {
        return 63;
    }

    /**
     * The prefix mapping and the unparsed entities are not used by hex parsing.
     */
    protected Value doParse(String data, PrefixToNamespace p2n, 
	UnparsedEntities unparsedEntities)
        throws InvalidDataException
    {
        return HexBinaryValue.parseHexBinary(data);
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "hexBinary";
    }
}
