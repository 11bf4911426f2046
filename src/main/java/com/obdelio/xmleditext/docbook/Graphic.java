/*
 * Builds the viewport gadget that shows the image of a DocBook graphic element. createGadget scans
 * the style value list and creates the viewport through createImageViewport. It then picks an
 * inline SVG or MathML child or the fileref URI as the image source, and maps the size, scale and
 * alignment attributes onto the viewport. parseGraphicSize turns one size attribute into pixels or
 * a percentage, writing into a SizeInfo that the caller reuses. For each element name not yet
 * seen, the factory is told to rebuild the view when a listed attribute changes, or, for DocBook,
 * when a child imagedata changes.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.form.ImageViewport;
import com.obdelio.xmledit.form.ImageViewportVP;
import com.obdelio.xmledit.form.ResourceType;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.lang.reflect.Constructor;

/**
 * Image viewport for DocBook graphic elements.
*/
public class Graphic extends ImageViewport
{
    /**
     * Holds the image URI; on a DocBook element its presence rules out the inline SVG or MathML
     * child, and it is the attribute the viewport edits in the URI case.
     */
    private static final Name FILEREF_ATTR = 
        Name.get(Namespace.NONE, "fileref");

    //--

    private static final Name WIDTH_ATTR = 
        Name.get(Namespace.NONE, "width");
    private static final Name DEPTH_ATTR = 
        Name.get(Namespace.NONE, "depth");

    /**
     * Setting either content size attribute disables all scale and scalefit handling in
     * createGadget.
     */
    private static final Name CONTENTWIDTH_ATTR = 
        Name.get(Namespace.NONE, "contentwidth");
    private static final Name CONTENTDEPTH_ATTR = 
        Name.get(Namespace.NONE, "contentdepth");
    
    private static final Name SCALE_ATTR = 
        Name.get(Namespace.NONE, "scale");

    /**
     * Only the trimmed value "1" turns scalefit on; when absent it counts as on if width or depth
     * is set.
     */
    private static final Name SCALEFIT_ATTR = 
        Name.get(Namespace.NONE, "scalefit");

    //--

    private static final Name ALIGN_ATTR = 
        Name.get(Namespace.NONE, "align");
    private static final Name VALIGN_ATTR = 
        Name.get(Namespace.NONE, "valign");

