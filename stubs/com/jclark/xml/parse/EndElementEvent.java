/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

/**
 * The end of an element.
 */
public final class EndElementEvent
{
    EndElementEvent()
    {
    }
}
