/*
 * Base of the compiled RELAX NG patterns used in derivative-based validation. Each pattern carries
 * a nullable flag, and the derivative methods return the pattern left after an attribute, element,
 * text or token list. By default they return NotAllowedPattern.INSTANCE, so input that a subclass
 * does not handle is rejected. Subclasses override the cases they accept and implement printing,
 * scanning, complexity and expansion.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.IdentityHashMap;

abstract class Pattern {
    /**
     * True when the pattern matches the empty sequence; set by the one-argument constructor, left
     * false by the no-argument one.
     */
    public boolean nullable;

    protected static final int INCR_INDENT = 2;

    // ---

    // >= 0 measures the complexity of a pattern.

    protected static final int EMPTY_COMPLEXITY = 0;
    /**
     * The order of these scores is what ranks patterns: notAllowed above wildcards, wildcards
     * above elements, elements above attributes, then data, text and empty.
     */
    protected static final int TEXT_COMPLEXITY = 1;
    protected static final int DATA_COMPLEXITY = 2;
    protected static final int ATTRIBUTE_COMPLEXITY = 100;
    protected static final int ELEMENT_COMPLEXITY = 200;
    protected static final int NOT_ALLOWED_COMPLEXITY = 1000000;
    protected static final int WILDCARD_COMPLEXITY = 1000;

    // ---

    protected Pattern(boolean nullable)
    {
	this.nullable = nullable;
    }

    protected Pattern()
    {
    }

    public String toString()
    {
	// Prints from indent level 0 with no namespace-to-prefix mapping.
	return toString(null);
    }

    public String toString(NamespaceToPrefixes namespaceToPrefixes)
    {
	StringBuffer buf = new StringBuffer();
	toString(0, namespaceToPrefixes, buf);
	return buf.toString();
    }

    public abstract void toString(int indent,
	NamespaceToPrefixes namespaceToPrefixes, StringBuffer buf);

    protected static final void indent(int indent, StringBuffer buf)
    {
	// A zero or negative indent appends nothing.
	while( indent > 0 ) {
	    buf.append(' ');
	    --indent;
	}
    }

    // ---

    // Derivative.

    public Pattern attributeDeriv(AttributeField field, Builder b)
    {
	return NotAllowedPattern.INSTANCE;
    }

    public Pattern attributeDeriv(Attribute attr,
	IdentityHashMap ambiguities, FieldBase[] matchingField,
	Builder b)
    {
	return NotAllowedPattern.INSTANCE;
    }

    public Pattern elementDeriv(ElementField field, Builder b)
    {
	return NotAllowedPattern.INSTANCE;
    }

    public Pattern elementDeriv(Element element,
	IdentityHashMap ambiguities, FieldBase[] matchingField,
	Builder b)
    {
	return NotAllowedPattern.INSTANCE;
    }

    public Pattern textDeriv(boolean whitespacePreserve, Builder b)
    {
        if( whitespacePreserve ) {
            return this;
        } else {
            return textDeriv(b);
        }
    }

    public Pattern textDeriv(Builder b)
    {
	return NotAllowedPattern.INSTANCE;
    }

    Pattern textDeriv(String s, PrefixToNamespace prefixToNamespace,
	UnparsedEntities unparsedEntities, Builder b)
    {
	return NotAllowedPattern.INSTANCE;
    }

    public Pattern listDeriv(String[] tokens,
	PrefixToNamespace prefixToNamespace,
	UnparsedEntities unparsedEntities, Builder b)
    {
        // Consumes tokens from left to right: each token is matched by textDeriv, and the rest are
        // derived from the result. An empty array returns this pattern unchanged.
        if( tokens.length == 0 ) {
            return this;
        }

        String token = tokens[0];
        String[] rest;
        // The tail is a fresh copy one element shorter, and the last token passes the shared
        // EMPTY_LIST, which ends the recursion. For example, {"a","b"} derives "a", then
        // list-derives {"b"}, derives "b", and list-derives the empty list, which returns that
        // last pattern.
        if( tokens.length > 1 ) {
            rest = new String[tokens.length-1];
            System.arraycopy(tokens, 1, rest, 0, rest.length);
        } else {
            rest = StringUtil.EMPTY_LIST;
        }

        // Once a token yields NotAllowedPattern, every later token keeps it, because that class
        // inherits the NotAllowed defaults.
        return textDeriv(token, prefixToNamespace, unparsedEntities, b).
            listDeriv(rest, prefixToNamespace, unparsedEntities, b);
    }

    // ---

    protected abstract int scan(PatternStack ancestors,
	IdentityHashMap attributeFieldToRequired,
	IdentityHashMap childElementFields);

    protected AttributeField findAttributeField()
    {
	return null;
    }

    /**
     * The default keeps the pattern as it is; OneOrMorePattern overrides it to simplify its child.
     */
    protected Pattern simplify(Builder b)
    {
	return this;
    }

    protected Pattern findDataPattern()
    {
	return null;
    }

    // ---

    protected abstract int getComplexity(boolean resolvePattern);

    protected abstract boolean expand(int flags, ItemList items);
}
