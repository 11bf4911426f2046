/*
 * Defines the anyURI datatype as a shared singleton. Parsing delegates to AnyURIValue.parseAnyURI,
 * so text that java.net.URI rejects becomes an InvalidDataException. A deserialized root instance
 * collapses back to BASE.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

public class AnyURIType extends NonStringType
{
    public static final AnyURIType BASE = new AnyURIType();

    protected AnyURIType() {
        super();
    }

    private Object readResolve()
        throws ObjectStreamException
    {
        // Only the root instance, with no base type, is swapped for BASE; any other instance keeps
        // its own identity.
        if (baseType == null) {
            // When deserialized, replace me with singleton.
            return BASE;
        } else {
            return this;
        }
    }

    public int getSupportedFacets() {
        return 63;
    }

    protected Value doParse(
        String s, PrefixToNamespace namespaces, UnparsedEntities uents)
        throws InvalidDataException
    {
        return AnyURIValue.parseAnyURI(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes namespaces)
    {
        return "anyURI";
    }
}
