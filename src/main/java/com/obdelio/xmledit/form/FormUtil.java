/*
 * Static helpers shared by the form gadgets. They map an edited property's datatype to a resource
 * type and place text baselines inside a value editor. They also turn style parameter lists into
 * style overrides, list items, URLs, images and pixel lengths. The converters call one another:
 * styleValueToImage uses iconToImage for icon() functions, and styleValueToPixels hands any unit
 * it recognizes to lengthToPixels. Failures come back as null, -1 or a caller-supplied default
 * rather than as exceptions.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ListDataType;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;
import com.obdelio.xmledit.styledview.ViewParameters;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.net.MalformedURLException;
import java.net.URL;

/** 
 * @exclude Used internally.
 */
public final class FormUtil {
    /**
     * Recognizes three datatypes: anyURI, base64Binary and hexBinary; any other datatype gives
     * UNSPECIFIED. With no datatype, a null property means the whole resource is edited and gives
     * XML, while a named property without a datatype stays UNSPECIFIED.
     */
    public static ResourceType getResourceType(Element context, Name property) {
        ResourceType type = ResourceType.UNSPECIFIED;
            
        DataType t = DocumentTypeUtil.getDataType(context, property);
        
        if (t != null) {
            if (t instanceof AnyURIType) {
                type =  ResourceType.ANY_URI;
            } else if (t instanceof Base64BinaryType) {
                type =  ResourceType.BASE64_BINARY;
            } else if (t instanceof HexBinaryType) {
                type =  ResourceType.HEX_BINARY;
            }
        } else {
            // If not in a datatype then we're editing an entire resource. 
            
            if (property == null) {
                type = ResourceType.XML;
            }
        }
        
        return type;
    }
    
    /**
     * Turns a value list into a copy of style with the listed declarations applied as inline
     * style. It returns null when there are one or fewer values or when no spec can be built, so
     * callers keep the original style. Any view parameters the factory extracts are discarded.
     */
    public static Style valueListToStyle(
        StyledViewFactory factory,
        StyleValue[] valueList, Style style,
        Element context)
    {
        if (valueList.length <= 1) {
	    // Nothing to override in our case.
	    
	    return null;
        }

	StyleSpec spec =
	    StyledViewFactoryUtil.valueListToStyleSpec(valueList, 0);
	
        if (spec == null) {
            return null;
        }

        Style out = style.copy();
        ViewParameters unused = new ViewParameters();

        factory.specToStyle(
	    spec, style, StyleValue.Keyword.INLINE, context, out, unused);
	
        return out;
    }
    
    /*------------------------------------------------------------*/
    
    public static int getBaseLine(ValueEditorVP vp) {
        Font font = vp.getStyle().fontSpec.font;
        FontMetrics fm = vp.getFontMetrics(font);
        
        int h1 = fm.getAscent();
        int h2 = h1 + fm.getDescent();
        int h = vp.height;
        
        if (h < h2) {
            return -1;
        }
        
        // Centers one line of text vertically. With height 30, ascent 12 and descent 4, the spare
        // 14 pixels split 7 above, so the baseline is at 19; a height smaller than ascent plus
        // descent gave -1 above.
        int remainder = (h - h2)/2;
        
        return remainder + h1;
    }
    
    /** Returns the baseline of the first of {@code lineCount} lines, 
        or of the last one if {@code lastLine} is true. 
        Returns -1 if the lines do not fit. */
    
    public static int getBaseLine(ValueEditorVP vp, int lineCount, 
                                  boolean lastLine) {
        if (lineCount <= 0) {
            return -1;
        }
        
        Font font = vp.getStyle().fontSpec.font;
        FontMetrics fm = vp.getFontMetrics(font);
        
        int h1 = fm.getAscent();
        int h2 = h1 + fm.getDescent();
        // Each line gets an equal integer share of the height and the remainder is ignored. With
        // height 61, 3 lines, ascent 12 and descent 4, each share is 20, the first baseline is 12
        // + (20 - 16)/2 = 14, and the last is 14 + 2*20 = 54.
        int h3 = vp.height/lineCount;
        
        if (h3 < h2) {
            return -1;
        }
        
        int b = h1 + (h3 - h2)/2;
        
        return lastLine ? (b + (lineCount - 1)*h3) : b;
    }

    /*------------------------------------------------------------*/
    
