/*
 * Holds a parsed list as an array of item values, kept as the array passed in. The string form
 * joins item strings with single spaces, and equality compares items pairwise in order.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

public class ListValue extends Value
{
    private Value[] items;

    public ListValue(Value[] items)
    {
	this.items = items;
    }

    public Value[] getItems()
    {
	return items;
    }

    public String[] toStringArray()
    {
	String[] s = new String[items.length];
	for (int i = 0; i < items.length; ++i) {
	    s[i] = items[i].toString();
	}

	return s;
    }

    public String toString()
    {
	return toString(null);
    }

    public String toString(NamespaceToPrefixes prefixes)
    {
	StringBuffer buffer = new StringBuffer();

	for (int i = 0; i < items.length; ++i) {
	    if (i > 0) {
		buffer.append(' ');
	    }

	    buffer.append(items[i].toString(prefixes));
	}

	return buffer.toString();
    }

    public int hashCode()
    {
	// NOTE. hashCode is not derived from a list of String's
	// representing this list but from the hashCode of the
	// Value's representing this list.

	int code = 0;

	for (int i = 0; i < items.length; ++i) {
	    // XOR ignores item order, so lists 1 2 and 2 1 hash equally while equals tells them apart;
	    // two equal items cancel, e.g. 3 3 hashes to 0.
	    code ^= items[i].hashCode();
	}

	return code;
    }

    public boolean equals(Object o)
    {
	if (o == null || !(o instanceof ListValue)) {
	    return false;
	}

	ListValue other = (ListValue) o;
	// Lists of different lengths differ before any item is compared, and an empty list equals only
	// another empty list.
	if (items.length != other.items.length) {
	    return false;
	}

	for (int i = 0; i < items.length; ++i) {
	    if (items[i].equals(other.items[i]) == false) {
		return false;
	    }
	}

	return true;
    }

    public int length()
    {
	return items.length;
    }
}
