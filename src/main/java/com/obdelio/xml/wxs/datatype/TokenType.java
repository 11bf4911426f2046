/*
 * Defines the token datatype on top of normalized strings. The constructor sets an extra facet bit
 * and a whitespace mode. readResolve maps a deserialized type with no base type back to the shared
 * BASE instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class TokenType extends NormalizedStringType
{
    public static final TokenType BASE = new TokenType();

    protected TokenType()
    {
	facets |= 0x20;

	whiteSpace = 2;
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes p)
    {
	return "token";
    }
}
