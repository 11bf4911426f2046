package com.obdelio.toxml.process.xpscript;

import com.obdelio.toxml.process.CSSUtil;
import com.obdelio.toxml.process.Constants;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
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

/**
 * The XPath extension functions of the scripts, called without a prefix. Each public static
 * method taking SimpleFunction.METHOD_PARAMETER_TYPES is a function, named by its hyphenated form
 * (e.g. method fontSize is function "font-size"). Lengths are returned in points.
 */
public final class XPathFunctions implements SimpleFunctionTable
{
    // Function name (camel case) -> SimpleFunction, or Boolean.FALSE for an unknown name.
    private final HashMap<String,Object> functionMap = new HashMap<String,Object>();

    public synchronized SimpleFunction getSimpleFunction(String name)
    {
        name = ExtensionFunctions.camelCase(name);

        Object value = functionMap.get(name);
        if (value == null) {
            SimpleFunction function = null;
            try {
                Method method = XPathFunctions.class.getMethod(
                    name, SimpleFunction.METHOD_PARAMETER_TYPES);
                function = new SimpleFunctionImpl(null, method);
            } catch (NoSuchMethodException ignored) {
            }

            value = (function == null) ? Boolean.FALSE : function;
            functionMap.put(name, value);
        }

        return (value == Boolean.FALSE) ? null : (SimpleFunction) value;
    }

    //---------------------------------------------------------------------
    // Identifiers and names
    //---------------------------------------------------------------------

    /**
     * check-id(id): makes the id a valid NCName by replacing each invalid character with '_',
     * keeping a leading '#'. Example: "#1 a" gives "#__a". An empty id is returned as is.
     */
    public static Variant checkId(VariantExpr[] args, XNode context,
                                  ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("check-id", args, 1, 1);

        String id = args[0].eval(context, exprContext).convertToString();

        String hash = "";
        if (id.startsWith("#")) {
            hash = "#";
            id = id.substring(1);
        }

        if (id.length() > 0 && !XMLText.isNCName(id)) {
            char[] chars = id.toCharArray();
            if (!XMLText.isNCNameStartChar(chars[0])) {
                chars[0] = '_';
            }
            for (int i = 1; i < chars.length; ++i) {
                if (!XMLText.isNCNameChar(chars[i])) {
                    chars[i] = '_';
                }
            }
            id = new String(chars);
        }

        return new StringVariant(hash + id);
    }

    /**
     * alias(name, set?): the name for which <code>name</code> is an alias in the aliases of
     * <code>set</code> (the default set when absent), or <code>name</code> itself when it is no
     * alias.
     */
    public static Variant alias(VariantExpr[] args, XNode context,
                                ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("alias", args, 1, 2);

        String name = args[0].eval(context, exprContext).convertToString();
        String set = (args.length > 1) ?
            args[1].eval(context, exprContext).convertToString() : null;

        String alias = Aliases.get(set, name);
        return new StringVariant((alias == null) ? name : alias);
    }

    //---------------------------------------------------------------------
    // Lengths, percents, colors
    //---------------------------------------------------------------------

    /**
     * length(css-length): the length in points, NaN if it cannot be parsed. em and ex are
     * relative to the font size of the context element.
     */
    public static Variant length(VariantExpr[] args, XNode context,
                                 ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("length", args, 1, 1);

        String value = args[0].eval(context, exprContext).convertToString();
        return new NumberVariant(CSSUtil.parseLength(value, toElement(context)));
    }

    /**
     * percent(css-percent): "50%" gives 50; NaN without a trailing '%'.
     */
    public static Variant percent(VariantExpr[] args, XNode context,
                                  ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("percent", args, 1, 1);

        String value = args[0].eval(context, exprContext).convertToString();
        return new NumberVariant(CSSUtil.parsePercent(value));
    }

    /**
     * color(css-color): the color as parsed by CSSUtil.parseColor, the empty string if it cannot
     * be parsed.
     */
    public static Variant color(VariantExpr[] args, XNode context,
                                ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("color", args, 1, 1);

        String value = args[0].eval(context, exprContext).convertToString();
        String color = CSSUtil.parseColor(value);
        return new StringVariant((color == null) ? "" : color);
    }

