package com.obdelio.xmleditapp.cmd.imagemap;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Image;
import java.net.URL;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Base class of the commands which edit the image map containing the
 * selected element (or being the selected element) using an
 * {@link ImageMapEditor}.
 * <p>
 * A subclass specifies which elements are image maps and how an image map
 * element is converted to an {@link ImageMap} and back.
 */
public abstract class EditImageMap extends RecordableCommand {
    /**
     * The image map element found by {@link #prepare}.
     */
    protected Element imageMapElement;

    // -------------------------------------------------------------------------
    // To be implemented
    // -------------------------------------------------------------------------

    /**
     * Returns the names of the elements which are image maps, for the
     * document containing element.
     */
    protected abstract Name[] getImageMapNames(Element element);

    /**
     * Returns the link elements found in image maps, for the document
     * containing element: pairs {element name, name of the attribute
     * containing the link target}. The targets of the links already found
     * in the document are proposed to the user by the editor.
     */
    protected abstract Name[][] getLinkNames(Element element);

    /**
     * Converts an image map element to an ImageMap.
     *
     * @exception RuntimeException with a message suitable for the user if
     * the image map element cannot be parsed
     */
    protected abstract ImageMap parseImageMap(Element imageMapElement)
        throws RuntimeException;

    /**
     * Updates an image map element using an edited ImageMap. Invoked
     * between <code>beginEdit</code> and <code>endEdit</code>.
     *
     * @return true if done; false otherwise
     */
    protected abstract boolean editImageMap(ImageMap imageMap, 
                                            Element imageMapElement);

    /**
     * Returns the dialog box used to edit image maps. By default, all kinds
     * of areas may be drawn.
     */
    protected ImageMapEditor createImageMapEditor(Component parent, 
                                                  String title) {
        return new ImageMapEditor(parent, title, ImageMapEditor.ALL_SHAPES);
    }

    // -------------------------------------------------------------------------
    // Command
    // -------------------------------------------------------------------------

    public boolean prepare(DocumentView view, String parameter, 
                           int x, int y) {
        imageMapElement = null;

        Element element = view.getSelectedElement(/*implicit*/ true);
        while (element != null) {
            Name name = element.getName();
            Name[] names = getImageMapNames(element);
            for (Name mapName : names) {
                if (mapName == name) {
                    imageMapElement = element;
                    break;
                }
            }
            if (imageMapElement != null) {
                break;
            }
            element = element.getParentElement();
        }

        return (imageMapElement != null && imageMapElement.isEditable());
    }

    protected Object doExecute(DocumentView view, String parameter, 
                               int x, int y) {
        Element element = imageMapElement;
        Component parent = view.getPanel();

        ImageMap imageMap;
        try {
            imageMap = parseImageMap(element);
        } catch (RuntimeException e) {
            Alert.showError(parent, Msg.msg("EIM.cannotParse", 
                                            ThrowableUtil.reason(e)));
            return EXECUTION_FAILED;
        }

        ImageMapEditor editor = 
            createImageMapEditor(parent, Msg.msg("EIM.title"));
        ImageMap edited = 
            editor.editImageMap(imageMap, collectLinkTargets(element));
        if (edited == null) {
            // Cancelled.
            return EXECUTION_FAILED;
        }

        Document doc = element.getDocument();
        boolean done;
        doc.beginEdit();
        try {
            done = editImageMap(edited, element);
            if (done && edited.marks != null) {
                boolean[] savedImage = new boolean[1];
                edited.marks.saveMarks(edited, savedImage, parent);
            }
        } finally {
            doc.endEdit();
        }

        return done? null : EXECUTION_FAILED;
    }

    /**
     * Returns the sorted link targets of all the link elements of the
     * document containing element.
     */
    private String[] collectLinkTargets(Element element) {
        Name[][] linkNames = getLinkNames(element);
        TreeSet<String> targets = new TreeSet<String>();

        Document doc = element.getDocument();
        Element root = (doc == null)? element : doc.getRootElement();
        if (root != null && linkNames != null && linkNames.length > 0) {
            collectLinkTargets(root, linkNames, targets);
        }

        return targets.toArray(new String[targets.size()]);
    }

