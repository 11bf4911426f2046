/*
 * Gadget factory for image views. It creates an ImageViewportVP that edits a URI resource and
 * configures it from up to five positional parameters: source, width, height, a smooth flag and a
 * fallback image. The switch enters at the parameter count and falls through to case 1, so every
 * supplied parameter is applied. With no parameters or more than five, only the resource type is
 * set here.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.net.URL;

/** 
 * <em>image</em> document-specific factory.
 */
public class Image implements GadgetFactory {
    public Gadget createGadget(
        StyledElementView elementView, StyledElementViewPart.Role role,
        Style style, StyleValue[] parameters, StyledViewFactory factory)
    {
	ImageViewportVP vp =
            createImageViewport(style, elementView, role);
        vp.setResourceType(ResourceType.ANY_URI);

        Element context = elementView.getElement();
        
	switch (parameters.length) {
	case 5:
            java.awt.Image image = 
	        FormUtil.styleValueToImage(parameters[4], context, style);

	    if (image != null) {
		vp.setFallbackImage(image);
	    }
	    // Fall through ...
	case 4:
	    if ("smooth".equals(parameters[3].stringValue(context))) {
		vp.setSmooth(true);
	    }

	    // Get ready for the next case.
	case 3:
	    // Despite its name, w holds the height here. A negative length sets a maximum, so -200
	    // gives 200 with SizeType.MAX; zero or an unparsable length leaves the size unset.
	    int w = FormUtil.styleValueToPixels(
		parameters[2], context, factory, style, 0);

	    if (w < 0) {
		vp.setContentHeight(-w, SizeType.MAX);
	    } else if (w > 0) {
		vp.setContentHeight(w, SizeType.PIXEL);
	    }
	    
	    // Get ready for the next case.
	case 2:
	    w = FormUtil.styleValueToPixels(
		parameters[1], context, factory, style, 0);

	    if (w < 0) {
		vp.setContentWidth(-w, SizeType.MAX);
	    } else if (w > 0) {
		vp.setContentWidth(w, SizeType.PIXEL);
	    }
	    
	    // Get ready for the next case.
	case 1:
	    StyleValue value = parameters[0];

            // An attribute reference makes the viewport edit that attribute. Otherwise the value
            // is read as a source URL, which is skipped when it cannot be built.
            if (value.type == StyleValue.Type.ATTRIBUTE) {
		vp.setEditedAttribute(value.name);
	    } else {
		URL sourceURL = FormUtil.styleValueToURL(value, context);

		if (sourceURL != null) {
		    vp.setSourceURL(sourceURL);
		}
	    }
	    break;
	}

        return vp;
    }

    /**
     * Protected hook so that subclasses can supply their own viewport type.
     */
    protected ImageViewportVP createImageViewport(
	Style style, StyledElementView elementView,
	StyledElementViewPart.Role role)
    {
	return new ImageViewportVP(style, elementView, role);
    }
}
