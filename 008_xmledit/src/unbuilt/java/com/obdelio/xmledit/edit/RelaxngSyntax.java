/*
 * Integer codes for a RELAX NG schema's syntax: unknown, XML or compact.
 */
package com.obdelio.xmledit.edit;

public interface RelaxngSyntax 
{
    public static final int RELAXNG_SYNTAX_UNKNOWN = 0;
    public static final int RELAXNG_SYNTAX_XML     = 1;
    public static final int RELAXNG_SYNTAX_COMPACT = 2;
}
