/*
 * Defines the built-in double datatype: parsing goes through DoubleValue.parseDouble, the label is
 * "double", and the fixed facet mask is the same one DateType returns.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

/**
 * The definition of the built-in <code>double</code> datatype.
 *
 * @see NonStringType
 */
public class DoubleType extends NonStringType
{
    /**
     * The definition of the built-in <code>double</code> datatype.
     */
    public static final DoubleType BASE = new DoubleType();

    protected DoubleType()
    {
    }

    /**
     * On deserialization the built-in instance, recognised by a null baseType, resolves to BASE so
     * only one built-in double type exists.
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
        return DoubleValue.parseDouble(string);
    }

    public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes)
    {
        return "double";
    }
}
