/*
 * A small replacement for the DITA converter's util API (NodeLocation), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.ditac.util;

/**
 * Where an element was found in its source document. LoadDocument attaches it to each element as
 * the user data "NODE_LOCATION".
 */
public class NodeLocation extends com.obdelio.domutil.NodeLocation {
    /**
     * A location that says nothing: no system ID, no element pointer, no line, no column.
     */
    public static final NodeLocation UNKNOWN_LOCATION = new NodeLocation(null, -1, -1, null);

    public NodeLocation(String systemId, int lineNumber, int columnNumber,
                        String elementPointer) {
        super(systemId, lineNumber, columnNumber, elementPointer);
    }
}
