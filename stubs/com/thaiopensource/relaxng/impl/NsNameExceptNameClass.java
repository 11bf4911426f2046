/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

/**
 * <tt>nsName</tt> with an <tt>except</tt>.
 */
public class NsNameExceptNameClass extends NameClass
{
    private final String namespace;
    private final NameClass except;

    NsNameExceptNameClass(String namespace, NameClass except)
    {
        this.namespace = namespace;
        this.except = except;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public NameClass getExcept()
    {
        return except;
    }
}
