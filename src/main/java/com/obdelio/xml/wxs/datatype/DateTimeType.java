/*
 * Defines the built-in dateTime type, whose parsing goes to DateTimeValue.parseDateTime while
 * DataType checks the facets.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

/**
 * The definition of the built-in <code>dateTime</code> datatype.
 *
 * @see NonStringType
 */
public class DateTimeType extends NonStringType
{
    /**
     * The definition of the built-in <code>dateTime</code> datatype.
     */
    public static final DateTimeType BASE = new DateTimeType();

    protected DateTimeType()
    {
    }

    private Object readResolve() throws ObjectStreamException
    {
        // Restores the shared BASE for an underived type, so the identity test in sameRootType
        // still matches.
        return baseType == null ? BASE : this;
    }

    public int getSupportedFacets()
    {
        // Sum of masks 8 to 512: pattern, enumeration, whiteSpace and the four bounds.
        return 1016;
    }

    protected Value doParse(String string, PrefixToNamespace prefixToNamespace,
        UnparsedEntities unparsedEntities)
        throws InvalidDataException
    {
        return DateTimeValue.parseDateTime(string);
    }

    public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes)
    {
        return "dateTime";
    }
}
