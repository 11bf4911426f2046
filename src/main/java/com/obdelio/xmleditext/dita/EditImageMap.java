/*
 * Adapts the generic image-map editor to markup where an imagemap element holds an image element
 * and area elements, and each area holds shape, coords and xref children. parseImageMap reads the
 * active imagemap element into an ImageMap: it loads the picture from the image href together with
 * its size and scale attributes, and turns each area that has an xref into a rectangle, circle,
 * polygon or default area. editImageMap writes an edited ImageMap back by removing every area
 * child and appending newly built ones, so areas are replaced as a whole rather than updated in
 * place. The Marks object filled while the image href is parsed is passed into the resulting
 * ImageMap along with the image.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.URIComponent;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMap;
import com.obdelio.xmleditapp.cmd.imagemap.Marks;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;

public final class EditImageMap extends
    com.obdelio.xmleditapp.cmd.imagemap.EditImageMap {

    /**
     * All element and attribute names here are in no namespace, and elements are matched against
     * them with ==.
     */
    private static final Name AREA_ELEM = Name.get(Namespace.NONE, "area");

    private static final Name COORDS_ELEM = Name.get(Namespace.NONE, "coords");

    private static final Name IMAGEMAP_ELEM = Name.get(Namespace.NONE, "imagemap");

    private static final Name IMAGE_ELEM = Name.get(Namespace.NONE, "image");

    private static final Name SHAPE_ELEM = Name.get(Namespace.NONE, "shape"); 

    private static final Name XREF_ELEM = Name.get(Namespace.NONE, "xref");

    ///////////////////////////////////////////////////////////////////////

    private static final Name FORMAT_ATTR = Name.get(Namespace.NONE, "format");

    private static final Name HEIGHT_ATTR = Name.get(Namespace.NONE, "height");

    private static final Name HREF_ATTR = Name.get(Namespace.NONE, "href");

    private static final Name SCALEFIT_ATTR = Name.get(Namespace.NONE, "scalefit");

    private static final Name SCALE_ATTR = Name.get(Namespace.NONE, "scale");

    private static final Name SCOPE_ATTR = Name.get(Namespace.NONE, "scope");

    private static final Name WIDTH_ATTR = Name.get(Namespace.NONE, "width");

    /**
     * The same single name is returned whatever the context.
     */
    private static final Name[] IMAGEMAP_NAMES = {
        IMAGEMAP_ELEM
    };

    /**
     * Each row pairs a link element with the attribute that holds its target.
     */
    private static final Name[][] LINK_NAMES = {
        new Name[] { XREF_ELEM, HREF_ATTR }
    };

    private static final Name[] XREF_ATTR_NAMES = { HREF_ATTR };

    public EditImageMap() {
    }

    // ----------------------------------------------------------------
    // Abstract methods
    // ----------------------------------------------------------------

    protected Name[] getImageMapNames(Element activeContext) {
        return IMAGEMAP_NAMES;
    }

    protected Name[][] getLinkNames(Element activeContext) {
        return LINK_NAMES;
    }

    /**
     * Children are scanned in order, and each image element overwrites the previous result, so the
     * last one decides. If that last image has an empty href, the result is null and loading fails
     * even when an earlier image was valid. Areas without an xref, or with an unusable shape, are
     * skipped. A RuntimeException is thrown when no image was loaded.
     */
    protected ImageMap parseImageMap(Element activeContext) throws RuntimeException {
        ArrayList list = new ArrayList();
       
        java.awt.Image image = null;
        Marks marks = new Marks();

        Node node = activeContext.getFirstChild();
        while(node != null) {
            if(node.getType() == Node.Type.ELEMENT) {
                Name name;

                Element elem = (Element)node;
                name = elem.getName();

                if(name == AREA_ELEM) {
                    ImageMap.Area area = parseArea(elem);
                    if(area != null) {
                        list.add(area);
                    }
                } else if(name == IMAGE_ELEM) {
                    image = loadImage(elem, marks);
                }
            }
            node = node.getNextElement();
        }

        if(image == null) {
            throw new RuntimeException(
                Msg.msg("EIM.missingImage", "image", "href"));
        }

        // Passing EMPTY_AREA_LIST to toArray gives a typed ImageMap.Area array from the raw list.
        return new ImageMap(image, 
                            (ImageMap.Area[])
                            list.toArray(ImageMap.EMPTY_AREA_LIST), 
                            marks);
    }

    ///////////////////////////////////////////////////////////////////////

    private static java.awt.Image loadImage(Element elem, Marks marks) 
        throws RuntimeException {

        // A missing or empty href returns null, which makes parseImageMap throw.
        String href = getNonEmptyAttribute(elem, HREF_ATTR);
        if(href == null) {
            return null;
        }

        // The href goes through marks.parse before loading; size and scale attributes that are
        // missing or empty are passed as null.
        return loadImage(marks.parse(new Attribute(elem, HREF_ATTR, href)),
                         "width", getNonEmptyAttribute(elem, WIDTH_ATTR),
                         "height", getNonEmptyAttribute(elem, HEIGHT_ATTR),
                         "scale", getNonEmptyAttribute(elem, SCALE_ATTR),
                         "scalefit", getNonEmptyAttribute(elem, SCALEFIT_ATTR));
    }

    /**
     * When an area has several shape, coords or xref children, the last one of each kind wins. A
     * missing shape defaults to rect and missing coords to an empty string. Shape names are
     * matched case-sensitively, so "RECT" or an unknown name yields null, and so do coords that
     * the matching parser rejects.
     */
    private static ImageMap.Area parseArea(Element elem) {
        Node node;
        String shapeString = null;
        String coordsString = null;
        Element linkElem = null;
        String linkTarget = null;
        String linkText = null;

        node = elem.getFirstChild();
        while(node != null) {
            if(node.getType() == Node.Type.ELEMENT) {
                Name name;

                Element elem2 = (Element)node;
                name = elem2.getName();

                if(name == SHAPE_ELEM) {
                    shapeString = getNonEmptyText(elem2);
                } else if(name == COORDS_ELEM) {
                    coordsString = getNonEmptyText(elem2);
                } else if(name == XREF_ELEM) {
                    linkElem = elem2;
                    linkTarget = getNonEmptyAttribute(linkElem, HREF_ATTR);
                    linkText = getNonEmptyText(linkElem);
                }
            }
            node = node.getNextElement();
        }

        if(linkElem == null) {
            // We don't make any sense of an area which lacks a link.
            return null;
        }

        if(shapeString == null) {
            shapeString = "rect";
        }
        if(coordsString == null) {
            coordsString = "";
        }

        ImageMap.Area area = null;

        if("rect".equals(shapeString) || "rectangle".equals(shapeString)) {
            Rectangle r = ImageMap.parseHTMLRectangle(coordsString);
            if(r != null) {
                area = new ImageMap.RectangleArea(r, linkTarget, linkText);
            }
        } else if("circle".equals(shapeString) || "circ".equals(shapeString)) {
            Rectangle bounds = ImageMap.parseHTMLCircleBounds(coordsString);
            if(bounds != null) {
                area = new ImageMap.CircleArea(bounds, linkTarget, linkText);
            }
        } else if("poly".equals(shapeString) || "polygon".equals(shapeString)) {
            Polygon p = ImageMap.parseHTMLPolygon(coordsString);
            if(p != null) {
                area = new ImageMap.PolygonArea(p, linkTarget, linkText);
            }
        } else if("default".equals(shapeString)) {
            // A default area carries only the link and no geometry.
            area = new ImageMap.Area(linkTarget, linkText);
        }

        // If area == null then the shape information is invalid.

        if(area != null) {
            // Only valid areas receive the xref's properties; href is named separately because it
            // is already held as linkTarget.
            setProperties(area, linkElem, XREF_ATTR_NAMES);
        }

        return area;
    }

    /**
     * Each sibling is fetched before its node is removed, so the walk goes on after the current
     * area is detached. Children other than areas, such as the image, are kept, and the new areas
     * are appended at the end whatever their old position. Always returns true.
     */
    protected boolean editImageMap(ImageMap imageMap, Element activeContext) {
        Node node;
        Element area;
        Name name;

        node = activeContext.getFirstChild();
        while(node != null) {
            Node next = node.getNextElement();

            if(node.getType() == Node.Type.ELEMENT) {
                Element elem = (Element)node;

                name = elem.getName();

                if(name == AREA_ELEM) {
                    activeContext.removeChild(elem);
                }
            }

            node = next;
        }

        for(int i = 0; i < imageMap.areas.length; ++i) {
            area = createArea(imageMap.areas[i]);
            activeContext.appendChild(area);
        }

        return true;
    }
    
    /**
     * An unrecognised shape leaves both strings empty, and a default area gets "default" with
     * empty coords. The shape and coords elements are always written, even when they are empty.
     */
    private static Element createArea(ImageMap.Area area) {
        String shapeString = "";
        String coordString = "";

        switch(area.shape) {
        case RECTANGLE:
            shapeString = "rect";
            coordString = 
                ImageMap.toHTMLRectangleCoords(((ImageMap.RectangleArea)area).rectangle);
            break;

        case CIRCLE:
            shapeString = "circle";
            coordString = 
                ImageMap.toHTMLCircleCoords(((ImageMap.CircleArea)area).bounds);
            break;

        case POLYGON:
            shapeString = "poly";
            coordString = 
                ImageMap.toHTMLPolygonCoords(((ImageMap.PolygonArea)area).polygon);
            break;

        case NONE:
            shapeString = "default";
            break;

        default:
            break;
        }

        ///////////////////////////////////////////////////////////////////

        Element areaElem = new Element(AREA_ELEM);

        Element elem = new Element(SHAPE_ELEM);
        elem.appendChild(new Text(shapeString));
        areaElem.appendChild(elem);

        elem = new Element(COORDS_ELEM);
        elem.appendChild(new Text(coordString));
        areaElem.appendChild(elem);

        ///////////////////////////////////////////////////////////////////

        Element linkElem = new Element(XREF_ELEM);
        // setAttributes runs first, so the href set from linkTarget replaces any href it wrote.
        // Link text is written only when there is a target.
        setAttributes(linkElem, area);
        if(area.linkTarget != null) {
            linkElem.putAttribute(HREF_ATTR, area.linkTarget);
            if(area.linkText != null) {
                linkElem.appendChild(new Text(area.linkText));
            }
        }
        areaElem.appendChild(linkElem);

        // Scope and format are inferred only when neither was already set, so explicit values are
        // kept.
        if(area.linkTarget != null && 
           !linkElem.hasAttribute(SCOPE_ATTR) && 
           !linkElem.hasAttribute(FORMAT_ATTR)) {

            String linkTarget = area.linkTarget;

            if(linkTarget.startsWith("http://") ||
               linkTarget.startsWith("https://") ||
               linkTarget.startsWith("ftp://") ||
               linkTarget.startsWith("mailto://")) {

                linkElem.putAttribute(SCOPE_ATTR, "external");

                String format = URIComponent.getExtension(linkTarget);
                if(format == null || format.length() == 0) {
                    if(linkTarget.startsWith("http://") ||
                       linkTarget.startsWith("https://")) {
                        format = "html";
                    } else {
                        format = "dita";
                    }
                } else {
                    format = format.toLowerCase();
                    if("xml".equals(format)) {
                        format = "dita";
                    }
                }

                linkElem.putAttribute(FORMAT_ATTR, format);
            }
        }

        return areaElem;
    }
}
