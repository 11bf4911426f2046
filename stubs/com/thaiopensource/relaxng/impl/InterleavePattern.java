/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

/**
 * A <tt>interleave</tt> of two patterns.
 */
public class InterleavePattern extends BinaryPattern
{
    InterleavePattern(Pattern p1, Pattern p2)
    {
        super(p1, p2);
    }
}
