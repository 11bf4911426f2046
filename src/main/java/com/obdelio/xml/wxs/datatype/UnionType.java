/*
 * Defines a union datatype over a flat, duplicate-free list of member types. A nested union is
 * replaced by its own members. Parsing tries each member in order, and the first one that yields a
 * value wins. Equality of root types compares the lists position by position.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.ArrayList;

public class UnionType extends DataType
{
    protected DataType[] memberTypes;

    public UnionType(DataType[] memberTypes)
    {
	// "and none of the memberTypes is a union type itself".

	ArrayList expanded = new ArrayList();
	// Flattening keeps the first occurrence of each type in order; union(A, union(B, A), C)
	// becomes [A, B, C].
	expandMemberTypes(memberTypes, expanded);

	DataType[] result = new DataType[expanded.size()];
	expanded.toArray(result);

	this.memberTypes = result;
    }

    private void expandMemberTypes(DataType[] memberTypes, ArrayList result)
    {
	for (int i = 0; i < memberTypes.length; ++i) {
	    DataType mt = memberTypes[i];

	    if ((mt instanceof UnionType)) {
		// A nested union is replaced by its own member types.
		expandMemberTypes(((UnionType) mt).memberTypes, result);
	    } else {
		// contains compares with equals, so an equal type listed twice is kept only once.
		if (!result.contains(mt)) {
		    result.add(mt);
		}
	    }
	}
    }

    public DataType[] getMemberTypes()
    {
	// Returns the internal array itself, so a caller writing into it changes this type.
	return memberTypes;
    }

    public int getSupportedFacets()
    {
        return 24;
    }

    protected int rootTypeHashCode()
    {
	// XOR makes the hash independent of member order, while sameRootType also requires the same
	// order.
	int hashCode = memberTypes[0].hashCode();

	for (int i = 1; i < memberTypes.length; ++i) {
	    hashCode ^= memberTypes[i].hashCode();
	}

	return hashCode;
    }
 
    protected boolean sameRootType(DataType other)
    {
	if (!(other instanceof UnionType)) return false;
	UnionType o = (UnionType) other;

	int length = memberTypes.length;
	if (length != o.memberTypes.length) return false;

	for (int i = 0; i < length; ++i) {
	    if (!memberTypes[i].equals(o.memberTypes[i])) {
		return false;
	    }
	}

	return true;
    }

    protected Value doParse(String s, PrefixToNamespace p,
	    UnparsedEntities e)
	throws InvalidDataException
    {
	// The order of the members decides the result; with members [int, string], "12" parses as an
	// int value.
	for (int i = 0; i < memberTypes.length; ++i) {
	    DataType t = memberTypes[i];
	    Value v;

	    try {
		v = t.valueOf(s, p, e);
	    } catch (InvalidDataException unused) {
		// A member's parse failure only moves on to the next member; a null result also counts as
		// no match.
		v = null;
	    }

	    if (v != null) return v;
	}

	// Reached only when no member produced a value.
	throw new InvalidDataException("cvc-datatype-valid.1.2.3",
				        Msg.msg("unionMemberSyntax", s));
    }

    public boolean isContextDependentDataType()
    {
	// The union is context dependent as soon as any one of its members is.
	for (int i = 0; i < memberTypes.length; ++i) {
	    if (memberTypes[i].isContextDependentDataType()) {
		return true;
	    }
	}

	return false;
    }

    public String getDataTypeLabel(NamespaceToPrefixes p)
    {
	StringBuffer buf = new StringBuffer();

	// Produces the localized union label followed by the member labels, for example " int,
	// token{\"a\", \"b\"}".
	buf.append(Msg.msg("union"));

	for (int i = 0; i < memberTypes.length; ++i) {
	    DataType t = memberTypes[i];

	    if (i > 0) {
		buf.append(", ");
	    } else {
		buf.append(' ');
	    }

	    buf.append(t.getDataTypeLabel(p));
	    appendEnumeration(t, p, buf);
	}

	return buf.toString();
    }

    static final void appendEnumeration(DataType t, NamespaceToPrefixes p,
	    StringBuffer buf)
    {
	// The values are listed only when t has facet 16 and its root type lacks it, each one quoted
	// and separated by ", ".
	if (t.hasFacet(16)
		&& !t.getRootType().hasFacet(16)) {
	    Value[] enumeration = t.getEnumeration();

	    buf.append('{');

	    for (int j = 0; j < enumeration.length; ++j) {
		if (j > 0) {
		    buf.append(", ");
		}
		buf.append("\"");
		buf.append(enumeration[j].toString(p));
		buf.append("\"");
	    }

	    buf.append('}');
	} 
    }
}
