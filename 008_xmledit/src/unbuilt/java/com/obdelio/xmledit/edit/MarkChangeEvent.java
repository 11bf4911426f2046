package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;

/**
 * The event that characterizes a change in a set of Marks.
 */
public class MarkChangeEvent {
    /**
     * NodeMark addition constant (value 0).
     */
    public static final int NODE_MARK_ADDED = 0;
    /**
     * NodeMark move constant (value 1).
     */
    public static final int NODE_MARK_MOVED = 1;
    /**
     * NodeMark removal constant (value 2).
     */
    public static final int NODE_MARK_REMOVED = 2;
    /**
     * TextLocation addition constant (value 3).
     */
    public static final int TEXT_LOCATION_ADDED = 3;
    /**
     * TextLocation move constant (value 4).
     */
    public static final int TEXT_LOCATION_MOVED = 4;
    /**
     * TextLocation removal constant (value 5).
     */
    public static final int TEXT_LOCATION_REMOVED = 5;
    
    // Instance.
    //////////////////////////////////////////////////////////////////////

    private MarkManager source;
    /**
     * May be null until initialize is called, since the default constructor leaves both fields
     * unset; callers of getChanges must allow for that.
     */
    private Change[] changes;
    
    // Constructors.
    //////////////////////////////////////////////////////////////////////

    /**
     * Default constructor.
     */
    public MarkChangeEvent() {
    }
    
    /**
     * Creates a MarkChangeEvent.
     * 
     * @param manager an object of type {@link MarkManager}.
     * @param changes an array of objects of type 
     * {@link MarkChangeEvent.Change}.
     * @see #NODE_MARK_ADDED
     * @see #NODE_MARK_MOVED
     * @see #NODE_MARK_REMOVED
     * @see #TEXT_LOCATION_ADDED
     * @see #TEXT_LOCATION_MOVED
     * @see #TEXT_LOCATION_REMOVED
     */
    public MarkChangeEvent(
        MarkManager manager, Change[] changes) {
        // Delegates to initialize so that building a new event and reusing an old one set the
        // fields the same way.
        initialize(manager, changes);
    }

    // Implementation.
    //////////////////////////////////////////////////////////////////////
    
    /**
     * Initializes this event. 
     * Useful when reusing a MarkChangeEvent created at an earlier time.
     * 
     * @param source an object of type {@link MarkManager}.
     * @param changes an array of objects of type 
     * {@link MarkChangeEvent.Change}.
     * @see #NODE_MARK_ADDED
     * @see #NODE_MARK_MOVED
     * @see #NODE_MARK_REMOVED
     * @see #TEXT_LOCATION_ADDED
     * @see #TEXT_LOCATION_MOVED
     * @see #TEXT_LOCATION_REMOVED
     */
    public void initialize(MarkManager source, Change[] changes) {
        this.source = source;
        // The array is kept by reference, so a caller that reuses one array across events alters
        // any event still holding it.
        this.changes = changes;
    }

    /**
     * Returns the source MarkManager specified at construction 
     * object.
     * @return the source MarkManager specified at construction 
     * object.
     */
    public MarkManager getSource() {
        return source;
    }
    
    /**
     * Returns an array describing the changes specified at construction
     * object.
     * @return the array describing the changes specified at construction
     * object.
     */
    public Change[] getChanges() {
        // The array is returned as is, not copied, so changes made by a listener to it or to its
        // Change objects are seen by every other holder of this event.
        return changes;
    }
    
    // Inner classes.
    //////////////////////////////////////////////////////////////////////

    /**
     * Describes a change occurred in a given Mark.
     */
    public final static class Change {
        /**
         * A constant whose value tells what happen to
         * {@link #mark}. 
         * <pre><code>
         * public static final int NODE_MARK_ADDED = 0;
         * public static final int NODE_MARK_MOVED = 1;
         * public static final int NODE_MARK_REMOVED = 2;
         * public static final int TEXT_LOCATION_ADDED = 3;
         * public static final int TEXT_LOCATION_MOVED = 4;
         * public static final int TEXT_LOCATION_REMOVED = 5;
         * </code></pre>
         */
        public int type;
        
        /**
         * The concerned Mark i.e. either a NodeMark or a TextLocation.
         * @see Mark
         */
        public Mark mark;
        
        /**
         * The Node targetted by {@link #mark} before the change took place.
         * If {@link #mark} is a NodeMark, {@link #previousLocation} is the
         * NodeMark target immediately before the change; if {@link #mark}
         * is a TextLocation, {@link #previousLocation} is the TextNode 
         * which the TextLocation used to point into.
         */
        public Node previousLocation;

        /**
         * The offset that the TextLocation {@link #mark} used to have;
         * -1 for a NodeMark change.
         * @see #previousLocation
         */
        public int previousOffset;
        
        /**
         * Constructs a Change for a NodeMark {@link #type}, {@link #mark} and
         * {@link #previousLocation}.
         */
        public Change(int type, NodeMark mark, Node previousLocation) {
            this.type = type;
            this.mark = mark;
            this.previousLocation = previousLocation;
            // A previousOffset of -1 is what tells a NodeMark change apart from a TextLocation
            // change when only the fields are read, because mark is typed as the common Mark.
            this.previousOffset = -1;
        }

        /**
         * Constructs a Change for a TextLocation {@link #type}, {@link #mark}, 
         * {@link #previousLocation} and {@link #previousOffset}.
         */
        public Change(
            int type, TextLocation mark, 
            TextNode previousLocation, int previousOffset) {
            this.type = type;
            this.mark = mark;
            this.previousLocation = previousLocation;
            // No check ties type to the constructor used, so a TextLocation change can be built
            // with a NODE_MARK_* type; readers should not assume the two agree.
            this.previousOffset = previousOffset;
        }
        
        /**
         * Returns a string representation of the {@link #type} field as well as 
         * of other fields.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
        
            buffer.append(getClass().getName());
            buffer.append('[');
            
            // A type outside 0 to 5 matches no case and appends nothing, so the output then begins
            // with "[," followed by the other fields.
            switch (type) {
            case NODE_MARK_ADDED:
                buffer.append("NODE_MARK_ADDED");
                break;
            case NODE_MARK_MOVED:
                buffer.append("NODE_MARK_MOVED");
                break;
            case NODE_MARK_REMOVED:
                buffer.append("NODE_MARK_REMOVED");
                break;
            case TEXT_LOCATION_ADDED:
                buffer.append("TEXT_LOCATION_ADDED");
                break;
            case TEXT_LOCATION_MOVED:
                buffer.append("TEXT_LOCATION_MOVED");
                break;
            case TEXT_LOCATION_REMOVED:
                buffer.append("TEXT_LOCATION_REMOVED");
                break;
            }
            
            buffer.append(',');
            // StringBuffer.append of a null object appends "null", so a missing mark or
            // previousLocation does not throw here.
            buffer.append(this.mark);                
            buffer.append(',');
            buffer.append(this.previousLocation);                                
            buffer.append(',');
            // Appended even for NodeMark changes, where it always shows -1, e.g.
            // "...[NODE_MARK_MOVED,m,n,-1]".
            buffer.append(this.previousOffset);                                                
            buffer.append(']');
            
            return buffer.toString();
        }
    } // class Change
}
