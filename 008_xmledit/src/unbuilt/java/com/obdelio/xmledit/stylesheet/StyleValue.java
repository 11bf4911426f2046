/*
 * Converts parsed CSS value components into typed style values and reads those values back,
 * optionally against a document element. fromValueComponents and fromValueComponent map each
 * component's type code onto one of the int type constants, filling number, string, name, list,
 * color or xpath as that type needs. Identifiers are matched against the keywordToValue table,
 * which the static initializer builds from keywordValues. After parsing, callers may coerce a
 * value in place with asLength, asPositiveLength or asColor, or resolve URIs with resolveURL, and
 * then query it through stringValue, nameValue, booleanValue, doubleValue, intValue or colorValue,
 * which evaluate attr(), xpath() and some functions against an element. The static lastParseError
 * is cleared by every fromValueComponent call and set only when an xpath() argument fails to
 * parse, so it is shared by all callers and is meaningful only right after a parse.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.ValueComponent;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.SimpleDocumentCache;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.ParseException;
import com.obdelio.xmledit.xpath.SimpleExprContext;
import com.obdelio.xmledit.xpath.StringExpr;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * A style value parsed from a CSS style stylesheet.
 * <p>
 * <br>{@link #type}&nbsp;|&nbsp;value(s)&nbsp;|&nbsp;CSS examples
 * <br>&nbsp;
 * <br>{@link #UNKNOWN_TYPE}&nbsp;|&nbsp;&nbsp;|&nbsp;
 * <br>{@link #NUMBER}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;
 * <br>{@link #STRING}&nbsp;|&nbsp;{@link #string}&nbsp;|&nbsp;
 * <br>{@link #IDENTIFIER}&nbsp;|&nbsp;{@link #string}&nbsp;|&nbsp;
 * <br>{@link #NAME}&nbsp;|&nbsp;{@link #name}&nbsp;|&nbsp;
 *
 * <br>{@link #LIST}&nbsp;|&nbsp;{@link #list}&nbsp;|&nbsp;
 *
 * <br>{@link #LENGTH_PX}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;32px
 * <br>{@link #LENGTH_IN}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;0.5in
 * <br>{@link #LENGTH_CM}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;14cm
 * <br>{@link #LENGTH_MM}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;140mm
 * <br>{@link #LENGTH_PT}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;60pt
 * <br>{@link #LENGTH_PC}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;5pc
 * <br>{@link #LENGTH_EM}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;1.25em
 * <br>{@link #LENGTH_EX}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;2.5ex
 *
 * <br>{@link #ANGLE_DEG}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;90deg
 * <br>{@link #ANGLE_GRAD}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;75grad
 * <br>{@link #ANGLE_RAD}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;6.28318530718rad
 *
 * <br>{@link #TIME_MS}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;1500ms
 * <br>{@link #TIME_S}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;1.5s
 *
 * <br>{@link #FREQUENCY_HZ}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;16Hz
 * <br>{@link #FREQUENCY_KHZ}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;2.5KHz
 *
 * <br>{@link #PERCENTAGE}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;25%
 * <br>{@link #DIMENSION}&nbsp;|&nbsp;{@link #number}&nbsp;|&nbsp;42dpi
 *
 * <br>{@link #URI}&nbsp;|&nbsp;{@link #string}&nbsp;|&nbsp;url(...)
 *
 * <br>{@link #ATTRIBUTE}&nbsp;|&nbsp;{@link #name}&nbsp;|&nbsp;attr(<i>attname</i>)
 * <br>{@link #XPATH}&nbsp;|&nbsp;&nbsp;|&nbsp;xpath(<i>XPath expression</i>)
 * <br>{@link #COUNTER}&nbsp;|&nbsp;&nbsp;|&nbsp;counter(<i>identifier</i>,
 *							<i>listStyleType</i>)
 * <br>{@link #COUNTERS}&nbsp;|&nbsp;&nbsp;|&nbsp;counters(<i>identifier</i>,
 *							<i>separators</i>,
 * 							<i>listStyleType</i>)
 * <br>{@link #COLOR}&nbsp;|&nbsp;{@link #color}&nbsp;|&nbsp;
 * <br>&nbsp;
 * <br>{@link #FUNCTION}&nbsp;|&nbsp;{@link #string}&nbsp;|&nbsp;<i>etc.</i>
 * <br>&nbsp;
 * <br>{@link #INHERIT}&nbsp;|&nbsp;&nbsp;|&nbsp;inherit
 * <br>&nbsp;
 * <br>{@link #AUTO}&nbsp;|&nbsp;&nbsp;|&nbsp;auto
 * <br>{@link #NORMAL}&nbsp;|&nbsp;&nbsp;|&nbsp;normal
 * <br>{@link #NONE}&nbsp;|&nbsp;&nbsp;|&nbsp;none
 * <br>&nbsp;
 * <br>{@link #DOTTED}&nbsp;|&nbsp;&nbsp;|&nbsp;dotted
 * <br>{@link #DASHED}&nbsp;|&nbsp;&nbsp;|&nbsp;dashed
 * <br>{@link #SOLID}&nbsp;|&nbsp;&nbsp;|&nbsp;solid
 * <br>{@link #DOUBLE}&nbsp;|&nbsp;&nbsp;|&nbsp;double
 * <br>{@link #GROOVE}&nbsp;|&nbsp;&nbsp;|&nbsp;groove
 * <br>{@link #RIDGE}&nbsp;|&nbsp;&nbsp;|&nbsp;ridge
 * <br>{@link #INSET}&nbsp;|&nbsp;&nbsp;|&nbsp;inset
 * <br>{@link #OUTSET}&nbsp;|&nbsp;&nbsp;|&nbsp;outset
 *
 * <br>{@link #THIN}&nbsp;|&nbsp;&nbsp;|&nbsp;thin
 * <br>{@link #MEDIUM}&nbsp;|&nbsp;&nbsp;|&nbsp;medium
 * <br>{@link #THICK}&nbsp;|&nbsp;&nbsp;|&nbsp;thick
 *
 * <br>{@link #TRANSPARENT}&nbsp;|&nbsp;&nbsp;|&nbsp;transparent
 *
 * <br>{@link #SERIF}&nbsp;|&nbsp;&nbsp;|&nbsp;serif
 * <br>{@link #SANS_SERIF}&nbsp;|&nbsp;&nbsp;|&nbsp;sans-serif
 * <br>{@link #MONOSPACE}&nbsp;|&nbsp;&nbsp;|&nbsp;monospace
 *
 * <br>{@link #ITALIC}&nbsp;|&nbsp;&nbsp;|&nbsp;italic
 * <br>{@link #OBLIQUE}&nbsp;|&nbsp;&nbsp;|&nbsp;oblique
 * <br>{@link #BOLD}&nbsp;|&nbsp;&nbsp;|&nbsp;bold
 *
 * <br>{@link #SMALL}&nbsp;|&nbsp;&nbsp;|&nbsp;small
 * <br>{@link #LARGE}&nbsp;|&nbsp;&nbsp;|&nbsp;large
 * <br>{@link #X_SMALL}&nbsp;|&nbsp;&nbsp;|&nbsp;x-small
 * <br>{@link #X_LARGE}&nbsp;|&nbsp;&nbsp;|&nbsp;x-large
 * <br>{@link #XX_SMALL}&nbsp;|&nbsp;&nbsp;|&nbsp;xx-small
 * <br>{@link #XX_LARGE}&nbsp;|&nbsp;&nbsp;|&nbsp;xx-large
 * <br>{@link #LARGER}&nbsp;|&nbsp;&nbsp;|&nbsp;larger
 * <br>{@link #SMALLER}&nbsp;|&nbsp;&nbsp;|&nbsp;smaller
 *
 * <br>{@link #UNDERLINE}&nbsp;|&nbsp;&nbsp;|&nbsp;underline
 * <br>{@link #OVERLINE}&nbsp;|&nbsp;&nbsp;|&nbsp;overline
 * <br>{@link #LINE_THROUGH}&nbsp;|&nbsp;&nbsp;|&nbsp;line-through
 *
 * <br>{@link #LEFT}&nbsp;|&nbsp;&nbsp;|&nbsp;left
 * <br>{@link #RIGHT}&nbsp;|&nbsp;&nbsp;|&nbsp;right
 * <br>{@link #CENTER}&nbsp;|&nbsp;&nbsp;|&nbsp;center
 * <br>{@link #BASELINE}&nbsp;|&nbsp;&nbsp;|&nbsp;baseline
 * <br>{@link #TOP}&nbsp;|&nbsp;&nbsp;|&nbsp;top
 * <br>{@link #MIDDLE}&nbsp;|&nbsp;&nbsp;|&nbsp;middle
 * <br>{@link #BOTTOM}&nbsp;|&nbsp;&nbsp;|&nbsp;bottom
 * <br>{@link #SUB}&nbsp;|&nbsp;&nbsp;|&nbsp;sub
 * <br>{@link #SUPER}&nbsp;|&nbsp;&nbsp;|&nbsp;super
 * <br>{@link #TEXT_TOP}&nbsp;|&nbsp;&nbsp;|&nbsp;text-top
 * <br>{@link #TEXT_BOTTOM}&nbsp;|&nbsp;&nbsp;|&nbsp;text-bottom
 * <br>{@link #PRE}&nbsp;|&nbsp;&nbsp;|&nbsp;pre
 * <br>{@link #NOWRAP}&nbsp;|&nbsp;&nbsp;|&nbsp;nowrap
 *
 * <br>{@link #INLINE}&nbsp;|&nbsp;&nbsp;|&nbsp;inline
 * <br>{@link #BLOCK}&nbsp;|&nbsp;&nbsp;|&nbsp;block
 * <br>{@link #MARKER}&nbsp;|&nbsp;&nbsp;|&nbsp;marker
 * <br>{@link #TABLE}&nbsp;|&nbsp;&nbsp;|&nbsp;table
 * <br>{@link #INLINE_TABLE}&nbsp;|&nbsp;&nbsp;|&nbsp;inline-table
 * <br>{@link #TABLE_COLUMN_GROUP}&nbsp;|&nbsp;&nbsp;|&nbsp;table-column-group
 * <br>{@link #TABLE_COLUMN}&nbsp;|&nbsp;&nbsp;|&nbsp;table-column
 * <br>{@link #TABLE_ROW_GROUP}&nbsp;|&nbsp;&nbsp;|&nbsp;table-row-group
 * <br>{@link #TABLE_HEADER_GROUP}&nbsp;|&nbsp;&nbsp;|&nbsp;table-header-group
 * <br>{@link #TABLE_FOOTER_GROUP}&nbsp;|&nbsp;&nbsp;|&nbsp;table-footer-group
 * <br>{@link #TABLE_ROW}&nbsp;|&nbsp;&nbsp;|&nbsp;table-row
 * <br>{@link #TABLE_CELL}&nbsp;|&nbsp;&nbsp;|&nbsp;table-cell
 * <br>{@link #TABLE_CAPTION}&nbsp;|&nbsp;&nbsp;|&nbsp;table-caption
 * <br>{@link #INLINE_BLOCK}&nbsp;|&nbsp;&nbsp;|&nbsp;inline-block
 * <br>{@link #TREE}&nbsp;|&nbsp;&nbsp;|&nbsp;tree
 * <br>{@link #SUBTABLE}&nbsp;|&nbsp;&nbsp;|&nbsp;subtable
 * <br>&nbsp;
 * <br>{@link #OPEN_QUOTE}&nbsp;|&nbsp;&nbsp;|&nbsp;open-quote
 * <br>{@link #CLOSE_QUOTE}&nbsp;|&nbsp;&nbsp;|&nbsp;close-quote
 * <br>{@link #NO_OPEN_QUOTE}&nbsp;|&nbsp;&nbsp;|&nbsp;no-open-quote
 * <br>{@link #NO_CLOSE_QUOTE}&nbsp;|&nbsp;&nbsp;|&nbsp;no-close-quote
 * <br>&nbsp;
 * <br>{@link #DISC}&nbsp;|&nbsp;&nbsp;|&nbsp;disc
 * <br>{@link #CIRCLE}&nbsp;|&nbsp;&nbsp;|&nbsp;circle
 * <br>{@link #SQUARE}&nbsp;|&nbsp;&nbsp;|&nbsp;square
 * <br>{@link #DECIMAL}&nbsp;|&nbsp;&nbsp;|&nbsp;decimal
 * <br>{@link #LOWER_ALPHA}&nbsp;|&nbsp;&nbsp;|&nbsp;lower-alpha
 * <br>{@link #UPPER_ALPHA}&nbsp;|&nbsp;&nbsp;|&nbsp;upper-alpha
 * <br>{@link #LOWER_ROMAN}&nbsp;|&nbsp;&nbsp;|&nbsp;lower-roman
 * <br>{@link #UPPER_ROMAN}&nbsp;|&nbsp;&nbsp;|&nbsp;upper-roman
 * <br>&nbsp;
 * <br>{@link #NO}&nbsp;|&nbsp;&nbsp;|&nbsp;no
 * <br>{@link #YES}&nbsp;|&nbsp;&nbsp;|&nbsp;yes
 * <br>{@link #NEVER}&nbsp;|&nbsp;&nbsp;|&nbsp;never
 * <br>{@link #ALWAYS}&nbsp;|&nbsp;&nbsp;|&nbsp;always
 * <br>{@link #WHEN_ADDED}&nbsp;|&nbsp;&nbsp;|&nbsp;when-added
 */
