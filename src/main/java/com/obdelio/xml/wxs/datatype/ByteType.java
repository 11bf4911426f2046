/*
 * Defines the byte datatype as a singleton that parses through ByteValue.parseByte. Its
 * constructor sets fractionDigits to 0 and marks the matching facet as both present and fixed. A
 * root instance resolves back to BASE after deserialization.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

public class ByteType extends NonStringType
{
    public static final ByteType BASE = new ByteType();

    protected ByteType() {
        super();

        // The same bit must go into both facets and fixedFacets; setting only one would leave the
        // fractionDigits of 0 either unrecorded or open to change.
        facets |= 0x800;
        fractionDigits = 0;
        fixedFacets |= 0x800;
    }

    private Object readResolve()
        throws ObjectStreamException
    {
        if (baseType == null) {
            // When deserialized, replace me with singleton.
            return BASE;
        } else {
            return this;
        }
    }

    public int getSupportedFacets() {
        return 4088;
    }

    protected Value doParse(
        String s, PrefixToNamespace namespaces, UnparsedEntities uents)
        throws InvalidDataException
    {
        return ByteValue.parseByte(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes namespaces)
    {
        return "byte";
    }
}
