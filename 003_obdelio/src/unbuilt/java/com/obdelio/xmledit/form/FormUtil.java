/*
 * Static helpers that turn stylesheet values and schema data types into what form controls need: a
 * resource kind, a nested style, text baselines, list items, URLs, images and pixel lengths. For
 * lengths, styleValueToPixels first reduces a value to a unit and a number, then lengthToPixels
 * converts that pair using the factory's screen resolution or the style's font metrics. Image and
 * URL helpers resolve relative strings against the element's base URL. Malformed or unusable input
 * gives null, -1 or the caller's default instead of an exception.
 */
package com.obdelio.xmledit.form;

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
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;
import com.obdelio.xmledit.styledview.ViewParameters;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.FontMetrics;
import java.net.MalformedURLException;
import java.net.URL;

public final class FormUtil {
    /**
     * Maps the schema data type of the attribute, or of the element when attributeName is null, to
     * a ResourceType. Only anyURI, base64Binary and hexBinary types map to specific kinds, and any
     * other known type gives UNSPECIFIED. XML is chosen only when no data type is found and no
     * attribute name was given.
     */
    public static ResourceType getResourceType(Element element, 
					       Name attributeName) {
	ResourceType resourceType = ResourceType.UNSPECIFIED;
	DataType dataType = 
	    DocumentTypeUtil.getDataType(element, attributeName);

	if (dataType != null) {
	    if (dataType instanceof AnyURIType) {
		resourceType = ResourceType.ANY_URI;
	    } else if (dataType instanceof Base64BinaryType) {
		resourceType = ResourceType.BASE64_BINARY;
	    } else if (dataType instanceof HexBinaryType) {
		resourceType = ResourceType.HEX_BINARY;
	    }
	} else {
	    if (attributeName == null) {
		resourceType = ResourceType.XML;
	    }
	}

	return resourceType;
    }

    /**
     * Returns null for a list of zero or one values, or when valueListToStyleSpec yields no spec.
     * Otherwise the result starts as a copy of parentStyle and is filled in by factory.specToStyle
     * with the INLINE keyword. parentStyle must therefore be non-null whenever value has two or
     * more entries.
     */
    public static Style valueListToStyle(StyledViewFactory factory, 
					 StyleValue[] value, Style parentStyle, 
					 Element element) {
	if (value.length <= 1) {
	    return null;
	}

	StyleSpec spec = StyledViewFactoryUtil.valueListToStyleSpec(value, 0);
	if (spec == null) {
	    return null;
	}

	Style style = parentStyle.copy();
	ViewParameters vp = new ViewParameters();
	factory.specToStyle(spec, parentStyle, StyleValue.Keyword.INLINE, 
			    element, style, vp);
	return style;
    }

    /**
     * Centres one line of the style's font vertically in vp.height and returns the baseline's y
     * offset. For example, height 20, ascent 12 and descent 4 give (20-16)/2+12 = 14. Returns -1
     * when the box is shorter than ascent plus descent.
     */
    public static int getBaseLine(ValueEditorVP vp) {
	FontMetrics fm = vp.getFontMetrics(vp.getStyle().font);
	int ascent = fm.getAscent();
	int height = ascent + fm.getDescent();

	if (vp.height < height) {
	    return -1;
	}

	return (vp.height - height)/2 + ascent;
    }

    /**
     * Splits vp.height into lineCount equal slices and centres the font in one slice; lastLine
     * moves the baseline down to the last slice. For example, height 60, 3 lines, ascent 12 and
     * descent 4 give lineHeight 20 and baseline 14, or 14+2*20 = 54 for the last line. Integer
     * division drops leftover pixels.
     */
    public static int getBaseLine(ValueEditorVP vp, int lineCount, 
				  boolean lastLine) {
	if (lineCount <= 0) {
	    return -1;
	}

	FontMetrics fm = vp.getFontMetrics(vp.getStyle().font);
	int ascent = fm.getAscent();
	int height = ascent + fm.getDescent();

	int lineHeight = vp.height / lineCount; 
	if (lineHeight < height) {
	    return -1;
	}

	int baseLine = (lineHeight - height)/2 + ascent;
	if (lastLine) {
	    baseLine += (lineCount - 1)*lineHeight;
	}

	return baseLine;
    }

