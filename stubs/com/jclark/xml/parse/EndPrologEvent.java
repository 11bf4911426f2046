/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

/**
 * The end of the prolog, just before the document element: the DTD is complete.
 */
public final class EndPrologEvent
{
    private final DTD dtd;

    EndPrologEvent(DTD dtd)
    {
        this.dtd = dtd;
    }

    public DTD getDTD()
    {
        return dtd;
    }
}