public final class StyleValue
{
    /**
     * Namespace that prefixToNamespace returns for any prefix whose first character is '*', so
     * both "*" and "*x" map here rather than being looked up in the caller's prefix table.
     */
    public static final Namespace ANY_NAMESPACE = Namespace.get("*");

    /**
     * Type left by the no-arg constructor until a real type is assigned; getKeywordValue also
     * returns it for an unknown keyword, and fromValueComponent relies on it being negative to
     * fall back to IDENTIFIER.
     */
    public static final int UNKNOWN_TYPE = -1;

    /**
     * number holds the plain numeric value; booleanValue, doubleValue and intValue read it
     * directly, and asLength turns it into LENGTH_PX.
     */
    public static final int NUMBER = 0;

    public static final int STRING = 1;

    /**
     * string holds the identifier text, used only for identifiers that are not in the keyword
     * table.
     */
    public static final int IDENTIFIER = 2;

    // Stored in name. A "*" prefix gives ANY_NAMESPACE.
    public static final int NAME = 3;

    /**
     * list holds one parsed value per component; fromValueComponents builds it only when there are
     * two or more components.
     */
    public static final int LIST = 4;

    /**
     * Each length type keeps its magnitude in number, in the unit the constant names; asLength
     * accepts exactly these eight types plus NUMBER.
     */
    public static final int LENGTH_PX = 5;
    public static final int LENGTH_IN = 6;
    public static final int LENGTH_CM = 7;
    public static final int LENGTH_MM = 8;
    public static final int LENGTH_PT = 9;
    public static final int LENGTH_PC = 10;
    public static final int LENGTH_EM = 11;
    public static final int LENGTH_EX = 12;

