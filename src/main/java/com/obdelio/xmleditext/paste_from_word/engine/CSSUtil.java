/*
 * Converts CSS values stored as style-namespace attributes on elements into numbers in points, a
 * color string, or a font-family match, returning NaN or null when a value cannot be read. Lengths
 * funnel through parseLength and lengthToPt, while font-size, line-height and vertical-align add
 * their own keywords and percentages on top. Relative units call fontSize, which reads the
 * font-size attribute of the element or its parent. That read may recurse up the ancestors while
 * each level is relative, so a result depends on where the element sits in the tree. Colors are
 * normalized to a hex string via the cssparser helpers.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssparser.FormatUtil;
import com.obdelio.xmledit.cssparser.ParseUtil;

import java.util.StringTokenizer;

/**
 * Useful stuff related to CSS1 rules SELECTOR { PROPERTY: VALUE; }.
 */
final class CSSUtil
{
    private CSSUtil()
    {
    }

    // Font size -----------------------------------------------------

    public static final Name FONT_SIZE_ATTR =
        Name.get(Constants.STYLE_NAMESPACE, "font-size");

    /**
     * Size in points given to the medium keyword, and the base for the other absolute size
     * keywords.
     */
    public static final double MEDIUM_FONT_SIZE = 12.0;

    /**
     * Ratio between neighbouring size keywords: large is 12 × 1.2 = 14.4, x-large 17.28, small 10,
     * and x-small about 8.33.
     */
    public static final double FONT_SIZE_SCALE = 1.2;
            
    /**
     * Reads only this element's own font-size attribute. An element without one gives NaN even if
     * an ancestor sets a size, and a null element gives NaN.
     */
    public static double fontSize(Element element)
    {
        double fontSize = Double.NaN;

        if (element != null) {
            String fontSizeVal = element.getAttribute(FONT_SIZE_ATTR);
            if (fontSizeVal != null) {
                fontSize = parseFontSize(fontSizeVal, element);
            }
        }
        
        return fontSize;
    }

    /**
     * Returns points, or NaN. em, ex and % resolve against the parent's size, never the element's
     * own, which keeps fontSize from recursing on the same element. Example: with a 10pt parent,
     * 1.5em gives 15, 80% gives 8 and 2ex gives 10.
     */
    public static double parseFontSize(String fontSizeVal, Element element)
    {
        double result = Double.NaN;
        String val = fontSizeVal.trim().toLowerCase();

        if (val.endsWith("pt") ||
            val.endsWith("in") ||
            val.endsWith("cm") ||
            val.endsWith("mm") ||
            val.endsWith("pc") ||
            val.endsWith("px")) {
            result = parseLength(val, element);
        } else if (val.endsWith("em") ||
                   val.endsWith("ex") ||
                   val.endsWith("%")) {
            // The parent must carry its own resolvable font-size; otherwise any relative value
            // gives NaN.
            double smartVal = fontSize(getParentElement(element));
            if (!Double.isNaN(smartVal)) {
                if (val.endsWith("em")) {
                    String num =
                        val.substring(0, val.length() - 2);
                    try {
                        result = smartVal * (Double.parseDouble(num));
                    } catch (NumberFormatException ex) {
                    }
                } else if (val.endsWith("ex")) {
                    String num =
                        val.substring(0, val.length() - 2);
                    try {
			// 1ex approximated as half the font size.
                        result = (smartVal / 2) * (Double.parseDouble(num));
                    } catch (NumberFormatException ex) {
                    }
                } else if (val.endsWith("%")) {
                    String num =
                        val.substring(0, val.length() - 1);
                    try {
                        result =
                            (Double.parseDouble(num) / 100) * smartVal;
                    } catch (NumberFormatException ex) {
                    }
                }
            }
        } else if ("larger".equals(val)) {
            // larger and smaller scale the parent's size by 1.2, so a 12pt parent gives 14.4 or
            // 10.
            double smartVal = fontSize(getParentElement(element));
            if (!Double.isNaN(smartVal)) {
                result = smartVal * FONT_SIZE_SCALE;
            }
        } else if ("smaller".equals(val)) {
            double smartVal = fontSize(getParentElement(element));
            if (!Double.isNaN(smartVal)) {
                result = smartVal / FONT_SIZE_SCALE;
            }
        } else if ("medium".equals(val)) {
            // Medium fonts assumed to be 12pt.
    	    result = MEDIUM_FONT_SIZE;
        } else if ("large".equals(val)) {
            result = MEDIUM_FONT_SIZE * FONT_SIZE_SCALE;
        } else if ("x-large".equals(val)) {
            result = MEDIUM_FONT_SIZE * FONT_SIZE_SCALE * FONT_SIZE_SCALE;
        } else if ("xx-large".equals(val)) {
            result = MEDIUM_FONT_SIZE * FONT_SIZE_SCALE * FONT_SIZE_SCALE * FONT_SIZE_SCALE;
        } else if ("small".equals(val)) {
            result = MEDIUM_FONT_SIZE / FONT_SIZE_SCALE;
        } else if ("x-small".equals(val)) {
            result = MEDIUM_FONT_SIZE / FONT_SIZE_SCALE / FONT_SIZE_SCALE;
        } else if ("xx-small".equals(val)) {
            result = MEDIUM_FONT_SIZE / FONT_SIZE_SCALE / FONT_SIZE_SCALE / FONT_SIZE_SCALE;
        } else {
            // Anything else, such as a bare number, goes to parseLength, which reads a unitless
            // value as pixels: 16 becomes 12. An unknown keyword fails to parse and gives NaN.
            result = parseLength(val, element);
        }
        
        return result;
    }

