package com.obdelio.xml.wxs.datatype;

/**
 * A value of a string type (string, token, Name, ID, ...): the string itself.
 */
public class StringValue extends Value
{
    private String string;

    /**
     * string must not be null, because hashCode, equals and length call methods on it.
     */
    public StringValue(String string)
    {
        this.string = string;
    }

    public String toString()
    {
        return string;
    }

    /**
     * Uses the same string as equals, so equal values hash alike.
     */
    public int hashCode()
    {
        return string.hashCode();
    }

    public boolean equals(Object other)
    {
        return (other instanceof StringValue)
            && string.equals(((StringValue) other).string);
    }

    /**
     * The length of a string is counted in characters, a character outside the BMP counting as
     * one.
     */
    public int length()
    {
        return string.codePointCount(0, string.length());
    }
}