    // pt(n), in(n), cm(n), mm(n), pc(n), px(n) convert n of the unit to points.

    public static Variant pt(VariantExpr[] args, XNode context,
                             ExprContext exprContext)
        throws EvalException
    {
        return toPoints("pt", 1.0, args, context, exprContext);
    }

    public static Variant in(VariantExpr[] args, XNode context,
                             ExprContext exprContext)
        throws EvalException
    {
        return toPoints("in", 72.0, args, context, exprContext);
    }

    public static Variant cm(VariantExpr[] args, XNode context,
                             ExprContext exprContext)
        throws EvalException
    {
        return toPoints("cm", 72.0 / 2.54, args, context, exprContext);
    }

    public static Variant mm(VariantExpr[] args, XNode context,
                             ExprContext exprContext)
        throws EvalException
    {
        return toPoints("mm", 72.0 / 25.4, args, context, exprContext);
    }

    public static Variant pc(VariantExpr[] args, XNode context,
                             ExprContext exprContext)
        throws EvalException
    {
        return toPoints("pc", 12.0, args, context, exprContext);
    }

    public static Variant px(VariantExpr[] args, XNode context,
                             ExprContext exprContext)
        throws EvalException
    {
        return toPoints("px", 0.75, args, context, exprContext);
    }

    private static Variant toPoints(String function, double pointsPerUnit,
                                    VariantExpr[] args, XNode context,
                                    ExprContext exprContext)
        throws EvalException
    {
        checkArgCount(function, args, 1, 1);

        double value = args[0].eval(context, exprContext).convertToNumber();
        return new NumberVariant(value * pointsPerUnit);
    }

    // em(n), ex(n) convert n of the unit to points, after the font size of the context element
    // (an ex being half an em); NaN when that font size is not known.

    public static Variant em(VariantExpr[] args, XNode context,
                             ExprContext exprContext)
        throws EvalException
    {
        return toPoints("em", 1.0, args, context, exprContext,
                        toElement(context));
    }

    public static Variant ex(VariantExpr[] args, XNode context,
                             ExprContext exprContext)
        throws EvalException
    {
        return toPoints("ex", 0.5, args, context, exprContext,
                        toElement(context));
    }

    private static Variant toPoints(String function, double fontSizesPerUnit,
                                    VariantExpr[] args, XNode context,
                                    ExprContext exprContext, Element element)
        throws EvalException
    {
        checkArgCount(function, args, 1, 1);

        double value = args[0].eval(context, exprContext).convertToNumber();
        return new NumberVariant(value * fontSizesPerUnit * CSSUtil.fontSize(element));
    }

    //---------------------------------------------------------------------
    // Styles of an element (the argument, else the context node)
    //---------------------------------------------------------------------

    /**
     * font-size(element?): in points, NaN when not known.
     */
    public static Variant fontSize(VariantExpr[] args, XNode context,
                                   ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("font-size", args, 0, 1);

        Element element = styledElement(args, 0, context, exprContext);
        return new NumberVariant(
            (element == null) ? Double.NaN : CSSUtil.fontSize(element));
    }

    /**
     * line-height(element?): in points, NaN when not known.
     */
    public static Variant lineHeight(VariantExpr[] args, XNode context,
                                     ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("line-height", args, 0, 1);

        Element element = styledElement(args, 0, context, exprContext);
        return new NumberVariant(
            (element == null) ? Double.NaN : CSSUtil.lineHeight(element));
    }

    /**
     * vertical-align(element?): in points, NaN when not known.
     */
    public static Variant verticalAlign(VariantExpr[] args, XNode context,
                                        ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("vertical-align", args, 0, 1);

        Element element = styledElement(args, 0, context, exprContext);
        return new NumberVariant(
            (element == null) ? Double.NaN : CSSUtil.verticalAlign(element));
    }

