/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

/**
 * A pattern with two operands.
 */
public abstract class BinaryPattern extends Pattern
{
    private final Pattern p1;
    private final Pattern p2;

    BinaryPattern(Pattern p1, Pattern p2)
    {
        this.p1 = p1;
        this.p2 = p2;
    }

    public Pattern getOperand1()
    {
        return p1;
    }

    public Pattern getOperand2()
    {
        return p2;
    }
}
