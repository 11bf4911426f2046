package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.util.PropertySet;

/**
 * Base class of the marks managed by a MarkManager.
 */
public abstract class Mark extends PropertySet {

    public static final String DOT = "DOT";
    public static final String MARK = "MARK";

    public static final String SELECTED = "SELECTED";
    public static final String SELECTED2 = "SELECTED2";

    // ----------------------------------------------------------

    public static final int NODE_MARK = 0;
    /**
     * One of the values returned by getType.
     */
    public static final int TEXT_LOCATION = 1;

    /**
     * Key under which the manager holds this mark; remove passes it back to the manager.
     */
    Object id;

    // null -> removed
    MarkManager manager = null;

    protected Mark(Object id)
    {
        this.id = id;
    }

    /**
     * null -> removed
     */
    public MarkManager getManager()
    {
        return manager;
    }

    public Object getId()
    {
        return id;
    }

    /**
     * Permanently removes this mark from the associated MarkManager.
     * No effect if already removed.
     */
    public void remove()
    {
        if (manager != null) {
            // It is up to the manager to null the field; this method only delegates.
            manager.remove(id);
        }
    }

    /**
     * Returns true if this mark was removed.
     */
    public boolean isRemoved()
    {
        return (manager == null);
    }

    /**
     * Returns NODE_MARK or TEXT_LOCATION.
     */
    public abstract int getType();

    public abstract Node getNode();

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        buf.append('[');
        buf.append(id);
        buf.append(',');
        // Calls getNode even for a removed mark, so subclasses must handle that case.
        buf.append(getNode());
        if (isRemoved()) {
            buf.append(",removed");
        }
        buf.append(']');
        return buf.toString();
    }
}
