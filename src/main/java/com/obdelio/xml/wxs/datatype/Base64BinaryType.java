/*
 * Defines base64Binary as a singleton datatype built on the hexBinary type. It inherits that
 * type's supported facets, but overrides parsing to decode base64 and reports its own label. A
 * deserialized root instance is replaced by BASE.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

public class Base64BinaryType extends HexBinaryType
{   
    public static final Base64BinaryType BASE = new Base64BinaryType();

    protected Base64BinaryType() { 
        super();
    }

    private Object readResolve()
        throws ObjectStreamException
    {
        // With no base type, this is the root instance, which must resolve to BASE.
        if (baseType == null) {
            // When deserialized, replace me with singleton.
            return BASE;
        } else {
            return this;
        }
    }

    protected Value doParse(
        String s, PrefixToNamespace namespaces, UnparsedEntities uents)
        throws InvalidDataException
    {
        return Base64BinaryValue.parseBase64Binary(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes namespaces)
    {
        return "base64Binary";
    }
}
