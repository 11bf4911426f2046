/*
 * Maps the replace symbols "*=", "=" and "X" to REPLACE, PUT and REMOVE and back; PUT and REMOVE
 * reuse EditOp's EO.* message keys for their labels.
 */
package com.obdelio.xmledit.cmd.xsearch;

/**
 * @exclude
 */

enum ReplaceOp {
    REPLACE,
    PUT,
    REMOVE;

    public static ReplaceOp fromString(String s)
    {
	if ("*=".equals(s)) {
	    return REPLACE;
	} else if ("=".equals(s)) {
	    return PUT;
	} else if ("X".equals(s)) {
	    return REMOVE;
	}

	// Unknown symbols, null included, yield null.
	return null;
    }

    public String toString()
    {
	String s = "???";

	switch (this) {
	case REPLACE:
	    s = "*=";
	    break;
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
	case REPLACE:
	    s = Msg.msg("RO.replace");
	    break;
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
