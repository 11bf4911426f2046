/*
 * Holds an XPath boolean that cannot change after construction; conversions go through Converter,
 * so true becomes the number 1 and the string "true", and convertToObject boxes it as a Boolean.
 */
package com.obdelio.xml.xpath;

/**
 * A boolean value.
 */
public class BooleanVariant extends VariantBase
{
    private final boolean value;

    public BooleanVariant(boolean value)
    {
        this.value = value;
    }

    public boolean isBoolean()
    {
        return true;
    }

    public String convertToString()
    {
        return Converter.toString(value);
    }

    public double convertToNumber()
    {
        return Converter.toNumber(value);
    }

    public boolean convertToBoolean()
    {
        return value;
    }

    public Object convertToObject()
    {
        return Boolean.valueOf(value);
    }

    public String toString()
    {
        return Converter.toString(value);
    }
}
