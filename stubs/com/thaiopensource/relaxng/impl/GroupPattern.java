/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

/**
 * A <tt>group</tt> of two patterns.
 */
public class GroupPattern extends BinaryPattern
{
    GroupPattern(Pattern p1, Pattern p2)
    {
        super(p1, p2);
    }
}