    public static ListItem[] parametersToItems(
	StyleValue[] parameters, Style style,
        StyledViewFactory factory, Element context,
	Name property)
    {
        String[] labels = null;
        String[] values = null;

        // Reads name/value pairs and drops an odd trailing entry. Null names are skipped, but a
        // non-identifier name makes the whole result null. A later labels or values pair replaces
        // an earlier one.
        int n = (parameters.length/2)*2;
        
        for (int i = 0; i < n; i += 2) {
	    StyleValue name = parameters[i];
            if (name == null) {
                continue;
            }
            
	    if (name.type != StyleValue.Type.IDENTIFIER) {
		return null;
	    }
            
	    String prop = name.string;
	    StyleValue value = parameters[i + 1];
	    
	    if ("labels".equals(prop)) {
                labels = parseList(value, context);
	    } else if ("values".equals(prop)) {
                values = parseList(value, context);
	    }
        }
        
        // If "values" parameter was not specified, try to recover 
	// legal item values from document type info.
        
        if (values == null) {
            DataType dataType = DocumentTypeUtil.getDataType(context, property);
        
            if (dataType != null) {
                // For a list datatype the enumeration is taken from its item type.
                if (dataType instanceof ListDataType) {
                    dataType = ((ListDataType)dataType).getItemDataType();
                }
                
                Data[] enClass = dataType.getEnumeratedValues();
                if (enClass != null) {
                    // OK, values are now in enClass[]. Convert them to strings.
                    
                    values = new String[enClass.length];
                    for (int i = 0; i < enClass.length; ++i) {
                        values[i] = enClass[i].formatData(context);
                    }
                }
            }
        }
        
        if (values == null || values.length == 0) {
            return null;
        }
        
        ListItem[] valueItems = new ListItem[values.length];
        
        // Labels are used only when their count matches the values, so values a and b with the
        // single label A give two items shown by their values.
        if (labels != null && labels.length != values.length) {
            labels = null;
        }
        
        if (labels != null) {
            for (int j = 0; j < values.length; ++j) {
                valueItems[j] = new ListItem(labels[j], values[j]);
            }
        } else {
            for (int j = 0; j < values.length; ++j) {
                valueItems[j] = new ListItem(values[j]);
            }
        }
        
        return valueItems;
    }
    
    /**
     * Splits the value's string on newlines, giving one entry per line; returns null when the
     * value has no string form.
     */
    private static final String[] parseList(StyleValue value, Element context) {
	String string = value.stringValue(context);

	if (string != null) {
	    return StringUtil.split(string, '\n');
	} 

        return null;
    }
    
    /*------------------------------------------------------------*/
    
    public static URL styleValueToURL(StyleValue value, Element context) {
        // A URI value is parsed alone, so it must be absolute. Any other value is taken as text
        // and resolved against the context's base URL, or parsed alone when context is null.
        // Malformed input yields null.
        URL url = null;
        
        switch (value.type) {
        case URI:
            try {
                url = new URL(value.string);
            } catch (MalformedURLException ex) {
            }
            break;
        default:
	    {
		String string = value.stringValue(context);

		if (string != null) {
		    URL baseURL = (context == null) ? null : context.getBaseURL();

		    try {
			url = new URL(baseURL, string);
		    } catch (MalformedURLException ex) {
		    }
		}
	    }
            break;
        }
        
        return url;
    }
    
    public static java.awt.Image styleValueToImage(
        StyleValue value, Element context, Style style)
    {
        // Picks an image source by value type. An icon() function or the disc, circle and square
        // keywords give stock images tinted with the style's colors, and any other function gives
        // null. Everything else is turned into a URL as in styleValueToURL. The URL is loaded only
        // when no image was made yet, and any loading exception leaves the result null.
        java.awt.Image image = null;
        URL url = null;
        
        switch (value.type) {
        case URI:
            try {
                url = new URL(value.string);
            } catch (MalformedURLException ex) {
            }
            break;
        case FUNCTION:
            if ("icon".equals(value.string)) {
                image = iconToImage(value.list, style);
            }
            break;
        default:
            switch (value.keyword) {
	    case DISC:
		image = StockImage.get("disc", style.color, 
		    style.backgroundColor
		    );
		break;
	    case CIRCLE:
		image = StockImage.get("circle", style.color, 
		    style.backgroundColor
		    );
		break;
	    case SQUARE:
		image = StockImage.get("filled-square", style.color, 
		    style.backgroundColor
		    );
		break;
	    default:
		{
		    String string = value.stringValue(context);

		    if (string != null) {
			URL baseURL = (context == null) ? null : context.getBaseURL();

			try {
			    url = new URL(baseURL, string);
			} catch (MalformedURLException ex) {
			}
		    }
		}
		break;
            }
            break;
        }
        
        if (image == null && url != null) {
            try {
                image = ImageResource.get(url);
            } catch (Exception ex) {
            }
        }

        return image;
    }
    
