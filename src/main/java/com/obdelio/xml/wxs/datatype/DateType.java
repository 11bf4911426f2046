/*
 * Defines the built-in date datatype: parsing is delegated to DateValue.parseDate, the label is
 * always "date", and BASE is the shared instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

/**
 * The definition of the built-in <code>date</code> datatype.
 *
 * @see NonStringType
 */
public class DateType extends NonStringType
{
    /**
     * The definition of the built-in <code>date</code> datatype.
     */
    public static final DateType BASE = new DateType();

    protected DateType()
    {
    }

    /**
     * On deserialization the built-in type, recognised by a null inherited baseType, resolves to
     * BASE so it stays single; derived types keep their own instance.
     */
    private Object readResolve() throws ObjectStreamException
    {
        return baseType == null ? BASE : this;
    }

    public int getSupportedFacets()
    {
        return 1016;
    }

    protected Value doParse(String string, PrefixToNamespace prefixToNamespace,
        UnparsedEntities unparsedEntities)
        throws InvalidDataException
    {
        return DateValue.parseDate(string);
    }

    public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes)
    {
        return "date";
    }
}
