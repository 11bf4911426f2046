/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

import org.relaxng.datatype.Datatype;

/**
 * A <tt>data</tt> pattern with an <tt>except</tt>.
 */
public class DataExceptPattern extends Pattern
{
    private final Datatype datatype;
    private final Pattern except;

    DataExceptPattern(Datatype datatype, Pattern except)
    {
        this.datatype = datatype;
        this.except = except;
    }

    public Datatype getDatatype()
    {
        return datatype;
    }

    public Pattern getExcept()
    {
        return except;
    }
}
