/*
 * Declares one namespace constant, obtained once through Namespace.get with the string "*" under
 * the name ANY_NAMESPACE.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xml.name.Namespace;

public interface Constants
{
    //////////////////////////////////////////////////////////////////////
    // Constants.
    //////////////////////////////////////////////////////////////////////

    static final Namespace ANY_NAMESPACE = Namespace.get("*");
}
