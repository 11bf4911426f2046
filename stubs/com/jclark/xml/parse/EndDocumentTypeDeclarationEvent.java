/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

/**
 * The end of the DOCTYPE declaration, after the external DTD subset.
 */
public final class EndDocumentTypeDeclarationEvent
{
    private final DTD dtd;

    EndDocumentTypeDeclarationEvent(DTD dtd)
    {
        this.dtd = dtd;
    }

    public DTD getDTD()
    {
        return dtd;
    }
}
