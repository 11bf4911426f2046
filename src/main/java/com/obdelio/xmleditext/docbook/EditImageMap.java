/*
 * Implements the DocBook variant of an image-map editing command by overriding hooks of an
 * inherited image-map class: reading maps out of imageobjectco or graphicco elements and writing
 * edited maps back. Reading loads the image named by fileref, then walks areaspec and its areaset
 * children into rectangle areas, converting calspair or imagemap coordinates to pixels. Writing
 * clears areaspec and rebuilds area and areaset elements from the edited areas. Areaset attributes
 * travel between the two directions as an "AREASPEC_ATTRIBUTES" property on each area, and the
 * preferCalspair field, set in doExecute, selects the unit system that is written.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMap;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMapEditor;
import com.obdelio.xmleditapp.cmd.imagemap.Marks;

import java.awt.Component;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Edits the image map of a DocBook imageobjectco or graphicco element.
 * <p>
 * Supports DocBook 4 and DocBook 5 areaspec elements with units
 * attribute set to "calspair" (default units) or "other" and
 * otherunits attribute set to "imagemap."
 */
public final class EditImageMap
    extends com.obdelio.xmleditapp.cmd.imagemap.EditImageMap
{
    /**
     * Attribute names in no namespace, as DocBook 4 and DocBook 5 both use them; only the xlink
     * href name below carries a namespace.
     */
    private static final Name COORDS_ATTR =
        Name.get(Namespace.NONE, "coords");
    
    private static final Name FILEREF_ATTR =
        Name.get(Namespace.NONE, "fileref");
    
    private static final Name ID_ATTR =
        Name.get(Namespace.NONE, "id");
    
    private static final Name LINKENDS_ATTR =
        Name.get(Namespace.NONE, "linkends");
    
    private static final Name OTHERUNITS_ATTR =
        Name.get(Namespace.NONE, "otherunits");
    
    private static final Name UNITS_ATTR =
        Name.get(Namespace.NONE, "units");
    
    private static final Name XLINK_HREF_ATTR =
        Name.get(Namespace.XLINK, "href");
    
    /**
     * DocBook 4 elements are in no namespace and DocBook 5 elements in the DocBook namespace;
     * graphicco appears only in the DocBook 4 list.
     */
    private static final Name MAP_NAMES_V4[] = {
        Name.get(Namespace.NONE, "imageobjectco"),
        Name.get(Namespace.NONE, "graphicco"),
    };
    
    private static final Name MAP_NAMES_V5[] = {
        Name.get(Namespace.DOCBOOK, "imageobjectco"),
    };
    
    /**
     * Each row pairs an area element name with the attribute that holds its link target; handed
     * out by getLinkNames.
     */
    private static final Name LINK_NAMES_V4[][] = {
        { Name.get(Namespace.NONE, "area"), LINKENDS_ATTR },
    };
    
    private static final Name LINK_NAMES_V5[][] = {
        { Name.get(Namespace.DOCBOOK, "area"), LINKENDS_ATTR },
    };
    
    /**
     * Areaset attributes that are not kept as group properties; parseAreaset copies every other
     * areaset attribute into the properties array used to recreate the areaset.
     */
    private static final Name AREASET_ATTR_NAMES[] = {
        COORDS_ATTR,
        UNITS_ATTR,
        OTHERUNITS_ATTR
    };
    
    /**
     * Area attributes this class reads or writes itself (coordinates, units, links); passed to
     * setProperties along with each parsed area.
     */
    private static final Name AREA_ATTR_NAMES[] = {
        COORDS_ATTR,
        UNITS_ATTR,
        OTHERUNITS_ATTR,
        XLINK_HREF_ATTR,
        LINKENDS_ATTR
    };
    
    /**
     * Set anew on every doExecute and read later by editImageMap and createArea to choose between
     * writing calspair units and other/imagemap units.
     */
    private boolean preferCalspair;
    
    public EditImageMap()
    {}
    
    protected Object doExecute(
        final DocumentView view, final String options,
        final int x, final int y)
    {
        // Only the exact options string "[units=calspair]" selects calspair output; any other
        // value, null included, selects imagemap output.
        preferCalspair = "[units=calspair]".equals(options);
        return super.doExecute(view, options, x, y);
    }
    
    /**
     * Any element outside the DocBook namespace is treated as DocBook 4.
     */
    protected Name [] getImageMapNames(final Element element)
    {
        Name names[];
        
        if (element.getNamespace() == Namespace.DOCBOOK) {
            names = MAP_NAMES_V5;
        } else {
            names = MAP_NAMES_V4;
        }
        
        return names;
    }

    protected Name [][] getLinkNames(final Element element)
    {
        Name names[][];
        
        if (element.getNamespace() == Namespace.DOCBOOK) {
            names = LINK_NAMES_V5;
        } else {
            names = LINK_NAMES_V4;
        }
        
        return names;
    }
    
    protected ImageMapEditor createImageMapEditor(
        final Component parent, final String title)
    {
        return new ImageMapEditor(parent, title, 1);
    }
    
    /**
     * Finds the image element, loads its image, then collects the areas of the areaspec child in
     * document order; throws when either the image or the areaspec is missing.
     */
    protected ImageMap parseImageMap(final Element mediaObject)
        throws RuntimeException
    {
        final boolean isGraphicco = "graphicco".equals(
            mediaObject.getLocalName()); // DocBook 4
            
        Element emediaobject = findChildByName(
            mediaObject,
            "imageobject", 
            "graphic"); // DocBook 4
        
        // For imageobjectco the fileref sits on imagedata inside imageobject, while a graphicco's
        // graphic child carries fileref itself.
        if (emediaobject != null && !isGraphicco) {
            emediaobject = findChildByName(
                emediaobject, "imagedata");
        }
        
        Image image = null;
        final Marks marks = new Marks();
        
        if (emediaobject != null) {
            image = loadImage(emediaobject, marks);
        }
        
        // Reached when the image child is missing, its fileref is absent or empty, or loading
        // yields null; the message names the element that should hold fileref.
        if (image == null) {
            throw new RuntimeException(
                Msg.msg(
                    "EIM.missingImage",
                     (isGraphicco? "graphic" : "imagedata"),
                     "fileref"));
        }
        
        // Pixel size of the image, needed to turn calspair fractions into pixel rectangles.
        final int wimage = image.getWidth(null);
        final int himage = image.getHeight(null);
                
        final Element areaspec = findChildByName(
            mediaObject, "areaspec");
        
        if (areaspec == null) {
            throw new RuntimeException(
                Msg.msg("EIM.missingElement", "areaspec"));
        }
        
        final ArrayList areas = new ArrayList();
        parseAreaspec(areaspec, wimage, himage, areas);        
        return new ImageMap(
                image, 
                (ImageMap.Area[]) areas.toArray(ImageMap.EMPTY_AREA_LIST), 
                marks);
    }
    
    /**
     * Returns the first element child whose local name is one of names, ignoring namespace, or
     * null when none matches.
     */
    private static Element findChildByName(
        final Element element, final String... names)
    {
        Element result = null;
        
        for (Node node = element.getFirstChild();
             node != null;
             node = node.getNextElement()) {
            if (node.getType() == Node.Type.ELEMENT) {
                final Element child = (Element) node;
                
                if (StringList.contains(names, child.getLocalName())) {
                    result = child;
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Returns null without loading when the element is null or has no non-empty fileref; otherwise
     * the fileref attribute goes through marks.parse before the nine-argument loadImage overload
     * is called.
     */
    private static Image loadImage(
        final Element mediaObject, final Marks marks)
        throws RuntimeException
    {
        String fileref = null;
        
        if (mediaObject != null) {
            fileref = getNonEmptyAttribute(mediaObject, FILEREF_ATTR);
        }
        
        return (fileref == null)? null :
            loadImage(
                marks.parse(new Attribute(mediaObject, FILEREF_ATTR, fileref)),
                null, null, null, null, null, null, null, null);
    }
    
    /**
     * The areaspec's own units become the default for its children; area and areaset children are
     * handled in order and any other children are skipped.
     */
    private static void parseAreaspec(
        final Element areaspec,
        final int wimage, final int himage, final List areas)
        throws RuntimeException
    {        
        final String units = getUnits(areaspec);
        
        for (Node node = areaspec.getFirstChild();
             node != null;
             node = node.getNextElement()) {
            if (node.getType() == Node.Type.ELEMENT) {
                final Element child = (Element) node;
                final String localName = child.getLocalName();
                
                if ("area".equals(localName)) {
                    parseArea(child, wimage, himage, units, null, areas);
                    
                } else if ("areaset".equals(localName)) {
                    parseAreaset(child, wimage, himage, units, areas);
                }
            }
        }
    }
    
    /**
     * Returns units, or otherunits when units is "other"; null when the relevant attribute is
     * missing or empty. For example units="other" otherunits="imagemap" gives "imagemap", while
     * units="other" alone gives null so the parent's units apply.
     */
    private static String getUnits(final Element element)
    {
        String units = getNonEmptyAttribute(element, UNITS_ATTR);
        
        if ("other".equals(units)) {
            units = getNonEmptyAttribute(element, OTHERUNITS_ATTR);
        }
        
        return units;
    }

    private static void parseAreaset(
        final Element areaset,
        final int wimage, final int himage, final String parentUnits,
        final List areas)
        throws RuntimeException
    {
        // Units declared on the areaset override those inherited from areaspec.
        String units = getUnits(areaset); // override
        if (units == null) {
            units = parentUnits;
        }
        // One array per areaset, shared by every area inside it; editImageMap compares these
        // arrays by identity to rebuild the grouping.
        Attribute properties[] = new Attribute[0];
        
        // Copies are made with a null owner so they can be attached to a new areaset later.
        for (final Iterator i = areaset.getAttributes(false); i.hasNext(); ) {
            final Attribute attr = (Attribute) i.next();
            
            if (ArrayUtil.find(AREASET_ATTR_NAMES, attr.name) < 0) {
                properties = ArrayUtil.append(
                    properties, 
                    new Attribute(null, attr.name, attr.value));
            }
        }
        
        for (Node node = areaset.getFirstChild();
             node != null;
             node = node.getNextElement()) {
            if (node.getType() == Node.Type.ELEMENT) {
                final Element child = (Element) node;
                
                if ("area".equals(child.getLocalName())) {
                    parseArea(
                        child, wimage, himage, units, properties, areas);
                }
            }
        }
    }
    
    /**
     * Units resolve in order area, then parent, then calspair; any unit system other than calspair
     * or imagemap throws and aborts the whole parse.
     */
    private static void parseArea(
        final Element area,
        final int wimage, final int himage, final String parentUnits,
        final Attribute[] properties, final List areas)
        throws RuntimeException
    {
        String units = getUnits(area); // override
        if (units == null) {
            units = parentUnits;
        }
        
        if (units == null) {
            units = "calspair"; // default
        }
        
        if ("calspair".equals(units) || "imagemap".equals(units)) {
            // ok
        } else {
            throw new RuntimeException(
                Msg.msg("EIM.unsupportedUnits",
                        units, 
                        "calspair", "imagemap"));
        }
                
        // linkends wins over xlink:href when both are present.
        String linkTarget = getNonEmptyAttribute(area, LINKENDS_ATTR);
        
        if (linkTarget == null) {
            linkTarget = getNonEmptyAttribute(area, XLINK_HREF_ATTR);
        }
        
        String linkText = null;
        
        final Element alt = findChildByName(area, "alt");
        if (alt != null) {
            linkText = getNonEmptyText(alt);
        }
        
        Rectangle rectangle = null;
        
        final String coords = getNonEmptyAttribute(area, COORDS_ATTR);
        if (coords != null) {
            if ("calspair".equals(units)) {
                rectangle = parseCalspairCoords(coords, wimage, himage);
            } else {
                rectangle = ImageMap.parseHTMLRectangle(coords);
            }
        }
        
        // An area without coordinates, or whose coordinates cannot be parsed, is dropped silently
        // rather than failing the parse.
        if (rectangle == null) {
            return; // ignore area
        }
        
        final ImageMap.RectangleArea a = new ImageMap.RectangleArea(
            rectangle, linkTarget, linkText);
        setProperties(a, area, AREA_ATTR_NAMES);
        // properties is non-null only for areas read from inside an areaset.
        if (properties != null) {
            a.putProperty("AREASPEC_ATTRIBUTES", properties);
        }
        
        areas.add(a);
    }
    
    /**
     * Splits on single commas or whitespace characters and needs exactly four integer parts, so
     * "1000, 2000 3000,4000" yields an empty part, five parts, and null. For a 200x100 image,
     * "1000,2000 3000,4000" gives corners (20,60) and (60,80) after flipping y, so
     * Rectangle(20,60,41,21).
     */
    private static Rectangle parseCalspairCoords(
        final String coords, final int wimage, final int himage)
    {
        Rectangle rectangle = null;
        final String[] coordParts = coords.split("[,\\s]");
        
        if (coordParts.length == 4) {
            try {
                // Calspair coordinates are in 1/10000 of the image size,
                // with the origin at the bottom left corner.
                
                final double x1 = (double) Integer.parseInt(coordParts[0]);
                final double y1 = (double) Integer.parseInt(coordParts[1]);
                final double x2 = (double) Integer.parseInt(coordParts[2]);
                final double y2 = (double) Integer.parseInt(coordParts[3]);
                
                final double dx1 = (x1 / 10000.0) * wimage;
                final double dy1 = (y1 / 10000.0) * himage;
                final double dx2 = (x2 / 10000.0) * wimage;
                final double dy2 = (y2 / 10000.0) * himage;
                
                final int ix1 = (int) Math.round(dx1);
                // The top pixel row comes from the upper calspair y, because calspair y grows
                // upward while pixel y grows downward.
                final int iy1 = (int) Math.round(himage - dy2);
                final int ix2 = (int) Math.round(dx2);
                final int iy2 = (int) Math.round(himage - dy1);
                
                // Inverted corners, or values that round that way, yield null and the area is
                // dropped; the +1 makes both corners inclusive.
                if (ix1 <= ix2 && iy1 <= iy2) {
                    rectangle = new Rectangle(ix1, iy1, ix2-ix1+1, iy2-iy1+1);
                }
                
            } catch (NumberFormatException ignored) {
            }
        }
        
        return rectangle;
    }

    /**
     * Rebuilds areaspec from the edited areas, in order, and always returns true; throws if the
     * areaspec child is missing.
     */
    protected boolean editImageMap(
        final ImageMap imageMap, final Element mediaObject)
    {
        final Element areaspec = findChildByName(mediaObject, "areaspec");
        if (areaspec == null) {
            throw new RuntimeException(
                    Msg.msg("EIM.missingElement", "areaspec"));
        }
        
        // Every existing child is removed, not only area and areaset elements.
        areaspec.removeAllChildren();
        
        if (preferCalspair) {
            areaspec.putAttribute(UNITS_ATTR, "calspair");
        } else {
            areaspec.putAttribute(UNITS_ATTR, "other");
            areaspec.putAttribute(OTHERUNITS_ATTR, "imagemap");
        }
        
        final int wimage = imageMap.image.getWidth(null);
        final int himage = imageMap.image.getHeight(null);
        
        final Namespace ns = mediaObject.getNamespace();
        // Reminder: ns == Namespace.NONE means DocBook 4.
        final Name idName = (ns == Namespace.NONE)? ID_ATTR : Name.XML_ID;
        
        Attribute properties[] = null;
        Element areaset = null;
        
        for (final ImageMap.Area area : imageMap.areas) {
            // The property is taken off the area here, so later processing of the same area no
            // longer sees it.
            final Attribute p[] = (Attribute[]) area.removeProperty(
                "AREASPEC_ATTRIBUTES");
            
            if (p == null) {
                properties = null;
                areaset = null;
            } else {
                // A new areaset starts whenever the properties array changes by identity. An area
                // without properties ends the current group, so areas of one original areaset
                // separated by an ungrouped area end up in two areasets with the same attributes.
                if (areaset == null || p != properties) {
                    areaset = new Element(Name.get(ns, "areaset"));
                    areaspec.appendChild(areaset);
                    
                    properties = p;
                    for (int j = 0; j < properties.length; ++j) {
                        final Attribute attr = properties[j];
                        areaset.putAttribute(attr.name, attr.value);
                    }
                    // A DocBook 4 areaset gets a placeholder coords attribute.
                    if (ns == Namespace.NONE &&
                        !areaset.hasAttribute(COORDS_ATTR)) {
                        areaset.putAttribute(COORDS_ATTR, "???");
                    }
                    ensureHasId(areaset, idName);
                }
            }
            
            final Element element = createArea(
                area, ns, idName, wimage, himage);
            if (areaset == null) {
                areaspec.appendChild(element);
            } else {
                areaset.appendChild(element);
            }
        }
        
        return true;
    }
    
    /**
     * Leaves an existing id untouched; otherwise writes "__", the local name, "-" and the identity
     * hash in base 36, for example "__area-" followed by that hash.
     */
    private static void ensureHasId(
        final Element element, final Name idName)
    {
        if (!element.hasAttribute(idName)) {
            // Generated id; not guaranteed to be unique.
            final StringBuilder value = new StringBuilder();
            value.append("__");
            value.append(element.getLocalName());
            value.append('-');
            value.append(Integer.toString(
                             System.identityHashCode(element), 
                             Character.MAX_RADIX));
            element.putAttribute(idName, value.toString());
        }
    }
    
    /**
     * Builds one area element in namespace ns; every area is cast to RectangleArea, so only
     * rectangle areas can be written.
     */
    private Element createArea(
        final ImageMap.Area area, final Namespace ns,
        final Name idName, final int wimage, final int himage)
    {
        final Element element = new Element(Name.get(ns, "area"));
        setAttributes(element, area);
        
        final Rectangle rectangle = 
            ((ImageMap.RectangleArea) area).rectangle;
                
        final String coords;
        // Calspair output needs the image size; the imagemap form is written in pixels.
        if (preferCalspair) {
            // Default units
            coords = toCoords(rectangle, wimage, himage);
        } else {
            coords = ImageMap.toHTMLRectangleCoords(rectangle);
        }
        element.putAttribute(COORDS_ATTR, coords);
        
        // DocBook 4 output never gets an alt child, and DocBook 5 output gets one only when the
        // area also has a link target.
        if (ns == Namespace.NONE) { // DocBook 4
            if (area.linkTarget != null) {
                element.putAttribute(LINKENDS_ATTR, area.linkTarget);
            }
        } else if (area.linkTarget != null) { // DocBook 5
            // An NCName link target goes to linkends, anything else
            // to xlink:href.

            element.putAttribute(
                (XMLText.isNCName(area.linkTarget)? LINKENDS_ATTR :
                 XLINK_HREF_ATTR), 
                area.linkTarget);
            
            if (area.linkText != null) { // DocBook 5
                final Element alt = new Element(Name.get(ns, "alt"));
                alt.appendChild(new Text(area.linkText));
                element.appendChild(alt);
            }
        }
        
        ensureHasId(element, idName);
        return element;
    }
    
    /**
     * Inverse of parseCalspairCoords: the inclusive pixel corners are flipped vertically and
     * scaled to ten-thousandths. For a 200x100 image, Rectangle(20,60,41,21) has corners (20,60)
     * and (60,80), giving "1000,2000 3000,4000", which parses back to the same rectangle.
     */
    private static String toCoords(
        final Rectangle r, final int wimage, final int himage)
    {
        final int x1 = r.x;
        final int y1 = r.y;
        final int x2 = r.x + r.width - 1;
        final int y2 = r.y + r.height - 1;
        
        double dx1 = (double) x1;
        double dy1 = (double) (himage - y2);
        double dx2 = (double) x2;
        double dy2 = (double) (himage - y1);
        
        dx1 = (dx1 / wimage) * 10000.0;
        dy1 = (dy1 / himage) * 10000.0;
        dx2 = (dx2 / wimage) * 10000.0;
        dy2 = (dy2 / himage) * 10000.0;
        
        final StringBuilder coords = new StringBuilder();
        coords.append(Integer.toString((int) Math.round(dx1)));
        coords.append(',');
        coords.append(Integer.toString((int) Math.round(dy1)));
        coords.append(' ');
        coords.append(Integer.toString((int) Math.round(dx2)));
        coords.append(',');
        coords.append(Integer.toString((int) Math.round(dy2)));
        
        return coords.toString();
    }
}
