/*
 * Builds an image viewport gadget from a style's flat list of name/value pairs, where even slots
 * hold property names and odd slots hold their values. A first scan checks whether any name falls
 * outside the image-specific set. If one does, the whole list is turned into a shared custom
 * style. A second scan pushes each image property into the ImageViewportVP created with that
 * style. Length properties go through styleValueToSize, which fills a reusable SizeInfo with a
 * pixel size or a relative kind. When an edited attribute resolves, the element/attribute pair is
 * registered with the view factory after configuration.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

import java.net.URL;

/**
 * GadgetFactory for {@link com.obdelio.xmledit.form.ImageViewportVP
 * ImageViewportVP}.
 */
public class ImageViewport implements GadgetFactory {

    /**
     * Returns null and creates nothing as soon as any even slot is not a type 2 value. The first
     * scan makes this check before any style is built.
     */
    public Gadget createGadget(StyledElementView view, int role, Style style,
            StyleValue[] valueList, StyledViewFactory viewFactory) {
        // First pass: do we need a custom style or not ?
        boolean needStyle = false;
        // Rounds down to an even count, so a trailing name without a value is ignored; for
        // example, 5 entries give length 4 and only two pairs are read.
        int length = (valueList.length / 2) * 2;

        for (int k = 0; k < length; k += 2) {
            StyleValue value = valueList[k];
            if (value.type != 2)
                return null;

            String id = value.string;
            if ("attribute".equals(id) || "source".equals(id)
                    || "data-type".equals(id) || "gzip".equals(id)
                    || "viewport-width".equals(id)
                    || "viewport-height".equals(id)
                    || "content-width".equals(id)
                    || "content-height".equals(id)
                    || "preserve-aspect-ratio".equals(id)
                    || "smooth".equals(id) || "horizontal-align".equals(id)
                    || "vertical-align".equals(id)
                    || "fallback-image".equals(id)) {
                // Property handled by the gadget itself.
            } else {
                // Other property
                needStyle = true;
            }
        }

        Element element = view.getElement();

        // The custom style is derived from the full value list plus the incoming style; if
        // FormUtil returns null, the incoming style is kept unchanged.
        if (needStyle) {
            Style rawStyle = FormUtil.valueListToStyle(viewFactory, valueList,
                    style, element);
            if (rawStyle != null) {
                style = viewFactory.shareStyle(rawStyle);
            }
        }

        // Created after the style is settled, so the gadget uses the same style that is later
        // passed to styleValueToSize and styleValueToImage.
        ImageViewportVP vp = createImageViewport(style, view, role);

        Name attribute = null;
        // One SizeInfo is reused for all four size properties; styleValueToSize overwrites both
        // fields on every call, including failed ones.
        SizeInfo sizeInfo = new SizeInfo();

        for (int k = 0; k < length; k += 2) {
            StyleValue value = valueList[k];
            if (value.type != 2)
                return null;

            String id = value.string;
            StyleValue v = valueList[k + 1];

            if ("attribute".equals(id)) {
                attribute = v.nameValue(element, viewFactory.getStyleSheet());
                if (attribute != null) {
                    vp.setEditedAttribute(attribute);
                }

            } else if ("source".equals(id)) {
                URL source = FormUtil.styleValueToURL(v, element);
                if (source != null) {
                    vp.setImageSource(source);
                }

            } else if ("data-type".equals(id)) {
                String s = v.stringValue(element);
                if (s != null) {
                    // Names are compared ignoring case and mapped to codes 1 to 4; an unrecognized
                    // name leaves the data type untouched, so the viewport infers it when
                    // rendering.
                    if ("anyURI".equalsIgnoreCase(s)) {
                        vp.setDataType(1);
                    } else if ("hexBinary".equalsIgnoreCase(s)) {
                        vp.setDataType(2);
                    } else if ("base64Binary".equalsIgnoreCase(s)) {
                        vp.setDataType(3);
                    } else if ("xml".equalsIgnoreCase(s)) {
                        vp.setDataType(4);
                    }
                }

            } else if ("gzip".equals(id)) {
                vp.setGzip(v.booleanValue(element, false));

            } else if ("viewport-width".equals(id)) {
                if (styleValueToSize(v, element, viewFactory, style, sizeInfo)) {
                    // Viewport sizes accept only sizeType 0 (pixels) and 1 (percentage), so
                    // scale-to-fit and max results are dropped here; the content sizes below
                    // accept every kind.
                    if (sizeInfo.sizeType <= 1) {
                        vp.setViewportWidth(sizeInfo.size, sizeInfo.sizeType);
                    }
                }

            } else if ("viewport-height".equals(id)) {
                if (styleValueToSize(v, element, viewFactory, style, sizeInfo)) {
                    if (sizeInfo.sizeType <= 1) {
                        vp.setViewportHeight(sizeInfo.size, sizeInfo.sizeType);
                    }
                }

            } else if ("content-width".equals(id)) {
                if (styleValueToSize(v, element, viewFactory, style, sizeInfo)) {
                    vp.setContentWidth(sizeInfo.size, sizeInfo.sizeType);
                }

            } else if ("content-height".equals(id)) {
                if (styleValueToSize(v, element, viewFactory, style, sizeInfo)) {
                    vp.setContentHeight(sizeInfo.size, sizeInfo.sizeType);
                }

            } else if ("preserve-aspect-ratio".equals(id)) {
                vp.setPreserveAspectRatio(v.booleanValue(element, false));

            } else if ("smooth".equals(id)) {
                vp.setSmooth(v.booleanValue(element, false));

            } else if ("horizontal-align".equals(id)) {
                String s = v.stringValue(element);
                // Unknown or null keywords leave alignment unchanged, since equals on the literal
                // tolerates a null s.
                if ("left".equals(s)) {
                    vp.setHAlign(1);
                } else if ("right".equals(s)) {
                    vp.setHAlign(4);
                } else if ("center".equals(s)) {
                    vp.setHAlign(2);
                }

            } else if ("vertical-align".equals(id)) {
                String s = v.stringValue(element);
                if ("top".equals(s)) {
                    vp.setVAlign(64);
                } else if ("bottom".equals(s)) {
                    vp.setVAlign(16);
                } else if ("middle".equals(s)) {
                    vp.setVAlign(32);
                }

            } else if ("fallback-image".equals(id)) {
                java.awt.Image image = FormUtil.styleValueToImage(v, element,
                        style);
                if (image != null) {
                    vp.setFallbackImage(image);
                }
            }
        }

        // The dependency pairs the element's qualified name with the edited attribute's qualified
        // name; nothing is registered when no attribute property resolved to a name.
        if (attribute != null) {
            viewFactory.addDependency(element.getNamespace(),
                    element.getLocalName(), attribute.getNamespace(),
                    attribute.getLocalPart());
        }

        return vp;
    }

