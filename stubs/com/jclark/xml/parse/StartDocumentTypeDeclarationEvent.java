/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

/**
 * The start of the DOCTYPE declaration.
 */
public final class StartDocumentTypeDeclarationEvent
{
    StartDocumentTypeDeclarationEvent()
    {
    }
}
