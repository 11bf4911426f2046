/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

import org.relaxng.datatype.Datatype;

/**
 * A <tt>value</tt> pattern: its datatype and the value created by this datatype from the
 * literal.
 */
public class ValuePattern extends Pattern
{
    private final Datatype datatype;
    private final Object value;

    ValuePattern(Datatype datatype, Object value)
    {
        this.datatype = datatype;
        this.value = value;
    }

    public Datatype getDatatype()
    {
        return datatype;
    }

    public Object getValue()
    {
        return value;
    }
}
