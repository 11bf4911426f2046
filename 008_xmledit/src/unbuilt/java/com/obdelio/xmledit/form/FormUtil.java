package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.ListDataType;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;
import com.obdelio.xmledit.styledview.ViewParameters;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.FontMetrics;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utilities for implementing the form builtin gadgets.
 */
public class FormUtil
{
    /**
     * Converts a list of Style values to a Style.
     *
     * @param factory StyledViewFactory to be used.
     * @param styleValues Style values.
     * @param initialValue Style to use as initial values.
     * @param element Related Element (may be null).
     * @return A (new) Style, or null if no properties specified.
     */
    public static final Style valueListToStyle(
        StyledViewFactory factory, StyleValue[] styleValues, Style initialValue, Element element)
    {
        // A list of zero or one value holds no properties, only the style object name.
        if (styleValues.length <= 1) {
            // One element only: it is the style object name.
            return null;
        }

        StyleSpec styleSpec =
            StyledViewFactoryUtil.valueListToStyleSpec(styleValues, 0);
        if (styleSpec == null) {
            return null;
        }

        // The copy is filled by specToStyle, so initialValue itself is never modified.
        Style style = initialValue.copy();
        factory.specToStyle(styleSpec, initialValue, element, style,
            new ViewParameters());

        return style;
    }

    /**
     * Computes the vertical position of the base line for VP's font.
     *
     * @param vp VP.
     * @return The required base line, or -1 if VP's height is too small
     * for VP's font.
     */
    public static final int getBaseLine(ValueEditorVP vp)
    {
        FontMetrics fm = vp.getFontMetrics(vp.getStyle().font);

        int ascent = fm.getAscent();
        // Text height is ascent plus descent; leading is left out so the text is centred tightly.
        int height = ascent + fm.getDescent();

        if (vp.height < height) {
            return -1;
        }

        // Centres the text box vertically; e.g. height 20, ascent 12, descent 4 gives (20-16)/2+12
        // = 14.
        return (vp.height - height)/2 + ascent;
    }

    /**
     * Computes the vertical position of the base line of the last (or first)
     * line when multiple lines are present.
     *
     * @param vp VP.
     * @param lineCount Number of lines.
     * @param lastLine If true, compute position of the base line of the last
     * line, otherwise compute the position of the base line of the first line.
     * @return Required base line, or -1 if lineCount is not positive or if
     * VP's height divided by lineCount is too small for VP's font.
     */
    public static final int getBaseLine(ValueEditorVP vp, int lineCount,
        boolean lastLine)
    {
        if (lineCount <= 0) {
            return -1;
        }

        FontMetrics fm = vp.getFontMetrics(vp.getStyle().font);

        int ascent = fm.getAscent();
        int height = ascent + fm.getDescent();

        // Integer division drops the remainder; e.g. height 50 over 3 lines gives rows of 16 and
        // leaves 2 pixels unused at the bottom.
        int rowHeight = vp.height/lineCount;

        if (rowHeight < height) {
            return -1;
        }

        int baseLine = (rowHeight - height)/2 + ascent;
        if (lastLine) {
            // E.g. rowHeight 16, first baseline 14, 3 lines: last baseline is 14+2*16 = 46.
            baseLine += (lineCount - 1)*rowHeight;
        }

        return baseLine;
    }

