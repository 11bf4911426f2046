/*
 * A small replacement for the DITA converter's domutil API (NodeLocation), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.domutil;

/**
 * Where an element was found in its source document. Loaders attach it to each element as the
 * user data "NODE_LOCATION".
 */
public class NodeLocation {
    /**
     * A location that says nothing: no system ID, no element pointer, no line, no column.
     */
    public static final NodeLocation UNKNOWN_LOCATION = new NodeLocation(null, -1, -1, null);

    /**
     * The URL of the source document, or null if not known.
     */
    public final String systemId;

    /**
     * 1-based line and column numbers; a value &lt;= 0 means not known.
     */
    public final int lineNumber;
    public final int columnNumber;

    /**
     * A child sequence such as "/1/2/3" (1-based element indices from the root), or null when
     * element pointers were not recorded.
     */
    public final String elementPointer;

    public NodeLocation(String systemId, int lineNumber, int columnNumber,
                        String elementPointer) {
        this.systemId = systemId;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.elementPointer = elementPointer;
    }
}