    private static java.awt.Image iconToImage(
        StyleValue args[], Style style)
    {
        String iconName = null;
        Color fgColor = null, bgColor = null;

        // Arguments are positional: name, then foreground, then background. The cases fall
        // through, so three arguments set all of them. With no arguments or more than three
        // nothing is read and the result is null. Missing colors come from the style.
        switch (args.length) {
        case 3:
            bgColor = args[2].colorValue();
            // Fall through ...
        case 2:
            fgColor = args[1].colorValue();
            // Fall through ...
        case 1:
            iconName = args[0].stringValue();
            break;
        }

        if (iconName == null) {
            return null;
        }

        if (fgColor == null) {
            fgColor = style.color;
        }
        
        if (bgColor == null) {
            bgColor = style.backgroundColor;
        }
        
        return StockImage.get(iconName, fgColor, bgColor);
    }
    
    public static int styleValueToPixels(
        StyleValue value, Element context,
        StyledViewFactory factory, Style style, 
        int defaultValue)
    {
        // UNSPECIFIED doubles as the failure marker: it stays set when the value has no string and
        // is restored when parsing fails, and in both cases defaultValue is returned.
        StyleValue.Type unit = StyleValue.Type.UNSPECIFIED;
        double number = 0.0;
        
        switch (value.type) {
        case LENGTH_PX:
        case LENGTH_IN: case LENGTH_CM:
        case LENGTH_MM: case LENGTH_PT:
        case LENGTH_PC: case LENGTH_EM:
        case LENGTH_EX:
            unit = value.type; 
            number = value.number;
            break;
        case NUMBER:
            // No unit means "px".
            
            unit = StyleValue.Type.LENGTH_PX;
            number = value.number;
            break;
        default:
	    {
		String string = value.stringValue(context);

		if (string != null) {
		    string = string.trim();

		    // A two-letter unit suffix is stripped before parsing: 2.5cm becomes 2.5 in LENGTH_CM,
		    // 12 with no suffix is read as 12 pixels, and abc fails parsing and yields
		    // defaultValue.
		    int l = 2;

		    if (string.endsWith("px")) {
			unit = StyleValue.Type.LENGTH_PX;
		    } else if (string.endsWith("in")) {
			unit = StyleValue.Type.LENGTH_IN;
		    } else if (string.endsWith("cm")) {
			unit = StyleValue.Type.LENGTH_CM;
		    } else if (string.endsWith("mm")) {
			unit = StyleValue.Type.LENGTH_MM;
		    } else if (string.endsWith("pt")) {
			unit = StyleValue.Type.LENGTH_PT;
		    } else if (string.endsWith("pc")) {
			unit = StyleValue.Type.LENGTH_PC;
		    } else if (string.endsWith("em")) {
			unit = StyleValue.Type.LENGTH_EM;
		    } else if (string.endsWith("ex")) {
			unit = StyleValue.Type.LENGTH_EX;
		    } else {
			// No unit means "px".

			unit = StyleValue.Type.LENGTH_PX;
			l = 0;
		    }

		    if (l > 0) {
			string = string.substring(0, string.length() - l);
		    }

		    try {
			number = Double.parseDouble(string);
		    } catch (NumberFormatException ex) {
			unit = StyleValue.Type.UNSPECIFIED;
		    }
		}
	    }
            break;
        }
        
        return (unit == StyleValue.Type.UNSPECIFIED) ? defaultValue :
            lengthToPixels(unit, number, factory, style);
    }
    
    public static int lengthToPixels(
	StyleValue.Type type, double number,
        StyledViewFactory factory, Style style)
    {
        // Pixels and unrecognized units pass through unchanged. Physical units scale by the CSS
        // resolution: if it were 96, then 1in gives 96, 2.54cm gives 96 and 12pt gives 12/72*96 =
        // 16. Em uses the font's line height and ex uses half its ascent, both measured through
        // the document view.
        double v = number;
        
        switch (type) {
        case LENGTH_IN:
            v = number*FontSpec.getCSSResolution();
            break;
        case LENGTH_CM:
            v = number/2.54*FontSpec.getCSSResolution();
            break;
        case LENGTH_MM:
            v = number/25.4*FontSpec.getCSSResolution();
            break;
        case LENGTH_PT:
            v = number/72.0*FontSpec.getCSSResolution();
            break;
        case LENGTH_PC:
            v = number/6.0*FontSpec.getCSSResolution();
            break;
        case LENGTH_EM:
            FontMetrics fm = 
                factory.getDocumentView().getFontMetrics(style.fontSpec.font);
            v = number*fm.getHeight();
            break;
        case LENGTH_EX:
            fm = factory.getDocumentView().getFontMetrics(style.fontSpec.font);
            // The x-height is approximated as half the ascent.
            v = number*fm.getAscent()/2.0;
            break;
            
        default:
        }
        
        // Math.rint rounds halves to the even neighbour, so 2.5 gives 2 and 3.5 gives 4.
        return (int) Math.rint(v);
    }
}
