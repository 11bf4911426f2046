package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.Data;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.Serializable;

public abstract class Value implements Data, Serializable
{
    abstract public String toString();

    /**
     * Returns a String representation of this Value. By default, the same
     * as {@link #toString()}.
     *
     * @param p
     *     maps namespace to prefix (NamespaceToPrefixes).
     *
     * @return the String representation of this Value
     */
    public String toString(NamespaceToPrefixes p)
    {
	return toString();
    }

    abstract public int hashCode();

    abstract public boolean equals(Object other);

    // Returns -1, 0, 1, or -2 when the values cannot be compared.
    public int compareTo(Value other)
    {
	return equals(other) ? 0 : -2; // INDETERMINATE
    }

    /**
     * All four relations are false when compareTo yields -2, so isLT and isGE can both be false
     * for the same pair.
     */
    public final boolean isLT(Value other)
    {
	return (compareTo(other) == -1);
    }

    public final boolean isLE(Value other)
    {
	int result = compareTo(other);
	return (result == -1) || (result == 0);
    }

    public final boolean isGT(Value other)
    {
	return (compareTo(other) == 1);
    }

    public final boolean isGE(Value other)
    {
	int result = compareTo(other);
	return (result == 1) || (result == 0);
    }

    /**
     * -1 means the facet does not apply to this kind of value.
     */
    public int length()
    {
	return -1; // NA
    }

    public int totalDigits()
    {
	return -1; // NA
    }

    public int fractionDigits()
    {
	return -1; // NA
    }

    public String formatData(NamespaceToPrefixes p)
    {
	return toString(p);
    }
}