    /**
     * Null-tolerant, so a relative size on a null element simply ends as NaN through fontSize.
     */
    private static Element getParentElement(Element element)
    {
        return (element == null) ? null : element.getParentElement();
    }

    // Line height ---------------------------------------------------

    public static final Name LINE_HEIGHT_ATTR =
        Name.get(Constants.STYLE_NAMESPACE, "line-height");

    /**
     * Same pattern as fontSize: only this element's own line-height attribute is read, and an
     * absent attribute or a null element gives NaN.
     */
    public static double lineHeight(Element element)
    {

        double lineHeight = Double.NaN;

        if (element != null) {
            String lineHeightVal = element.getAttribute(LINE_HEIGHT_ATTR);

            if (lineHeightVal != null) {
                lineHeight = parseLineHeight(lineHeightVal, element);
            }
        }

        return lineHeight;

    }
        
    /**
     * Here em and ex go through parseLength, which measures them against this element's own font
     * size, unlike font-size itself. Example: with a 10pt font size, 150% or 1.5 gives 15, while
     * normal or any other keyword gives NaN.
     */
    public static double parseLineHeight(String lineHeightVal, Element element)
    {
        double result = Double.NaN;

        // A unitless line-height such as 1.2 scales the font size.
        String val = lineHeightVal.trim().toLowerCase();

        if (val.endsWith("pt") ||
            val.endsWith("in") ||
            val.endsWith("cm") ||
            val.endsWith("mm") ||
            val.endsWith("pc") ||
            val.endsWith("px") ||
            val.endsWith("em") ||
            val.endsWith("ex")) {
            result = parseLength(val, element);
        } else {
            // Holds this element's own font size, the base for percentages and plain numbers; if
            // it is NaN, the result stays NaN.
            double lineHeight = fontSize(element);
            
            if (!Double.isNaN(lineHeight)) {
                if (val.endsWith("%")) {
                    String num = val.substring(0, val.length() - 1);
                    try {
                        result = (Double.parseDouble(num) / 100) * lineHeight;
                    } catch (NumberFormatException ex) {
                    }
                } else {// a plain number scales the font size 
                    try {
                        result = (Double.parseDouble(val) * lineHeight);
                    } catch (NumberFormatException ex) {
                    }
                }
            }
        }
        
        return result;
    }

    // Vertical alignment --------------------------------------------

    public static final Name VERTICAL_ALIGN_ATTR =
        Name.get(Constants.STYLE_NAMESPACE, "vertical-align");

    public static double verticalAlign(Element element)
    {
        double verticalAlign = Double.NaN;

        if (element != null) {
            String verticalAlignVal = element.getAttribute(VERTICAL_ALIGN_ATTR);
            if (verticalAlignVal != null) {
                verticalAlign = parseVerticalAlign(verticalAlignVal, element);
            }
        }

        return verticalAlign;
    }
        