    /**
     * Angle units are matched case-sensitively against "deg", "rad" and "grad"; any other angle
     * unit makes parsing fail.
     */
    public static final int ANGLE_DEG = 13;
    public static final int ANGLE_GRAD = 14;
    public static final int ANGLE_RAD = 15;

    /**
     * Time units are matched case-sensitively against "ms" and "s".
     */
    public static final int TIME_MS = 16;
    public static final int TIME_S = 17;

    /**
     * Frequency units are compared case-sensitively with lowercase "hz" and "khz"; a unit string
     * in any other case is rejected.
     */
    public static final int FREQUENCY_HZ = 18;
    public static final int FREQUENCY_KHZ = 19;

    /**
     * number is copied unchanged from the component's numeric value.
     */
    public static final int PERCENTAGE = 20;

    // The unit is stored in string.
    public static final int DIMENSION = 21;

    // Relative URIs are kept as is until resolveURL is called.
    public static final int URI = 22;

    /**
     * name holds the attribute's qualified name; the attribute itself is read from the element
     * passed to the value accessors.
     */
    public static final int ATTRIBUTE = 23;

    /**
     * xpath holds the expression compiled at parse time; it is evaluated against an element each
     * time a value accessor is called.
     */
    public static final int XPATH = 24;

    // string is the counter name, list[0] the list style type.
    public static final int COUNTER = 25;

    // string is the counter name, list[0] the separator string,
    // list[1] the list style type.
    public static final int COUNTERS = 26;

    // Stored in color.
    public static final int COLOR = 27;

    // Except for url(), rgb(), xpath(), attr(), counter() and counters()
    // --- which have a special representation ---, all functions
    // are represented this way.
    public static final int FUNCTION = 28;

    /**
     * Every type from here up to WHEN_ADDED has an entry in keywordValues, so getKeyword can turn
     * it back into CSS text.
     */
    public static final int INHERIT = 29;
    public static final int AUTO = 30;
    public static final int NORMAL = 31;
    public static final int NONE = 32;

    public static final int DOTTED = 33;
    public static final int DASHED = 34;
    public static final int SOLID = 35;
    public static final int DOUBLE = 36;
    public static final int GROOVE = 37;
    public static final int RIDGE = 38;
    public static final int INSET = 39;
    public static final int OUTSET = 40;

    public static final int THIN = 41;
    public static final int MEDIUM = 42;
    public static final int THICK = 43;

    public static final int TRANSPARENT = 44;

    public static final int SERIF = 45;
    public static final int SANS_SERIF = 46;
    public static final int MONOSPACE = 47;

    public static final int ITALIC = 48;
    public static final int OBLIQUE = 49;
    public static final int BOLD = 50;

    public static final int SMALL = 51;
    public static final int LARGE = 52;
    public static final int X_SMALL = 53;
    public static final int X_LARGE = 54;
    public static final int XX_SMALL = 55;
    public static final int XX_LARGE = 56;
    public static final int LARGER = 57; 
    public static final int SMALLER = 58; 

    public static final int UNDERLINE = 59; 
    public static final int OVERLINE = 60;
    public static final int LINE_THROUGH = 61;

    public static final int LEFT = 62;
    public static final int RIGHT = 63;
    public static final int CENTER = 64;

    public static final int BASELINE = 65; 
    public static final int TOP = 66; 
    public static final int MIDDLE = 67; 
    public static final int BOTTOM = 68; 
    public static final int SUB = 69;
    public static final int SUPER = 70; 
    public static final int TEXT_TOP = 71; 
    public static final int TEXT_BOTTOM = 72; 

    public static final int PRE = 73; 
    public static final int NOWRAP = 74;
    
