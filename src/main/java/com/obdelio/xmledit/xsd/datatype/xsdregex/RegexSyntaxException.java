/*
 * Checked exception for a malformed regular expression, carrying a message and the offending
 * position.
 */
package com.obdelio.xmledit.xsd.datatype.xsdregex;

public class RegexSyntaxException extends Exception
{
    public RegexSyntaxException(String what)
    {
        this(what, UNKNOWN_POSITION);
    }

    public RegexSyntaxException(String what,
                                int position)
    {
        super(what);
        this.position = position;
    }

    public int getPosition()
    {
        return position;
    }

    /**
     * Used by the one-argument constructor; -1 can never be a real string index.
     */
    public static final int UNKNOWN_POSITION = -1;

    private final int position;
}