    // Lower-case names of the monospaced font families.
    private static final String[] MONOSPACED_FONT_FAMILIES = {
        "courier new", "courier", "monospace", "andale mono", "monaco",
        "lucida console", "lucida sans typewriter", "lucida typewriter",
        "anonymous", "anonymous pro", "arial monospaced", "bitstream vera",
        "vera sans mono", "consolas", "courierhp", "courierps",
        "fontcraft courier", "dejavu sans mono", "droid sans mono",
        "everson mono", "everson mono unicode", "fedra mono", "fixed",
        "fixedsys", "fixedsys excelsior", "inconsolata", "hyperfont",
        "letter gothic", "liberation mono", "micr", "menlo", "miriam fixed",
        "monofur", "ms gothic", "ms mincho", "nimbus mono l", "ocr-a",
        "ocr-b", "orator", "ormaxx", "pragmatapro", "prestige elite",
        "prestige", "sydnie", "terminal", "terminus", "tex gyre cursor",
        "um typewriter", "ubuntu mono", "william monospace"
    };

    /**
     * monospaced-font-family(element?): true if the font-family style of the element lists a
     * monospaced font family.
     */
    public static Variant monospacedFontFamily(VariantExpr[] args, XNode context,
                                               ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("monospaced-font-family", args, 0, 1);

        String fontFamilies =
            fontFamilies(styledElement(args, 0, context, exprContext));
        boolean found = false;
        if (fontFamilies != null) {
            for (String fontFamily : MONOSPACED_FONT_FAMILIES) {
                if (CSSUtil.containsFontFamily(fontFamilies, fontFamily)) {
                    found = true;
                    break;
                }
            }
        }

        return new BooleanVariant(found);
    }

    /**
     * font-family(family, element?): true if the font-family style of the element lists
     * <code>family</code>.
     */
    public static Variant fontFamily(VariantExpr[] args, XNode context,
                                     ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("font-family", args, 1, 2);

        String fontFamily = args[0].eval(context, exprContext).convertToString();
        String fontFamilies =
            fontFamilies(styledElement(args, 1, context, exprContext));

        return new BooleanVariant(
            fontFamilies != null &&
            CSSUtil.containsFontFamily(fontFamilies, fontFamily));
    }

    /**
     * contains-font-family(families, family, ...): true if the comma-separated list
     * <code>families</code> contains one of the other arguments.
     */
    public static Variant containsFontFamily(VariantExpr[] args, XNode context,
                                             ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("contains-font-family", args, 2, Integer.MAX_VALUE);

        String fontFamilies = args[0].eval(context, exprContext).convertToString();
        for (int i = 1; i < args.length; ++i) {
            String fontFamily = args[i].eval(context, exprContext).convertToString();
            if (CSSUtil.containsFontFamily(fontFamilies, fontFamily)) {
                return new BooleanVariant(true);
            }
        }

        return new BooleanVariant(false);
    }

    /**
     * content-type(element?): the NodeUtil.CONTENT_TYPE_* flags of the content of the element,
     * -1 when there is no element.
     */
    public static Variant contentType(VariantExpr[] args, XNode context,
                                      ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("content-type", args, 0, 1);

        Element element = styledElement(args, 0, context, exprContext);
        return new NumberVariant(
            (element == null) ? -1 : NodeUtil.getContentType(element));
    }

    private static final Name FONT_FAMILY_ATTR =
        Name.get(Constants.STYLE_NAMESPACE, "font-family");

    private static String fontFamilies(Element element)
    {
        return (element == null) ? null : element.getAttribute(FONT_FAMILY_ATTR);
    }

    /**
     * The first node of argument <code>argIndex</code> when given, else the context node; null
     * when this node is absent or is not an element.
     */
    private static Element styledElement(VariantExpr[] args, int argIndex,
                                         XNode context, ExprContext exprContext)
        throws EvalException
    {
        XNode node = context;
        if (argIndex < args.length) {
            node = args[argIndex].eval(context, exprContext).convertToNodeSet().next();
        }
        return toElement(node);
    }

    private static Element toElement(XNode node)
    {
        return (node != null && node.type() == XNode.Type.ELEMENT) ? (Element) node : null;
    }

    //---------------------------------------------------------------------
    // Lists
    //---------------------------------------------------------------------

