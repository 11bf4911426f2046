/*
 * Maps the search symbols "=", "*=", "~=" and "=~" to EQUALS, CONTAINS, CONTAINS_ITEM and MATCHES
 * and back, and gives each a label from Msg. Note that "*=" means CONTAINS here but REPLACE in
 * ReplaceOp, so a symbol must be parsed with the enum that fits its context.
 */
package com.obdelio.xmledit.cmd.xsearch;

/**
 * @exclude
 */

enum SearchOp {
    EQUALS,
    CONTAINS,
    CONTAINS_ITEM,
    MATCHES;

    public static SearchOp fromString(String s)
    {
	if ("=".equals(s)) {
	    return EQUALS;
	} else if ("*=".equals(s)) {
	    return CONTAINS;
	} else if ("~=".equals(s)) {
	    return CONTAINS_ITEM;
	} else if ("=~".equals(s)) {
	    return MATCHES;
	}

	// Unknown symbols, null included, yield null.
	return null;
    }

    public String toString()
    {
	String s = "???";

	switch (this) {
	case EQUALS:
	    s = "=";
	    break;
	case CONTAINS:
	    s = "*=";
	    break;
	case CONTAINS_ITEM:
	    s = "~=";
	    break;
	case MATCHES:
	    s = "=~";
	    break;
	}

	return s;
    }

    public String toLabel()
    {
	String s = "???";

	switch (this) {
	case EQUALS:
	    s = Msg.msg("SO.equals");
	    break;
	case CONTAINS:
	    s = Msg.msg("SO.contains");
	    break;
	case CONTAINS_ITEM:
	    s = Msg.msg("SO.containsItem");
	    break;
	case MATCHES:
	    s = Msg.msg("SO.matches");
	    break;
	}

	return s;
    }
}
