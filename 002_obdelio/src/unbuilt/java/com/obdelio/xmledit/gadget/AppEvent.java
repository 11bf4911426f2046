package com.obdelio.xmledit.gadget;

import com.obdelio.util.StringUtil;

import java.awt.Point;
import java.util.EventObject;

/**
 * An application event. Such an event has a name, may have a position
 * and may carry extended information (see <tt>getInfo</tt>).
 */
public class
AppEvent extends EventObject
{
    /**
     * A key/value pair. To be used for providing extended information
     * about an application event.
     */
    public static class
    Info
    {
        public
        Info(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        public String
        getKey()
        {
            return key;
        }

        public Object
        getValue()
        {
            return value;
        }

        private String key;
        private Object value;
    }

    /**
     * Shared empty result of the default getInfo, so events without extended information allocate
     * nothing and callers can loop over it without a null check.
     */
    protected static final Info[] NO_INFO = new Info[0];

    /**
     * Creates an <tt>AppEvent</tt>.
     *
     * @param source the object where the application event emanated from
     * @param name name of the application event.
     */
    public
    AppEvent(Object source, String name)
    {
        super(source);
        this.name = name;
        // Without a position both coordinates stay at -1, which is what getPoint(Point) reports
        // and what handleAppEvent passes to the command as x and y.
        y = -1;
        x = -1;
        hasPoint = false;
    }

    /**
     * Creates an <tt>AppEvent</tt>, specifying application event coordinates.
     *
     * @param source the object where the application event emanated from
     * @param name name of the application event.
     * @param x x coordinate
     * @param y y coordinate
     */
    public
    AppEvent(Object source, String name, int x, int y)
    {
        super(source);
        this.name = name;
        // setPoint is what sets hasPoint, so an event built with this constructor always has a
        // position, even at (-1, -1).
        setPoint(x, y);
    }

    /**
     * Retrieves the name of the application event.
     *
     * @return name of the application event.
     */
    public String
    getName()
    {
        return name;
    }

    /**
     * Tells whether this application event has a position.
     *
     * @return <tt>true</tt> if this application event has a position,
     * <tt>false</tt> otherwise.
     */
    public boolean
    hasPoint()
    {
        return hasPoint;
    }

    /**
     * Retrieves the application event <tt>x</tt> coordinate.
     * Only meaningful if this application event has a position (see
     * <tt>hasPoint</tt>).
     *
     * @return application event <tt>x</tt> coordinate.
     */
    public int
    getX()
    {
        return x;
    }

    /**
     * Retrieves the application event <tt>y</tt> coordinate.
     * Only meaningful if this application event has a position (see
     * <tt>hasPoint</tt>).
     *
     * @return application event <tt>y</tt> coordinate.
     */
    public int
    getY()
    {
        return y;
    }

    /**
     * Retrieves the <tt>Point</tt> corresponding to this application event
     * position.
     * The <tt>x</tt> and <tt>y</tt> fields of the argument <tt>Point</tt>
     * are filled with the position of this application event.
     * If this application event doesn't have a position both fields are
     * set to -1.
     *
     * @param point On entry, <tt>point</tt> must not be <tt>null</tt>.
     * On leave, the <tt>x</tt> and <tt>y</tt> fields of <tt>point</tt> are
     * filled with the position of this application event.
     * If this application event doesn't have a position the method returns
     * <tt>false</tt> and the <tt>x</tt> and <tt>y</tt> fields of point are set
     * to -1.
     *
     * @return <tt>true</tt> if this application event has a position,
     * <tt>false</tt> otherwise.
     */
    public boolean
    getPoint(Point point)
    {
        if (hasPoint) {
            point.x = this.x;
            point.y = this.y;
            return true;
        } else {
            // The point is overwritten with -1 in both fields rather than left as it was, so
            // callers may ignore the return value.
            point.x = point.y = -1;
            return false;
        }
    }

    /**
     * Retrieves the <tt>Point</tt> corresponding to this application event
     * position.
     *
     * @return the <tt>Point</tt> instance corresponding to this application
     * event position, or <tt>null</tt> if this application event doesn't
     * have a position.
     */
    public Point
    getPoint()
    {
        // A new Point is returned on each call; changing it does not move the event.
        return hasPoint ? new Point(this.x, this.y) : null;
    }

    /**
     * Sets this application event position.
     *
     * @param x new <tt>x</tt> coordinate of this application event, relative
     * to its component (see <tt>getSource()</tt>).
     *@param y new <tt>y</tt> coordinate of this application event, relative
     * to its component;
     */
    public void
    setPoint(int x, int y)
    {
        this.x = x;
        this.y = y;
        hasPoint = true;
    }

    /**
     * Translates this application event position.
     *
     * @param dx delta x
     * @param dy delta y
     */
    public void
    translatePoint(int dx, int dy)
    {
        // Only the fields are shifted and hasPoint is left as is. An event without a position is
        // still reported as positionless, though its stored -1 values drift.
        this.x += dx;
        this.y += dy;
    }

    /**
     * Sometimes, such as in the handling of an application event, you might
     * need to substitute a variable holding a <b>Binding</b> parameter by
     * its value.
     * By default, an application event doesn't have any other information
     * than a name and a position.
     * To be able to substitute a variable in a <b>Binding</b> parameter,
     * you must override the <tt>getInfo</tt> method and return an array of
     * <tt>Info</tt> instances, each one of which giving the key of a variable
     * and its associated value.
     *
     * @see #substituteVariables
     */
    public Info[]
    getInfo()
    {
        return NO_INFO;
    }

    /**
     * For each <tt>Info</tt> object returned by <tt>getInfo</tt> substitute
     * variable <tt>%{key}</tt> by string <tt>info.getValue().toString()</tt>
     * in the string <tt>string</tt>.
     *
     * @see #getInfo
     */
    public String
    substituteVariables(String string)
    {
        // Quick test: if the string has no "%{" at all, getInfo is never called and the same
        // string instance comes back.
        if (string.indexOf("%{") >= 0) {
            Info[] info = getInfo();

            // Keys are replaced one after another on the growing result. A value containing
            // "%{otherKey}" is therefore expanded again if otherKey comes later in the array. For
            // example, with info a="%{b}" and b="1", "%{a}" becomes "1".
            for (int i = 0; i < info.length; ++i) {
                Info it = info[i];

                StringBuilder key = new StringBuilder();
                key.append("%{");
                key.append(it.getKey());
                key.append('}');

                // getValue() must be non-null here, or this throws NullPointerException. toString
                // below prints a null value without failing.
                string = StringUtil.replaceAll(
                                 string, key.toString(), 
                                 it.getValue().toString());
            }
        }
 
        return string;
    }

    /**
     * Returns debugging information about this AppEvent.
     */
    @Override
    public String
    toString()
    {
        StringBuilder buf = new StringBuilder(getClass().getName());

        buf.append("[source=");
        buf.append(source);
        buf.append(",name=");
        buf.append(name);
        
        if (hasPoint) {
            buf.append(",x=");
            buf.append(x);
            buf.append(",y=");
            buf.append(y);
        }
        
        // getInfo may be overridden, so its entries are listed after the position, each as
        // ,"key"=value.
        Info[] info = getInfo();
        
        for (int i = 0; i < info.length; ++i) {
            Info it = info[i];
            buf.append(",\"");
            buf.append(it.getKey());
            buf.append("\"=");
            buf.append(it.getValue());
        }
        
        buf.append(']');

        return buf.toString();
    }

    protected String name;
    protected int x, y;
    protected boolean hasPoint;
}
