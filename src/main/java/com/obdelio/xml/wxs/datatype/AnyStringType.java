/*
 * Defines the string datatype as a shared singleton. Parsing wraps the lexical text unchanged in a
 * StringValue, and the reported label is "string". Deserialization maps the root instance back
 * onto BASE.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

public class AnyStringType extends DataType
{
    public static final AnyStringType BASE = new AnyStringType();

    protected AnyStringType() {
        super();
    }

    private Object readResolve()
        throws ObjectStreamException
    {
        // A null baseType marks the root instance; an instance that has a base type is returned as
        // is.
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
        return new StringValue(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes namespaces)
    {
        return "string";
    }
}
