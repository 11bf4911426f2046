package com.obdelio.xmleditapp.cmd.imagemap;

import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * An image and the clickable areas (hotspots) defined on it. Coordinates
 * are in pixels of {@link #image}.
 */
public final class ImageMap {
    /**
     * The shape of an area. NONE is the "default" area, which covers the
     * whole image.
     */
    public enum AreaShape {
        RECTANGLE,
        CIRCLE,
        POLYGON,
        NONE;
    }

    /**
     * An area having no shape of its own (HTML "default" shape).
     */
    public static class Area {
        public final AreaShape shape;

        /**
         * The target of the link of this area. May be null.
         */
        public String linkTarget;

        /**
         * The text of the link of this area. May be null.
         */
        public String linkText;

        /**
         * This stays null until the first non-null putProperty, and every reader treats null as
         * empty.
         */
        private Map<Object, Object> properties;

        public Area(String linkTarget, String linkText) {
            this(AreaShape.NONE, linkTarget, linkText);
        }

        protected Area(AreaShape shape, String linkTarget, String linkText) {
            this.shape = shape;
            this.linkTarget = linkTarget;
            this.linkText = linkText;
        }

        /**
         * Returns a copy of this area, sharing the values of its properties.
         */
        public Area copy() {
            // This builds a base Area whose shape is always NONE, so each shaped subclass
            // overrides copy() to keep its own shape.
            Area copy = new Area(linkTarget, linkText);
            copy.copyProperties(this);
            return copy;
        }

        protected final void copyProperties(Area other) {
            if (other.properties != null) {
                // The map is new but its keys and values are shared, so adding or removing a
                // property on the copy leaves the original unchanged.
                properties = new HashMap<Object, Object>(other.properties);
            }
        }

        /**
         * Attaches a value to this area. Passing a null value removes the
         * property.
         */
        public void putProperty(Object key, Object value) {
            if (value == null) {
                removeProperty(key);
                return;
            }
            if (properties == null) {
                properties = new HashMap<Object, Object>();
            }
            properties.put(key, value);
        }

        public Object getProperty(Object key) {
            return (properties == null)? null : properties.get(key);
        }

        /**
         * Removes a property and returns its value (null if it was absent).
         */
        public Object removeProperty(Object key) {
            return (properties == null)? null : properties.remove(key);
        }

        /**
         * Returns the keys of all the properties of this area.
         */
        public Object[] getPropertyKeys() {
            // This returns an empty array, never null, when no property was ever set.
            return (properties == null)? new Object[0] : 
                properties.keySet().toArray();
        }

        /**
         * Returns the bounds of this area; null for an area without a shape.
         */
        public Rectangle getBounds() {
            return null;
        }

        /**
         * Tests whether point x,y is inside this area.
         */
        public boolean contains(int x, int y) {
            // A shapeless area never contains a point, so it cannot be hit by a mouse press.
            return false;
        }

        /**
         * Moves this area by dx,dy.
         */
        public void translate(int dx, int dy) {
        }
    }

    public static final class RectangleArea extends Area {
        public final Rectangle rectangle;

        public RectangleArea(Rectangle rectangle, String linkTarget, 
                             String linkText) {
            super(AreaShape.RECTANGLE, linkTarget, linkText);
            this.rectangle = rectangle;
        }

        public Area copy() {
            Area copy = new RectangleArea(new Rectangle(rectangle),
                                          linkTarget, linkText);
            copy.copyProperties(this);
            return copy;
        }

        public Rectangle getBounds() {
            return new Rectangle(rectangle);
        }

        public boolean contains(int x, int y) {
            return rectangle.contains(x, y);
        }

        public void translate(int dx, int dy) {
            rectangle.translate(dx, dy);
        }
    }

    /**
     * A circle, specified by its square bounds.
     */
    public static final class CircleArea extends Area {
        public final Rectangle bounds;

        public CircleArea(Rectangle bounds, String linkTarget, 
                          String linkText) {
            super(AreaShape.CIRCLE, linkTarget, linkText);
            this.bounds = bounds;
        }

        public Area copy() {
            Area copy = new CircleArea(new Rectangle(bounds), 
                                       linkTarget, linkText);
            copy.copyProperties(this);
            return copy;
        }

        public Rectangle getBounds() {
            return new Rectangle(bounds);
        }

        public boolean contains(int x, int y) {
            // The bounds are taken to be square, so the height is never read. Points on the
            // circle's edge count as inside. For example, bounds (10,20,40,40) give center (30,40)
            // and r=20.
            double r = bounds.width / 2.0;
            double dx = x - (bounds.x + r);
            double dy = y - (bounds.y + r);
            return dx*dx + dy*dy <= r*r;
        }

        public void translate(int dx, int dy) {
            bounds.translate(dx, dy);
        }
    }

    public static final class PolygonArea extends Area {
        public final Polygon polygon;

        public PolygonArea(Polygon polygon, String linkTarget, 
                           String linkText) {
            super(AreaShape.POLYGON, linkTarget, linkText);
            this.polygon = polygon;
        }

        public Area copy() {
            Area copy = new PolygonArea(new Polygon(polygon.xpoints, 
                                                    polygon.ypoints,
                                                    polygon.npoints),
                                        linkTarget, linkText);
            copy.copyProperties(this);
            return copy;
        }

        public Rectangle getBounds() {
            return polygon.getBounds();
        }

        public boolean contains(int x, int y) {
            return polygon.contains(x, y);
        }

        public void translate(int dx, int dy) {
            polygon.translate(dx, dy);
        }
    }

    /**
     * This is passed to toArray so the result is typed Area[] and sized by the list.
     */
    public static final Area[] EMPTY_AREA_LIST = new Area[0];

    // -------------------------------------------------------------------------

    public final Image image;

    /**
     * The areas of this map, topmost first.
     */
    public Area[] areas;

    public final Marks marks;

    public ImageMap(Image image, Area[] areas, Marks marks) {
        this.image = image;
        this.areas = areas;
        this.marks = marks;
    }

    /**
     * Returns a copy of this map: the image is shared, the areas and the
     * marks are copied.
     */
    public ImageMap copy() {
        Area[] copies = new Area[areas.length];
        for (int i = 0; i < areas.length; ++i) {
            copies[i] = areas[i].copy();
        }
        return new ImageMap(image, copies, 
                            (marks == null)? null : marks.copy());
    }

    // -------------------------------------------------------------------------
    // HTML coords
    // -------------------------------------------------------------------------

    /**
     * Parses HTML "rect" coords: <tt>left,top,right,bottom</tt>. Both
     * corners are inclusive pixels: the width is right - left + 1.
     * Returns null if <tt>coords</tt> cannot be parsed.
     */
    public static Rectangle parseHTMLRectangle(String coords) {
        int[] c = parseCoords(coords);
        if (c == null || c.length != 4) {
            return null;
        }

        // Corners may come in either order. For example, "10,20,5,8" gives x1=5, y1=8, x2=10,
        // y2=20, which yields Rectangle(5,8,6,13).
        int x1 = Math.min(c[0], c[2]);
        int y1 = Math.min(c[1], c[3]);
        int x2 = Math.max(c[0], c[2]);
        int y2 = Math.max(c[1], c[3]);
        return new Rectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    }

    /**
     * Parses HTML "circle" coords: <tt>centerX,centerY,radius</tt> and
     * returns the bounds of the circle. Returns null if <tt>coords</tt>
     * cannot be parsed.
     */
    public static Rectangle parseHTMLCircleBounds(String coords) {
        int[] c = parseCoords(coords);
        // A negative radius is rejected, while a radius of zero is accepted.
        if (c == null || c.length != 3 || c[2] < 0) {
            return null;
        }

        int r = c[2];
        // For example, "50,60,10" gives Rectangle(40,50,20,20). A radius of 0 gives an empty 0x0
        // rectangle.
        return new Rectangle(c[0] - r, c[1] - r, 2*r, 2*r);
    }

    /**
     * Parses HTML "poly" coords: <tt>x1,y1,x2,y2,...,xN,yN</tt> (at least 3
     * points). Returns null if <tt>coords</tt> cannot be parsed.
     */
    public static Polygon parseHTMLPolygon(String coords) {
        int[] c = parseCoords(coords);
        // At least 6 values are required (3 points), and the count must be even so that every x
        // has a y.
        if (c == null || c.length < 6 || (c.length % 2) != 0) {
            return null;
        }

        Polygon polygon = new Polygon();
        for (int i = 0; i < c.length; i += 2) {
            polygon.addPoint(c[i], c[i+1]);
        }
        return polygon;
    }

    /**
     * Splits coords at commas and/or whitespace. Numbers having a fractional
     * part are rounded. Returns null if a number cannot be parsed.
     */
    private static int[] parseCoords(String coords) {
        if (coords == null) {
            return null;
        }
        // Trimming first keeps leading whitespace from producing an empty first item, which would
        // fail to parse.
        coords = coords.trim();
        if (coords.length() == 0) {
            return null;
        }

        // The pattern splits at one comma or whitespace run, with any spaces around it: "1, 2 3"
        // gives {"1","2","3"}. An empty item, as in "1,,2" or ",1", fails to parse and the result
        // is null. A trailing separator yields no item, because split drops trailing empty
        // strings.
        String[] items = coords.split("\\s*[,\\s]\\s*");
        int[] values = new int[items.length];
        for (int i = 0; i < items.length; ++i) {
            try {
                // Values are rounded half up: "10.5" gives 11 and "-0.5" gives 0.
                values[i] = (int) Math.round(Double.parseDouble(items[i]));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return values;
    }

    public static String toHTMLRectangleCoords(Rectangle r) {
        // This is the inverse of parseHTMLRectangle: Rectangle(5,8,6,13) gives "5,8,10,20".
        return r.x + "," + r.y + "," + (r.x + r.width - 1) + "," + 
            (r.y + r.height - 1);
    }

    public static String toHTMLCircleCoords(Rectangle bounds) {
        // Only the width is read, and it is divided as an int. A width of 21 gives r=10, so
        // parsing the result back yields a width of 20.
        int r = bounds.width / 2;
        return (bounds.x + r) + "," + (bounds.y + r) + "," + r;
    }

    public static String toHTMLPolygonCoords(Polygon p) {
        // A polygon with no points gives "".
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < p.npoints; ++i) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(p.xpoints[i]);
            buffer.append(',');
            buffer.append(p.ypoints[i]);
        }
        return buffer.toString();
    }
}
