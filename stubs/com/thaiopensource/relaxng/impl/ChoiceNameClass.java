/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

/**
 * A <tt>choice</tt> of two name classes.
 */
public class ChoiceNameClass extends NameClass
{
    private final NameClass nc1;
    private final NameClass nc2;

    ChoiceNameClass(NameClass nc1, NameClass nc2)
    {
        this.nc1 = nc1;
        this.nc2 = nc2;
    }

    public NameClass getOperand1()
    {
        return nc1;
    }

    public NameClass getOperand2()
    {
        return nc2;
    }
}