    public static final int INLINE = 75; 
    public static final int BLOCK = 76; 
    public static final int MARKER = 77; 
    public static final int TABLE = 78; 
    public static final int INLINE_TABLE = 79; 
    public static final int TABLE_COLUMN_GROUP = 80; 
    public static final int TABLE_COLUMN = 81; 
    public static final int TABLE_ROW_GROUP = 82; 
    public static final int TABLE_HEADER_GROUP = 83; 
    public static final int TABLE_FOOTER_GROUP = 84; 
    public static final int TABLE_ROW = 85; 
    public static final int TABLE_CELL = 86; 
    public static final int TABLE_CAPTION = 87; 
    public static final int INLINE_BLOCK = 88; 
    /**
     * Appear in keywordValues next to the CSS display keywords.
     */
    public static final int TREE = 89;
    public static final int SUBTABLE = 90;

    public static final int OPEN_QUOTE = 91; 
    public static final int CLOSE_QUOTE = 92; 
    public static final int NO_OPEN_QUOTE = 93; 
    public static final int NO_CLOSE_QUOTE = 94; 

    public static final int DISC = 95; 
    public static final int CIRCLE = 96; 
    public static final int SQUARE = 97; 
    /**
     * DECIMAL through UPPER_ROMAN are the only styles that counter() and counters() accept as
     * their style argument; lower-latin and upper-latin parse to LOWER_ALPHA and UPPER_ALPHA.
     */
    public static final int DECIMAL = 98;
    public static final int LOWER_ALPHA = 99;
    public static final int UPPER_ALPHA = 100;
    public static final int LOWER_ROMAN = 101;
    public static final int UPPER_ROMAN = 102;

    /**
     * booleanValue returns false for NO and true for YES without looking at string.
     */
    public static final int NO = 103;
    public static final int YES = 104;

    /**
     * Keyword types with no payload; nothing in this class reads them beyond keyword lookup.
     */
    public static final int NEVER = 105;
    public static final int ALWAYS = 106;
    public static final int WHEN_ADDED = 107;

    /**
     * type decides which payload field is meaningful; the others keep their defaults. All fields
     * are public and are changed in place by asLength, asColor and resolveURL.
     */
    public int type = UNKNOWN_TYPE;
    public double number = 0.0;
    public String string = null;
    public Name name = null;
    /**
     * Used by LIST, FUNCTION, COUNTER and COUNTERS; its layout depends on the type, as described
     * at those constants.
     */
    public StyleValue[] list = null;
    public Color color = null;
    /**
     * Set only for XPATH values.
     */
    public StringExpr xpath = null;

    /**
     * Leaves type as UNKNOWN_TYPE; fromValueComponent starts from this and fills the fields that
     * match the component.
     */
    public StyleValue()
    {
    }

    /**
     * For keyword types that carry no payload, for example new StyleValue(NONE).
     */
    public StyleValue(int type)
    {
        this.type = type;
    }

    public StyleValue(String string)
    {
        this.type = STRING;
        this.string = string;
    }

    public StyleValue(double number)
    {
        this.type = NUMBER;
        this.number = number;
    }

    public StyleValue(Color color)
    {
        this.type = COLOR;
        this.color = color;
    }

    /**
     * Zero components give null. One component gives its value directly, not wrapped in a LIST.
     * Two or more give a LIST with one entry per component. For example, "1px solid" yields
     * LIST[LENGTH_PX 1.0, SOLID]. Because the loop stops at the first component that fails,
     * getLastParseError then reflects that component.
     */
    public static StyleValue fromValueComponents(ValueComponent[] comps,
                                                 PrefixToNamespace ptn)
    {
        // comps itself must be non-null; only its length is switched on.
        switch (comps.length) {
        case 0:
            return null;
        case 1:
            return fromValueComponent(comps[0], ptn);
        default:
            {
                StyleValue value = new StyleValue();
                value.type = LIST;
                value.list = new StyleValue[comps.length];

                for (int i = 0; i < comps.length; ++i) {
                    value.list[i] = fromValueComponent(comps[i], ptn);
                    // One unparsable component invalidates the whole list; no partial list is
                    // returned.
                    if (value.list[i] == null) {
                        return null;
                    }
                }

                return value;
            }
        }
    }

