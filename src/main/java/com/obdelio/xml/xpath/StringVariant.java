/*
 * Wraps a string as an XPath value. Its boolean is true only when the string is non-empty, its
 * number comes from Converter.toNumber, and its Java object is the string itself.
 */
package com.obdelio.xml.xpath;

/**
 * A string value.
 */
public class StringVariant extends VariantBase
{
    private final String value;

    public StringVariant(String value)
    {
        this.value = value;
    }

    public boolean isString()
    {
        return true;
    }

    public String convertToString()
    {
        return value;
    }

    public double convertToNumber()
    {
        return Converter.toNumber(value);
    }

    public boolean convertToBoolean()
    {
        return value.length() > 0;
    }

    public Object convertToObject()
    {
        return value;
    }

    public String toString()
    {
        return value;
    }
}
