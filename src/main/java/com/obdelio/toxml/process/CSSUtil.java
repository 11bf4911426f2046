/*
 * Converts CSS property values into numbers in points and colors into a normalized form, and tests
 * whether a font family appears in a font family list. fontSize, lineHeight and verticalAlign read
 * a style-namespace attribute from an element and pass its text to the matching parse method.
 * Relative values are resolved against other elements' values: em, ex, % and larger/smaller font
 * sizes use the parent's font size, line heights use the element's own font size, and
 * vertical-align percentages use the element's line height. Lengths with explicit units all end in
 * lengthToPt. Any value that cannot be parsed or resolved yields NaN (or null for colors) rather
 * than an exception.
 */
package com.obdelio.toxml.process;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssparser.FormatUtil;
import com.obdelio.xmledit.cssparser.ParseUtil;

import java.util.StringTokenizer;

public final class CSSUtil
{
    /**
     * Only static members; the class is never instantiated.
     */
    private CSSUtil()
    {
    }

    /* ------------------------------------------------------------------------
     * Font size
     * ------------------------------------------------------------------------
     */

    public static double fontSize(Element element)
    {
        // NaN when the element is null or has no font-size attribute; this NaN is what stops the
        // climb up the ancestors in parseFontSize.
        double result = Double.NaN;

        if (element != null) {
            String value = element.getAttribute(FONT_SIZE_ATTR);

            if (value != null) {
                result = parseFontSize(value, element);
            }
        }

        return result;
    }

