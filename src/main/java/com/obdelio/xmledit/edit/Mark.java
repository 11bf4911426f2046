package com.obdelio.xmledit.edit;

import com.obdelio.util.PropertySet;
import com.obdelio.xml.doc.Node;

/**
 * Allows one to track some location of a document.
 *
 */
public abstract class Mark extends PropertySet {
    /**
     * Type of Mark.
     */
    public enum Type {
        /**
         * Mark points to a node.
         */
        NODE_MARK,
        /**
         * Mark points to some location in text.
         */
        TEXT_LOCATION
    }

    /**
     * Identifier of the dot Mark.
     */
    public static final String DOT = "DOT";

    /**
     * Identifier of the mark Mark.
     */
    public static final String MARK = "MARK";

    /**
     * Identifier of the first selected Mark.
     */
    public static final String SELECTED = "SELECTED";

    /**
     * Identifier of the second selected Mark.
     */
    public static final String SELECTED2 = "SELECTED2";

    Object id;
    MarkManager manager;

    protected Mark(Object id) {
        this.id = id;
    }

    /**
     * Gets the MarkManager.
     */
    public MarkManager getManager() {return manager;}

    /**
     * Gets this Mark's identifier.
     *
     * @see #remove
     */
    public Object getId() {return id;}

    /**
     * Removes this Mark from its MarkManager.
     *
     * @see #getId
     */
    public void remove() {
        // Removal goes through the manager using the id, which is expected to clear manager.
        if (manager != null) 
            manager.remove(id);
    }

    /**
     * Returns true when this Mark is not managed by a MarkManager,
     * for example after a call to {@link #remove}.
     */
    public boolean isRemoved() {return (manager == null);}

    //-----------------------------------------------------------------------

    public abstract Type getType();

    //-----------------------------------------------------------------------

    /**
     * Gets the Node where this Mark points to.
     */
    public abstract Node getNode();

    //-----------------------------------------------------------------------

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName());

        builder.append('[');
        builder.append(id);
        builder.append(',');
        // getNode must not return null here, even for a removed mark.
        builder.append(getNode().getXPath());
        if (isRemoved()) builder.append(",removed");
        builder.append(']');

        return builder.toString();
    }
}
