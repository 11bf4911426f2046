/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.xml.util.Name;

/**
 * A single <tt>name</tt>.
 */
public class SimpleNameClass extends NameClass
{
    private final Name name;

    SimpleNameClass(Name name)
    {
        this.name = name;
    }

    public Name getName()
    {
        return name;
    }
}
