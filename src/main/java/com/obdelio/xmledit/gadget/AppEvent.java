package com.obdelio.xmledit.gadget;

import com.obdelio.util.StringUtil;

import java.awt.Point;
import java.lang.reflect.Array;
import java.util.EventObject;

/**
 * Represents an application-level event.
 */
public class AppEvent extends EventObject {
    /**
     * A key-value pair.
     */
    public static class Info {
        /**
         * Immutable once constructed; value may be null.
         */
        private String key;
        private Object value;
        
        public Info(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }

    // ----------------------------------------------------------------------
    // Beginning of: Data members.
    // ----------------------------------------------------------------------

    /**
     * Empty info array.
     */
    protected static final Info[] NO_INFO = new Info[0];

    /**
     * AppEvent name.
     * @see Binding
     */
    protected String name;

    /**
     * Mouse x coordinate. -1 if the event is not tied to a particular
     * view position.
     */
    protected int x;

    /**
     * Mouse y coordinate. -1 if the event is not tied to a particular
     * view position.
     */
    protected int y;

    /**
     * True iff x and y have a meaningful value.
     */
    protected boolean hasPoint;

    // ----------------------------------------------------------------------
    // End of: Data members.
    // ----------------------------------------------------------------------

    /**
     * Creates a new AppEvent.
     *
     * @param source the object on which the event occurred.
     * @param name the event name.
     */
    public AppEvent(Object source, String name) {
        super(source);
        this.name = name;
        // -1, -1 plus hasPoint false marks an event with no view position.
        this.x = this.y = -1;
        this.hasPoint = false;
    }

    /**
     * Creates a new AppEvent tied to a particular view position.
     *
     * @param source the object on which the event occurred.
     * @param name the event name.
     * @param x the mouse x coordinate of the event.
     * @param y the mouse y coordinate of the event.
     */
    public AppEvent(Object source, String name, int x, int y) {
        super(source);
        this.name = name;
        // setPoint also sets hasPoint, so this constructor always yields an event with a point.
        setPoint(x, y);
    }

    /**
     * Returns the event name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns true iff getX() and getY() have meaningful values.
     */
    public boolean hasPoint() {
        return hasPoint;
    }

    /**
     * Returns the x coordinate of the event.
     */
    public int getX() {
        return x;
    }

    /**
     * Returns the y coordinate of the event.
     */
    public int getY() {
        return y;
    }

    /**
     * Gets the event point.
     *
     * @param point will be filled with the coordinates associated with
     * the event. -1, -1 if the event is not tied to a particular view
     * position. Must not be null.
     * @return true iff the event is tied to a particular view position.
     */
    public boolean getPoint(Point point) {
	if (hasPoint) {
	    point.x = x;
	    point.y = y;
	    return true;
	} else {
	    // The point is reset rather than left untouched, so callers can reuse one Point across
	    // events.
	    point.x = point.y = -1;
	    return false;
	}
    }

    /**
     * Gets the event point.
     *
     * @return the coordinates associated with the event. null if the
     * event is not tied to a particular view position.
     */
    public Point getPoint() {
	return hasPoint ? new Point(x, y) : null;
    }

    /**
     * Sets the event point.
     */
    public void setPoint(int x, int y) {
        this.x = x;
        this.y = y;
        this.hasPoint = true;
    }

    /**
     * Translates the event point.
     */
    public void translatePoint(int x, int y) {
        // Translation does not change hasPoint; an event without a point gets its -1 coordinates
        // shifted but still reports no point.
        this.x += x;
        this.y += y;
    }

    /**
     * Return the info about this AppEvent.
     */
    public Info[] getInfo() {
        // Subclasses override this to expose their key-value pairs; the base event has none.
        return NO_INFO;
    }

    /**
     * Get the Info data associated with specified key.
     */
    public Object getInfo(String key) {
        // Linear search; with duplicate keys the first one wins. key must not be null.
        Info[] info = getInfo();

        for (Info i : info) {
            if (key.equals(i.getKey()))
                return i.getValue();
        }

        return null;
    }

    /**
     * Substitute for instance "%{foo}" by the value of the "foo" Info
     * associated with this AppEvent.
     *
     * @param s a string possibly containing "%{}" patterns.
     * @return s where possible patterns have been substituted.
     */
    public String substituteVariables(String s) {
        // Skips the whole scan when there is nothing to substitute.
        if (s.indexOf("%{") >= 0) {
            Info[] m = getInfo();
        
            for (Info i : m) {
                StringBuilder sb = new StringBuilder();
                sb.append("%{");
                sb.append(i.getKey());
                sb.append('}');
            
                String old = sb.toString();
                Object value = i.getValue();
                String nev;
            
                // A null value substitutes an empty string, so "%{foo}" disappears.
                if (value == null) {
                    nev = "";
                } else {
                    Class klass = value.getClass();
                
                    // Array values are joined with single spaces, e.g. {"a", "b"} gives "a b". A
                    // null element would throw on toString.
                    if (klass.isArray()) {
                        sb = new StringBuilder();
                        int n = Array.getLength(value);

                        for (int ii = 0; ii < n; ii++) {
                            Object v = Array.get(value, ii);

                            if (ii > 0)
                                sb.append(' ');

                            sb.append(v.toString());
                        }
                        
                        nev = sb.toString();
                    } else {
                        nev = value.toString();
                    }
                }
            
                // Each key is replaced in turn, so a value that itself contains "%{bar}" may be
                // expanded by a later key.
                s = StringUtil.replaceAll(s, old, nev);
            }
        }

        return s;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getName());
        sb.append('[');
        
        sb.append("source=");
        sb.append(source);
        sb.append(",name=");
        sb.append(name);
        
        // Coordinates are printed only when they are meaningful.
        if (hasPoint) {
            sb.append(",x=");
            sb.append(x);
            sb.append(",y=");
            sb.append(y);
        }
        
        Info[] m = getInfo();
        
        for (Info i : m) {
            sb.append(",\"");
            sb.append(i.getKey());
            sb.append("\"=");
            sb.append(i.getValue());
        }

        sb.append(']');
        return sb.toString();
    }
}
