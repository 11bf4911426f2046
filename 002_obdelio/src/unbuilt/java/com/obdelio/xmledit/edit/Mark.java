package com.obdelio.xmledit.edit;

import com.obdelio.util.PropertySet;
import com.obdelio.xml.doc.Node;

/**
 * A marker attached to a location in a {@link com.obdelio.xml.doc.Document}.
 * This marker may be maintained by a {@link MarkManager}.
 * <p>
 * For example, see its subclasses: {@link TextLocation} and
 * {@link NodeMark}.
*/
abstract public class Mark extends PropertySet {
    /**
     * Type of a Mark.
    */
    public enum Type {
	/**
	 * getType() must match the concrete class, so callers can cast safely on this value.
	 */
	NODE_MARK, // instanceof NodeMark
	TEXT_LOCATION // instanceof TextLocation
    };

    /**
     * Non-null only while a MarkManager manages this mark; isRemoved() and remove() test this
     * field.
     */
    MarkManager manager = null;

    /**
     * The key under which the manager stores this mark; remove() passes it back to the manager.
     */
    Object id;

    /**
     * Special mark ID "DOT".
    */
    static public final String DOT = "DOT";

    /**
     * Special mark ID "MARK".
    */
    static public final String MARK = "MARK";

    /**
     * Special mark ID "SELECTED".
    */
    static public final String SELECTED = "SELECTED";

    /**
     * Special mark ID "SELECTED2".
    */
    static public final String SELECTED2 = "SELECTED2";

    /**
     * Creates a Mark having the specified ID.
    */
    protected Mark(Object id) {
	this.id = id;
    }

    /**
     * Returns the {@link MarkManager} of this Mark.
     *
     * @return {@link MarkManager} which manages this Mark or <code>null</code>.
    */
    public MarkManager getManager() {
	return manager;
    }

    /**
     * Get the ID of this Mark.
     * @return ID of this Mark.
     * @see MarkManager#remove
    */
    public Object getId() {
	return id;
    }

    /**
     * Removes this Mark from its {@link MarkManager}, if any.
    */
    public void remove() {
	if (manager != null) {
	    // The manager is expected to clear the manager field; this method itself does not change
	    // it.
	    manager.remove(id);
	}
    }

    /**
     * Checks whether this Mark is no longer managed by a {@link MarkManager}.
     * @return false if this Mark has a {@link MarkManager},
     * true otherwise.
    */
    public boolean isRemoved() {
	return (manager == null);
    }

    /**
     * Returns the type of this Mark.
     * @return the type of this Mark.
    */
    abstract public Type getType();

    /**
     * Determines the {@link Node} to which this Mark is attached.
     * @return the {@link Node} to which this Mark is attached.
    */
    abstract public Node getNode();

    public String toString() {
	StringBuilder buffer = new StringBuilder();

	buffer.append(getClass().getName());
	buffer.append('[');
	buffer.append(id);
	buffer.append(',');
	// getNode() is abstract, so toString depends on the subclass.
	buffer.append(getNode());
	if (isRemoved()) {
	    buffer.append(",removed");
	}
	buffer.append(']');

	return buffer.toString();
    }
}
