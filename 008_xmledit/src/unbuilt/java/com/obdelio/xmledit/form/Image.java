/*
 * Builds an ImageViewportVP for an element from up to five positional style values: the source,
 * width, height, a smoothing keyword and a fallback image. The switch falls through from the
 * highest count present, so five values apply every setting, while one value sets only the source.
 * The viewport always edits URL data, and createImageViewport lets subclasses supply the viewport.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.net.URL;

public class Image implements GadgetFactory
{
    public Image()
    {
    }

    public Gadget createGadget(StyledElementView styledView,
        int position, Style style, StyleValue[] params,
        StyledViewFactory factory)
    {
        ImageViewportVP vp = createImageViewport(
            style, styledView, position);
        vp.setDataType(ImageDataTypes.DATA_TYPE_ANY_URI);

        Element element = styledView.getElement();

        // Use as many values as are stored into params.

        switch (params.length) {
        case 5:
            // The fifth value names a fallback image, given as an icon keyword or a URL, and it is
            // set only when it resolves to an image.
            java.awt.Image image = FormUtil.styleValueToImage(
                params[4], element, style);
            if (image != null) {
                vp.setFallbackImage(image);
            }

            // Fall through.
        case 4:
            String smooth = params[3].stringValue(element);
            // Only the exact string smooth turns on smoothing; any other value keeps the default.
            if ("smooth".equals(smooth)) {
                vp.setSmooth(true);
            }
            // Fall through.
        case 3:
            // Value "auto" results in FormUtil.styleValueToPixels()
            // returning 0, which is fine.

            // Negative sizes are passed as their opposite with mode 3,
            // positive sizes as fixed sizes in pixels (mode 0).

            int h = FormUtil.styleValueToPixels(
                params[2], element, factory, style, 0);
            // For example, -50 sets a height of 50 in mode 3, and 50 sets it in mode 0. Zero,
            // which includes an unparsable value because the default is 0, leaves the height
            // unset.
            if (h < 0) {
                vp.setContentHeight(-h, 3);
            } else if (h > 0) {
                vp.setContentHeight(h, 0);
            }
            // Fall through.
        case 2:
            int w = FormUtil.styleValueToPixels(
                params[1], element, factory, style, 0);
            if (w < 0) {
                vp.setContentWidth(-w, 3);
            } else if (w > 0) {
                vp.setContentWidth(w, 0);
            }

            // Fall through.
        case 1:
            StyleValue src = params[0];
            // attr(name), type 23, makes the viewport edit that attribute. Any other value is
            // resolved against the element's location, and a bad URL sets no source.
            if (src.type == 23) {
                // attr(name)
                vp.setEditedAttribute(src.name);
            } else {
                URL url = FormUtil.styleValueToURL(src, element);
                if (url != null) {
                    vp.setImageSource(url);
                }
            }
            break;

        default:
            // Empty list of values, ignore.
            break;
        }

        // With no parameters, the viewport is returned with only its data type set.
        return vp;
    }

    /**
     * A hook that lets subclasses supply a different viewport class.
     */
    protected ImageViewportVP createImageViewport(Style style,
        StyledElementView styledView, int position)
    {
        return new ImageViewportVP(style, styledView, position);
    }
}