    /**
     * Each case label below is a ValueComponent type code, named by its trailing comment. Any
     * unsupported code, unknown unit or malformed function call returns null instead of a partly
     * filled value.
     */
    public static StyleValue fromValueComponent(ValueComponent comp,
                                                PrefixToNamespace ptn)
    {
        // Cleared first, so a message left by an earlier call cannot be mistaken for a failure of
        // this one.
        lastParseError = null;
        StyleValue value = new StyleValue();

        switch (comp.type) {
        case -25: // number
            value.type = NUMBER;
            value.number = comp.numericValue;
            break;

        case -24: // percentage
            value.type = PERCENTAGE;
            value.number = comp.numericValue;
            break;

        case -19: // length
            // number is set before the unit is checked; a value with an unknown unit is discarded,
            // so this early assignment has no effect in that case.
            value.number = comp.numericValue;

            if ("px".equals(comp.unit)) {
                value.type = LENGTH_PX;
            } else if ("in".equals(comp.unit)) {
                value.type = LENGTH_IN;
            } else if ("cm".equals(comp.unit)) {
                value.type = LENGTH_CM;
            } else if ("mm".equals(comp.unit)) {
                value.type = LENGTH_MM;
            } else if ("pt".equals(comp.unit)) {
                value.type = LENGTH_PT;
            } else if ("pc".equals(comp.unit)) {
                value.type = LENGTH_PC;
            } else if ("em".equals(comp.unit)) {
                value.type = LENGTH_EM;
            } else if ("ex".equals(comp.unit)) {
                value.type = LENGTH_EX;
            } else {
                return null;
            }
            break;

        case -20: // angle
            value.number = comp.numericValue;

            if ("deg".equals(comp.unit)) {
                value.type = ANGLE_DEG;
            } else if ("rad".equals(comp.unit)) {
                value.type = ANGLE_RAD;
            } else if ("grad".equals(comp.unit)) {
                value.type = ANGLE_GRAD;
            } else {
                return null;
            }
            break;

        case -21: // time
            value.number = comp.numericValue;

            if ("ms".equals(comp.unit)) {
                value.type = TIME_MS;
            } else if ("s".equals(comp.unit)) {
                value.type = TIME_S;
            } else {
                return null;
            }
            break;

        case -22: // frequency
            value.number = comp.numericValue;

            if ("hz".equals(comp.unit)) {
                value.type = FREQUENCY_HZ;
            } else if ("khz".equals(comp.unit)) {
                value.type = FREQUENCY_KHZ;
            } else {
                return null;
            }
            break;

        case -23: // dimension
            // Keeps the unit text in string; the class table's example 42dpi gives DIMENSION with
            // string holding the component's unit.
            value.type = DIMENSION;
            value.number = comp.numericValue;
            value.string = comp.unit;
            break;

        case -8: // identifier
            // Keywords take precedence and the lookup is case-sensitive. For example, "bold"
            // becomes BOLD with string null, while "Bold" or "red" stays an IDENTIFIER with its
            // text, which asColor can later convert to a colour.
            value.type = getKeywordValue(comp.stringValue);
            if (value.type < 0) {
                value.type = IDENTIFIER;
                value.string = comp.stringValue;
            }
            break;

        case -7: // string
            value.type = STRING;
            value.string = comp.stringValue;
            break;

        case -9: // hexadecimal color
            value.type = COLOR;
            // java.awt.Color throws IllegalArgumentException if a component lies outside 0–255, so
            // hexColor must hold three values in that range.
            value.color = new Color(comp.hexColor[0], comp.hexColor[1],
                                    comp.hexColor[2]);
            break;

        case -26: // uri
            value.type = URI;
            // Stored exactly as written; a relative reference stays relative until resolveURL is
            // called with a base.
            value.string = comp.stringValue;
            break;

        case -31: // qualified name
            {
                // An empty prefix gives Namespace.NONE and a '*' prefix gives ANY_NAMESPACE; any
                // other prefix is looked up in ptn, and a null result fails the whole value.
                Namespace ns = prefixToNamespace(ptn, comp.prefix);
                if (ns == null) {
                    return null;
                }

                value.type = NAME;
                value.name = Name.get(ns, comp.stringValue);
            }
            break;

        case -27: // function
            {
                String name = comp.functionName;
                ValueComponent[] args = comp.functionArguments;

                if (name.equals("attr")) {
                    // attr() takes exactly one argument: a qualified name, a string or an
                    // identifier.
                    if (args.length != 1) {
                        return null;
                    }

                    switch (args[0].type) {
                    case -31:
                        {
                            Namespace ns = prefixToNamespace(ptn,
                                                             args[0].prefix);
                            if (ns == null) {
                                return null;
                            }

                            value.name = Name.get(ns, args[0].stringValue);
                        }
                        break;

                    case -7:
                    case -8:
                        {
                            // Unprefixed string and identifier arguments get Namespace.NONE, not a
                            // default namespace from ptn.
                            Namespace ns = prefixToNamespace(ptn, null);
                            if (ns == null) {
                                return null;
                            }

                            value.name = Name.get(ns, args[0].stringValue);
                        }
                        break;

                    default:
                        return null;
                    }

                    // Set only after the argument has produced a name, so a failure in the inner
                    // switch never leaves an ATTRIBUTE value without one.
                    value.type = ATTRIBUTE;
                } else if (name.equals("counter")) {
                    // counter(identifier [, listStyleType])
                    value.list = new StyleValue[1];

                    // The style defaults to DECIMAL when the optional second argument is absent.
                    StyleValue value2 = new StyleValue();
                    value.list[0] = value2;
                    value2.type = DECIMAL;

                    switch (args.length) {
                    case 1:
                        break;
                    case 2:
                        // The style must be an identifier naming one of the five list styles. For
                        // example, counter(c, upper-roman) works, but counter(c, disc) returns
                        // null because DISC is not accepted.
                        if (args[1].type == -8) {
                            value2.type = getKeywordValue(args[1].stringValue);
                            switch (value2.type) {
                            case DECIMAL:
                            case LOWER_ALPHA:
                            case UPPER_ALPHA:
                            case LOWER_ROMAN:
                            case UPPER_ROMAN:
                                break;
                            default:
                                return null;
                            }
                        } else {
                            return null;
                        }
                        break;
                    default:
                        return null;
                    }

                    // The counter name is checked only after the style; if it is not an
                    // identifier, the list that was already built is discarded together with the
                    // value.
                    if (args[0].type == -8) {
                        value.type = COUNTER;
                        value.string = args[0].stringValue;
                    } else {
                        return null;
                    }
                } else if (name.equals("counters")) {
                    // counters(identifier, separators [, listStyleType])
                    value.list = new StyleValue[2];

                    // list[0] receives the separator and list[1] the style, which defaults to
                    // DECIMAL when the third argument is absent.
                    StyleValue value2 = new StyleValue();
                    value.list[0] = value2;

                    StyleValue value3 = new StyleValue();
                    value.list[1] = value3;
                    value3.type = DECIMAL;

                    switch (args.length) {
                    case 2:
                        break;
                    case 3:
                        if (args[2].type == -8) {
                            value3.type = getKeywordValue(args[2].stringValue);
                            switch (value3.type) {
                            case DECIMAL:
                            case LOWER_ALPHA:
                            case UPPER_ALPHA:
                            case LOWER_ROMAN:
                            case UPPER_ROMAN:
                                break;
                            default:
                                return null;
                            }
                        } else {
                            return null;
                        }
                        break;
                    default:
                        return null;
                    }

                    // The separator must be a quoted string, so counters(c, ".") is accepted,
                    // while an identifier separator returns null.
                    if (args[0].type == -8
                        && args[1].type == -7) {
                        value.type = COUNTERS;
                        value.string = args[0].stringValue;
                        value2.type = STRING;
                        value2.string = args[1].stringValue;
                    } else {
                        return null;
                    }
                } else if (name.equals("rgb")) {
                    // A null result means the arguments could not be converted into three colour
                    // components.
                    int[] rgb = ParseUtil.functionArgumentsToRGB(args);
                    if (rgb == null) {
                        return null;
                    }

                    value.type = COLOR;
                    value.color = new Color(rgb[0], rgb[1], rgb[2]);
                } else if (name.equals("xpath")) {
                    StringExpr expr = null;

                    // xpath() needs exactly one quoted-string argument; any other argument shape
                    // returns null without setting lastParseError.
                    if (args.length == 1
                        && args[0].type == -7) {

                        try {
                            expr = ExprParser.parseStringExpr
                                (args[0].stringValue, ptn, true);
                        } catch (ParseException ignored) {
                            // A parse failure is recorded as a message instead of being thrown,
                            // and expr stays null, so the check below returns null.
                            lastParseError = 
                                Msg.msg("cannotParseXPath",
                                        args[0].stringValue,
                                        MiscUtil.reason(ignored));
                        }

                        if (expr == null) {
                            return null;
                        }
                    } else {
                        return null;
                    }

                    value.type = XPATH;
                    value.xpath = expr;
                } else {
                    // Every other function keeps its name in string and its arguments, parsed
                    // recursively, in list. A zero-argument call such as element-name() gets an
                    // empty list, and one unparsable argument fails the whole call.
                    value.type = FUNCTION;
                    value.string = name;

                    int len = args.length;
                    value.list = new StyleValue[len];
                    for (int i = 0; i < len; ++i) {
                        value.list[i] = fromValueComponent(args[i], ptn);
                        if (value.list[i] == null) {
                            return null;
                        }
                    }
                }
            }
            break;

        default:
            return null;
        }

        return value;
    }

