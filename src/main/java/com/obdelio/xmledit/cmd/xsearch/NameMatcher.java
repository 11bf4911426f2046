/*
 * Holds a list of exact names or namespace wildcards and tests whether an XML name matches any of
 * them. parse reads text typed by the user and resolves prefixes through a PrefixToNamespace,
 * while fromString reads the prefix-free form, where namespaces are written as {uri} or xml:, that
 * toString writes. format renders the same list for display using prefixes. Both parsers return
 * null if any single token fails, and return the shared ANY_NAME matcher when the text holds no
 * tokens.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.ArrayList;

/**
 * @exclude
 */
final class NameMatcher {
    // Name: qualified or unqualified name; *: any qualified or unqualified
    // name; {ns-uri}*: any name in namespace ns-uri; xml:*: any name in XML
    // namespace.

    public static NameMatcher parse(String s,
	boolean emptyPrefixIsNone, PrefixToNamespace nsToPfx)
    {
	ArrayList names = new ArrayList();

	// Tokens are trimmed one by one; each adds exactly one Name to the list, in input order.
	String[] tokens = StringUtil.split(s);
	for (int i = 0; i < tokens.length; ++i) {
	    String token = tokens[i].trim();

	    // "*" and "*:*" both mean any name in any namespace, or in none.
	    if ("*".equals(token) || "*:*".equals(token)) {
		names.add(Name.ANY_NAME);
	    } else if (token.endsWith(":*")) {
		// Strips the trailing ":*", so "xsl:*" gives the prefix "xsl".
		String prefix = token.substring(0, token.length()-2);

		Namespace ns;
		// The token ":*" has an empty prefix: it means no namespace when emptyPrefixIsNone is set,
		// otherwise whatever "" maps to, falling back to no namespace.
		if (prefix.length() == 0) {
		    if (emptyPrefixIsNone) {
			ns = Namespace.NONE;
		    } else {
			ns = nsToPfx.prefixToNamespace(prefix);
			if (ns == null) {
			    ns = Namespace.NONE;
			}
		    }
		} else {
		    ns = nsToPfx.prefixToNamespace(prefix);
		}

		// Only a non-empty prefix can still be unmapped here; one unknown prefix fails the whole
		// parse.
		if (ns == null) {
		    return null;
		}

		names.add(Name.get(ns, Name.ANY_LOCAL_PART));
	    } else {
		Name name = Name.parse(token, emptyPrefixIsNone, nsToPfx);
		if (name == null) {
		    return null;
		}

		names.add(name);
	    }
	}

	if (names.size() == 0) {
	    return ANY_NAME;
	} else {
	    return new NameMatcher(
		(Name[]) names.toArray(Name.EMPTY_LIST));
	}
    }

    public static NameMatcher fromString(String s)
    {
	ArrayList names = new ArrayList();

	String[] tokens = StringUtil.split(s);
	for (int i = 0; i < tokens.length; ++i) {
	    String token = tokens[i].trim();

	    // "{*}*" is also accepted, because that is how a wildcard URI would appear in the
	    // serialized form.
	    if (
		"*".equals(token) ||
		"*:*".equals(token) ||
		"{*}*".equals(token)
	    ) {
		names.add(Name.ANY_NAME);
	    } else if ("xml:*".equals(token)) {
		names.add(Name.get(Namespace.XML, Name.ANY_LOCAL_PART));
	    } else if (token.startsWith("{") && token.endsWith("}*")) {
		names.add(Name.get(
			      Namespace.get(token.substring(1, token.length()-2)),
			      Name.ANY_LOCAL_PART));
	    } else {
		// Any other token is handed whole to Name.fromString, and null from it fails the whole
		// parse.
		Name name = Name.fromString(token);
		if (name == null) {
		    return null;
		}

		names.add(name);
	    }
	}

	if (names.size() == 0) {
	    return ANY_NAME;
	} else {
	    return new NameMatcher(
		(Name[]) names.toArray(Name.EMPTY_LIST));
	}
    }

    // ---
    
    private NameMatcher(Name[] names)
    {
	this.names = names;
    }

    public String format(boolean qualifyNames, NamespaceToPrefixes nsToPfx)
    {
	StringBuilder buffer = new StringBuilder();
	format(qualifyNames, nsToPfx, buffer);
	return buffer.toString();
    }

    /**
     * Writes the entries separated by single spaces, with ANY_NAME as "*"; namespace wildcards are
     * left to Name.format.
     */
    public void format(boolean qualifyNames, NamespaceToPrefixes nsToPfx,
	StringBuilder buffer)
    {
	for (int i = 0, cnt = names.length; i < cnt; ++i) {
	    Name name = names[i];
	    if (i > 0) {
		buffer.append(' ');
	    }

	    if (name == Name.ANY_NAME) {
		buffer.append('*');
	    } else {
		buffer.append(name.format(qualifyNames, nsToPfx));
	    }
	}
    }

    /**
     * Scans the entries in order and stops at the first hit. Names and namespaces are compared
     * with ==, so they must be the shared instances returned by Name.get and Namespace.get.
     */
    public boolean matches(Name name)
    {
	for (int i = 0, cnt = names.length; i < cnt; ++i) {
	    Name n = names[i];
	    if (n == Name.ANY_NAME) {
		return true;
	    }

	    // A wildcard entry matches any local part in its namespace; other entries need the
	    // identical Name.
	    if (Name.ANY_LOCAL_PART.equals(n.localPart)) {
		if (name.namespace == n.namespace) {
		    return true;
		}
	    } else {
		if (name == n) {
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * Order-sensitive, element-by-element identity comparison, so "a b" and "b a" are not equal.
     */
    public boolean equals(Object o)
    {
	if (o == null || !(o instanceof NameMatcher)) {
	    return false;
	}

	NameMatcher nameMatcher = (NameMatcher) o;
	int len = names.length;

	if (len != nameMatcher.names.length) {
	    return false;
	}

	for (int i = 0; i < len; ++i) {
	    if (names[i] != nameMatcher.names[i]) {
		return false;
	    }
	}

	return true;
    }

    // For serializing and restoring the contents of a NameMatcher.

    public String toString()
    {
	StringBuilder buffer = new StringBuilder();
	toString(buffer);
	return buffer.toString();
    }

    public void toString(StringBuilder buffer)
    {
	for (int i = 0, cnt = names.length; i < cnt; ++i) {
	    Name name = names[i];
	    if (i > 0) {
		buffer.append(' ');
	    }

	    if (name == Name.ANY_NAME) {
		buffer.append('*');
	    } else {
		// The XML namespace keeps its fixed "xml:" prefix; every other namespace is written as
		// {uri}, so a wildcard in urn:x becomes "{urn:x}*".
		if (name.namespace == Namespace.XML) {
		    buffer.append("xml:");
		} else {
		    buffer.append('{');
		    buffer.append(name.namespace.uri);
		    buffer.append('}');
		}

		buffer.append(name.localPart);
	    }
	}
    }

    // ---

    public final Name[] names;

    // ---

    public static final NameMatcher ANY_NAME = new NameMatcher(
	new Name[] { Name.ANY_NAME });
}