    /**
     * Attributes whose change makes the factory rebuild the view; FILEREF_ATTR must stay first
     * because createGadget tests ATTR_NAMES[0] to see whether the list was already registered.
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

    //--

    public Gadget createGadget(
	StyledElementView view, StyledElementViewPart.Role role,
	Style style, StyleValue[] values, StyledViewFactory factory)
    {
	boolean smooth = false;
	boolean hasStyle = false;
        // Values come as property/value pairs; n rounds down to an even count, so an unpaired
        // trailing entry is skipped, and only the property slots at even indices are read.
        int nproperties = values.length / 2;
        for (int i = 0, n = nproperties * 2; i < n; i += 2) {
            StyleValue property = values[i];
            if (property.type != StyleValue.Type.IDENTIFIER) {
                // A property that is not an identifier makes the whole gadget creation fail with
                // null.
                return null;
            } else if ("smooth".equals(property.string)) {
                smooth = true;
            } else {
                // Any identifier other than smooth means the list carries style properties that
                // must be converted.
                hasStyle = true;
            }
        }
        
        //--

        Element element = view.getElement();

	if (hasStyle) {
	    // Converts the value list on top of the given style; the shared result replaces style
	    // before the viewport is created, so the viewport and parseGraphicSize both use it.
	    Style s = FormUtil.valueListToStyle(
		factory, values, style, element);
	    if (s != null) {
		// Share it.
		style = factory.shareStyle(s);
	    }
	}
        
        ImageViewportVP vp = createImageViewport(style, view, role);

        //--

        Element sourceElement = null;        

	// Also used for the dependency registration at the end.
	Namespace namespace = element.getNamespace();
        if (namespace == Namespace.DOCBOOK) {
            // Without a @fileref attribute, image data may be an SVG or
            // MathML child element.

            if (!element.hasAttribute(FILEREF_ATTR)) {
                // Yields null when no SVG or MathML child exists, and then the fileref branch
                // below is taken.
                sourceElement = findSourceElement(element);
            }
        }
            
        // An inline child makes the viewport read XML from it; otherwise the viewport edits and
        // loads fileref as a URI, even when that attribute is absent.
        if (sourceElement != null) {
            vp.setSourceElement(sourceElement);
            vp.setResourceType(ResourceType.XML);
        } else {
            vp.setEditedAttribute(FILEREF_ATTR);
            vp.setResourceType(ResourceType.ANY_URI);
        }        

	if (smooth) {
	    vp.setSmooth(true);
	}
        
        String contentWidth = element.getAttribute(CONTENTWIDTH_ATTR);
        String contentDepth = element.getAttribute(CONTENTDEPTH_ATTR);
        
        String width = element.getAttribute(WIDTH_ATTR);
        String depth = element.getAttribute(DEPTH_ATTR);
        
        // Scratch holder filled by each parseGraphicSize call below.
        ImageViewport.SizeInfo info = new ImageViewport.SizeInfo();
        
        // scale and scalefit are looked at only when neither contentwidth nor contentdepth is set.
        // Either of those makes parseGraphicSize the only source of content size.
        if (contentWidth == null && contentDepth == null) {
	    String scale_ = element.getAttribute(SCALE_ATTR);
            if (scale_ != null) {
		scale_ = scale_.trim();
		// Example: scale="150%" becomes "150", parses to 150.0 and is applied as 150 percent to
		// both dimensions; text that fails to parse or a non-positive value leaves percent at or
		// below zero, and nothing is set.
		if (scale_.endsWith("%")) {
		    scale_ = scale_.substring(0, scale_.length()-1);
		}
		double percent = -1.0;
		try {
		    percent = Double.parseDouble(scale_);
		} catch (NumberFormatException ex) {
		}
		
		if (percent > 0.0) {
		    vp.setContentWidth(percent, SizeType.PERCENT);
		    vp.setContentHeight(percent, SizeType.PERCENT);
		}
	    } else {
		// scalefit is consulted only when scale is absent.
		boolean grow = false;

		String scalefit = element.getAttribute(SCALEFIT_ATTR);
		if (scalefit != null) {
		    // scalefit values: 0 = false, 1 = true
		    grow = "1".equals(scalefit.trim());
		} else if (width != null || depth != null) {
		    // Defaults to true.
		    grow = true;
		}

		// Example: width="5cm" with no scalefit makes grow true, so both content dimensions are
		// set to FIT.
		if (grow) {
		    vp.setContentWidth(0.0, SizeType.FIT);
		    vp.setContentHeight(0.0, SizeType.FIT);
		}
	    }
        } else {
            // info is reused across calls; parseGraphicSize overwrites both of its fields every time, so
            // nothing leaks from one attribute to the next.
            if (contentWidth != null && 
                parseGraphicSize(contentWidth, factory, style, info)) {
                // A value that fails to parse leaves that content dimension unset.
                vp.setContentWidth(info.size, info.sizeType);
            }

            if (contentDepth != null && 
                parseGraphicSize(contentDepth, factory, style, info)) {
                vp.setContentHeight(info.size, info.sizeType);
            }	    
        }
        
        // The viewport size comes from width and depth whichever content-size branch ran, and
        // depth maps to height.
        if (width != null && parseGraphicSize(width, factory, style, info)) {
            vp.setViewportWidth(info.size, info.sizeType);
        }
        
        if (depth != null && parseGraphicSize(depth, factory, style, info)) {
            vp.setViewportHeight(info.size, info.sizeType);
        }
                            
        //--

        String align = element.getAttribute(ALIGN_ATTR);
        // Values are trimmed and compared case-sensitively; any other value leaves the horizontal
        // alignment untouched.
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
        // Same matching as align; an unknown value leaves the vertical alignment untouched.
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
                            
        //--
        	
	if (!factory.hasDependency(element.getName(), ATTR_NAMES[0])) {
	    // The fileref dependency serves as a marker: once it is registered for this element name,
	    // the whole list is skipped, so registration happens once per name.
	    String localName = element.getLocalName();
                
	    for (int i = 0; i < ATTR_NAMES.length; ++i) {
		Name attrName = ATTR_NAMES[i];
		factory.addDependency(namespace, localName,
				      attrName.namespace, attrName.localPart);
	    }

            // imagedata children matter only for DocBook elements.
            if (namespace == Namespace.DOCBOOK) {
                // Also depend on child imagedata elements.
                factory.addDependencyOnChildren(Namespace.DOCBOOK, "imagedata");
            }
	}

	return vp;
    }
    
    /**
     * Try to find inlined image data: an SVG or a MathML child element,
     * ignoring other child nodes.
    */
    protected static final Element findSourceElement(Element element)
    {
        // Scans direct children only, in document order, returns the first match and passes over
        // non-element nodes.
        for (Node child = element.getFirstChild(); 
             child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element elem = (Element) child;
                Namespace namespace = elem.getNamespace();
                
                if (namespace == Namespace.SVG || 
                    namespace == Namespace.MATHML) {
                    return elem;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Parses a length such as "2.5in", "50%" or "120" into info and returns whether it is usable.
     * Unit suffixes match case-sensitively and are stripped; no known suffix means px. Example:
     * "2.5in" gives 2.5 in LENGTH_IN, turned into a PIXEL size through FormUtil.lengthToPixels,
     * while "50%" gives 50.0 PERCENT. Unparsable text, zero or a negative number sets info to 0.0
     * and NONE and returns false.
     */
    protected static final boolean parseGraphicSize(
        String size_, StyledViewFactory factory, Style style,
        ImageViewport.SizeInfo info)
    {
        size_ = size_.trim();

        StyleValue.Type unit = StyleValue.Type.UNSPECIFIED;
        int suffixLength = 2;
              
        if (size_.endsWith("px")) {
            unit = StyleValue.Type.LENGTH_PX;
        } else if (size_.endsWith("in")) {
            unit = StyleValue.Type.LENGTH_IN;
        } else if (size_.endsWith("cm")) {
            unit = StyleValue.Type.LENGTH_CM;
        } else if (size_.endsWith("mm")) {
            unit = StyleValue.Type.LENGTH_MM;
        } else if (size_.endsWith("pt")) {
            unit = StyleValue.Type.LENGTH_PT;
        } else if (size_.endsWith("pc")) {
            unit = StyleValue.Type.LENGTH_PC;
        } else if (size_.endsWith("em")) {
            unit = StyleValue.Type.LENGTH_EM;
        } else if (size_.endsWith("%")) {
            unit = StyleValue.Type.PERCENTAGE;
            suffixLength = 1;
        } else {
            // Assume px.
            unit = StyleValue.Type.LENGTH_PX;
            // Example: "abc" has no known suffix, so the whole text is parsed, the parse fails and
            // the unit becomes UNSPECIFIED.
            suffixLength = 0;
        }
        
        //--

        if (suffixLength > 0) {
            size_ = size_.substring(0, size_.length() - suffixLength);
        }

        double size = 0.0;
        try {
            size = Double.parseDouble(size_);
        } catch (NumberFormatException ex) {
            unit = StyleValue.Type.UNSPECIFIED;
        }

        // Non-numeric text, zero and negative sizes all end here, and so does a bare suffix such
        // as "px", which leaves an empty string to parse.
        if (unit == StyleValue.Type.UNSPECIFIED || size <= 0.0) {
            info.size = 0.0;
            info.sizeType = SizeType.NONE;

            return false;
        }
        
        if (unit == StyleValue.Type.PERCENTAGE) {
            info.size = size;
            info.sizeType = SizeType.PERCENT;
        } else {
            // Every length unit, em included, becomes pixels here; factory and style are handed
            // over for the conversion.
            info.size = FormUtil.lengthToPixels(unit, size, factory, style);
            info.sizeType = SizeType.PIXEL;
        }
            
	return true;
    }
    
    //--------------------------------------------------------------------------

    /**
     * Creates the viewport, using class
     * com.obdelio.xmleditapp.dndview.ImageViewportVP when it is available
     * and falling back to the base ImageViewportVP otherwise.
    */
    protected ImageViewportVP createImageViewport(
        Style style, StyledElementView view, StyledElementViewPart.Role role)
    {
        // The flag is cleared before the lookup, so the lookup runs only once across all instances
        // because both cache fields are static.
        if (initConstructor) {
            initConstructor = false;

            try { 
                // Looks for a constructor that takes the same three parameters as the base
                // ImageViewportVP constructor.
                constructor = Class.forName(
                    "com.obdelio.xmleditapp.dndview.ImageViewportVP").getConstructor(
                        new Class[] {
                            Style.class,
                            StyledElementView.class,
                            StyledElementViewPart.Role.class });
           } catch (Throwable t) {
                // If it fails once, always fail for the future instances.
            }
        }

        ImageViewportVP vp = null;

        if (constructor != null) {
            try {
                // A failure here is swallowed and only this call falls back to the base class; the
                // cached constructor is kept for later calls.
                vp = (ImageViewportVP) constructor.newInstance(
                    new Object[] {
                        style, 
                        view, 
                        role });
            } catch (Throwable t) {
            }
        }

        // Fallback.
        if (vp == null) {
            vp = new ImageViewportVP(style, view, role);
        }

        return vp;
    }
    
    // Cache of reflection constructor + reflection information about the
    // latter.
    private static boolean initConstructor = true;
    /**
     * Stays null when the class or its constructor could not be found, and every call then builds
     * the base class.
     */
    private static Constructor constructor = null;    
}
