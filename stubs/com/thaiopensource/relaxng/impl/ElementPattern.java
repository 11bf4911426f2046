/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

import org.xml.sax.Locator;

/**
 * An <tt>element</tt> pattern.
 */
public class ElementPattern extends Pattern
{
    private final NameClass nameClass;
    private final Pattern content;
    private final Locator locator;

    ElementPattern(NameClass nameClass, Pattern content, Locator locator)
    {
        this.nameClass = nameClass;
        this.content = content;
        this.locator = locator;
    }

    public NameClass getNameClass()
    {
        return nameClass;
    }

    public Pattern getContent()
    {
        return content;
    }

    public Locator getLocator()
    {
        return locator;
    }
}