    /**
     * Reads "labels" and "values" pairs, falling back to the enumeration of the schema type.
     * Returns null when there are no values or when a parameter name is not an identifier.
     */
    public static ListItem[] parametersToItems(StyleValue[] parameter, 
					       Style style, 
					       StyledViewFactory factory, 
                                               Element element,
					       Name attributeName) {
	String[] labels = null;
	String[] values = null;

	// Rounds down to an even count so parameter[i + 1] stays in range; an odd trailing entry is
	// ignored.
	int count = (parameter.length/2)*2;

	for (int i = 0; i < count; i += 2) { 
	    StyleValue sv = parameter[i];
	    // A null name is skipped, but a name of any other non-identifier type abandons the whole
	    // parse.
	    if (sv == null) {
		continue;
	    }
	    if (sv.type != StyleValue.Type.IDENTIFIER) {
		return null;
	    }
	    String id = sv.string;

	    // Each list is a newline-separated string; a repeated name overwrites the earlier list.
	    if ("labels".equals(id)) {
		labels = parseList(parameter[i + 1], element);
	    } else if ("values".equals(id)) {
		values = parseList(parameter[i + 1], element);
	    }
	}

	// Without explicit values, uses the enumerated values of the schema type; for a list type, the
	// enumeration of its item type is used. Each value is formatted in the context of the element.
	if (values == null) {
	    DataType dataType = 
		DocumentTypeUtil.getDataType(element, attributeName);
	    if (dataType != null) {
		if (dataType instanceof ListDataType) {
		    dataType = ((ListDataType) dataType).getItemDataType();
		}

		Data[] enumeratedValue = dataType.getEnumeratedValues();
		if (enumeratedValue != null) {
		    int n = enumeratedValue.length;
		    values = new String[n];
		    for (int i = 0; i < n; ++i) {
			values[i] = enumeratedValue[i].formatData(element);
		    }
		}
	    }
	}

	// Labels are used only when there is exactly one label per value; otherwise each item is built
	// from its value alone.
	if (values != null && values.length != 0) {
	    int n = values.length;

	    ListItem[] items = new ListItem[n];

	    // Too strict?
	    if (labels != null && labels.length != n) { 
		labels = null;
	    }

	    if (labels != null) {
		for (int i = 0; i < n; ++i) {
		    items[i] = new ListItem(labels[i], values[i]);
		}
	    } else {
		for (int i = 0; i < n; ++i) {
		    items[i] = new ListItem(values[i]);
		}
	    }

	    return items;
	}

	return null;
    }

    /**
     * Returns null when the value gives no string; sv itself must be non-null.
     */
    private static final String[] parseList(StyleValue sv, Element element) {
	String s = sv.stringValue(element);
	return (s != null) ? StringUtil.split(s, '\n') : null;
    }

    /**
     * A URI value is parsed as an absolute URL with no base. Any other value is turned into a
     * string and resolved against the element's base URL. A malformed URL leaves the result null.
     */
    public static URL styleValueToURL(StyleValue sv, Element element) {
	URL url = null;

	switch (sv.type) {
	case URI:
	    try {
		url = new URL(sv.string); 
	    } catch (MalformedURLException e) {
	    }
	    break;
	default:
	    {
		String s = sv.stringValue(element); 
		if (s != null) {
		    URL base = (element == null) ? null : element.getBaseURL();

		    try {
			url = new URL(base, s);
		    } catch (MalformedURLException e) {
		    }
		}
	    }
	    break;
	}

	return url;
    }

    /**
     * A URI value is fetched, and an icon(...) function is drawn by iconToImage. The disc, circle
     * and square keywords give built-in icons in style.color. Any other value is read as a string
     * and resolved against the element's base URL.
     */
    public static java.awt.Image styleValueToImage(StyleValue sv, 
						   Element element,
						   Style style) {
	java.awt.Image image = null;
	URL url = null;

	switch (sv.type) {
	case URI:
	    try {
		url = new URL(sv.string); 
	    } catch (MalformedURLException e) {
	    }
	    break;
	case FUNCTION:
	    if ("icon".equals(sv.string)) {
		image = iconToImage(sv.list, style);
	    }
	    break;
	default:
	    switch (sv.keyword) {
	    case DISC:
		image = Icon.get(Icon.Id.DISC, style.color, null);
		break;
	    case CIRCLE:
		image = Icon.get(Icon.Id.CIRCLE, style.color, null);
		break;
	    case SQUARE:
		image = Icon.get(Icon.Id.SQUARE, style.color, null);
		break;
	    default:
		{
		    String s = sv.stringValue(element); 
		    if (s != null) {
			URL base = (element == null) ? null : element.getBaseURL();

			try {
			    url = new URL(base, s);
			} catch (MalformedURLException e) {
			}
		    }
		}
		break;
	    }
	    break;
	}

	// Only the URL paths reach this fetch; any fetch failure yields null.
	if (image == null && url != null) {
	    try {
		image = StyledViewFactoryUtil.fetchImage(url);
	    } catch (Exception ex) {
		image = null; 
	    }
	}

	return image;
    }

