package com.obdelio.xml.xpath;

/**
 * Wraps a Java object which is none of the XPath types, typically the
 * result of an extension function. Converts to its <code>toString()</code>
 * string, to its value as a number when it is a Number, and to true unless
 * it is null.
 */
public class ObjectVariant extends VariantBase
{
    protected final Object obj;

    public ObjectVariant(Object obj)
    {
        this.obj = obj;
    }

    public boolean isObject()
    {
        return true;
    }

    public String convertToString()
    {
        return (obj == null) ? "" : obj.toString();
    }

    public double convertToNumber()
    {
        // A Number keeps its own value; anything else goes through its string, and null through
        // the empty string.
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        return Converter.toNumber(convertToString());
    }

    public boolean convertToBoolean()
    {
        // Any non-null object is true, even Boolean.FALSE or a zero Number.
        return (obj != null);
    }

    public Object convertToObject()
    {
        return obj;
    }

    public String toString()
    {
        return convertToString();
    }
}
