package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;

/**
 * Name class which contains any name.
 */
public class AnyNameClass implements NameClass
{
    /**
     * Instance of AnyNameClass.
     */
    public static final AnyNameClass INSTANCE = new AnyNameClass();

    /**
     * Every name is accepted, including null, because the argument is never read.
     */
    public boolean containsName(Name name)
    {
        return true;
    }

    public boolean containsAnyName()
    {
        return true;
    }
}