    private static void collectLinkTargets(Element element, Name[][] linkNames,
                                           TreeSet<String> targets) {
        Name name = element.getName();
        for (Name[] pair : linkNames) {
            if (pair[0] == name) {
                String target = getNonEmptyAttribute(element, pair[1]);
                if (target != null) {
                    targets.add(target);
                }
            }
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                collectLinkTargets((Element) child, linkNames, targets);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Utilities
    // -------------------------------------------------------------------------

    /**
     * Returns the trimmed value of the specified attribute; null if this 
     * attribute is absent or has an empty value.
     */
    protected static String getNonEmptyAttribute(Element element, Name name) {
        String value = element.getAttribute(name);
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Returns the text contained in the specified element, with whitespace
     * collapsed; null if there is no such text.
     */
    protected static String getNonEmptyText(Element element) {
        String text = element.getAllText(/*trimAndCollapseWhiteSpace*/ true);
        if (text != null && text.length() == 0) {
            text = null;
        }
        return text;
    }

    /**
     * Stores the attributes of element, except those in excludedNames, as
     * properties of area (property key is the attribute name). These
     * attributes are restored by {@link #setAttributes}.
     */
    protected static void setProperties(ImageMap.Area area, Element element,
                                        Name[] excludedNames) {
        Iterator<Attribute> iter = element.getAttributes(true);
        while (iter.hasNext()) {
            Attribute attr = iter.next();

            boolean excluded = false;
            if (excludedNames != null) {
                for (Name excludedName : excludedNames) {
                    if (excludedName == attr.name) {
                        excluded = true;
                        break;
                    }
                }
            }

            if (!excluded) {
                area.putProperty(attr.name, attr.value);
            }
        }
    }

    /**
     * Adds to element the attributes stored as properties of area by
     * {@link #setProperties}.
     */
    protected static void setAttributes(Element element, ImageMap.Area area) {
        for (Object key : area.getPropertyKeys()) {
            if (key instanceof Name) {
                Object value = area.getProperty(key);
                if (value instanceof String) {
                    element.putAttribute((Name) key, (String) value);
                }
            }
        }
    }

    /**
     * Loads the image found at url.
     *
     * @param url URL of the image. May be null, in which case this method
     * returns null.
     * @param sizeSpecs pairs: size specification name, value (null values
     * and names are ignored). Supported names are "width", "height" (a length:
     * px, pt, pc, in, cm, mm or a number of pixels), "scale" (a percentage 
     * without the % sign). Other names, such as "scalefit", are not relevant
     * here.
     * @exception RuntimeException if the image cannot be loaded
     */
    protected static Image loadImage(URL url, String... sizeSpecs)
        throws RuntimeException {
        if (url == null) {
            return null;
        }

        double width = 0;
        double height = 0;
        double scale = 0;
        for (int i = 0; i+1 < sizeSpecs.length; i += 2) {
            String name = sizeSpecs[i];
            String value = sizeSpecs[i+1];
            if (name == null || value == null) {
                continue;
            }

            if ("width".equals(name)) {
                width = parseLength(value);
            } else if ("height".equals(name)) {
                height = parseLength(value);
            } else if ("scale".equals(name)) {
                try {
                    scale = Double.parseDouble(value.trim());
                } catch (NumberFormatException ignored) {}
            }
        }

        Image image;
        try {
            if (width > 0 || height > 0) {
                image = ImageToolkits.createImage(
                    url, width, (width > 0)? SizeType.PIXEL : SizeType.NONE,
                    height, (height > 0)? SizeType.PIXEL : SizeType.NONE,
                    /*keepAspectRatio*/ width <= 0 || height <= 0, 
                    /*smooth*/ true, -1.0);
            } else {
                image = ImageToolkits.createImage(url);
                if (image != null && scale > 0 && scale != 100) {
                    int w = (int) Math.round(image.getWidth(null)*scale/100);
                    int h = (int) Math.round(image.getHeight(null)*scale/100);
                    if (w > 0 && h > 0) {
                        image = ImageToolkits.createImage(
                            url, w, SizeType.PIXEL, h, SizeType.PIXEL, 
                            false, true, -1.0);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(
                Msg.msg("EIM.cannotLoadImage", URLUtil.toLabel(url), 
                        ThrowableUtil.reason(e)));
        }

        if (image == null) {
            throw new RuntimeException(
                Msg.msg("EIM.unsupportedImage", URLUtil.toLabel(url)));
        }
        return image;
    }

    /**
     * Converts a length to pixels (96 pixels per inch). Returns 0 if the
     * length cannot be parsed or is a relative length (%, em, etc).
     */
    private static double parseLength(String length) {
        length = length.trim().toLowerCase();

        int end = length.length();
        while (end > 0 && Character.isLetter(length.charAt(end-1))) {
            --end;
        }
        String unit = length.substring(end);

        double value;
        try {
            value = Double.parseDouble(length.substring(0, end).trim());
        } catch (NumberFormatException e) {
            return 0;
        }

        if (unit.length() == 0 || "px".equals(unit)) {
            return value;
        } else if ("pt".equals(unit)) {
            return value*96/72;
        } else if ("pc".equals(unit)) {
            return value*96/6;
        } else if ("in".equals(unit)) {
            return value*96;
        } else if ("cm".equals(unit)) {
            return value*96/2.54;
        } else if ("mm".equals(unit)) {
            return value*96/25.4;
        } else {
            return 0;
        }
    }
}
