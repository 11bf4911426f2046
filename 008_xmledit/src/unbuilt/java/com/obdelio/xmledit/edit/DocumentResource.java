package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.XPath;

/**
 * A pair of a document path and a number specifying what should be done
 * with this resource.
 *
 * @see XPath
 */
public final class DocumentResource {
    /**
     * Decide automatically what to do with the resource.
     */
    public static final int AUTO = 0;

    /**
     * Reference the resource.
     *
     * @see DocumentResource#AUTO
     */
    public static final int REFERENCE = 1;

    /**
     * Copy the resource.
     *
     * @see DocumentResource#AUTO
     */
    public static final int COPY = 2;

    /**
     * Both fields are set only by the constructor; there are no setters.
     */
    private XPath path;
    private int action;

    /**
     * Creates a new resource.
     *
     * @param path the path of the resource in the document
     * @param action either {@link #AUTO}, {@link #REFERENCE} or
     * {@link #COPY}
     */
    public DocumentResource(XPath path, int action) {
        this.path = path;
        // The action is stored as given, with no check that it is AUTO, REFERENCE or COPY, so
        // getAction returns whatever int was passed in.
        this.action = action;
    }

    /**
     * Returns the path of this resource.
     *
     * @return the path of this resource in the document
     */
    public XPath getPath() {
        return path;
    }

    /**
     * Returns the action to perform.
     *
     * @return the action
     */
    public int getAction() {
        return action;
    }
}
