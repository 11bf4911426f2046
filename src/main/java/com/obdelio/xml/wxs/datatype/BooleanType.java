/*
 * Defines the boolean datatype as a singleton whose parsing delegates to
 * BooleanValue.parseBoolean. A boolean has only two values, so getEnumeratedValues can list them
 * all when no enumeration facet restricts it. A deserialized root instance resolves back to BASE.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

public class BooleanType extends NonStringType
{
    public static final BooleanType BASE = new BooleanType();

    protected BooleanType() {
        super();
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
        return 40;
    }

    protected Value doParse(
        String s, PrefixToNamespace namespaces, UnparsedEntities uents)
        throws InvalidDataException
    {
        return BooleanValue.parseBoolean(s);
    }

    /**
     * The same array, ordered false then true, is returned on every call without copying, so
     * writing into it would change what later callers see.
     */
    private static final BooleanValue[] VALUES =
    {
        BooleanValue.FALSE, BooleanValue.TRUE
    };

    public Data[] getEnumeratedValues() {
        return enumeration != null ? enumeration : VALUES;
    }

    public String getDataTypeLabel(NamespaceToPrefixes namespaces)
    {
        return "boolean";
    }
}
