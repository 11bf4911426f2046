package com.obdelio.xml.load;

import com.obdelio.xml.doc.Node;

/**
 * Processes the whitespace of a loaded Document or of an Element, typically
 * removing the whitespace which is not significant.
 */
public interface SpaceProcessor
{
    /**
     * Processes the whitespace contained in the specified Document or
     * Element.
     */
    public void processSpace(Node node);
}
