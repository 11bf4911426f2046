/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

/**
 * A reference to a definition of a grammar; its pattern is set when the grammar ends.
 */
public class RefPattern extends Pattern
{
    final String name;
    private Pattern p;

    RefPattern(String name)
    {
        this.name = name;
    }

    void setPattern(Pattern p)
    {
        this.p = p;
    }

    public Pattern getPattern()
    {
        return p;
    }
}
