package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;

import java.util.Map;

/**
 * An XInclusionScheme creating {@link SimpleInclusion}s, which can also
 * create the inclusion of nodes of a document.
 */
public interface SimpleInclusionScheme
    extends XInclusionScheme
{
    /**
     * Creates a SimpleInclusion of the consecutive sibling nodes
     * <code>firstNode</code> to <code>lastNode</code>.
     *
     * @param flag a scheme-specific flag
     * @param href the reference to the source document as it should be
     *   written in the directive; null to compute it
     * @param options scheme-specific options; may be null
     * @param dest if null, only tests whether the inclusion can be created;
     *   otherwise <code>dest[0]</code> receives the SimpleInclusion
     * @return true if the inclusion can be (has been) created
     */
    public boolean createSimpleInclusion(Node firstNode, Node lastNode,
                                         boolean flag, String href,
                                         Map<Object, Object> options,
                                         SimpleInclusion[] dest);

    /**
     * Returns the nodes of specified document which can be included using
     * this scheme.
     */
    public Includable[] listIncludables(Document doc);
}
