/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

import org.xml.sax.Locator;

/**
 * An <tt>attribute</tt> pattern, with the default value given by its
 * <tt>a:defaultValue</tt> annotation, if any.
 */
public class AttributePattern extends Pattern
{
    private final NameClass nameClass;
    private final Pattern content;
    private final Locator locator;
    String defaultValue;

    AttributePattern(NameClass nameClass, Pattern content, Locator locator,
                     String defaultValue)
    {
        this.nameClass = nameClass;
        this.content = content;
        this.locator = locator;
        this.defaultValue = defaultValue;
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

    /**
     * Returns the value of the <tt>a:defaultValue</tt> annotation; null if none.
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }
}
