/*
 * Wraps a parsed Name as a schema value: parseQName builds it from a lexical QName and a prefix
 * mapping, toString formats it back, and equality is by reference to the same Name object.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

public class QNameValue extends Value
{
    public static QNameValue parseQName(String s, PrefixToNamespace prefixToNS)
	throws InvalidDataException
    {
	Name qname = Name.parse(s, false, prefixToNS);
	// A null result from Name.parse becomes a datatype error carrying the offending literal.
	if (qname == null) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("qNameSyntax", s));
	}

	return new QNameValue(qname);
    }
    
    // -----------------------------------------------------------------------
    
    private Name name;

    public QNameValue(Name name)
    {
	this.name = name;
    }
    
    public Name getName()
    {
	return name;
    }

    // -----------------------------------------------------------------------

    public String toString()
    {
	return toString(null);
    }
    
    public String toString(NamespaceToPrefixes nsToPrefixes)
    {
	return name.format(false, nsToPrefixes);
    }

    // -----------------------------------------------------------------------

    public int hashCode()
    {
	// Valid for immutable QNameValue only.
	return System.identityHashCode(name);
    }
    
    /**
     * Compares the wrapped Name by reference, which matches hashCode's identityHashCode, so two
     * values are equal only when they hold the very same Name instance.
     */
    public boolean equals(Object o)
    {
	if (o != null && (o instanceof QNameValue)) {
	    QNameValue other = (QNameValue) o;
	    
	    return name == other.name;
	}

	return false;
    }
    
    public int length()
    {
	return name.localPart.length();
    }
}
