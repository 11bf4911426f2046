/*
 * Supplies XPath extension functions for ids, lengths and units in points, font and style data
 * read from elements, and list item numbers. getSimpleFunction maps a requested name to a public
 * method of this class by reflection and caches the outcome. Each function checks its argument
 * count with checkArgCount, evaluates its arguments against the context node and wraps the result
 * in a string, number or boolean Variant. Functions that read style data take their element from
 * an optional node-set argument or else the context node, through getStyledElement.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.toxml.process.xpscript.NodeUtil;
import com.obdelio.xml.xpath.BooleanVariant;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExtensionFunctions;
import com.obdelio.xml.xpath.NumberVariant;
import com.obdelio.xml.xpath.SimpleFunction;
import com.obdelio.xml.xpath.SimpleFunctionImpl;
import com.obdelio.xml.xpath.SimpleFunctionTable;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.lang.reflect.Method;
import java.util.HashMap;

public final class XPathFunctions implements SimpleFunctionTable {
    /**
     * The name goes through ExtensionFunctions.camelCase first, and functionMap is keyed by the
     * converted name. Misses are cached as Boolean.FALSE, so reflection runs at most once per
     * name. The method is synchronized because functionMap is a plain HashMap.
     */
    public synchronized SimpleFunction getSimpleFunction(String name) {
        name = ExtensionFunctions.camelCase(name);

        Object value = functionMap.get(name);
        SimpleFunction func = null;

        if (value == null) {
            Method method = null;

            try {
                // getMethod finds only public methods with the SimpleFunction parameter types, so
                // private helpers such as toElement are never exposed; any failure leaves method
                // null.
                method = XPathFunctions.class.getMethod(name,
                    SimpleFunction.METHOD_PARAMETER_TYPES);
            } catch (Exception ignored) {
            }

            if (method == null) {
                func = null;
            } else {
                func = new SimpleFunctionImpl(null, method);
            }

            functionMap.put(name, (func == null) ? Boolean.FALSE : func);
        } else if (value == Boolean.FALSE) {
            func = null;
        } else {
            func = (SimpleFunction) value;
        }

        return func;
    }

    /**
     * Makes the argument usable as an id. A leading '#' is set aside; if the rest is not an
     * NCName, a bad first character and every bad later character become '_', and the '#' is put
     * back. Example: "#1 a" becomes "1 a", then "__a", and "#__a" is returned. An empty remainder
     * is left unchanged.
     */
    public static Variant checkId(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("id", args, 1, 1);

        String id = args[0].eval(context, exprContext).convertToString();

        int count = 0;
        if (id.startsWith("#")) {
            ++count;
            id = id.substring(1);
        }

        if (!XMLText.isNCName(id)) {
            char[] chars = id.toCharArray();
            int length = chars.length;

            if (length > 0) {
                if (!XMLText.isNCNameStartChar(chars[0])) {
                    chars[0] = '_';
                }

                for (int ii = 1; ii < length; ++ii) {
                    if (!XMLText.isNCNameChar(chars[ii])) {
                        chars[ii] = '_';
                    }
                }

                id = new String(chars);
            }
        }

        if (count > 0) {
            id = "#" + id;
        }

        return new StringVariant(id);
    }

    public static Variant length(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("length", args, 1, 1);

        String str = args[0].eval(context, exprContext).convertToString();
        // CSSUtil.parseLength gets the context node only when it is an element; for any other node
        // type it gets null.
        double length = CSSUtil.parseLength(str, toElement(context));

        return new NumberVariant(length);
    }

    /**
     * Narrows a node to Element, giving null for every other node type; callers pass that null on
     * instead of failing.
     */
    private static Element toElement(XNode node) {
        return (node.type() == XNode.Type.ELEMENT) ? (Element) node : null;
    }

    public static Variant percent(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("percent", args, 1, 1);

        String str = args[0].eval(context, exprContext).convertToString();
        double percent = CSSUtil.parsePercent(str);

        return new NumberVariant(percent);
    }

    public static Variant color(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("color", args, 1, 1);

        String str = args[0].eval(context, exprContext).convertToString();
        // A null result becomes the empty string, so the caller always gets a string value.
        String color = CSSUtil.parseColor(str);

        if (color == null) {
            color = "";
        }

        return new StringVariant(color);
    }

    /**
     * Points are the unit every conversion below produces, so pt only converts its argument to a
     * number.
     */
    public static Variant pt(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("pt", args, 1, 1);

        double pt = args[0].eval(context, exprContext).convertToNumber();

        return new NumberVariant(pt);
    }

    public static Variant in(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("in", args, 1, 1);

        double in = args[0].eval(context, exprContext).convertToNumber();

        // 72 points per inch, so 1.5 gives 108; NaN is passed through.
        if (!Double.isNaN(in)) {
            in *= 72.0;
        }

        return new NumberVariant(in);
    }

    public static Variant cm(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("cm", args, 1, 1);

        double cm = args[0].eval(context, exprContext).convertToNumber();

        if (!Double.isNaN(cm)) {
            // 2.54 cm per inch and 72 points per inch, so 2.54 gives 72.
            cm = (cm / 2.54) * 72.0;
        }

        return new NumberVariant(cm);
    }

    public static Variant mm(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("mm", args, 1, 1);

        double mm = args[0].eval(context, exprContext).convertToNumber();

        if (!Double.isNaN(mm)) {
            // 25.4 mm per inch, so 10 gives about 28.35 points.
            mm = (mm / 25.4) * 72.0;
        }

        return new NumberVariant(mm);
    }

    public static Variant pc(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("pc", args, 1, 1);

        // 12 points per pica; no NaN test is needed because NaN times 12 stays NaN.
        double pc =
            args[0].eval(context, exprContext).convertToNumber() * 12.0;

        return new NumberVariant(pc);
    }

    public static Variant px(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("px", args, 1, 1);

        double px = args[0].eval(context, exprContext).convertToNumber();

        if (!Double.isNaN(px)) {
            // 0.75 points per pixel (96 pixels per 72-point inch), so 16 gives 12.
            px *= 0.75;
        }

        return new NumberVariant(px);
    }

    /**
     * Multiplies the argument by the font size CSSUtil reports for the context element, so 2 with
     * a font size of 12 gives 24. The result stays NaN if either value is NaN.
     */
    public static Variant em(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("em", args, 1, 1);

        double em = Double.NaN;

        double value = args[0].eval(context, exprContext).convertToNumber();

        if (!Double.isNaN(value)) {
            double fontSize = CSSUtil.fontSize(toElement(context));

            if (!Double.isNaN(fontSize)) {
                em = value * fontSize;
            }
        }

        return new NumberVariant(em);
    }

    /**
     * One ex is taken as half the font size, so 2 with a font size of 12 gives 12.
     */
    public static Variant ex(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("ex", args, 1, 1);

        double ex = Double.NaN;

        double value = args[0].eval(context, exprContext).convertToNumber();

        if (!Double.isNaN(value)) {
            double fontSize = CSSUtil.fontSize(toElement(context));

            if (!Double.isNaN(fontSize)) {
                ex = value * (fontSize / 2.0);
            }
        }

        return new NumberVariant(ex);
    }

    /**
     * With no argument the context node is read; with one, the first node of the given node-set.
     * The result is NaN when that node is missing or is not an element.
     */
    public static Variant fontSize(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("font-size", args, 0, 1);

        double size = Double.NaN;

        Element style = getStyledElement(args, 0, context, exprContext);

        if (style != null) {
            size = CSSUtil.fontSize(style);
        }

        return new NumberVariant(size);
    }

    /**
     * Picks the node whose style is read: the first node of args[argIndex] when that argument
     * exists, otherwise the context node. An empty node-set gives null rather than falling back to
     * the context, and so does a non-element node.
     */
    private static Element getStyledElement(VariantExpr[] args, int argIndex,
      XNode context, ExprContext exprContext) throws EvalException {
        XNode styledNode = context;

        if (argIndex < args.length) {
            styledNode =
                args[argIndex].eval(context, exprContext).convertToNodeSet()
                .next();

            if (styledNode == null) {
                return null;
            }
        }

        return toElement(styledNode);
    }

    /**
     * Chooses its node the same way as fontSize and returns NaN when no element is found.
     */
    public static Variant lineHeight(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("line-height", args, 0, 1);

        double result = Double.NaN;

        Element style = getStyledElement(args, 0, context, exprContext);

        if (style != null) {
            result = CSSUtil.lineHeight(style);
        }

        return new NumberVariant(result);
    }

    /**
     * Chooses its node the same way as fontSize and returns NaN when no element is found.
     */
    public static Variant verticalAlign(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("vertical-align", args, 0, 1);

        double result = Double.NaN;

        Element style = getStyledElement(args, 0, context, exprContext);

        if (style != null) {
            result = CSSUtil.verticalAlign(style);
        }

        return new NumberVariant(result);
    }

    // Lower-case font family names treated as monospaced.
    private static final String[] MONOSPACED_FONT_FAMILIES = {
        "courier new",
        "courier",
        "monospace",
        "andale mono",
        "monaco",
        "lucida console",
        "lucida sans typewriter",
        "lucida typewriter",
        "anonymous",
        "anonymous pro",
        "arial monospaced",
        "bitstream vera",
        "vera sans mono",
        "consolas",
        "courierhp",
        "courierps",
        "fontcraft courier",
        "dejavu sans mono",
        "droid sans mono",
        "everson mono",
        "everson mono unicode",
        "fedra mono",
        "fixed",
        "fixedsys",
        "fixedsys excelsior",
        "inconsolata",
        "hyperfont",
        "letter gothic",
        "liberation mono",
        "micr",
        "menlo",
        "miriam fixed",
        "monofur",
        "ms gothic",
        "ms mincho",
        "nimbus mono l",
        "ocr-a",
        "ocr-b",
        "orator",
        "ormaxx",
        "pragmatapro",
        "prestige elite",
        "prestige",
        "sydnie",
        "terminal",
        "terminus",
        "tex gyre cursor",
        "um typewriter",
        "ubuntu mono",
        "vera sans mono",
        "william monospace",
    };

    /**
     * True when the font-family attribute in the style namespace matches any entry of
     * MONOSPACED_FONT_FAMILIES through CSSUtil.containsFontFamily. The scan stops at the first
     * match, and a missing element or attribute gives false.
     */
    public static Variant monospacedFontFamily(VariantExpr[] args,
      XNode context, ExprContext exprContext) throws EvalException {
        checkArgCount("monospaced-font-family", args, 0, 1);

        boolean result = false;

        Element style = getStyledElement(args, 0, context, exprContext);

        if (style != null) {
            String fontFamily =
                style.getAttribute(Name.get(Constants.STYLE_NAMESPACE,
                    "font-family"));

            if (fontFamily != null) {
                for (String s : MONOSPACED_FONT_FAMILIES) {
                    if (CSSUtil.containsFontFamily(fontFamily, s)) {
                        result = true; break;
                    }
                }
            }
        }

        return new BooleanVariant(result);
    }

    /**
     * Tests one family name, the first argument, against the font-family style attribute of the
     * element picked by the optional second argument or the context node.
     */
    public static Variant fontFamily(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("font-family", args, 1, 2);

        String fontFamily =
            args[0].eval(context, exprContext).convertToString();

        boolean result = false;

        Element style = getStyledElement(args, 1, context, exprContext);

        if (style != null) {
            String s =
                style.getAttribute(Name.get(Constants.STYLE_NAMESPACE,
                    "font-family"));

            if (s != null) {
                result = CSSUtil.containsFontFamily(s, fontFamily);
            }
        }

        return new BooleanVariant(result);
    }

    /**
     * Unlike fontFamily, reads no element: the first argument is the family list and each later
     * argument a candidate. The result is true as soon as one candidate matches, and at least one
     * candidate is required.
     */
    public static Variant containsFontFamily(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("contains-font-family", args, 2, Integer.MAX_VALUE);

        String fontFamilies =
            args[0].eval(context, exprContext).convertToString();

        boolean result = false;

        for (int ii = 1; ii < args.length; ++ii) {
            String s = args[ii].eval(context, exprContext).convertToString();

            if (CSSUtil.containsFontFamily(fontFamilies, s)) {
                result = true; break;
            }
        }

        return new BooleanVariant(result);
    }

    /**
     * Returns NodeUtil's content type code for the chosen element, or -1 when there is none.
     */
    public static Variant contentType(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("content-type", args, 0, 1);

        int contentType = -1;

        Element style = getStyledElement(args, 0, context, exprContext);

        if (style != null) {
            contentType = NodeUtil.getContentType(style);
        }

        return new NumberVariant(contentType);
    }

    /**
     * Recovers a list item's number from its label. The arguments are the list style type, the
     * label format, the label text and a fallback number. The format's last '%' marks the number;
     * the character before it is the prefix, and the text from two characters after it is the
     * suffix. Example: format "(%1)" gives prefix '(' and suffix ")", so label "(iv)" with type
     * "i" is cut to "iv", which gives 4.
     */
    public static Variant parseListValue(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("parse-list-value", args, 4, 4);

        // List style type: "a"/"A" alphabetic, "i"/"I" roman, else decimal.
        String listStyleType =
            args[0].eval(context, exprContext).convertToString();

        // With no style type the result is 1, and the other arguments are not evaluated.
        if (listStyleType.length() == 0) {
            return new NumberVariant(1.0);
        }

        String listItemFormat =
            args[1].eval(context, exprContext).convertToString();

        String listItemContent =
            args[2].eval(context, exprContext).convertToString();

        String listItemNumber =
            args[3].eval(context, exprContext).convertToString();

        int number = -1;

        int formatLength = listItemFormat.length();
        // A format wrapped in double quotes is unwrapped before the '%' search.
        if (formatLength >= 2 &&
            listItemFormat.charAt(0) == '"' &&
            listItemFormat.charAt(formatLength - 1) == '"') {
            listItemFormat = listItemFormat.substring(1, formatLength - 1);
        }

        int percent = listItemFormat.lastIndexOf('%');

        // Without a '%' the label is not parsed and only the fallback number applies.
        if (percent >= 0) { // '%' may not exist
            // A '%' at position 0 gives prefix 0, which turns the prefix check off.
            char prefix = (percent > 0) ? listItemFormat.charAt(percent - 1) : 0;

            // Skips '%' and the one character after it; when nothing follows them, no suffix check
            // is made.
            String suffix =
                (percent + 2 < listItemFormat.length()) ?
                    listItemFormat.substring(percent + 2) : null;
            if (suffix != null) {
                // A label lacking the suffix becomes null here, or lacking the prefix below, so
                // the number comes from the fallback.
                if (listItemContent.endsWith(suffix)) {
                    listItemContent = listItemContent.substring(0,
                        listItemContent.length() - suffix.length());
                } else {
                    listItemContent = null;
                }
            }

            if (listItemContent != null && prefix != 0) {
                // lastIndexOf keeps only the text after the last prefix character.
                int off = listItemContent.lastIndexOf(prefix);
                if (off >= 0) {
                    listItemContent = listItemContent.substring(off + 1);
                } else {
                    listItemContent = null;
                }
            }

            if (listItemContent != null) {
                // A parse failure leaves number at -1. An empty remainder parses as 0 in the alpha
                // and roman cases, and 0 is kept because only negative values fall back.
                try {
                    if ("a".equals(listStyleType) || "A".equals(listStyleType)) {
                        number = alphaToNumber(listItemContent);
                    } else if ("i".equals(listStyleType) ||
                      "I".equals(listStyleType)) {
                        number = romanToNumber(listItemContent);
                    } else {
                        number = Integer.parseInt(listItemContent);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // The fourth argument is used only when it parses to a non-negative integer; otherwise the
        // result is 1 below.
        if (number < 0 && listItemNumber.length() > 0) {
            int i = -1;

            try {
                i = Integer.parseInt(listItemNumber);
            } catch (NumberFormatException ignored) {
            }

            if (i >= 0) {
                number = i;
            }
        }

        if (number < 0) {
            number = 1;
        }

        return new NumberVariant(number);
    }

    /**
     * Reads letters as a base-26 number with digits A=1 to Z=26 and no zero, ignoring case: "Z" is
     * 26, "AA" is 27 and "ab" is 28. A non-letter throws NumberFormatException, which
     * parseListValue catches.
     */
    private static int alphaToNumber(String str) throws NumberFormatException {
        int n = 0;
        char[] chars = str.toUpperCase().toCharArray();

        for (int ii = 0; ii < chars.length; ++ii) {
            char c = chars[ii];

            if (c < 'A' || c > 'Z') {
                throw new NumberFormatException(
                    "'" + str + "', not an alpha number");
            }

            n = n * 26 + (c - 'A' + 1);
        }

        return n;
    }

    /**
     * Pairs an upper-case numeral letter with its value; romanToNumber upper-cases its input
     * before matching.
     */
    private static final class RomanSymbol {
        public final char symbol;
        public final int value;

        public RomanSymbol(char symbol, int value) {
            this.symbol = symbol;
            this.value = value;
        }
    }

    private static final RomanSymbol[] ROMAN_SYMBOLS = {
        new RomanSymbol('M', 1000),
        new RomanSymbol('D', 500),
        new RomanSymbol('C', 100),
        new RomanSymbol('L', 50),
        new RomanSymbol('X', 10),
        new RomanSymbol('V', 5),
        new RomanSymbol('I', 1),
    };

    private static int romanToNumber(String str) throws NumberFormatException {
        int n = 0;
        char[] chars = str.toUpperCase().toCharArray();
        int last = -1;

        // Scan from right to left: a symbol smaller than the largest one
        // seen so far is subtracted.
        for (int ii = chars.length - 1; ii >= 0; --ii) {
            char c = chars[ii];

            RomanSymbol symbol = null;
            for (RomanSymbol s : ROMAN_SYMBOLS) {
                if (s.symbol == c) {
                    symbol = s; break;
                }
            }

            if (symbol == null) {
                throw new NumberFormatException(
                    "'" + str + "', not a roman number");
            }

            if (symbol.value >= last) {
                last = symbol.value;
                n += last;
            } else {
                n -= symbol.value;
            }
        }

        return n;
    }

    /**
     * Maps a name through Aliases.get and returns the name unchanged when it has no alias.
     */
    public static Variant alias(VariantExpr[] args, XNode context,
      ExprContext exprContext) throws EvalException {
        checkArgCount("alias", args, 1, 1);

        String name = args[0].eval(context, exprContext).convertToString();

        String alias = Aliases.get(name);
        if (alias == null) {
            alias = name;
        }

        return new StringVariant(alias);
    }

    // Internal

    private static void checkArgCount(String f, VariantExpr[] args, int min,
      int max) throws EvalException {
        // Throws EvalException when the count falls outside min to max, where f is the XPath-level
        // function name used in the message. The message key depends on the bounds: one for a
        // fixed count, one for an open upper bound of Integer.MAX_VALUE, and one for a range.
        String s = null;

        int len = args.length;
        if (len < min || len > max) {
            if (min == max) {
                s = Msg.msg("badArgCount1", min, f, len);
            } else if (max == Integer.MAX_VALUE) {
                s = Msg.msg("badArgCount2", min, f, len);
            } else {
                s = Msg.msg("badArgCount3", min, max, f, len);
            }

            throw new EvalException(s);
        }
    }

    /**
     * Values are SimpleFunction objects, or Boolean.FALSE for names with no matching method. The
     * map belongs to the instance, so each table fills its own.
     */
    private HashMap<String, Object> functionMap =
        new HashMap<String, Object>();

}