    /**
     * Reports the message from the most recent fromValueComponent call, or null. Because the field
     * is static and shared by all callers, it should be read right after the parse that returned
     * null.
     */
    public static String getLastParseError()
    {
        return lastParseError;
    }

    //--

    public StyleValue asLength()
    {
        switch (type) {
        case NUMBER:
            // Ok, neglect the unit.
            type = LENGTH_PX;
            break;

        case LENGTH_PX:
        case LENGTH_IN:
        case LENGTH_CM:
        case LENGTH_MM:
        case LENGTH_PT:
        case LENGTH_PC:
        case LENGTH_EM:
        case LENGTH_EX:
            break;

        default:
            return null;
        }

        return this;
    }

    /**
     * Accepts zero; a negative length returns null. A NUMBER is still relabelled as pixels even
     * when it is then rejected.
     */
    public StyleValue asPositiveLength()
    {
        StyleValue value = asLength();
        return value != null && value.number >= 0.0? value : null;
    }

    /**
     * Like asPositiveLength, except that zero is also rejected.
     */
    public StyleValue asStrictlyPositiveLength()
    {
        StyleValue value = asLength();
        return value != null && value.number > 0.0? value : null;
    }

    /**
     * An IDENTIFIER that nameToRGB recognises is turned into a COLOR in place, with string
     * cleared. An unrecognised identifier, a STRING or any other type returns null, unlike
     * colorValue, which also accepts strings and hex text.
     */
    public StyleValue asColor()
    {
        switch (type) {
        case COLOR:
            // OK.
            break;

        case IDENTIFIER:
            int[] rgb = ParseUtil.nameToRGB(string);
            if (rgb != null) {
                type = COLOR;
                string = null;
                color = new Color(rgb[0], rgb[1], rgb[2]);
            } else {
                return null;
            }
            break;

        default:
            return null;
        }

        return this;
    }

    /**
     * @param base relative URIs are resolved wrt this base URL.
     */
    public void resolveURL(URL base)
    {
        switch (type) {
        case URI:
            String uri = string;

            if (base != null) {
                try {
                    uri = new URL(base, string).toExternalForm();
                } catch (MalformedURLException ignored) {
                    // Invalid or relative URL.
                }
            }

            string = uri;
            break;

        case LIST:
        case FUNCTION:
            // list is non-null for LIST and FUNCTION values built by fromValueComponent or
            // fromValueComponents.
            for (int i = 0; i < list.length; ++i) {
                list[i].resolveURL(base);
            }
            break;
        }
    }

    /**
     * Without an element, ATTRIBUTE, XPATH and FUNCTION values all give null.
     */
    public String stringValue()
    {
        return stringValue(null);
    }

    /**
     * Keyword types are turned back into text through getKeyword. The value for LOWER_ALPHA is
     * "lower-alpha" even when the source said "lower-latin", because that spelling is listed
     * first. Types with no keyword entry, such as NUMBER, lengths or COLOR, give null.
     */
    public String stringValue(Element elem)
    {
        String string = null;

        switch (type) {

        case STRING:
        case IDENTIFIER:
            string = this.string;
            break;

        case ATTRIBUTE:
            if (elem != null) {
                // The attribute is read from the element given here, so the same value can give a
                // different string for each element.
                string = elem.getAttribute(name);
            }
            break;

        case XPATH:
            if (elem != null) {
                string = evalXPath(xpath, elem);
            }
            break;

        case FUNCTION:
            if (elem != null) {
                // Only these four function names produce text; any other FUNCTION gives null.
                if ("element-label".equals(this.string)) {
                    // A label derived from the local name of the element.
                    string = XMLUtil.nameToLabel(elem.getLocalName());
                } else if ("element-local-name".equals(this.string)) {
                    string = elem.getLocalName();
                } else if ("element-name".equals(this.string)) {
                    string = elem.getName().format(false, elem);
                } else if ("element-namespace-uri".equals(this.string)) {
                    string = elem.getNamespace().getURI();
                }
            }
            break;

        default:
            string = getKeyword(type);
            break;
        }

        return string;
    }

    private static String evalXPath(StringExpr xpath, Element elem)
    {
        // The default document manager is installed before each evaluation, and each evaluation
        // gets a fresh context.
        SimpleDocumentCache.installDefaultDocumentManager();
        SimpleExprContext xcontext = new SimpleExprContext();

        String string = null;
        try {
            // An evaluation error is swallowed and gives null, which every caller treats as "no
            // value".
            string = xpath.eval(elem, xcontext);
        } catch (EvalException ignored) {
            // XPath evaluation error.
        }

        return string;
    }

    public Name nameValue(PrefixToNamespace ptn)
    {
        // Without an element, ATTRIBUTE and XPATH give null, and FUNCTION gives null unless it
        // falls through to a keyword.
        return nameValue(null, ptn);
    }