    /**
     * Parameters are id, foreground and background; the cases fall through so that each length
     * also reads the earlier entries. A fourth entry is ignored, and a list longer than four, or
     * an empty one, leaves id null and returns null. A third entry that is not a colour falls back
     * to style.backgroundColor, while fewer than three entries leave the background null.
     */
    private static java.awt.Image iconToImage(StyleValue[] parameter, 
					      Style style) {
	String id = null;
	Color fg = null;
	Color bg = null;

	switch (parameter.length) {
	case 4:
	case 3:
	    bg = parameter[2].colorValue();
	    if (bg == null) {
		bg = style.backgroundColor;
	    }
	case 2:
	    fg = parameter[1].colorValue();
	case 1:
	    id = parameter[0].stringValue(); 
	default:
	    break;
	}

	if (id == null) {
	    return null;
	}

	if (fg == null) {
	    fg = style.color;
	}

	return Icon.get(id, fg, bg);
    }

    /**
     * Typed lengths are used as they are, and a bare NUMBER counts as pixels. Any other value is
     * read as a trimmed string whose two-letter suffix picks the unit, so "2.5em" gives 2.5 in
     * LENGTH_EM and "7" gives 7 pixels. A null string or an unparsable number returns
     * defaultPixels.
     */
    public static int styleValueToPixels(StyleValue sv, Element context,
					 StyledViewFactory factory, 
					 Style style, int defaultPixels) {
	StyleValue.Type unit = StyleValue.Type.UNSPECIFIED;
	double number = 0.0;

	switch (sv.type) {
	case LENGTH_PX:
	case LENGTH_IN:
	case LENGTH_CM:
	case LENGTH_MM:
	case LENGTH_PT:
	case LENGTH_PC:
	case LENGTH_EM:
	case LENGTH_EX:
	    unit = sv.type;
	    number = sv.number;
	    break;
	case NUMBER:
	    unit = StyleValue.Type.LENGTH_PX;
	    number = sv.number;
	    break;
	default:
	    {
		// Every recognised unit suffix is two characters long.
		int suffixLength = 2;

		String s = sv.stringValue(context);
		if (s != null) {
		    s = s.trim();

		    if (s.endsWith("px")) {
			unit = StyleValue.Type.LENGTH_PX;
		    } else if (s.endsWith("in")) {
			unit = StyleValue.Type.LENGTH_IN;
		    } else if (s.endsWith("cm")) {
			unit = StyleValue.Type.LENGTH_CM;
		    } else if (s.endsWith("mm")) {
			unit = StyleValue.Type.LENGTH_MM;
		    } else if (s.endsWith("pt")) {
			unit = StyleValue.Type.LENGTH_PT;
		    } else if (s.endsWith("pc")) {
			unit = StyleValue.Type.LENGTH_PC;
		    } else if (s.endsWith("em")) {
			unit = StyleValue.Type.LENGTH_EM;
		    } else if (s.endsWith("ex")) {
			unit = StyleValue.Type.LENGTH_EX;
		    } else {
			unit = StyleValue.Type.LENGTH_PX;
			suffixLength = 0;
		    }

		    if (suffixLength > 0) {
			s = s.substring(0, s.length() - suffixLength);
		    }

		    try {
			number = Double.parseDouble(s);
		    } catch (NumberFormatException e) {
			unit = StyleValue.Type.UNSPECIFIED;
		    }
		}
	    }
	    break;
	}

	if (unit == StyleValue.Type.UNSPECIFIED) {
	    return defaultPixels;
	} else {
	    return lengthToPixels(unit, number, factory, style);
	}
    }

    /**
     * Absolute units use factory.getScreenResolution() as pixels per inch: 2.54 cm, 25.4 mm, 72 pt
     * or 6 pc make one inch, so 12pt at 96 gives 16 pixels. An em is ascent plus descent of the
     * style's font, and an ex is half the ascent. Any other unit is taken as pixels, and the
     * result is rounded with Math.rint.
     */
    public static int lengthToPixels(StyleValue.Type unit, double number, 
				     StyledViewFactory factory, Style style) {
	double pixels;

	switch (unit) {
	case LENGTH_IN:
	    pixels = number*factory.getScreenResolution();
	    break;
	case LENGTH_CM:
	    pixels = number/2.54*factory.getScreenResolution();
	    break;
	case LENGTH_MM:
	    pixels = number/25.4*factory.getScreenResolution();
	    break;
	case LENGTH_PT:
	    pixels = number/72.0*factory.getScreenResolution();
	    break;
	case LENGTH_PC:
	    pixels = number/6.0*factory.getScreenResolution();
	    break;
	case LENGTH_EM:
	    {
		FontMetrics fm = 
		    factory.getDocumentView().getFontMetrics(style.font);
		pixels = number*(fm.getAscent() + fm.getDescent());
	    }
	    break;
	case LENGTH_EX:
	    {
		FontMetrics fm = 
		    factory.getDocumentView().getFontMetrics(style.font);
		pixels = number*fm.getAscent()/2.0;
	    }
	    break;
	case LENGTH_PX:
	default:
	    pixels = number;
	    break;
	}

	return (int) Math.rint(pixels);
    }
}