    /**
     * Converts a list of parameters to a array of items.
     *
     * @param params Parameters.
     * @param style Current Style.
     * @param factory StyledViewFactory to be used.
     * @param element Related Element (may be null).
     * @param defaultAttribute Default attribute name (may be null).
     * @return An array of items, or null if not enough info
     * about items.
     */
    public static final ListItem[] parametersToItems(StyleValue[] params,
        Style style, StyledViewFactory factory, Element element,
        Name defaultAttribute)
    {
        String names[] = null;
        String values[] = null;

        int length = (params.length/2)*2; // length, should be, even.

        // First look at parameters labels and values.

        for (int i = 0; i < length; i += 2) {
            StyleValue param = params[i];
            // Null names are skipped, whereas a name of any type other than 2 rejects the whole
            // list.
            if (param == null) {
                continue;
            }
            if (param.type != 2) {
                return null;
            }

            String name = param.string;
            StyleValue value = params[i + 1];

            if ("labels".equals(name)) {
                names = parseList(value, element);
            } else if ("values".equals(name)) {
                values = parseList(value, element);
            }
        }

        // With no explicit "values", the enumerated values of the attribute's data type are used;
        // for a list type, the item type's enumeration is used.
        if (values == null) {
            DataType dataType = DocumentTypeUtil.getDataType(
                element, defaultAttribute);
            if (dataType != null) {
                if (dataType instanceof ListDataType) {
                    ListDataType listType = (ListDataType) dataType;
                    dataType = listType.getItemDataType();
                }

                Data[] data = dataType.getEnumeratedValues();
                if (data != null) {
                    values = new String[data.length];
                    for (int i = 0; i < data.length; ++i) {
                        values[i] = data[i].formatData(element);
                    }
                }
            }
        }

        if (values == null || values.length == 0) {
            return null;
        } else {
            ListItem[] items = new ListItem[values.length];
            // Labels whose count differs from the value count are discarded, and the values are
            // then shown as their own labels.
            if (names != null && names.length != values.length) {
                names = null;
            }

            if (names != null) {
                for (int i = 0; i < values.length; ++i) {
                    items[i] = new ListItem(names[i], values[i]);
                }
            } else {
                for (int i = 0; i < values.length; ++i) {
                    items[i] = new ListItem(values[i]);
                }
            }

            return items;
        }
    }

    private static final String[] parseList(StyleValue value, Element element)
    {
        String strings = value.stringValue(element);
        // Items are newline-separated inside a single string.
        return strings != null ? StringUtil.split(strings, '\n') : null;
    }

    /**
     * Converts a StyleValue to an URL.
     *
     * @param value Style value of the following form:
     *
     * <pre>
     * <b>string</b>
     * <b>uri</b>(<b>string</b>)
     * <b>url</b>(<b>string</b>)
     * attr(<b>name</b>)
     * </pre>
     *
     * @param element Element to which value applies to.
     * @return URL, or null on error.
     */
    public static final URL styleValueToURL(StyleValue value, Element element)
    {
        URL url = null;

        switch (value.type) {
        case 22:
            // uri(string), url(string)
            try {
                // uri()/url() strings must be absolute, since they are resolved without a base.
                url = new URL(value.string);
            } catch (MalformedURLException ignored) {
            }
            break;

        default:
            // string
            // attr(name)
            String string = value.stringValue(element);
            if (string != null) {
                // Relative strings are resolved against the element's location; with no element
                // the string must be absolute.
                URL base = element == null ? null : element.getLocation();
                try {
                    url = new URL(base, string);
                } catch (MalformedURLException ignored) {
                }
            }
            break;
        }

        return url;
    }

    /**
     * Converts a StyleValue to an Image.
     *
     * @param value Style value of the following form:
     *
     * <pre>
     * <b>string</b>
     * <b>uri</b>(<b>string</b>)
     * <b>url</b>(<b>string</b>)
     * attr(<b>name</b>)
     * success
     * failure
     * warning
     * icon(name)
     * </pre>
     *
     * @param element Element to which value applies to.
     * @param style Current style.
     * @return An Image, or null on error.
     */
    public static final java.awt.Image styleValueToImage(StyleValue value,
        Element element, Style style)
    {
        java.awt.Image image = null;
        URL url = null;

        switch (value.type) {
        case 22:
            // uri(string), url(string)
            try {
                url = new URL(value.string);
            } catch (MalformedURLException ignored) {
            }
            break;

        default:
            // string
            // attr(name)
            String string = value.stringValue(element);
            if (string != null) {
                URL base = element == null ? null : element.getLocation();
                try {
                    url = new URL(base, string);
                } catch (MalformedURLException ignored) {
                }
            }
            break;

        // The built-in icons take their colours from the current style.
        case 95: // success
            image = Icon.get(1, style.color, style.backgroundColor);
            break;

        case 96: // failure
            image = Icon.get(2, style.color, style.backgroundColor);
            break;

        case 97: // warning
            image = Icon.get(3, style.color, style.backgroundColor);
            break;

        case 28: // icon(name)
            // Only a one-argument icon() is accepted; anything else gives no image.
            if ("icon".equals(value.string) && value.list.length == 1) {
                String iconName = value.list[0].stringValue(element);
                if (iconName != null) {
                    image = Icon.get(iconName, style.color, style.backgroundColor);
                }
            }
            break;
        }

        // URL fetching only runs when no built-in icon was produced; any fetch failure leaves the
        // result null.
        if (image == null && url != null) {
            // Not an icon: fetch the image from its URL.

            try {
                image = StyledViewFactoryUtil.fetchImage(url);
            } catch (Exception ignored) {}
        }

        return image;
    }