    /**
     * Only lengths and percentages yield a number; keywords such as baseline or super, and bare
     * numbers, give NaN. A percentage is taken of this element's line height, so 50% of 12pt gives
     * 6.
     */
    public static double parseVerticalAlign(String verticalAlignVal, Element element)
    {
        double result = Double.NaN;
        String val = verticalAlignVal.trim().toLowerCase(); 

        if (val.endsWith("pt") || val.endsWith("in") ||
            val.endsWith("cm") || val.endsWith("mm") ||
            val.endsWith("pc") || val.endsWith("px") ||
            val.endsWith("em") || val.endsWith("ex")) {
            result = parseLength(val, element);
        } else if (val.endsWith("%")) {
            double lineheight = lineHeight(element);
            if (!Double.isNaN(lineheight)) {
                String num = 
                    val.substring(0, val.length() - 1);
                try {
                    result = ((Double.parseDouble(num) / 100)) * lineheight;
                } catch (NumberFormatException ex) {
                }
	    }
        }

        return result;
    }

    // Length --------------------------------------------------------

    private enum LengthUnit {
        /**
         * Units parseLength recognizes; the suffix is stripped before conversion.
         */
        PT, IN, CM, MM, PC, PX, EM, EX
    };

    /**
     * Checks the suffixes in this order and falls back to pixels when none matches, so 16 means
     * 16px. A value with a percent sign or other trailing text then fails to parse and gives NaN.
     */
    public static double parseLength(String lengthVal, Element element)
    {
        String val = lengthVal.trim().toLowerCase();

        LengthUnit unit;
        if (val.endsWith("pt")) {
            val = val.substring(0, val.length() - 2);
            unit = LengthUnit.PT;
        } else if (val.endsWith("in")) {
            val = val.substring(0, val.length() - 2);
            unit = LengthUnit.IN;
        } else if (val.endsWith("cm")) {
            val = val.substring(0, val.length() - 2);
            unit = LengthUnit.CM;
        } else if (val.endsWith("mm")) {
            val = val.substring(0, val.length() - 2);
            unit = LengthUnit.MM;
        } else if (val.endsWith("pc")) {
            val = val.substring(0, val.length() - 2);
            unit = LengthUnit.PC;
        } else if (val.endsWith("px")) {
            val = val.substring(0, val.length() - 2);
            unit = LengthUnit.PX;
        } else if (val.endsWith("em")) {
            val = val.substring(0, val.length() - 2);
            unit = LengthUnit.EM;
        } else if (val.endsWith("ex")) {
            val = val.substring(0, val.length() - 2);
            unit = LengthUnit.EX;
        } else {
            unit = LengthUnit.PX;
        }

        return lengthToPt(val, unit, element);
    }
        
    /**
     * Converts to points at 72 per inch: 2.54cm and 25.4mm both give 72, 1pc gives 12, and 16px
     * gives 12. em and ex multiply by this element's font size; when that is NaN, the bare number
     * is returned unscaled, so 2em gives 2.
     */
    private static double lengthToPt(String val, LengthUnit unit, Element element)
    {
        double result = Double.NaN;

        try {
            // An unparsable number throws before the switch, leaving NaN.
            result = Double.parseDouble(val);
            
            switch (unit) {
            case IN:
                result *= 72;
                break;
            case CM:
                result = (result / 2.54) * 72;
                break;
            case MM:
                result = (result / 25.4) * 72;
                break;
            case PC:
                result *= 12;
                break;
            case PX:
                result *= 0.75;
                break;
            case EM:
                {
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
                        // 1ex approximated as half the font size.
                        result *= (fontSize / 2);
                    }
                }
                break;
            default:
                // Point. Nothing to do.
                break;
            }
        } catch (NumberFormatException ex) {
        }

