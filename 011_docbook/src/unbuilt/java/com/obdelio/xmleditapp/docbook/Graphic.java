/*
 * Builds an image viewport gadget for a graphic element, with fileref as the edited attribute.
 * createGadget first reads the style value list, then sets the content size, viewport size and
 * alignment from the element's attributes. parseSize turns each length attribute into an absolute
 * pixel size or a relative size. Finally it registers the element's dependency on every attribute
 * it reads with the factory.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.form.ImageViewport;
import com.obdelio.xmledit.form.ImageViewportVP;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmleditapp.dndview.DnDImageViewport;

public class Graphic extends DnDImageViewport
{
    private static final Name FILEREF_ATTR =
	Name.get(Namespace.NONE, "fileref");
    private static final Name WIDTH_ATTR =
	Name.get(Namespace.NONE, "width");
    private static final Name DEPTH_ATTR =
	Name.get(Namespace.NONE, "depth");
    private static final Name CONTENTWIDTH_ATTR =
	Name.get(Namespace.NONE, "contentwidth");
    private static final Name CONTENTDEPTH_ATTR =
	Name.get(Namespace.NONE, "contentdepth");
    private static final Name SCALE_ATTR =
	Name.get(Namespace.NONE, "scale");
    private static final Name SCALEFIT_ATTR =
	Name.get(Namespace.NONE, "scalefit");
    private static final Name ALIGN_ATTR =
	Name.get(Namespace.NONE, "align");
    private static final Name VALIGN_ATTR =
	Name.get(Namespace.NONE, "valign");
    
    /**
     * Lists every attribute createGadget reads; its first entry, fileref, is the probe for whether
     * the dependencies were already registered.
     */
    private static final Name[] ATTR_NAMES = {
	FILEREF_ATTR,
	WIDTH_ATTR,
	DEPTH_ATTR,
	CONTENTWIDTH_ATTR,
	CONTENTDEPTH_ATTR,
	SCALE_ATTR,
	SCALEFIT_ATTR,
	ALIGN_ATTR,
	VALIGN_ATTR
    };

    // -----------------------------------------------------------------------
    // Gadget.
    // -----------------------------------------------------------------------

    public Gadget createGadget(
	StyledElementView ev, int geom,
	Style style, StyleValue[] valueList,
	StyledViewFactory factory)
    {
	boolean delayed = false;
	boolean smooth = false;

	int i;

	// Only even indexes are examined, so with a length of 5, i takes 0 and 2. Any value whose type
	// is not 2 returns null, "smooth" turns on smoothing, and any other string marks the list for
	// conversion into a derived style.
	for (i = 0; i + 2 <= valueList.length; i += 2) {
	    StyleValue value = valueList[i];

	    if (value.type != 2) {
		return null; // Let Style do it.
	    } else if ("smooth".equals(value.string)) {
		smooth = true;
	    } else {
		delayed = true;
	    }
	}

	Element element = ev.getElement();
	// The derived style is shared through the factory; if the conversion yields null, the original
	// style is kept.
	if (delayed) {
	    Style style2 =
		FormUtil.valueListToStyle(factory, valueList, style, element);
	    if (style2 != null) {
		style = factory.shareStyle(style2);
	    }
	}

	ImageViewportVP vp = createImageViewport(style, ev, geom);

	vp.setEditedAttribute(FILEREF_ATTR);
	vp.setDataType(1);

	if (smooth) {
	    vp.setSmooth(true);
	}

	String contentWidth = element.getAttribute(CONTENTWIDTH_ATTR);
	String contentDepth = element.getAttribute(CONTENTDEPTH_ATTR);
	String viewportWidth = element.getAttribute(WIDTH_ATTR);
	String viewportDepth = element.getAttribute(DEPTH_ATTR);

	ImageViewport.SizeInfo size = new ImageViewport.SizeInfo();

	// Precedence: contentwidth or contentdepth wins, scale is read only when both are absent, and
	// scalefit only when scale is also absent. Each dimension is set only if parseSize accepts it.
	if (contentWidth != null || contentDepth != null) {
	    if (contentWidth != null) {
		if (parseSize(contentWidth, factory, style, size)) {
		    vp.setContentWidth(size.size, size.sizeType);
		}
	    }
	    if (contentDepth != null) {
		if (parseSize(contentDepth, factory, style, size)) {
		    vp.setContentHeight(size.size, size.sizeType);
		}
	    }
	} else {
	    String scale = element.getAttribute(SCALE_ATTR);
	    if (scale != null) {
		// A trailing percent is stripped, so "150%" becomes 150.0, which is applied as a relative
		// size to both width and height; an unparsable or non-positive value leaves the content
		// size unset.
		scale = scale.trim();
		if (scale.endsWith("%")) {
		    scale = scale.substring(0, scale.length()-1);
		}

		double number = -1;

		try {
		    number = Double.parseDouble(scale);
		} catch (NumberFormatException e) {
		}

		if (number > 0) {
		    // Relative size.
		    vp.setContentWidth(number, 1);
		    vp.setContentHeight(number, 1);
		}
	    } else {
		boolean scalefit = false;

		// An explicit scalefit is true only for "1" after trimming. Without the attribute, fitting
		// is implied whenever width or depth is given.
		String attrValue = element.getAttribute(SCALEFIT_ATTR);
		if (attrValue != null) {
		    scalefit = "1".equals(attrValue.trim());
		} else {
		    if (viewportWidth != null || viewportDepth != null) {
			// scalefit="1" is the default when viewportWidth or
			// viewportDepth is used.
			scalefit = true;
		    }
		}

		if (scalefit) {
		    // Fit to viewport.
		    vp.setContentWidth(0, 2);
		    vp.setContentHeight(0, 2);
		}
	    }
	}

	// Viewport sizes are applied whichever content branch ran; the shared SizeInfo is overwritten
	// by each parseSize call.
	if (viewportWidth != null) {
	    if (parseSize(viewportWidth, factory, style, size)) {
		vp.setViewportWidth(size.size, size.sizeType);
	    }
	}
	if (viewportDepth != null) {
	    if (parseSize(viewportDepth, factory, style, size)) {
		vp.setViewportHeight(size.size, size.sizeType);
	    }
	}

	// Values other than the three recognised ones leave the alignment untouched; the valign values
	// are handled the same way.
	String align = element.getAttribute(ALIGN_ATTR);
	if (align != null) {
	    align = align.trim();
	    if ("left".equals(align)) {
		vp.setHAlign(1);
	    } else if ("center".equals(align)) {
		vp.setHAlign(2);
	    } else if ("right".equals(align)) {
		vp.setHAlign(4);
	    }
	}

	String valign = element.getAttribute(VALIGN_ATTR);
	if (valign != null) {
	    valign = valign.trim();
	    if ("top".equals(valign)) {
		vp.setVAlign(64);
	    } else if ("middle".equals(valign)) {
		vp.setVAlign(32);
	    } else if ("bottom".equals(valign)) {
		vp.setVAlign(16);
	    }
	}
			
	// Registration happens once per element name: if fileref is not yet a dependency, all nine
	// attributes are added under the element's namespace and local name.
	if (!factory.hasDependency(element.getName(), ATTR_NAMES[0])) {
	    Namespace ns = element.getNamespace();
	    String lname = element.getLocalName();
	    
	    for (i = 0; i < ATTR_NAMES.length; ++i) {
		Name attrName = ATTR_NAMES[i];
		
		factory.addDependency(ns, lname,
		    attrName.getNamespace(), attrName.getLocalPart());
	    }
	}

	return vp;
    }
    
    // -----------------------------------------------------------------------
    
    protected static final boolean parseSize(
	String text, StyledViewFactory factory, Style style,
	ImageViewport.SizeInfo result)
    {
	// Trims the text and picks the unit from a case-sensitive suffix, then strips it and parses
	// the rest. For example, "2.5cm" gives type 7 and 2.5, which is converted to pixels as an
	// absolute size, while "50%" gives a relative size of 50. "2CM" has no recognised suffix and
	// fails to parse.
	int type = -1;
	int hardUnitSuffixLength;
	
	text = text.trim();

	// Length unit codes passed to FormUtil.lengthToPixels;
	// 20 stands for a percentage.
	if (text.endsWith("px")) {
	    type = 5;
	    hardUnitSuffixLength = 2;
	} else if (text.endsWith("in")) {
	    type = 6;
	    hardUnitSuffixLength = 2;
	} else if (text.endsWith("cm")) {
	    type = 7;
	    hardUnitSuffixLength = 2;
	} else if (text.endsWith("mm")) {
	    type = 8;
	    hardUnitSuffixLength = 2;
	} else if (text.endsWith("pt")) {
	    type = 9;
	    hardUnitSuffixLength = 2;
	} else if (text.endsWith("pc")) {
	    type = 10;
	    hardUnitSuffixLength = 2;
	} else if (text.endsWith("em")) {
	    type = 11;
	    hardUnitSuffixLength = 2;
	} else if (text.endsWith("%")) {
	    type = 20;
	    hardUnitSuffixLength = 1;
	} else {
	    // A bare number counts as pixels, so "120" still goes through lengthToPixels with type 5.
	    type = 5; // No unit: pixels.
	    hardUnitSuffixLength = 0;
	}

	if (hardUnitSuffixLength > 0) {
	    text = text.substring(0, text.length()-hardUnitSuffixLength);
	}

	double number = 0;

	try {
	    number = Double.parseDouble(text);
	} catch (NumberFormatException e) {
	    type = -1;
	}

	// Both a parse error and a zero or negative number reset the result to size 0, type -1, and
	// return false; callers apply the result only on true.
	if (type == -1 || number <= 0) {
	    result.size = 0;
	    result.sizeType = -1;

	    return false;
	}
	
	if (type == 20) {
	    result.size = number;
	    result.sizeType = 1; // Relative.
	} else {
	    result.size = FormUtil.lengthToPixels(type, number, factory, style);
	    result.sizeType = 0; // Absolute.
	}

	return true;
    }
}
