package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;

/**
 * The event object created by {@link MarkManager} and passed to all the
 * {@link MarkChangeListener}s registered for being notified of changes
 * made to {@link Mark}s managed by this {@link MarkManager}.
 *
 * <p>The details of a {@link Mark} change are described, for each
 * changed {@link Mark}, within {@link Change} objects.
*/
public class MarkChangeEvent {
    /**
     * Both fields stay null until initialize() runs, so that an instance can be created empty and
     * filled in later.
     */
    private MarkManager source;
    private Change[] changes;

    /**
     * Description of a change made to a {@link Mark}.
    */
    public static final class Change {
	/**
	 * Enumeration for describing the various types of changes that
	 * can be made to a {@link Mark}.
	*/
	public static enum Type {
	    /**
	     * A single event may carry several changes, one per affected Mark.
	     */
	    UNKNOWN,

	    NODE_MARK_ADDED,
	    NODE_MARK_MOVED,
	    NODE_MARK_REMOVED,

	    TEXT_LOCATION_ADDED,
	    TEXT_LOCATION_MOVED,
	    TEXT_LOCATION_REMOVED
	};

	/**
	 * Type of change.
	*/
	public Type type; 

	/**
	 * The affected {@link Mark}.
	*/
	public Mark mark;

	/**
	 * {@link Mark}'s previous location (before this change was made
	 * to the {@link Mark}).
	*/
	public Node previousLocation;

	/**
	 * {@link Mark}'s previous offset in its previous text node
	 * (before this change was made to the {@link Mark}).
	 * -1 for a {@link NodeMark}.
	*/
	public int previousOffset;

	/**
	 * Initializer.
	*/
	public Change(Type type, NodeMark mark, Node previousLocation) {
	    this.type = type;
	    this.mark = mark;
	    this.previousLocation = previousLocation;
	    // -1 marks the absence of a text offset, which is the case for node marks.
	    this.previousOffset = -1;
	}

	/**
	 * Initializer.
	*/
	public Change(Type type, TextLocation mark,
		      TextNode previousLocation, int previousOffset) {
	    // previousOffset is taken as given; this constructor does not check its range.
	    this.type = type;
	    this.mark = mark;
	    this.previousLocation = previousLocation;
	    this.previousOffset = previousOffset;
	}

	public String toString() {
	    StringBuilder buffer = new StringBuilder();

	    buffer.append(getClass().getName());
	    buffer.append('[');

	    buffer.append(type.name());
	    buffer.append(',');
	    buffer.append(mark);
	    buffer.append(',');
	    buffer.append(previousLocation);
	    buffer.append(',');
	    buffer.append(previousOffset);

	    buffer.append(']');
	    return buffer.toString();
	}
    }

    /**
     * Creates an uninitialized {@link MarkChangeEvent} instance.
    */
    public MarkChangeEvent() {
    }

    /**
     * Initializer.
    */
    public MarkChangeEvent(MarkManager source, Change[] changes) {
	initialize(source, changes);
    }

    /**
     * Initializer.
    */
    public void initialize(MarkManager source, Change[] changes) {
	// The array is stored as passed, not copied, so the caller must not reuse it while listeners
	// are running.
	this.source = source;
	this.changes = changes;
    }

    /**
     * Get the {@link MarkManager} which is the source of this event.
     *
     * @return the {@link MarkManager} which is the source of this event.
    */
    public MarkManager getSource() {
	return source;
    }

    /**
     * Retrieves the {@link MarkChangeEvent.Change}s described by this
     * {@link MarkChangeEvent}.
     * 
     * @return {@link MarkChangeEvent.Change}s described by this event.
    */
    public Change[] getChanges() {
	return changes;
    }
}
