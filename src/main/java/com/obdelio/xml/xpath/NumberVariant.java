/*
 * An immutable XPath number; every conversion is computed from the stored double through
 * Converter, so the same value can be converted many times.
 */
package com.obdelio.xml.xpath;

/**
 * A number value.
 */
public class NumberVariant extends VariantBase
{
    private final double value;

    public NumberVariant(double value)
    {
        this.value = value;
    }

    public boolean isNumber()
    {
        return true;
    }

    public String convertToString()
    {
        return Converter.toString(value);
    }

    public double convertToNumber()
    {
        return value;
    }

    public boolean convertToBoolean()
    {
        return Converter.toBoolean(value);
    }

    public Object convertToObject()
    {
        // The value is boxed as a Double for callers that take the value as a plain Object.
        return Double.valueOf(value);
    }

    public String toString()
    {
        return Converter.toString(value);
    }
}