        return result;
    }

    // Color ---------------------------------------------------------

    static public String parseColor(String colorVal)
    {
        // Returns a hex color string from FormatUtil.toHexColor, or null when the value is
        // missing, empty or unrecognized.
        if (colorVal == null) {
            return null;
        }
        
        String val = colorVal.trim().toLowerCase();
        if (val.length() == 0) {
            return null;
        }
        
        int[] rgb = null;
	
        // Because of the lower-casing above, hex digits and color names reach the ParseUtil
        // helpers in lower case.
        if (val.startsWith("#")) {
            rgb = ParseUtil.lexemeToHexColor(val);
        } else if (val.startsWith("rgb(")) {
            int len = val.length();
            // Rejects rgb() with nothing inside, and any value not closed by a parenthesis.
            if (len == "rgb(".length() + 1 ||
                // Anything inside + ')'
                val.charAt(len - 1) != ')') {
                return null;
            }
            StringTokenizer st = new StringTokenizer
                (val.substring("rgb(".length(), len - 1),
                 ", \t\r\n");
            // Exactly three components are required, so rgb(1,2) or a fourth value gives null.
            if (st.countTokens() != 3) {
                return null;
            }

            // The 3 numbers must be separated by commas and/or spaces.
            int red = -1,
                green = -1,
                blue = -1;
            
            try {
                red = parseColorComponent(st.nextToken());
                green = parseColorComponent(st.nextToken());
                blue = parseColorComponent(st.nextToken());
            } catch (NumberFormatException ex) {
            }
            
            // Out-of-range channels are rejected, not clamped: rgb(300,0,0) or 120% gives null. So
            // does a token that was not an integer, which comes back as -1.
            if (red < 0 || red > 255 || green < 0 || green > 255 ||
                blue < 0 || blue > 255) {
                return null;
            }
            
            rgb = new int[] {red, green, blue};
        } else {
            rgb = ParseUtil.nameToRGB(val);
        }
        
        if (rgb == null) {
            return null;
        }
                
        return FormatUtil.toHexColor(rgb);
    }
    
    /**
     * Returns the integer channel value, or -1 when the text is not an integer, such as 1.5. A
     * percentage is scaled with integer division, so 50% gives 127.
     */
    private static int parseColorComponent(String value)
    {
    	int colrChannel = -1;
    
    	if (value.endsWith("%")) {
	    try {
	    	colrChannel = Integer.parseInt
                    (value.substring(0, value.length() - 1));
	    	colrChannel = (colrChannel * 255) / 100;
	    } catch (NumberFormatException ex)  {
	    }
    	} else {
	    try {
                colrChannel = Integer.parseInt(value);
	    }  catch (NumberFormatException ex) {
	    }
    	}
			
    	return colrChannel;
    }

    /**
     * Returns the number before a trailing percent sign as is, so 50% gives 50, not 0.5. Text
     * without the sign, or with a non-numeric prefix, gives NaN; value must not be null.
     */
    public static double parsePercent(String value)
    {
        double result = Double.NaN;
        String text = value.trim();
        
        if (text.endsWith("%")) {
	    try {
                result = Double.parseDouble
                    (text.substring(0, 
                                        text.length() - 1));
	    } catch (NumberFormatException ex)  {
	    }
        }
			
        return result;
    }

    // Font-family ------------------------------------------------

    public static boolean containsFontFamily(String fontFamilies, String fontFamily)
    {
        // Matching is case-insensitive: both arguments are trimmed and lower-cased, and an empty
        // argument never matches. Neither argument may be null.
        fontFamilies = fontFamilies.trim().toLowerCase();
        int len = fontFamilies.length();
        if (len == 0) {
            return false;
        }

        fontFamily = fontFamily.trim().toLowerCase();
        if (fontFamily.length() == 0) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        // Nonzero while inside a quoted name, holding the opening quote, so commas inside quotes
        // stay part of the name and the quotes themselves are dropped. For "Times New Roman",
        // serif the entries are times new roman and serif.
        char quoteChar = 0;

        for (int i = 0; i < len; ++i) {
            char c = fontFamilies.charAt(i);

            switch (c) {
            case ',':
                // A comma inside quotes is literal. Outside quotes it ends an entry, and empty
                // entries from doubled commas are skipped.
                if (quoteChar != 0) {
                    sb.append(c);
                } else if (sb.length() > 0) {
                    String f = sb.toString().trim();

                    if (f.equals(fontFamily)) {
                        return true;
                    }
                    
                    sb.setLength(0);
                }
                break;
            case '\'':
            case '"':
                if (quoteChar == 0) {
                    quoteChar = c;
                } else if (quoteChar == c) {
                    quoteChar = 0;
                } else {
                    // The other kind of quote inside a quoted name is kept as an ordinary
                    // character.
                    sb.append(c);
                }
                break;
            default:
                sb.append(c);
                break;
            }
        }

        // The last entry has no trailing comma, so it is checked here; an unclosed quote just lets
        // its text run to the end.
        if (sb.length() > 0) {
            String f = sb.toString().trim();

            if (f.equals(fontFamily)) {
                return true;
            }
        }

        return false;
    }
}
