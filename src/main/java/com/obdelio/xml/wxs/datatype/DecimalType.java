/*
 * Defines the built-in decimal datatype: values are parsed by DecimalValue.parseDecimal into exact
 * BigDecimal values and labelled "decimal". BASE is the shared instance of the unrestricted type.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

/**
 * The definition of the built-in <code>decimal</code> datatype.
 *
 * @see NonStringType
 */
public class DecimalType extends NonStringType
{
    /**
     * The definition of the built-in <code>decimal</code> datatype.
     */
    public static final DecimalType BASE = new DecimalType();

    protected DecimalType()
    {
    }

    /**
     * On deserialization the built-in type, recognised by a null baseType, resolves back to BASE;
     * derived types keep their own instance.
     */
    private Object readResolve() throws ObjectStreamException
    {
        return baseType == null ? BASE : this;
    }

    public int getSupportedFacets()
    {
        return 4088;
    }

    protected Value doParse(String string, PrefixToNamespace prefixToNamespace,
        UnparsedEntities unparsedEntities)
        throws InvalidDataException
    {
        return DecimalValue.parseDecimal(string);
    }

    public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes)
    {
        return "decimal";
    }
}