    /**
     * Builds a Name directly for NAME and the element-name functions; otherwise it gets a string
     * and parses it. For ATTRIBUTE and XPATH, prefixes in the result are resolved against the
     * element itself, not the ptn passed in. Keyword types parse their keyword text, so AUTO gives
     * the name "auto".
     */
    public Name nameValue(Element elem, PrefixToNamespace ptn)
    {
        Name name = null;
        String string = null;

        switch (type) {

        case NAME:
            name = this.name;
            break;

        case STRING:
        case IDENTIFIER:
            string = this.string;
            break;

        case ATTRIBUTE:
            if (elem != null) {
                string = elem.getAttribute(this.name);
                // Replaces the caller's prefix table, so an attribute value such as "x:foo" is
                // resolved with the element's own prefixes.
                ptn = elem;
            }
            break;

        case XPATH:
            if (elem != null) {
                string = evalXPath(xpath, elem);
                ptn = elem;
            }
            break;

        case FUNCTION:
            if (elem != null) {
                if ("element-name".equals(this.string)) {
                    name = elem.getName();
                } else if ("element-local-name".equals(this.string)) {
                    name = Name.get(elem.getLocalName());
                }
            }
            break;

        default:
            string = getKeyword(type);
            break;
        }

        if (name == null && string != null) {
            // If qualified parsing fails, for example because a prefix is unbound, any string that
            // is still a valid XML name is returned as a Name created from that string alone;
            // otherwise the result is null.
            name = Name.parse(string, true, ptn);
            if (name == null) {
                if (XMLUtil.isName(string)) {
                    name = Name.get(string);
                }
            }
        }

        return name;
    }

    public boolean booleanValue(boolean defaultValue)
    {
        return booleanValue(null, defaultValue);
    }

    /**
     * NUMBER is true when nonzero. Text is matched case-insensitively against yes/true/on and
     * no/false/off, and exactly against "1" and "0". For example, "ON" gives true and "2" gives
     * defaultValue. Other types, and missing attributes or XPath results, also give defaultValue.
     */
    public boolean booleanValue(Element elem, boolean defaultValue)
    {
        String string = null;

        switch (type) {
        case NUMBER:
            return number != 0.0;

        case STRING:
        case IDENTIFIER:
            string = this.string;
            break;

        case ATTRIBUTE:
            if (elem != null) {
                string = elem.getAttribute(name);
            }
            break;

        case XPATH:
            if (elem != null) {
                string = evalXPath(xpath, elem);
            }
            break;

        case YES:
            return true;

        case NO:
            return false;

        default:
            return defaultValue;
        }

        if (string != null) {
            if (string.equalsIgnoreCase("yes")
                || string.equalsIgnoreCase("true")
                || string.equalsIgnoreCase("on")
                || string.equals("1")) {

                return true;
            } else if (string.equalsIgnoreCase("no")
                       || string.equalsIgnoreCase("false")
                       || string.equalsIgnoreCase("off")
                       || string.equals("0")) {

                return false;
            }
        }

        return defaultValue;
    }

    public double doubleValue(double defaultValue)
    {
        return doubleValue(null, defaultValue);
    }

    /**
     * Only NUMBER, STRING, ATTRIBUTE and XPATH are read; lengths, percentages and identifiers give
     * defaultValue even though they hold a number.
     */
    public double doubleValue(Element elem, double defaultValue)
    {
        String string = null;

        switch (type) {
        case NUMBER:
            return this.number;

        case STRING:
            string = this.string;
            break;

        case ATTRIBUTE:
            if (elem != null) {
                string = elem.getAttribute(name);
            }
            break;

        case XPATH:
            if (elem != null) {
                string = evalXPath(xpath, elem);
            }
            break;

        default:
            return defaultValue;
        }

        if (string != null) {
            try {
                // Text that Double.parseDouble rejects falls through to defaultValue.
                return Double.parseDouble(string);
            } catch (NumberFormatException ignored) {
                // Invalid number.
            }
        }

        return defaultValue;
    }

    public int intValue(int defaultValue)
    {
        return intValue(null, defaultValue);
    }