    /**
     * parse-list-value(list-style-type, item-format, item-text, fallback-number): the number of
     * a list item, read from its text after its format, where '%' followed by one character
     * stands for the number. For example, format "(%1)" and text "(3)" give 3. The list style
     * type tells how to read the number: "a"/"A" alphabetic, "i"/"I" roman, else decimal. When the
     * text gives no number, the fallback number is used, if it is one; else 1. An empty list style
     * type gives 1.
     */
    public static Variant parseListValue(VariantExpr[] args, XNode context,
                                         ExprContext exprContext)
        throws EvalException
    {
        checkArgCount("parse-list-value", args, 4, 4);

        String type = args[0].eval(context, exprContext).convertToString();
        if (type.length() == 0) {
            return new NumberVariant(1);
        }

        String format = args[1].eval(context, exprContext).convertToString();
        String text = args[2].eval(context, exprContext).convertToString();
        String fallback = args[3].eval(context, exprContext).convertToString();

        // The format may be quoted.
        if (format.length() >= 2 && format.startsWith("\"") && format.endsWith("\"")) {
            format = format.substring(1, format.length() - 1);
        }

        int number = -1;

        int percent = format.lastIndexOf('%');
        if (percent >= 0) {
            // What follows the number in the format ends the text; the character preceding the
            // number in the format precedes it in the text.
            if (percent + 2 < format.length()) {
                String suffix = format.substring(percent + 2);
                text = text.endsWith(suffix) ?
                    text.substring(0, text.length() - suffix.length()) : null;
            }

            if (text != null && percent > 0) {
                int start = text.lastIndexOf(format.charAt(percent - 1));
                text = (start >= 0) ? text.substring(start + 1) : null;
            }

            if (text != null) {
                try {
                    if ("a".equalsIgnoreCase(type)) {
                        number = alphaToNumber(text);
                    } else if ("i".equalsIgnoreCase(type)) {
                        number = romanToNumber(text);
                    } else {
                        number = Integer.parseInt(text);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }

        if (number < 0) {
            try {
                number = Integer.parseInt(fallback);
            } catch (NumberFormatException ignored) {
            }
        }

        return new NumberVariant((number < 0) ? 1 : number);
    }

    /**
     * "a" is 1, "z" 26, "aa" 27. Case is ignored.
     */
    private static int alphaToNumber(String text)
        throws NumberFormatException
    {
        int number = 0;
        for (char c : text.toUpperCase().toCharArray()) {
            if (c < 'A' || c > 'Z') {
                throw new NumberFormatException(text);
            }
            number = number * 26 + (c - 'A' + 1);
        }
        return number;
    }

    private static final String ROMAN_SYMBOLS = "IVXLCDM";
    private static final int[] ROMAN_VALUES = { 1, 5, 10, 50, 100, 500, 1000 };

    /**
     * "xiv" is 14. Case is ignored. Read from right to left, a symbol lower than the greatest one
     * seen so far is subtracted.
     */
    private static int romanToNumber(String text)
        throws NumberFormatException
    {
        int number = 0;
        int greatest = 0;
        String upper = text.toUpperCase();
        for (int i = upper.length() - 1; i >= 0; --i) {
            int index = ROMAN_SYMBOLS.indexOf(upper.charAt(i));
            if (index < 0) {
                throw new NumberFormatException(text);
            }

            int value = ROMAN_VALUES[index];
            if (value >= greatest) {
                greatest = value;
                number += value;
            } else {
                number -= value;
            }
        }
        return number;
    }

    //---------------------------------------------------------------------
    // Utilities
    //---------------------------------------------------------------------

    private static void checkArgCount(String function, VariantExpr[] args,
                                      int min, int max)
        throws EvalException
    {
        int count = args.length;
        if (count < min || count > max) {
            String message;
            if (min == max) {
                message = Msg.msg("badArgCount1", min, function, count);
            } else if (max == Integer.MAX_VALUE) {
                message = Msg.msg("badArgCount2", min, function, count);
            } else {
                message = Msg.msg("badArgCount3", min, max, function, count);
            }
            throw new EvalException(message);
        }
    }
}
