package com.obdelio.xmledit.gadget;

import com.obdelio.xmledit.util.StringUtil;

import java.awt.Point;

/**
 An application event.
*/
public class AppEvent
{
    /**
     * A key/value pair used by substituteVariables; the value is rendered with toString.
     */
    public static class Info
    {
        private String key;
        private Object value;

        public Info(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        public String getKey()
        {
            return key;
        }

        public Object getValue()
        {
            return value;
        }
    }

    /**
     * Shared empty array returned by getInfo so events without information allocate nothing.
     */
    protected static final Info[] NO_INFO = new Info[0];

    protected String name;
    protected int x, y;
    protected boolean hasPoint;

    /**
       Creates an app. event without an insertion point.
       See {@link #setPoint} about the insertion point.

       @param name name
    */
    public AppEvent(String name)
    {
        this.name = name;

        // -1 marks "no point" for both coordinates, as getX and getY document.
        y = x = -1;
        hasPoint = false;
    }

    /**
       Creates an app. event with an insertion point.

       @param name name
    */
    public AppEvent(String name, int x, int y)
    {
        this.name = name;

        setPoint(x, y);
    }

    /**
       Retrieves the name.

       @return name
    */
    public String getName()
    {
        return name;
    }

    /**
       Tells whether this app. event has an insertion point.

       @return true or false
    */
    public boolean hasPoint()
    {
        return hasPoint;
    }

    /**
       Retrieves the X value of the insertion point.
       -1 if {@link #hasPoint hasPoint} is false.

       @return value
    */
    public int getX()
    {
        return x;
    }

    /**
       Retrieves the Y value of the insertion point.
       -1 if {@link #hasPoint hasPoint} is false.

       @return value
    */
    public int getY()
    {
        return y;
    }

    /**
       Retrieves the insertion point (e.g. mouse cursor position) if any.
       Returns false if {@link #hasPoint hasPoint} is false.

       @return true if the insertion point was retrieved.
    */
    public boolean getPoint(Point point)
    {
        if (hasPoint) {
            point.x = x;
            point.y = y;
            return true;
        } else {
            // The caller's point is reset to -1, -1 rather than left unchanged.
            point.x = point.y = -1;
            return false;
        }
    }

    /**
       Retrieves the insertion point (e.g. mouse cursor position) if any.
       Returns null if {@link #hasPoint hasPoint} is false.

       @return a new Point object or null.
    */
    public Point getPoint()
    {
        return hasPoint ? new Point(x, y) : null;
    }

    /**
       Sets the insertion point (e.g. mouse cursor position).
    */
    public void setPoint(int x, int y)
    {
        this.x = x;
        this.y = y;
        hasPoint = true;
    }

    /**
     * Shifts the coordinates even when hasPoint is false, so afterwards -1 no longer marks the
     * absence of a point; check hasPoint first.
     */
    public void translatePoint(int deltaX, int deltaY)
    {
        x += deltaX;
        y += deltaY;
    }

    /**
     * Subclasses override this to supply the variables available to substituteVariables.
     */
    public Info[] getInfo()
    {
        return NO_INFO;
    }

    /**
       Replaces all occurrences of "%{key}" in a string with the
       information retrieved from this app. event.

       See {@link #getInfo getInfo}.
    */
    public String substituteVariables(String string)
    {
        // Skips the getInfo call when the string contains no variable at all.
        if (string.indexOf("%{") >= 0) {
            Info[] info = getInfo();

            for (int i = 0; i < info.length; ++i) {
                Info nfo = info[i];
                StringBuffer key = new StringBuffer();
                key.append("%{");
                key.append(nfo.getKey());
                key.append('}');

                // Each key is replaced in turn, so a value that itself contains "%{otherkey}" may
                // be expanded by a later pass. Example: with key "name" and value "doc", "File
                // %{name}" becomes "File doc". Unknown keys are left as they are.
                string = StringUtil.replaceAll(
                    string, key.toString(), nfo.getValue().toString());
            }

            return string;
        } else {
            return string;
        }
    }
}