    /**
     * NUMBER is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Text must be a plain
     * integer for Integer.parseInt, so "2.5" gives defaultValue.
     */
    public int intValue(Element elem, int defaultValue)
    {
        String string = null;

        switch (type) {
        case NUMBER:
            return (int)this.number;

        case STRING:
            string = this.string;
            break;

        case ATTRIBUTE:
            if (elem != null) {
                string = elem.getAttribute(name);
            }
            break;

        case XPATH:
            if (elem != null) {
                string = evalXPath(xpath, elem);
            }
            break;

        default:
            return defaultValue;
        }

        if (string != null) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException ignored) {
                // Invalid number.
            }
        }

        return defaultValue;
    }

    public Color colorValue()
    {
        return colorValue(null);
    }

    /**
     * A COLOR returns its stored Color object. Text is tried first as a colour name and then as a
     * hex lexeme. Any other type, or text that matches neither, gives null.
     */
    public Color colorValue(Element elem)
    {
        String string = null;

        switch (type) {
        case STRING:
        case IDENTIFIER:
            string = this.string;
            break;

        case ATTRIBUTE:
            if (elem != null) {
                string = elem.getAttribute(name);
            }
            break;

        case XPATH:
            if (elem != null) {
                string = evalXPath(xpath, elem);
            }
            break;

        case COLOR:
            return color;

        default:
            return null;
        }

        if (string != null) {
            int[] rgb = ParseUtil.nameToRGB(string);

            if (rgb == null) { // '#rgb' or '#rrggbb'
                rgb = ParseUtil.lexemeToHexColor(string);
            }

            if (rgb != null) {
                return new Color(rgb[0], rgb[1], rgb[2]);
            }
        }

        return null;
    }

    //--

    private static String lastParseError = null;

    /**
     * Entry pairing a keyword with its type constant. Equality and hashCode use only the int
     * value, so two entries with different keywords but the same value count as equal; getKeyword
     * relies on this.
     */
    private static final class KeywordValue
    {
        public String keyword;
        public int value;

        public KeywordValue(String keyword, int value)
        {
            this.keyword = keyword;
            this.value = value;
        }

        /**
         * Consistent with equals: equal entries share a value and therefore a hash code.
         */
        public int hashCode()
        {
            return value;
        }

        public boolean equals(Object other)
        {
            if (other != null && other instanceof KeywordValue) {
                return ((KeywordValue)other).value == value;            
            } else {
                return false;
            }
        }
    }

    /**
     * Order matters: when several keywords share a value, the first one listed is the one
     * getKeyword returns, so "lower-alpha" must stay ahead of its alias "lower-latin".
     */
    private static final KeywordValue[] keywordValues = {
        new KeywordValue("inherit", INHERIT),
        new KeywordValue("auto", AUTO),
        new KeywordValue("normal", NORMAL),
        new KeywordValue("none", NONE),

        new KeywordValue("dotted", DOTTED),
        new KeywordValue("dashed", DASHED),
        new KeywordValue("solid", SOLID),
        new KeywordValue("double", DOUBLE),
        new KeywordValue("groove", GROOVE),
        new KeywordValue("ridge", RIDGE),
        new KeywordValue("inset", INSET),
        new KeywordValue("outset", OUTSET),

        new KeywordValue("thin", THIN),
        new KeywordValue("medium", MEDIUM),
        new KeywordValue("thick", THICK),

        new KeywordValue("transparent", TRANSPARENT),

        new KeywordValue("serif", SERIF),
        new KeywordValue("sans-serif", SANS_SERIF),
        new KeywordValue("monospace", MONOSPACE),

        new KeywordValue("italic", ITALIC),
        new KeywordValue("oblique", OBLIQUE),
        new KeywordValue("bold", BOLD),

        new KeywordValue("small", SMALL),
        new KeywordValue("large", LARGE),
        new KeywordValue("x-small", X_SMALL),
        new KeywordValue("x-large", X_LARGE),
        new KeywordValue("xx-small", XX_SMALL),
        new KeywordValue("xx-large", XX_LARGE),
        new KeywordValue("larger", LARGER),
        new KeywordValue("smaller", SMALLER),

        new KeywordValue("underline", UNDERLINE),
        new KeywordValue("overline", OVERLINE),
        new KeywordValue("line-through", LINE_THROUGH),

        new KeywordValue("left", LEFT),
        new KeywordValue("right", RIGHT),
        new KeywordValue("center", CENTER),
        new KeywordValue("baseline", BASELINE),
        new KeywordValue("top", TOP),
        new KeywordValue("middle", MIDDLE),
        new KeywordValue("bottom", BOTTOM),
        new KeywordValue("sub", SUB),
        new KeywordValue("super", SUPER),
        new KeywordValue("text-top", TEXT_TOP),
        new KeywordValue("text-bottom", TEXT_BOTTOM),

        new KeywordValue("pre", PRE),
        new KeywordValue("nowrap", NOWRAP),

        new KeywordValue("inline", INLINE),
        new KeywordValue("block", BLOCK),
        new KeywordValue("marker", MARKER),
        new KeywordValue("table", TABLE),
        new KeywordValue("inline-table", INLINE_TABLE),
        new KeywordValue("table-column-group", TABLE_COLUMN_GROUP),
        new KeywordValue("table-column", TABLE_COLUMN),
        new KeywordValue("table-row-group", TABLE_ROW_GROUP),
        new KeywordValue("table-header-group", TABLE_HEADER_GROUP),
        new KeywordValue("table-footer-group", TABLE_FOOTER_GROUP),
        new KeywordValue("table-row", TABLE_ROW),
        new KeywordValue("table-cell", TABLE_CELL),	
        new KeywordValue("table-caption", TABLE_CAPTION),
        new KeywordValue("inline-block", INLINE_BLOCK),
        new KeywordValue("tree", TREE),
        new KeywordValue("subtable", SUBTABLE),

        new KeywordValue("open-quote", OPEN_QUOTE),
        new KeywordValue("close-quote", CLOSE_QUOTE),
        new KeywordValue("no-open-quote", NO_OPEN_QUOTE),
        new KeywordValue("no-close-quote", NO_CLOSE_QUOTE),

        new KeywordValue("disc", DISC),
        new KeywordValue("circle", CIRCLE),
        new KeywordValue("square", SQUARE),
        new KeywordValue("decimal", DECIMAL),
        new KeywordValue("lower-alpha", LOWER_ALPHA),
        new KeywordValue("upper-alpha", UPPER_ALPHA),
        new KeywordValue("lower-latin", LOWER_ALPHA),
        new KeywordValue("upper-latin", UPPER_ALPHA),
        new KeywordValue("lower-roman", LOWER_ROMAN),
        new KeywordValue("upper-roman", UPPER_ROMAN),

        new KeywordValue("no", NO),
        new KeywordValue("yes", YES),

        new KeywordValue("never", NEVER),
        new KeywordValue("always", ALWAYS),
        new KeywordValue("when-added", WHEN_ADDED)
    };

    /**
     * Maps keyword text to its entry; string keys make lookups case-sensitive.
     */
    private static HashMap keywordToValue = new HashMap();
    /**
     * Maps an entry, compared by value only, to the first entry listed with that value.
     */
    private static HashMap valueToKeyword = new HashMap();

    static {
        // Static initializers run in textual order, so this loop must stay below the keywordValues
        // array it reads.
        for (int i = 0; i < keywordValues.length; ++i) {
            KeywordValue kv = keywordValues[i];
            // A repeated keyword string would overwrite the earlier entry here; each keyword in
            // the table appears only once.
            keywordToValue.put(kv.keyword, kv);

            // The first keyword listed for a value is the one returned by
            // getKeyword.
            if (!valueToKeyword.containsKey(kv)) {
                valueToKeyword.put(kv, kv);
            }
        }
    }

    /**
     * Returns the matching type constant, or UNKNOWN_TYPE (-1) when the text is not a keyword.
     */
    private static int getKeywordValue(String keyword)
    {
        KeywordValue kv = (KeywordValue)keywordToValue.get(keyword); 
        return kv == null? UNKNOWN_TYPE : kv.value;
    }

    /**
     * Builds a probe entry that carries only the value; because equality ignores the keyword, the
     * probe finds the stored entry. Types with no keyword, such as NUMBER or COLOR, give null.
     */
    public static String getKeyword(int value)
    {
        KeywordValue vk = new KeywordValue(null, value);
        vk = (KeywordValue)valueToKeyword.get(vk);
        return vk == null? null : vk.keyword;
    }

    /**
     * A null or empty prefix gives Namespace.NONE, and a prefix starting with '*' gives
     * ANY_NAMESPACE without consulting ptn. Otherwise the result is null when ptn is null, or
     * whatever ptn.prefixToNamespace returns; callers treat null as a parse failure.
     */
    private static Namespace prefixToNamespace(PrefixToNamespace ptn,
                                               String prefix)
    {
        Namespace ns;

        if (prefix == null || prefix.length() == 0) {
            ns = Namespace.NONE;
        } else if (prefix.charAt(0) == '*') {
            ns = ANY_NAMESPACE;
        } else {
            ns = ptn == null? null : ptn.prefixToNamespace(prefix);
        }

        return ns;
    }
}