    /**
     * Converts to a value to pixels.
     *
     * @param value Style value of one of the following forms:
     *
     * <pre>
     * <b>number</b>
     * <b>length</b>
     * <b>string</b>     Converted to a length if possible.
     * attr(<b>name</b>) Converted to a length if possible.
     * <b>expr</b>      Converted to a length if possible.
     * </pre>
     *
     * @param element Element to which value applies to.
     * @param factory StyledViewFactory to be used.
     * @param style Current style.
     * @param defaultPixels Default value (in pixels) to return
     * if value did not contain a length.
     * @return Length expressed in pixels.
     */
    public static final int styleValueToPixels(StyleValue value,
        Element element, StyledViewFactory factory, Style style, int defaultPixels)
    {
        int type = -1;
        double number = 0;

        switch (value.type) {
        case 0: // number, taken as pixels
            // A bare number counts as pixels.
            type = 5;
            number = value.number;
            break;

        case 5:  // px
        case 6:  // in
        case 7:  // cm
        case 8:  // mm
        case 9:  // pt
        case 10: // pc
        case 11: // em
        case 12: // ex
            type = value.type;
            number = value.number;
            break;

        default:
            // string
            // attr(name)
            // expr
            String string = value.stringValue(element);
            if (string != null) {
                string = string.trim();

                // Length of the unit suffix removed before parsing; 0 means no suffix, and the
                // number is read as pixels.
                int length = 2;
                if (string.endsWith("px")) {
                    type = 5;
                } else if (string.endsWith("in")) {
                    type = 6;
                } else if (string.endsWith("cm")) {
                    type = 7;
                } else if (string.endsWith("mm")) {
                    type = 8;
                } else if (string.endsWith("pt")) {
                    type = 9;
                } else if (string.endsWith("pc")) {
                    type = 10;
                } else if (string.endsWith("em")) {
                    type = 11;
                } else if (string.endsWith("ex")) {
                    type = 12;
                } else {
                    type = 5;
                    length = 0;
                }

                if (length > 0) {
                    string = string.substring(0, string.length() - length);
                }

                try {
                    number = Double.parseDouble(string);
                } catch (NumberFormatException ignored) {
                    // An unparsable number, e.g. "auto", falls back to defaultPixels.
                    type = -1;
                }
            }
            break;
        }

        if (type == -1) {
            return defaultPixels;
        } else {
            return lengthToPixels(type, number, factory, style);
        }
    }

    public static final int lengthToPixels(int type, double length,
        StyledViewFactory factory, Style style)
    {
        double coord;

        switch (type) {
        // Type 5 and any unknown type are taken as pixels.
        default: // px
            coord = length;
            break;

        case 6: // in
            coord = length * factory.getScreenResolution();
            break;

        case 7: // cm
            coord = length / 2.54 * factory.getScreenResolution();
            break;

        case 8: // mm
            coord = length / 25.4 * factory.getScreenResolution();
            break;

        case 9: // pt
            // E.g. 12pt at 96 dpi gives 12/72*96 = 16 px.
            coord = length / 72 * factory.getScreenResolution();
            break;

        case 10: // pc
            coord = length / 6 * factory.getScreenResolution();
            break;

        case 11: { // em
            FontMetrics fm =
                factory.getDocumentView().getFontMetrics(style.font);
            coord = length * fm.getHeight();
            break;
        }

        case 12: { // ex
            // Assume x-height = ascent/2.

            FontMetrics fm =
                factory.getDocumentView().getFontMetrics(style.font);
            coord = length * fm.getAscent()/2.0;
            break;
        }
        }

        // Rounds half to even; e.g. 2.5 gives 2.
        return (int) Math.rint(coord);
    }
}
