package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;

/**
 * A set of {@link Name Name}s.
 */

public interface NameClass
{
    /**
     * Return <code>true</code> if this NameClass contains a particular Name.
     * 
     * @param name the name to test membership
     */
    boolean containsName(Name name);

    /**
     * Return <code>true</code> if this <code>NameClass</code> contains <b>all</b>
     * {@link Name}s.
     */
    boolean containsAnyName();
}