    public static double parseFontSize(String value, Element element)
    {
        double result = Double.NaN;
    
        // Lowercased so that "2EM" or "Larger" match the suffix and keyword tests below.
        value = value.trim().toLowerCase();

        // Relative sizes need the parent's computed size. When no ancestor resolves to a number,
        // the result stays NaN. Absolute lengths and unitless numbers fall through to parseLength
        // at the end, so "10" is read as pixels and gives 7.5pt.
        if (value.endsWith("em")
            || value.endsWith("ex")
            || value.endsWith("%")) {
            // fontSize on the parent may recurse again through parseFontSize, walking up the
            // ancestors until an absolute value or a missing attribute is found.
            double fontSize = fontSize(getParentElement(element));

            if (!Double.isNaN(fontSize)) {
                String num;

                if (value.endsWith("em")) {
                    num = value.substring(0, value.length() - 2);
                    
                    try {
                        // "2em" with a parent of 10pt gives 20pt.
                        result = Double.parseDouble(num) * fontSize; 
                    } catch (NumberFormatException e) {
                        // Ignore
                    }

                } else if (value.endsWith("ex")) {
                    num = value.substring(0, value.length() - 2);
                    
                    try {
                        // An ex is taken as half the parent size: "2ex" with a 12pt parent gives
                        // 12pt.
                        result = Double.parseDouble(num) * (fontSize/2); 
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                } else if (value.endsWith("%")) {
                    num = value.substring(0, value.length() - 1);
                    
                    try {
                        // "150%" with a 10pt parent gives 15pt.
                        result = (Double.parseDouble(num)/100) * fontSize; 
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                }
            }

        } else if ("larger".equals(value)) {
            double fontSize = fontSize(getParentElement(element));

            if (!Double.isNaN(fontSize)) {
                // With a 10pt parent, "larger" gives 12pt and "smaller" gives about 8.33pt.
                result = fontSize * FONT_SIZE_SCALE;
            }
        } else if ("smaller".equals(value)) {
            double fontSize = fontSize(getParentElement(element));

            if (!Double.isNaN(fontSize)) {
                result = fontSize / FONT_SIZE_SCALE;
            }
        } else if ("medium".equals(value)) {
            // Each keyword step multiplies or divides the 12pt medium size by 1.2: large is 14.4,
            // x-large 17.28, small 10.
            result = MEDIUM_FONT_SIZE;
        } else if ("large".equals(value)) {
            result = MEDIUM_FONT_SIZE * 1.2;
        } else if ("x-large".equals(value)) {
            result = MEDIUM_FONT_SIZE * 1.2 * 1.2;
        } else if ("xx-large".equals(value)) {
            result = MEDIUM_FONT_SIZE * 1.2 * 1.2 * 1.2;
        } else if ("small".equals(value)) {
            result = MEDIUM_FONT_SIZE / 1.2;
        } else if ("x-small".equals(value)) {
            result = MEDIUM_FONT_SIZE / (1.2 * 1.2);
        } else if ("xx-small".equals(value)) {
            result = MEDIUM_FONT_SIZE / (1.2 * 1.2 * 1.2);
        } else {
            // See parseLength.
            result = parseLength(value, element);
        }

        return result;
    }

    private static Element getParentElement(Element element)
    {
        // Null-safe so that a root element's parent lookup ends in NaN instead of failing.
        return (element == null) ? null : element.getParentElement();
    }

    /* ------------------------------------------------------------------------
     * Line height
     * ------------------------------------------------------------------------
     */

    public static double lineHeight(Element element)
    {
        // Like fontSize, this gives NaN for a null element or a missing line-height attribute.
        double result = Double.NaN;

        if (element != null) {
            String value = element.getAttribute(LINE_HEIGHT_ATTR);

            if (value != null) {
                result = parseLineHeight(value, element);
            }
        }

        return result;
    }
    
    public static double parseLineHeight(String value, Element element)
    {
        double result = Double.NaN;
        
        value = value.trim().toLowerCase();
        
        // Explicit units go through parseLength, where em and ex scale by this element's own font
        // size, not its parent's.
        if (value.endsWith("pt")
            || value.endsWith("in")
            || value.endsWith("cm")
            || value.endsWith("mm")
            || value.endsWith("pc")
            || value.endsWith("px")
            || value.endsWith("em")
            || value.endsWith("ex")) {
            // See parseLength.
            result = parseLength(value, element);
            
        } else {
            // A percentage or bare number is a multiple of the element's own font size, so without
            // a resolvable font size the result stays NaN.
            double fontSize = fontSize(element);

            if (!Double.isNaN(fontSize)) {
                if (value.endsWith("%")) {
                    String num = value.substring(0, value.length() - 1);
                    
                    try {
                        // "150%" with a 12pt font size gives 18pt.
                        result = (Double.parseDouble(num)/100) * fontSize; 
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                    
                } else {
                    try {
                        // A unitless "1.5" with a 12pt font gives 18pt; keywords such as "normal"
                        // fail to parse and leave NaN.
                        result = Double.parseDouble(value) * fontSize; 
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                }
            }
        }
        
        return result;
    }
    
    /* ------------------------------------------------------------------------
     * Vertical align
     * ------------------------------------------------------------------------
     */
    
    public static double verticalAlign(Element element)
    {
        // NaN for a null element or a missing vertical-align attribute.
        double result = Double.NaN;

        if (element != null) {
            String value = element.getAttribute(VERTICAL_ALIGN_ATTR);

            if (value != null) {
                result = parseVerticalAlign(value, element);
            }
        }

        return result;
    }


    public static double parseVerticalAlign(String value, Element element)
    {
        double result = Double.NaN;
        
        value = value.trim().toLowerCase();
        
        // Only lengths and percentages give a number; keywords such as "baseline" or "middle"
        // leave NaN.
        if (value.endsWith("pt")
            || value.endsWith("in")
            || value.endsWith("cm")
            || value.endsWith("mm")
            || value.endsWith("pc")
            || value.endsWith("px")
            || value.endsWith("em")
            || value.endsWith("ex")) {
            // See parseLength.
            result = parseLength(value, element);

        } else if (value.endsWith("%")) {
            // A percentage is taken of the element's line height: "50%" with an 18pt line height
            // gives 9pt.
            double lineHeight = lineHeight(element);

            if (!Double.isNaN(lineHeight)) {
                String num = value.substring(0, value.length() - 1);

                try {
                    result = (Double.parseDouble(num)/100) * lineHeight; 
                } catch (NumberFormatException e) {
                    // Ignore
                }
            }   
        }
        
        return result;
    }
    
    /* ------------------------------------------------------------------------
     * Length
     * ------------------------------------------------------------------------
     */

    private enum LengthUnit {
        PT, IN, CM, MM, PC, PX, EM, EX
    };

    public static double parseLength(String value, Element element)
    {
        LengthUnit unit;

        // The suffix is stripped and recorded as a unit, so "2.54cm" reaches lengthToPt as "2.54"
        // with CM.
        value = value.trim().toLowerCase();

        if (value.endsWith("pt")) {
            value = value.substring(0, value.length() - 2);
            unit = LengthUnit.PT;

        } else if (value.endsWith("in")) {
            value = value.substring(0, value.length() - 2);
            unit = LengthUnit.IN;

        } else if (value.endsWith("cm")) {
            value = value.substring(0, value.length() - 2);
            unit = LengthUnit.CM;

        } else if (value.endsWith("mm")) {
            value = value.substring(0, value.length() - 2);
            unit = LengthUnit.MM;

        } else if (value.endsWith("pc")) {
            value = value.substring(0, value.length() - 2);
            unit = LengthUnit.PC;

        } else if (value.endsWith("px")) {
            value = value.substring(0, value.length() - 2);
            unit = LengthUnit.PX;

        } else if (value.endsWith("em")) {
            value = value.substring(0, value.length() - 2);
            unit = LengthUnit.EM;

        } else if (value.endsWith("ex")) {
            value = value.substring(0, value.length() - 2);
            unit = LengthUnit.EX;

        } else {
            // No unit: the number is taken to be in pixels.
            unit = LengthUnit.PX;
        }

        return lengthToPt(value, unit, element);
    }

    private static double lengthToPt(String value, LengthUnit unit,
                                     Element element)
    {
        // Stays NaN when the number does not parse, for example "abc" or an empty string left
        // after stripping a suffix.
        double result = Double.NaN;

        try {
            result = Double.parseDouble(value); 
            
            switch(unit) {
            case IN:
                // 72 points per inch: "1in" gives 72.
                result *= 72;
                break;
            case CM:
                // "2.54cm" gives 72; millimetres below use 25.4 the same way.
                result = (result / 2.54) * 72;
                break;
            case MM:
                result = (result / 25.4) * 72;
                break;
            case PC:
                // 12 points per pica: "2pc" gives 24.
                result *= 12;
                break;
            // Pixels, including unitless numbers, are scaled by 0.75: "16px" gives 12pt.
            case PX:
                // Preferable method for converting px to pt:
                //
                // H_pt = H_px * 90 / 120
                result *= 0.75;
                break;
            case EM:
                {
                    // Scaled by this element's own font size; when that is NaN the bare number is
                    // returned unscaled.
                    double fontSize = fontSize(element);
                    if (!Double.isNaN(fontSize)) {
                        result *= fontSize;
                    }
                }
                break;
            case EX:
                {
                    double fontSize = fontSize(element);
                    if (!Double.isNaN(fontSize)) {
                        // Half the element's font size per ex: "2ex" at 12pt gives 12pt.
                        result *= fontSize/2;
                    }
                }
                break;
            }
        } catch (NumberFormatException e) {
            // Ignore.
        }

        return result;
    }

    /* ------------------------------------------------------------------------
     * Color
     * ------------------------------------------------------------------------
     */

    public static String parseColor(String s)
    {
        // Returns null for null, blank or unrecognized input; otherwise the three channels are
        // passed to FormatUtil.toHexColor.
        if (s == null) {
            return null;
        }

        s = s.trim().toLowerCase();

        int len = s.length();
        if (len == 0) {
            return null;
        }

        int[] rgb = null;

        if (s.startsWith("#")) {
            // Hex notation is converted to channels entirely by ParseUtil.
            rgb = ParseUtil.lexemeToHexColor(s);

        } else if (s.startsWith("rgb(")) {
            // Little hack (not completely compliant with CSS2 ...).
            if (len == 5 || s.charAt(len - 1) != ')') {
                // Reached for "rgb()" (length 5) or for text that does not end with ')'.
                return null;
            }

            // Commas and whitespace both separate, so "rgb(255, 0,0)" and "rgb(255 0 0)" each give
            // three tokens.
            StringTokenizer st =
                new StringTokenizer(s.substring(4, len - 1), ", \t\r\n");

            if (st.countTokens() != 3) {
                return null;
            }

            // -1 defaults make any component that fails to parse also fail the range check below.
            int r = -1, g = -1, b = -1;
            try {
                r = parseColorComponent(st.nextToken());
                g = parseColorComponent(st.nextToken());
                b = parseColorComponent(st.nextToken());
            } catch (NumberFormatException ignored) {
            }

            // Each channel must be within 0..255, so "rgb(300,0,0)" or a negative value gives
            // null.
            if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
                return null;
            }

            rgb = new int[] { r, g, b };

        } else {
            // Another little hack.
            rgb = ParseUtil.nameToRGB(s);
        }

        // rgb is null when the hex or name lookup found no color.
        if (rgb == null) {
            return null;
        }

        return FormatUtil.toHexColor(rgb);
    }

    private static int parseColorComponent(String s)
    {
        // -1 marks failure. Percentages must be integers and use integer arithmetic: "50%" gives
        // 127, while "50.5%" fails and gives -1.
        int result = -1;

        if (s.endsWith("%")) {
            try {
                result = Integer.parseInt(s.substring(0, s.length() - 1));
                result = (result * 255 / 100);
            } catch (NumberFormatException e) {
                // Ignore.
            }
        } else {
            try {
                result = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // Ignore.
            }
        }

        return result;
    }

    /* ------------------------------------------------------------------------
     * Percent
     * ------------------------------------------------------------------------
     */

    public static double parsePercent(String value)
    {
        // Returns the number before '%' unscaled, so "50%" gives 50.0; text without a trailing '%'
        // or with a bad number gives NaN.
        double result = Double.NaN;

        value = value.trim();

        if (value.endsWith("%")) {
            String num = value.substring(0, value.length() - 1);

            try {
                result = Double.parseDouble(num); 
            } catch (NumberFormatException e) {
                // Ignore
            }
        }

        return result;
    }

    /* ------------------------------------------------------------------------
     * Style attribute
     * ------------------------------------------------------------------------
     */

    public static final Name FONT_SIZE_ATTR =
        Name.get(Constants.STYLE_NAMESPACE, "font-size");

    public static final double MEDIUM_FONT_SIZE = 12; // pt.

    public static final double FONT_SIZE_SCALE = 1.2;

    public static final Name LINE_HEIGHT_ATTR =
        Name.get(Constants.STYLE_NAMESPACE, "line-height");

    public static final Name VERTICAL_ALIGN_ATTR =
        Name.get(Constants.STYLE_NAMESPACE, "vertical-align");

    /* ------------------------------------------------------------------------
     * Font family
     * ------------------------------------------------------------------------
     */

    /**
     *  Return true if the specified comma-separated font family list
     *  (e.g. "Times New Roman, serif") <i>contains</i> the specified
     *  font family (e.g. "Wingdings"). Case ignored.
     */
    public static boolean containsFontFamily(String fontFamilyList,
                                             String fontFamily)
    {
        // An empty list or an empty family name never matches.
        String list = fontFamilyList.trim().toLowerCase();
        int len = list.length();
        if (len == 0) {
            return false;
        }

        String fontFamilyName = fontFamily.trim().toLowerCase();
        if (fontFamilyName.length() == 0) {
            return false;
        }

        StringBuilder buffer = new StringBuilder();
        // No need to handle escaped quotes!
        char quote = 0;

        // quote holds the currently open quote character, or 0 outside quotes; commas split names
        // only when it is 0.
        for (int i = 0; i < len; ++i) {
            char c = list.charAt(i);

            switch(c) {
            case '"':
            case '\'':
                // Quote marks are dropped from the name, so "'Arial'" matches "arial". A quote of
                // the other kind inside a quoted name is kept as an ordinary character.
                if (quote == 0) {
                    quote = c;
                } else if (quote == c) {
                    quote = 0;
                } else {
                    buffer.append(c);
                }
                break;
            case ',':
                // A comma inside quotes belongs to the family name.
                if (quote != 0) {
                    buffer.append(',');
                    continue;
                }

                // Each name is trimmed before comparison; empty segments such as those from ",,"
                // are skipped.
                if (buffer.length() > 0) {
                    if (buffer.toString().trim().equals(fontFamilyName)) {
                        return true;
                    }
                    buffer.setLength(0);
                }
                break;
            default:
                buffer.append(c);
                break;
            }
        }

        // Did not end with a comma.
        if (buffer.length() > 0) {
            // Compares the last name, which has no comma after it.
            if (buffer.toString().trim().equals(fontFamilyName)) {
                return true;
            }
        }

        return false;
    }
}
