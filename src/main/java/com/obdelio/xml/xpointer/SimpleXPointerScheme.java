package com.obdelio.xml.xpointer;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * Parses the pointer parts of one or more XPointer schemes. Schemes are
 * registered using {@link XPointer#registerScheme}.
 */
public interface SimpleXPointerScheme
{
    /**
     * Returns the names of the schemes supported by this object.
     */
    public Name[] getSchemeNames();

    /**
     * Parses the data of pointer part <code>schemeName(data)</code>.
     *
     * @param data the scheme data, circumflex escapes removed
     * @param namespaceMap the namespaces declared by the
     * <code>xmlns()</code> parts preceding this part
     * @return the parsed pointer part or <code>null</code> if
     * <code>data</code> is not valid for this scheme
     * @exception XPointerException if <code>data</code> is not valid for
     * this scheme
     */
    public SimpleXPointer parseXPointer(Name schemeName, String data,
                                        PrefixToNamespace namespaceMap)
        throws XPointerException;
}
