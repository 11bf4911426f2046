/*
 * Maps the edit symbols "=" and "X" to PUT and REMOVE and back, and gives each operation a label
 * taken from Msg.
 */
package com.obdelio.xmledit.cmd.xsearch;

/**
 * @exclude
 */

enum EditOp {
    PUT,
    REMOVE;

    public static EditOp fromString(String s)
    {
	if ("=".equals(s)) {
	    return PUT;
	} else if ("X".equals(s)) {
	    return REMOVE;
	}

	// Any other symbol, null included, yields null rather than an exception, so callers must check
	// the result.
	return null;
    }

    public String toString()
    {
	String s = "???";

	switch (this) {
	case PUT:
	    s = "=";
	    break;
	case REMOVE:
	    s = "X";
	    break;
	}

	return s;
    }

    public String toLabel()
    {
	String s = "???";

	switch (this) {
	case PUT:
	    s = Msg.msg("EO.put");
	    break;
	case REMOVE:
	    s = Msg.msg("EO.remove");
	    break;
	}

	return s;
    }
}
