package com.obdelio.xml.load;

import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;

/**
 * An inclusion scheme (XInclude, DITA conref, ...): detects the inclusion
 * directives found in a document.
 *
 * @see XIncluder
 */
public interface XInclusionScheme
{
    /**
     * Returns the name of this scheme, which is also the scheme name of the
     * XInclusions it creates.
     */
    public String getSchemeName();

    /**
     * Detects whether <code>nodes[0]</code> (<code>nodes[1]</code> being
     * the last node of the directive, currently the same node) is an
     * inclusion directive of this scheme.
     *
     * @param element true if <code>nodes[0]</code> is an element
     * @param dest if not null and a directive is detected,
     *   <code>dest[0]</code> receives the corresponding XInclusion
     * @return true if a directive is detected
     * @exception InclusionException if the directive is detected but is
     *   invalid
     */
    public boolean detectXInclusion(Node[] nodes, boolean element,
                                    XInclusion[] dest)
        throws InclusionException;
}
