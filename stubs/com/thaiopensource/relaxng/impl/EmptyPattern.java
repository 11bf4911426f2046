/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

/**
 * The <tt>empty</tt> pattern.
 */
public class EmptyPattern extends Pattern
{
    static final EmptyPattern INSTANCE = new EmptyPattern();
}