    protected static final class SizeInfo {
        public double size;
        public int sizeType;

        public SizeInfo() {

        }
    }

    /**
     * Converts one size value into sizeInfo and reports success. Typed numbers and known keywords
     * are read directly; any other value is read as a string, trimmed, matched against a unit
     * suffix and parsed. Results become sizeType 0 with a length converted to pixels, 1 for a
     * percentage, 2 for scale-to-fit with size 0, or 3 for max. Failure or a non-positive size
     * sets size 0 and sizeType -1 and returns false.
     */
    protected static final boolean styleValueToSize(StyleValue value,
            Element element, StyledViewFactory viewFactory, Style style,
            SizeInfo sizeInfo) {
        // Unit codes are the StyleValue type codes; 2 stands for scale-to-fit.
        int unit = -1;
        double size = 0.0;

        switch (value.type) {
        // Type 0 is treated as a bare number in unit 5, the same code that the px suffix maps to.
        case 0:
            unit = 5;
            size = value.number;
            break;

        case 1:
        case 2:
            if ("scale-to-fit".equals(value.string)) {
                unit = 2;
                size = 1.0;
            }
            break;

        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 20:
            unit = value.type;
            size = value.number;
            break;

        case 21:
            // A type 21 value counts only when its string is max; otherwise unit stays -1 and the
            // call fails.
            if ("max".equals(value.string)) {
                unit = value.type;
                size = value.number;
            }
            break;

        default:
            String s = value.stringValue(element);
            if (s != null) {
                s = s.trim();
                int suffixLength;
                if ("scale-to-fit".equals(s)) {
                    unit = 2;
                    size = 1.0;
                    break;
                }
                // Example: "2.5cm" ends with cm, so unit becomes 7 and the last two characters are
                // cut, leaving 2.5 to parse.
                suffixLength = 2;
                if (s.endsWith("px")) {
                    unit = 5;

                } else if (s.endsWith("in")) {
                    unit = 6;

                } else if (s.endsWith("cm")) {
                    unit = 7;

                } else if (s.endsWith("mm")) {
                    unit = 8;

                } else if (s.endsWith("pt")) {
                    unit = 9;

                } else if (s.endsWith("pc")) {
                    unit = 10;

                } else if (s.endsWith("em")) {
                    unit = 11;

                } else if (s.endsWith("ex")) {
                    unit = 12;

                } else if (s.endsWith("%")) {
                    unit = 20;
                    suffixLength = 1;

                } else if (s.endsWith("max")) {
                    unit = 21;
                    suffixLength = 3;

                } else { // Assume px
                    // Text without a known suffix is parsed whole as pixels: "12" gives unit 5 and
                    // size 12, while "12qq" fails to parse and ends with unit -1.
                    unit = 5;
                    suffixLength = 0;
                }

                if (suffixLength > 0) {
                    s = s.substring(0, s.length() - suffixLength);
                }
                try {
                    size = Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    unit = -1;
                }
            }
        }

        // This tests also size < 0.
        if (unit == -1 || size <= 0.0) {
            // A zero size is rejected too, so "0px" or "-5%" returns false with sizeType -1.
            sizeInfo.size = 0.0;
            sizeInfo.sizeType = -1;

            return false;
        }

        switch (unit) {
        case 2:
            sizeInfo.size = 0.0;
            sizeInfo.sizeType = 2;
            break;

        case 20:
            sizeInfo.size = size;
            // Percentages keep their raw number: "50%" yields size 50, not 0.5, with sizeType 1.
            sizeInfo.sizeType = 1;
            break;

        case 21:
            sizeInfo.size = size;
            sizeInfo.sizeType = 3;
            break;

        default:
            // Every remaining unit, including em and ex from suffixes, is converted to pixels
            // through FormUtil using the view factory and style.
            sizeInfo.size = FormUtil.lengthToPixels(unit, size, viewFactory,
                    style);
            sizeInfo.sizeType = 0;
        }

        return true;
    }

    /**
     * Override point for subclasses that need a different viewport class; createGadget calls it
     * once, after the style is settled.
     */
    protected ImageViewportVP createImageViewport(Style style,
            StyledElementView view, int role) {
        return new ImageViewportVP(style, view, role);
    }
}
