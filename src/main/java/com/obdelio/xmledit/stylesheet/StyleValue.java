/*
 * Holds one parsed stylesheet property value as a tagged record, where type says which public
 * fields carry data. Values are built by the create and init methods, or converted from parser
 * components by fromValueComponents and fromValueComponent, which resolve prefixes and check attr,
 * counter, counters, rgb and xpath calls. resolveURL then fixes URIs against a base. The as*
 * methods narrow or convert a value in place, and the *Value accessors read it as a string, name,
 * boolean, number or color, evaluating attribute and XPath values against an element when one is
 * given. A static map built from Keyword spellings plus aliases turns identifiers into keywords,
 * and NO_VALUE is a shared instance left entirely unspecified.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

public final class StyleValue {
    /**
     * Maps CSS spellings to keywords. The static block fills it once from each Keyword's toString
     * plus a few aliases, and only Keyword.fromString reads it. It is declared before the static
     * block so that it exists when the block runs.
     */
    private static HashMap<String, Keyword> identifierToKeyword =
	new HashMap<String, Keyword>();

    // -----------------------------------------------------------------------
    // stylesheet/StyleValue.Type
    // -----------------------------------------------------------------------

    public enum Type {
	/**
	 * A number without any units (e.g. <code>1.3</code>,
	 * <code>-0.09</code>, <code>0</code>, <code>+23</code>).
	 * The <code>double</code> field of an instance of <code>StyleValue</code>
	 * contains the number's value.
	 */
	NUMBER,
	/**
	 * A string (e.g. <code>&quot;Arial&quot;</code>).
	 * The <code>String</code> field of an instance of <code>StyleValue</code>
	 * contains the string's value.
	 */
	STRING,
	/** An identifier. */
	IDENTIFIER,
	/**
	 * A qualified name (e.g. XML QName).
	 * The <code>Name</code> field of an instance of <code>StyleValue</code>
	 * contains the name's value.
	 */
	NAME,
	/**
	 * A list.
	 * The <code>StyleValue[]</code> field of an instance of <code>StyleValue</code>
	 * contains the list's value.
	 */
	LIST,

	/** A number with a <code>px</code> suffix. */
	LENGTH_PX,
	/** A number with a <code>in</code> suffix. */
	LENGTH_IN,
	/** A number with a <code>cm</code> suffix. */
	LENGTH_CM,
	/** A number with a <code>mm</code> suffix. */
	LENGTH_MM,
	/** A number with a <code>pt</code> suffix. */
	LENGTH_PT,
	/** A number with a <code>pc</code> suffix. */
	LENGTH_PC,
	/** A number with a <code>em</code> suffix. */
	LENGTH_EM,
	/** A number with a <code>ex</code> suffix. */
	LENGTH_EX,

	/** A number with a <code>deg</code> suffix. */
	ANGLE_DEG,
	/** A number with a <code>grad</code> suffix. */
	ANGLE_GRAD,
	/** A number with a <code>rad</code> suffix. */
	ANGLE_RAD,

	/** A number with a <code>ms</code> suffix. */
	TIME_MS,
	/** A number with a <code>s</code> suffix. */
	TIME_S,

	/** A number with a <code>Hz</code> suffix. */
	FREQUENCY_HZ,
	/** A number with a <code>KHz</code> suffix. */
	FREQUENCY_KHZ,

	/**
	 * A percentage (e.g. <code>0%</code>, <code>-23%</code>).
	 * The <code>double</code> field of an instance of <code>StyleValue</code>
	 * contains the percentage's value (<code>0</code> corresponds to vaue
	 * <code>0%</code>, <code>-23.0</code> corresponds to <code>-23%</code>,
	 * etc.).
	 */
	PERCENTAGE,
	/**
	 * A dimension, i.e. a number with an identifier appended.
	 * E.g. <code>100ABC</code> is the dimension of a <code>100</code> number
	 * with a <code>ABC</code> unit.
	 */
	DIMENSION,

	/**
	 * A URI.
	 * The <code>String</code> field of an instance of <code>StyleValue</code>
	 * contains the URI's value.
	 */
	URI,
	/**
	 * A <code>attr</code> function.
	 * <p>{@link #nameValue} returns the value of this function.
	 */
	ATTRIBUTE,
	/**
	 * An <code>xpath</code> function.
	 * <p>{@link #stringValue} or {@link #booleanValue} returns the value of
	 * this function.
	 */
	XPATH,
	/**
	 * A <code>counter</code> function.
	 * <p>The <code>String</code> field contains the name of the counter.
	 */
	COUNTER,
	/**
	 * A <code>counters</code> function.
	 * <p>The <code>String</code> field contains the name of the counter.
	 */
	COUNTERS,

	/** A color. */
	COLOR,
	/**
	 * A function (e.g. <code>rgb(22, 45, 6)</code>).
	 */
	FUNCTION,

	/** An unspecified or unknown value. */
	UNSPECIFIED;
    }

    // -----------------------------------------------------------------------
    // stylesheet/StyleValue.Keyword
    // -----------------------------------------------------------------------

    public enum Keyword {
	/**
	 * Constants are grouped by the properties they serve, and their CSS spelling comes from
	 * toString. A constant with no toString case spells as "???", and the static block removes
	 * that key, so no identifier would ever find the constant.
	 */
	INHERIT, AUTO,

	NORMAL, NONE, DOTTED, DASHED, SOLID, DOUBLE, GROOVE, RIDGE, INSET,
	OUTSET, THIN, MEDIUM, THICK, TRANSPARENT,

	SERIF, SANS_SERIF, MONOSPACE,

	ITALIC, BOLD, SMALL, LARGE, X_SMALL, X_LARGE, XX_SMALL, XX_LARGE,
	LARGER, SMALLER,

	UNDERLINE, OVERLINE, LINE_THROUGH,

	LEFT, RIGHT, CENTER,

	BASELINE, TOP, MIDDLE, BOTTOM, SUB, SUPER, TEXT_TOP, TEXT_BOTTOM,

	PRE, NOWRAP,

	INLINE, BLOCK, MARKER, TABLE, INLINE_TABLE, TABLE_COLUMN_GROUP,
	TABLE_COLUMN, TABLE_ROW_GROUP, TABLE_HEADER_GROUP,
	TABLE_FOOTER_GROUP, TABLE_ROW, TABLE_CELL, TABLE_CAPTION,
	INLINE_BLOCK, TREE, SUBTABLE, LIST_ITEM, CUSTOM,

	OPEN_QUOTE, CLOSE_QUOTE, NO_OPEN_QUOTE, NO_CLOSE_QUOTE,

	DISC, CIRCLE, SQUARE,
	DECIMAL, LOWER_ALPHA, UPPER_ALPHA, LOWER_ROMAN, UPPER_ROMAN,

	NO, YES,

	NEVER, ALWAYS, WHEN_ADDED,

	OUTSIDE, INSIDE,

	FILL,

	REPEAT, REPEAT_X, REPEAT_Y, NO_REPEAT,

	/**
	 * Fallback for identifiers not in the map and the initial keyword of every StyleValue. Its
	 * toString falls to the default branch and gives "???".
	 */
	UNSPECIFIED;

	@Override
	public String toString() {
	    // Each spelling is the constant name in lower case with underscores turned into hyphens,
	    // so LINE_THROUGH gives "line-through". fromString finds a keyword only under exactly this
	    // text, so changing a spelling here changes which identifiers are recognised.
	    switch( this )
	    {
	    case INHERIT:
		return "inherit";
	    case AUTO:
		return "auto";
	    case NORMAL:
		return "normal";
	    case NONE:
		return "none";
	    case DOTTED:
		return "dotted";
	    case DASHED:
		return "dashed";
	    case SOLID:
		return "solid";
	    case DOUBLE:
		return "double";
	    case GROOVE:
		return "groove";
	    case RIDGE:
		return "ridge";
	    case INSET:
		return "inset";
	    case OUTSET:
		return "outset";
	    case THIN:
		return "thin";
	    case MEDIUM:
		return "medium";
	    case THICK:
		return "thick";
	    case TRANSPARENT:
		return "transparent";
	    case SERIF:
		return "serif";
	    case SANS_SERIF:
		return "sans-serif";
	    case MONOSPACE:
		return "monospace";
	    case ITALIC:
		return "italic";
	    case BOLD:
		return "bold";
	    case SMALL:
		return "small";
	    case LARGE:
		return "large";
	    case X_SMALL:
		return "x-small";
	    case X_LARGE:
		return "x-large";
	    case XX_SMALL:
		return "xx-small";
	    case XX_LARGE:
		return "xx-large";
	    case LARGER:
		return "larger";
	    case SMALLER:
		return "smaller";
	    case UNDERLINE:
		return "underline";
	    case OVERLINE:
		return "overline";
	    case LINE_THROUGH:
		return "line-through";
	    case LEFT:
		return "left";
	    case RIGHT:
		return "right";
	    case CENTER:
		return "center";
	    case BASELINE:
		return "baseline";
	    case TOP:
		return "top";
	    case MIDDLE:
		return "middle";
	    case BOTTOM:
		return "bottom";
	    case SUB:
		return "sub";
	    case SUPER:
		return "super";
	    case TEXT_TOP:
		return "text-top";
	    case TEXT_BOTTOM:
		return "text-bottom";
	    case PRE:
		return "pre";
	    case NOWRAP:
		return "nowrap";
	    case INLINE:
		return "inline";
	    case BLOCK:
		return "block";
	    case MARKER:
		return "marker";
	    case TABLE:
		return "table";
	    case INLINE_TABLE:
		return "inline-table";
	    case TABLE_COLUMN_GROUP:
		return "table-column-group";
	    case TABLE_COLUMN:
		return "table-column";
	    case TABLE_ROW_GROUP:
		return "table-row-group";
	    case TABLE_HEADER_GROUP:
		return "table-header-group";
	    case TABLE_FOOTER_GROUP:
		return "table-footer-group";
	    case TABLE_ROW:
		return "table-row";
	    case TABLE_CELL:
		return "table-cell";
	    case TABLE_CAPTION:
		return "table-caption";
	    case INLINE_BLOCK:
		return "inline-block";
	    case TREE:
		return "tree";
	    case SUBTABLE:
		return "subtable";
	    case LIST_ITEM:
		return "list-item";
	    case CUSTOM:
		return "custom";
	    case OPEN_QUOTE:
		return "open-quote";
	    case CLOSE_QUOTE:
		return "close-quote";
	    case NO_OPEN_QUOTE:
		return "no-open-quote";
	    case NO_CLOSE_QUOTE:
		return "no-close-quote";
	    case DISC:
		return "disc";
	    case CIRCLE:
		return "circle";
	    case SQUARE:
		return "square";
	    case DECIMAL:
		return "decimal";
	    case LOWER_ALPHA:
		return "lower-alpha";
	    case UPPER_ALPHA:
		return "upper-alpha";
	    case LOWER_ROMAN:
		return "lower-roman";
	    case UPPER_ROMAN:
		return "upper-roman";
	    case NO:
		return "no";
	    case YES:
		return "yes";
	    case NEVER:
		return "never";
	    case ALWAYS:
		return "always";
	    case WHEN_ADDED:
		return "when-added";
	    case OUTSIDE:
		return "outside";
	    case INSIDE:
		return "inside";
	    case FILL:
		return "fill";
	    case REPEAT:
		return "repeat";
	    case REPEAT_X:
		return "repeat-x";
	    case REPEAT_Y:
		return "repeat-y";
	    case NO_REPEAT:
		return "no-repeat";
	    default:
		return "???";
	    }
	}

	/**
	 * The lookup is exact and case-sensitive, and aliases let several spellings share one
	 * constant, so "oblique" gives ITALIC. Any miss gives UNSPECIFIED, including null, which is
	 * never a key in the map.
	 */
	public static Keyword fromString(String identifier) {
	    Keyword keyword = identifierToKeyword.get(identifier);
	    return (keyword == null) ? UNSPECIFIED : keyword;
	}
    }

    static {
	// Initialize 'identifierToKeyword'.
	for(Keyword keyword : Keyword.values()) {
	    // UNSPECIFIED is registered here under "???" like any other constant.
	    identifierToKeyword.put(keyword.toString(), keyword);
	}
	// Drops the placeholder entry so the text "???" is not treated as a recognised identifier.
	identifierToKeyword.remove("???");

	// Additional aliases for CSS keywords.
	identifierToKeyword.put("justify", Keyword.LEFT);
	// Each alias maps another CSS spelling onto an existing constant: "justify" reads as LEFT and
	// "bolder" as BOLD. The identifier's own text still stays in string.
	identifierToKeyword.put("hidden", Keyword.NONE);
	identifierToKeyword.put("oblique", Keyword.ITALIC);
	identifierToKeyword.put("bolder", Keyword.BOLD);
	identifierToKeyword.put("lighter", Keyword.NORMAL);
	identifierToKeyword.put("lower-latin", Keyword.LOWER_ALPHA);
	identifierToKeyword.put("upper-latin", Keyword.UPPER_ALPHA);
    }

    // -----------------------------------------------------------------------
    // stylesheet/StyleValue.StyleValue
    // -----------------------------------------------------------------------

    public Type type = Type.UNSPECIFIED;
    /**
     * Meaningful only for IDENTIFIER values. An identifier that is not in the map keeps
     * UNSPECIFIED while its text remains in string. asColor resets this field when it turns an
     * identifier into a color.
     */
    public Keyword keyword = Keyword.UNSPECIFIED;

    /**
     * Magnitude for NUMBER, PERCENTAGE, DIMENSION and every length, angle, time and frequency
     * type. The unit is carried by type, or by string for DIMENSION, so 12pt is number 12 with
     * type LENGTH_PT.
     */
    public double number;
    /**
     * Used by several types: the text of STRING and IDENTIFIER, the address of URI, the unit of
     * DIMENSION, the source expression of XPATH, the counter name of COUNTER and COUNTERS, and the
     * function name of FUNCTION.
     */
    public String string;
    /**
     * Set for NAME, and for ATTRIBUTE, where it names the attribute read from the context element.
     */
    public Name name;
    /**
     * Holds the elements of LIST and the arguments of FUNCTION. For COUNTER it holds [style], and
     * for COUNTERS it holds [separator, style].
     */
    public StyleValue[] list;
    public Color color;

    /**
     * Compiled form of the expression whose source text is in string; evalXPath runs it against
     * each element.
     */
    public StringExpr xpath;
    /**
     * Set only by resolveURL, for URI, XPATH, LIST and FUNCTION values. XPath evaluation exposes
     * it as the styleSheetURL variable.
     */
    public URL baseURL;

    /**
     * Private, so instances come only from the create methods, the parsing methods and NO_VALUE. A
     * fresh instance has type and keyword UNSPECIFIED and every other field zero or null.
     */
    private StyleValue() {}

    /**
     * The list is deep-copied by calling copy on each element in turn, so in-place conversions on
     * the copy's elements leave the original alone. The other fields copied here are assigned by
     * reference, so the Name, Color and StringExpr objects are shared. Every list slot must be
     * non-null.
     */
    public StyleValue copy() {
	StyleValue v = new StyleValue();
	v.type = type;
	v.keyword = keyword;
	v.number = number;
	v.string = string;
	v.name = name;

	if ( list != null ) {
	    int n = list.length;
	    v.list = new StyleValue[n];

	    for(int i = 0; i < n; ++i) {
		v.list[i] = this.list[i].copy();
	    }
	}

	v.color = color;
	v.xpath = xpath;

	return v;
    }

    /**
     * Each createX pairs a fresh instance with the matching initX.
     */
    public static StyleValue createNumber(double number) {
	StyleValue value = new StyleValue();
	value.initNumber(number);
	return value;
    }

    /**
     * Like every initX, this sets only the fields it names. Fields left over from an earlier kind,
     * such as string or keyword, stay as they were.
     */
    public void initNumber(double number) {
	type = Type.NUMBER;
	this.number = number;
    }

    public static StyleValue createString(String string) {
	StyleValue value = new StyleValue();
	value.initString(string);
	return value;
    }

    public void initString(String string) {
	type = Type.STRING;
	this.string = string;
    }

    public static StyleValue createIdentifier(String identifier) {
	StyleValue value = new StyleValue();
	value.initIdentifier(identifier);
	return value;
    }

    /**
     * The text is lowercased before lookup, so "Bold" is stored as "bold" with keyword BOLD, and
     * "Foo" becomes "foo" with UNSPECIFIED. A null identifier throws NullPointerException.
     */
    public void initIdentifier(String identifier) {
	type = Type.IDENTIFIER;
	string = identifier.toLowerCase();
	keyword = Keyword.fromString(string);
    }

    public static StyleValue createIdentifier(Keyword keyword) {
	StyleValue value = new StyleValue();
	value.initIdentifier(keyword);
	return value;
    }

    /**
     * string becomes the keyword's CSS spelling, so SANS_SERIF gives "sans-serif". stringValue
     * then returns it just as for a parsed identifier.
     */
    public void initIdentifier(Keyword keyword) {
	type = Type.IDENTIFIER;
	string = keyword.toString();
	this.keyword = keyword;
    }

    public static StyleValue createName(Name name) {
	StyleValue value = new StyleValue();
	value.initName(name);
	return value;
    }

    public void initName(Name name) {
	type = Type.NAME;
	this.name = name;
    }

    public static StyleValue createList(StyleValue... elements) {
	StyleValue value = new StyleValue();
	value.initList(elements);
	return value;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later writes to that array show up in
     * this value.
     */
    public void initList(StyleValue[] elements) {
	type = Type.LIST;
	list = elements;
    }

    public static StyleValue createLength(double number, Type type) {
	StyleValue value = new StyleValue();
	value.initLength(number, type);
	return value;
    }

    /**
     * Any unit-bearing type is accepted, not only lengths: angles, times and frequencies pass as
     * well. NUMBER, PERCENTAGE and every other type throw IllegalArgumentException before any
     * field changes.
     */
    public void initLength(double number, Type type) {
	switch( type )
	{
	case LENGTH_IN:
	case LENGTH_CM:
	case LENGTH_MM:
	case LENGTH_PT:
	case LENGTH_PC:
	case LENGTH_PX:
	case LENGTH_EX:
	case LENGTH_EM:
	case ANGLE_DEG:
	case ANGLE_GRAD:
	case ANGLE_RAD:
	case TIME_MS:
	case TIME_S:
	case FREQUENCY_HZ:
	case FREQUENCY_KHZ:
	    break;
	default:
	    throw new IllegalArgumentException(type +
		", invalid type");
	}

	this.type = type;
	this.number = number;
    }

    public static StyleValue createDimension(double number, String unit) {
	StyleValue value = new StyleValue();
	value.initDimension(number, unit);
	return value;
    }

    /**
     * No check is made on the unit, so createDimension(100, "abc") simply stores 100 and "abc".
     */
    public void initDimension(double number, String unit) {
	type = Type.DIMENSION;
	this.number = number;
	this.string = unit;
    }

    public static StyleValue createPercentage(double percent) {
	StyleValue value = new StyleValue();
	value.initPercentage(percent);
	return value;
    }

    /**
     * Stored in percent units, not as a fraction, so 25% is 25.0.
     */
    public void initPercentage(double percent) {
	type = Type.PERCENTAGE;
	this.number = percent;
    }

    public static StyleValue createURI(String uri) {
	StyleValue value = new StyleValue();
	value.initURI(uri);
	return value;
    }

    public void initURI(String uri) {
	type = Type.URI;
	this.string = uri;
    }

    public static StyleValue createAttribute(Name name) {
	StyleValue value = new StyleValue();
	value.initAttribute(name);
	return value;
    }

    public void initAttribute(Name name) {
	type = Type.ATTRIBUTE;
	this.name = name;
    }

    public static StyleValue createXPath(StringExpr xpath, String xpathString) {
	StyleValue value = new StyleValue();
	value.initXPath(xpath, xpathString);
	return value;
    }

    /**
     * The source text goes into string and is kept alongside the compiled expression; only the
     * compiled expression is evaluated.
     */
    public void initXPath(StringExpr xpath, String xpathString) {
	type = Type.XPATH;
	this.xpath = xpath;
	this.string = xpathString;
    }

    public static StyleValue createCounter(String identifier,
					   String style) {
	StyleValue value = new StyleValue();
	value.initCounter(identifier, style);
	return value;
    }

    /**
     * The style is wrapped as an identifier in list[0], so "lower-roman" gets keyword LOWER_ROMAN.
     * Unlike the parsed counter() path, nothing here limits the style to the five list styles.
     */
    public void initCounter(String identifier, String style) {
	type = Type.COUNTER;
	this.string = identifier;
	list = new StyleValue[] { createIdentifier(style) };
    }

    public static StyleValue createCounters(String identifier,
					    String separator,
					    String style) {
	StyleValue value = new StyleValue();
	value.initCounters(identifier, separator, style);
	return value;
    }

    /**
     * Builds the same layout that fromValueComponent builds for counters(): list[0] is the
     * separator as a STRING and list[1] is the style as an IDENTIFIER.
     */
    public void initCounters(String identifier,
			     String separator,
			     String style) {
	type = Type.COUNTERS;
	this.string = identifier;
	list = new StyleValue[] {
	    createString(separator),
	    createIdentifier(style)
	};
    }

    public static StyleValue createColor(Color color) {
	StyleValue value = new StyleValue();
	value.initColor(color);
	return value;
    }

    public void initColor(Color color) {
	type = Type.COLOR;
	this.color = color;
    }

    public static StyleValue createFunction(String functionName,
					    StyleValue... arguments) {
	StyleValue value = new StyleValue();
	value.initFunction(functionName, arguments);
	return value;
    }

    /**
     * The arguments array is kept as given. stringValue and nameValue act only on a few element-*
     * function names and never look at the arguments.
     */
    public void initFunction(String functionName,
			     StyleValue... arguments) {
	type = Type.FUNCTION;
	string = functionName;
	list = arguments;
    }

    /**
     * Parses a list of a cssparser.ValueComponent's into a
     * StyleValue.
     *
     * @param valueComponents cannot be <code>null</code>.
     * @param errors <code>null</code> or an array with at least one element;
     * the parser may store an error message into <code>errors[0]</code>.
     * @return <code>null</code> if <code>valueComponents</code> is empty or
     * cannot be converted to a StyleValue.
     */
    static StyleValue fromValueComponents(ValueComponent[] valueComponents,
					  PrefixToNamespace prefixToNamespace,
					  String[] errors) {
	// The component count picks the shape of the result: none gives null, one gives a plain value,
	// and more give a LIST.
	final int n = valueComponents.length;
	switch( n )
	{
	case 0:
	    return null;

	case 1:
	    return fromValueComponent(valueComponents[0],
		prefixToNamespace, errors);

	default:
	    {
		// The list slots match the components one to one, in the same order.
		StyleValue value = new StyleValue();
		value.type = Type.LIST; 
		value.list = new StyleValue[n];

		for(int i = 0; i < n; ++i) {
		    StyleValue v = fromValueComponent(valueComponents[i],
			prefixToNamespace, errors);

		    // The first component that fails discards the whole list, so a partly filled list is
		    // never returned. Any message that component stored stays in errors[0].
		    if ( v != null ) {
			value.list[i] = v;
		    } else {
			// Error.
			value = null;
			break;
		    }
		}

		return value;
	    }
	}
    }

    /**
     * Converts one parser component by the numeric kind code named in each case comment. It
     * returns null for a kind it does not handle, a unit it does not list, or a function whose
     * arguments break the checks below. Only an xpath parse failure writes errors[0]; every other
     * rejection leaves errors untouched.
     */
    static StyleValue fromValueComponent(ValueComponent valueComponent,
					 PrefixToNamespace prefixToNamespace,
					 String[] errors) {
	StyleValue value = new StyleValue();

	switch( valueComponent.type )
	{
	// Unlike initIdentifier, this path does not lowercase the text before the keyword lookup.
	case -8: // Identifier.
	    {
		value.type = Type.IDENTIFIER; 
		value.string = valueComponent.stringValue;
		value.keyword = Keyword.fromString(value.string);
	    }
	    break;
	case -7: // String.
	    value.type = Type.STRING;
	    value.string = valueComponent.stringValue;
	    break;
	case -25: // Number.
	    value.type = Type.NUMBER;
	    value.number = valueComponent.numericValue;
	    break;
	case -24: // Percentage.
	    value.type = Type.PERCENTAGE;
	    value.number = valueComponent.numericValue;
	    break;
	// Units are compared exactly, so an angle unit outside the three listed spellings rejects the
	// component rather than becoming a DIMENSION.
	case -20: // Angle.
	    {
		value.number = valueComponent.numericValue;

		if ( "deg".equals(valueComponent.unit) ) {
		    value.type = Type.ANGLE_DEG;
		} else if ( "rad".equals(valueComponent.unit) ) {
		    value.type = Type.ANGLE_RAD;
		} else if ( "grad".equals(valueComponent.unit) ) {
		    value.type = Type.ANGLE_GRAD;
		} else {
		    return null;
		}
	    }
	    break;
	case -21: // Time.
	    {
		value.number = valueComponent.numericValue;

		if ( "ms".equals(valueComponent.unit) ) {
		    value.type = Type.TIME_MS;
		} else if ( "s".equals(valueComponent.unit) ) {
		    value.type = Type.TIME_S;
		} else {
		    return null;
		}
	    }
	    break;
	case -22: // Frequency.
	    {
		value.number = valueComponent.numericValue;

		if ( "hz".equals(valueComponent.unit) ) {
		    value.type = Type.FREQUENCY_HZ;
		} else if ( "mhz".equals(valueComponent.unit) ) {
		    value.type = Type.FREQUENCY_KHZ;
		} else {
		    return null;
		}
	    }
	    break;
	// The unit text is kept, so a number with an unknown unit survives: 100abc stores 100 and
	// "abc".
	case -23: // Dimension.
	    value.type = Type.DIMENSION;
	    value.number = valueComponent.numericValue;
	    value.string = valueComponent.unit;
	    break;
	// Exactly one of the eight unit spellings picks the type, so 12pt gives LENGTH_PT with number
	// 12. Any other unit rejects the component.
	case -19: // Length.
	    {
		value.number = valueComponent.numericValue;

		if ( "em".equals(valueComponent.unit) ) {
		    value.type = Type.LENGTH_EM;
		} else if ( "ex".equals(valueComponent.unit) ) {
		    value.type = Type.LENGTH_EX;
		} else if ( "pt".equals(valueComponent.unit) ) {
		    value.type = Type.LENGTH_PT;
		} else if ( "px".equals(valueComponent.unit) ) {
		    value.type = Type.LENGTH_PX;
		} else if ( "in".equals(valueComponent.unit) ) {
		    value.type = Type.LENGTH_IN;
		} else if ( "cm".equals(valueComponent.unit) ) {
		    value.type = Type.LENGTH_CM;
		} else if ( "mm".equals(valueComponent.unit) ) {
		    value.type = Type.LENGTH_MM;
		} else if ( "pc".equals(valueComponent.unit) ) {
		    value.type = Type.LENGTH_PC;
		} else {
		    return null;
		}
	    }
	    break;
	case -26: // URI.
	    value.type = Type.URI;
	    value.string = valueComponent.stringValue;
	    break; 
	// hexColor gives red, green and blue in that order. They go straight to Color, which throws
	// IllegalArgumentException if any of them is outside 0 to 255.
	case -9: // Hexadecimal color.
	    {
		value.type = Type.COLOR;
		value.color = new Color(valueComponent.hexColor[0],
		    valueComponent.hexColor[1],
		    valueComponent.hexColor[2]);
	    }
	    break; 
	case -28: // Function.
	    {
		String functionName = valueComponent.functionName;
		ValueComponent[] args = valueComponent.functionArguments;

		// attr takes exactly one argument. A qualified name uses its own prefix, a bare identifier
		// or string lands in no namespace, and any other kind rejects the call.
		if ( functionName.equals("attr") ) {
		    if ( args.length != 1 ) return null;
		    Namespace namespace;

		    switch( args[0].type )
		    {
		    case -32: // Qualified name.
			namespace = prefixToNamespace(prefixToNamespace,
			    args[0].prefix);
			break;
		    case -8: // Identifier.
		    case -7: // String.
			namespace = prefixToNamespace(prefixToNamespace, null);
			break;
		    default:
			namespace = null;
		    }

		    // A null namespace here means either the argument kind was unusable or its prefix gave
		    // no namespace.
		    if ( namespace == null ) return null;
		    value.name = Name.get(namespace, args[0].stringValue);

		    value.type = Type.ATTRIBUTE;
		} else if ( functionName.equals("counter") ) {
		    // Handles counter(name) and counter(name, style). The style defaults to decimal and,
		    // when given, must be an identifier naming one of the five list styles, so
		    // counter(item, upper-roman) stores "item" with list[0] set to UPPER_ROMAN.
		    value.list = new StyleValue[1];
		    value.list[0] = createIdentifier(Keyword.DECIMAL);

		    Keyword style;

		    switch( args.length )
		    {
		    case 1:
			break;
		    case 2:
			if ( args[1].type != -8 ) return null;

			style = Keyword.fromString(args[1].stringValue);
			switch( style )
			{
			case DECIMAL:
			case LOWER_ALPHA:
			case UPPER_ALPHA:
			case LOWER_ROMAN:
			case UPPER_ROMAN:
			    break;
			default:
			    return null;
			}
			value.list[0] = createIdentifier(style);

			break;
		    default:
			return null;
		    }

		    // The argument count was checked first, so args[0] exists here; the counter name must
		    // be an identifier.
		    if ( args[0].type != -8 ) return null;
		    value.type = Type.COUNTER;
		    value.string = args[0].stringValue;
		} else if ( functionName.equals("counters") ) {
		    // Handles counters(name, sep) and counters(name, sep, style). list[1] holds the style,
		    // which defaults to decimal, and list[0] receives the separator later, so
		    // counters(item, ".") stores "item", "." and DECIMAL.
		    value.list = new StyleValue[2];
		    value.list[1] = createIdentifier(Keyword.DECIMAL);

		    Keyword style;

		    switch( args.length )
		    {
		    case 2:
			break;
		    case 3:
			if ( args[2].type != -8 ) return null;

			style = Keyword.fromString(args[2].stringValue);
			switch( style )
			{
			case DECIMAL:
			case LOWER_ALPHA:
			case UPPER_ALPHA:
			case LOWER_ROMAN:
			case UPPER_ROMAN:
			    break;
			default:
			    return null;
			}
			value.list[1] = createIdentifier(style);

			break;
		    default:
			return null;
		    }

		    if ( args[0].type != -8 ) return null;
		    // The separator must be a quoted string, not an identifier.
		    if ( args[1].type != -7 ) return null;

		    value.type = Type.COUNTERS;
		    value.string = args[0].stringValue;
		    value.list[0] = createString(args[1].stringValue);
		} else if ( functionName.equals("rgb") ) {
		    // Checking the arguments is left to ParseUtil, and a null result rejects the function.
		    int[] rgb = ParseUtil.functionArgumentsToRGB(args);

		    if ( rgb != null ) {
			value.type = Type.COLOR;
			value.color = new Color(rgb[0], rgb[1], rgb[2]);
		    } else {
			return null;
		    }
		} else if ( functionName.equals("xpath") ) {
		    // xpath() needs a single string argument, which is compiled now against the
		    // stylesheet's prefix mapping. A ParseException leaves xpath null, stores a message in
		    // errors[0] when an array was supplied, and rejects the component.
		    StringExpr xpath = null;
		    String xpathString = null;

		    if ( args.length == 1 && args[0].type == -7 ) {
			xpathString = args[0].stringValue;

			try {
			    xpath = ExprParser.parseStringExpr(xpathString,
				prefixToNamespace);
			} catch(ParseException e) {
			    if ( errors != null ) {
				errors[0] = Msg.msg("cannotParseXPath", xpathString, 
				    ThrowableUtil.reason(e));
			    }
			}
		    }

		    if ( xpath != null ) {
			value.type = Type.XPATH;
			value.xpath = xpath;
			value.string = xpathString;
		    } else {
			return null;
		    }
		} else {
		    // Any other function is kept as a generic function
		    // with its parsed arguments.

		    value.type = Type.FUNCTION; 
		    // Any other function name is kept as a generic FUNCTION.
		    value.string = functionName;

		    final int n = args.length;
		    value.list = new StyleValue[n];

		    for(int i = 0; i < n; ++i) {
			// Each argument is converted recursively under the same rules, so nested functions
			// work the same way, and one argument that cannot be converted rejects the whole
			// function.
			value.list[i] = fromValueComponent(args[i],
			    prefixToNamespace, errors);

			if ( value.list[i] == null ) return null;
		    }
		}
	    }
	    break;

	case -32: // Qualified name.
	    {
		// A bare qualified name becomes a NAME; prefixToNamespace decides how its prefix resolves.
		Namespace namespace = prefixToNamespace(prefixToNamespace,
		    valueComponent.prefix);

		if ( namespace != null ) {
		    value.type = Type.NAME; 
		    value.name = Name.get(namespace, valueComponent.stringValue);
		} else {
		    return null;
		}
	    }
	    break;

	default:
	    return null;
	}

	return value;
    }

    /**
     * Resolves a prefix in a fixed order. A null or empty prefix gives Namespace.NONE, a prefix
     * starting with '*' gives ANY_NAMESPACE, and "xml" is bound without consulting the map. Any
     * other prefix is looked up in prefixToNamespace; with no map it gives null, which every
     * caller here treats as a rejection.
     */
    private static Namespace prefixToNamespace(PrefixToNamespace prefixToNamespace,
					       String prefix) {
	Namespace ns;

	if ( prefix == null ) {
	    // No prefix, unprefixed names are in the null namespace.
	    ns = Namespace.NONE;
	} else if ( prefix.length() == 0 ) {
	    // Empty string as prefix is used for the default, i.e.
	    // unprefixed namespace.
	    ns = Namespace.NONE;
	} else if ( prefix.charAt(0) == '*' ) {
	    // Only the first character is tested, so "*" and any text beginning with "*" both match
	    // every namespace.
	    ns = Namespace.ANY_NAMESPACE;
	} else {
	    if ( "xml".equals(prefix) ) {
		ns = Namespace.XML;
	    } else {
		ns = (prefixToNamespace == null) ?
		    null : prefixToNamespace.prefixToNamespace(prefix);
	    }
	}

	return ns;
    }

    // -----------------------------------------------------------------------

    public void resolveURL(URL baseURL) {
	// A null base leaves the value unchanged. URI values are rewritten through XMLCatalogs. XPATH
	// values only record the base for the styleSheetURL variable. LIST and FUNCTION values record
	// it and then recurse into each element, and all other types ignore it.
	if ( baseURL == null ) return;

	switch( type )
	{
	case URI:
	    this.baseURL = baseURL;
	    try {
		// If resolution throws MalformedURLException, string keeps its original text and nothing
		// is reported, but baseURL has already been set.
		string = XMLCatalogs.resolveURI(string, baseURL).toExternalForm();
	    } catch(MalformedURLException e) {
		// Ignored.
	    }
	    break;

	case XPATH:
	    this.baseURL = baseURL;
	    break;

	case FUNCTION:
	case LIST:
	    this.baseURL = baseURL;
	    // Each element receives the same base, so a URI nested inside a function's arguments
	    // resolves too.
	    for(int i = 0; i < list.length; ++i) {
		list[i].resolveURL(baseURL);
	    }
	    break;

	default:
	    break;
	}
    }

    // -----------------------------------------------------------------------

    public boolean isLength() {
	// NUMBER counts as a length because asLength reads a unitless number as pixels.
	switch( type )
	{
	case LENGTH_PX:
	case LENGTH_IN:
	case LENGTH_CM:
	case LENGTH_MM:
	case LENGTH_PT:
	case LENGTH_PC:
	case LENGTH_EM:
	case LENGTH_EX:
	case NUMBER:
	    return true;
	default:
	    return false;
	}
    }

    /**
     * Converts in place and returns the receiver, not a copy. A NUMBER becomes LENGTH_PX with the
     * same number, so 12 becomes 12px. Other lengths come back unchanged, and any other type
     * returns null without change, so callers that must keep the original should copy it first.
     */
    public StyleValue asLength() {
	switch( type )
	{
	case LENGTH_PX:
	case LENGTH_IN:
	case LENGTH_CM:
	case LENGTH_MM:
	case LENGTH_PT:
	case LENGTH_PC:
	case LENGTH_EM:
	case LENGTH_EX:
	    break;

	case NUMBER:
	    type = Type.LENGTH_PX; 
	    break;

	default:
	    return null;
	}

	return this;
    }

    /**
     * Performs the same conversion as asLength and then rejects negatives, while zero passes. The
     * NUMBER-to-px change happens before the sign test, so a NUMBER of -3 is left as LENGTH_PX -3
     * even though null is returned.
     */
    public StyleValue asPositiveLength() {
	switch( type )
	{
	case LENGTH_PX:
	case LENGTH_IN:
	case LENGTH_CM:
	case LENGTH_MM:
	case LENGTH_PT:
	case LENGTH_PC:
	case LENGTH_EM:
	case LENGTH_EX:
	    break;

	case NUMBER:
	    type = Type.LENGTH_PX;
	    break;

	default:
	    return null;
	}

	return (number >= 0) ? this : null;
    }

    /**
     * Same as asPositiveLength except that zero also fails, so 0 and 0px both return null.
     */
    public StyleValue asStrictlyPositiveLength() {
	switch( type )
	{
	case LENGTH_PX:
	case LENGTH_IN:
	case LENGTH_CM:
	case LENGTH_MM:
	case LENGTH_PT:
	case LENGTH_PC:
	case LENGTH_EM:
	case LENGTH_EX:
	    break;

	case NUMBER:
	    type = Type.LENGTH_PX;
	    break;

	default:
	    return null;
	}

	return (number > 0) ? this : null;
    }

    /**
     * Converts in place. A COLOR is returned as it is. An identifier is tried first as a color
     * name and then as a system color name; on a match it becomes a COLOR with keyword and string
     * cleared. An unknown identifier, or any other type, returns null and stays unchanged.
     */
    public StyleValue asColor() {
	switch( type )
	{
	case COLOR:
	    break;

	case IDENTIFIER:
	    int[] rgb = ParseUtil.nameToRGB(string);
	    if ( rgb == null ) {
		rgb = ParseUtil.systemNameToRGB(string);
		if ( rgb == null ) return null;
	    }

	    type = Type.COLOR;
	    keyword = Keyword.UNSPECIFIED;
	    string = null;
	    color = new Color(rgb[0], rgb[1], rgb[2]);

	    break;

	default:
	    return null;
	}

	return this;
    }

    // -----------------------------------------------------------------------

    /**
     * Resolves the receiver as a string.
     *
     * @return an identifier or a string value. Attribute, XPath and function
     * values require an element and are therefore <code>null</code> here,
     * as is any other kind of value.
     */
    public String stringValue() {
	return stringValue(null);
    }

    /**
     * Without an element, ATTRIBUTE, XPATH and FUNCTION give null. With one, ATTRIBUTE reads that
     * attribute, XPATH evaluates on the element, and FUNCTION supports four element-* names that
     * describe the element itself, so element-label on an element named "tableRow" gives "Table
     * row". Numbers, colors and other types give null.
     */
    public String stringValue(Element context) {
	switch( type )
	{
	case IDENTIFIER:
	case STRING:
	    return string;

	case ATTRIBUTE:
	    if ( context != null ) {
		return context.getAttribute(name);
	    } else {
		return null;
	    }

	case XPATH:
	    if ( context != null ) {
		return evalXPath(xpath, context);
	    } else {
		return null;
	    }

	case FUNCTION:
	    if ( context != null ) {
		if ( "element-label".equals(string) ) {
		    return nameToLabel(context.getLocalName());
		} else if ( "element-local-name".equals(string) ) {
		    return context.getLocalName();
		} else if ( "element-name".equals(string) ) {
		    return context.getName().format(false, context);
		} else if ( "element-namespace-uri".equals(string) ) {
		    return context.getNamespace().uri;
		} 
	    }
	    return null;

	default:
	    return null;
	}
    }

    /**
     * Evaluation failures are swallowed and return null, so callers treat a failed expression like
     * a missing value and fall back to their defaults.
     */
    private String evalXPath(StringExpr xpath, Element context) {
	String s = null;

	try {
	    s = xpath.eval(context, createExprContext());
	} catch(EvalException e) {
	}

	return s;
    }

    /**
     * Builds a new context for each evaluation that answers only the global variable
     * styleSheetURL. Its value is this object's baseURL in external form, or "" when resolveURL
     * has not set it; any other variable gets null.
     */
    private ExprContextImpl createExprContext() {
	return new ExprContextImpl() {
		@Override
		public Variant getGlobalVariable(Name variableName,
						 XNode contextNode)
		    throws EvalException {

		    // The names are compared with ==, so the match holds only when the incoming name is
		    // the same object that Name.get returns here.
		    if ( variableName == Name.get("styleSheetURL") ) {
			String url = StyleValue.this.baseURL == null ? "" : StyleValue.this.baseURL.toExternalForm();
			return new StringVariant(url);
		    } else {
			return null;
		    }
		}
	    };
    }

    // -----------------------------------------------------------------------

    public Name nameValue(PrefixToNamespace prefixToNamespace) {
	return nameValue(null, prefixToNamespace);
    }

    /**
     * NAME returns its stored name. element-name and element-local-name return the element's own
     * names. ATTRIBUTE and XPATH read text from the element, and IDENTIFIER and STRING use their
     * own text; that text is parsed as a qualified name. If parsing fails, text that
     * XMLText.isName accepts still yields a name in no namespace, and anything else gives null.
     * Without an element, ATTRIBUTE, XPATH and FUNCTION give null.
     */
    public Name nameValue(Element context,
			  PrefixToNamespace prefixToNamespace) {
	String string = null;

	switch( type )
	{
	case NAME:
	    return name;

	case ATTRIBUTE:
	    if ( context != null ) {
		string = context.getAttribute(name);
		// Element can stand in for the given mapping, so prefixes in the attribute's text resolve
		// through the element rather than through the stylesheet's bindings.
		prefixToNamespace = context;
	    }
	    break;

	case XPATH:
	    if ( context != null ) {
		string = evalXPath(xpath, context);
		prefixToNamespace = context;
	    }
	    break;

	case FUNCTION:
	    if ( context != null ) {
		if ( "element-name".equals(this.string) ) {
		    return context.getName();
		} else if ( "element-local-name".equals(this.string) ) {
		    return Name.get(context.getLocalName());
		}
	    }
	    break;

	case IDENTIFIER:
	case STRING:
	    string = this.string;
	    break;

	default:
	    return null;
	}

	if ( string != null ) {
	    Name qname = Name.parse(string, true, prefixToNamespace);
	    if ( qname == null ) {
		// Fall back to a name in no namespace.
                if ( XMLText.isName(string) ) {
		    qname = Name.get(string);
                }
	    }

	    return qname;
	} else {
	    return null;
	}
    }

    // -----------------------------------------------------------------------

    public boolean booleanValue(boolean defaultValue) {
	return booleanValue(null, defaultValue);
    }

    /**
     * A NUMBER is true when it is not zero. The identifiers yes and no map directly. Text from
     * STRING, ATTRIBUTE, XPATH and any other identifier is matched without regard to case against
     * yes, true, on or 1 and against no, false, off or 0. Anything else, such as "2", a missing
     * attribute or a color, gives defaultValue.
     */
    public boolean booleanValue(Element context, boolean defaultValue) {
	String string = null;

	switch( type )
	{
	case NUMBER:
	    return (number != 0);

	case IDENTIFIER:
	    switch( keyword )
	    {
	    case YES:
		return true;
	    case NO:
		return false;
	    default:
		break;
	    }
	    /* no break */

	case STRING:
	    // An identifier other than yes or no falls through to here, so TRUE is read as text and
	    // gives true.
	    string = this.string;
	    break;

	case ATTRIBUTE:
	    if ( context != null ) string = context.getAttribute(name);
	    break;

	case XPATH:
	    if ( context != null ) string = evalXPath(xpath, context);
	    break;

	default:
	    return defaultValue;
	}

	if ( string != null ) {
	    if ( (string.equalsIgnoreCase("yes")) ||
		 (string.equalsIgnoreCase("true")) ||
		 (string.equalsIgnoreCase("on")) ||
		 (string.equalsIgnoreCase("1")) ) {

		return true;
	    } else if (
		 (string.equalsIgnoreCase("no")) ||
		 (string.equalsIgnoreCase("false")) ||
		 (string.equalsIgnoreCase("off")) ||
		 (string.equalsIgnoreCase("0")) ) {

		return false;
	    } else {
		return defaultValue;
	    }
	} else {
	    return defaultValue;
	}
    }

    // -----------------------------------------------------------------------

    public double doubleValue(double defaultValue) {
	return doubleValue(null, defaultValue);
    }

    /**
     * A NUMBER returns its number, and text from STRING, ATTRIBUTE and XPATH goes through
     * Double.parseDouble, so "2.5" gives 2.5 and "abc" gives defaultValue. Lengths, percentages
     * and identifiers return defaultValue rather than their number.
     */
    public double doubleValue(Element context, double defaultValue) {
	String string = null;

	switch( type )
	{
	case NUMBER:
	    return number;

	case STRING:
	    string = this.string;
	    break;

	case ATTRIBUTE:
	    if ( context != null ) string = context.getAttribute(name);
	    break;

	case XPATH:
	    if ( context != null ) string = evalXPath(xpath, context);
	    break;

	default:
	    return defaultValue;
	}

	if ( string != null ) {
	    try {
		return Double.parseDouble(string);
	    } catch(NumberFormatException e) {
		// Fall thru.
	    }
	}

	return defaultValue;
    }

    // -----------------------------------------------------------------------

    public int intValue(int defaultValue) {
	return intValue(null, defaultValue);
    }

    /**
     * A NUMBER is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Text must be a plain
     * integer for Integer.parseInt, so "2.5" falls back to defaultValue.
     */
    public int intValue(Element context, int defaultValue) {
	String string = null;

	switch( type )
	{
	case NUMBER:
	    return (int)number;

	case STRING:
	    string = this.string;
	    break;

	case ATTRIBUTE:
	    if ( context != null ) string = context.getAttribute(name);
	    break;

	case XPATH:
	    if ( context != null ) string = evalXPath(xpath, context);
	    break;

	default:
	    return defaultValue;
	}

	if ( string != null ) {
	    try {
		return Integer.parseInt(string);
	    } catch(NumberFormatException e) {
		// Fall thru.
	    }
	}

	return defaultValue;
    }

    // -----------------------------------------------------------------------

    public Color colorValue() {
	return colorValue(null);
    }

    /**
     * Only COLOR returns a stored color; identifiers and strings are parsed again on every call.
     * Without an element, ATTRIBUTE falls through the XPATH case and ends at null.
     */
    public Color colorValue(Element context) {
	switch( type )
	{
	case COLOR:
	    return color;

	case IDENTIFIER:
	case STRING:
	    return parseColor(string);

	case ATTRIBUTE:
	    if ( context != null ) return parseColor(context.getAttribute(name));
	    /* no break */ /* fall thru */

	case XPATH:
	    if ( context != null ) return parseColor(evalXPath(xpath, context));
	    /* no break */ /* fall thru */

	default:
	    return null;
	}
    }

    /**
     * Accepts trimmed text in four forms: #hex, rgb(r, g, b), "transparent", or a color or system
     * color name. The tests for "rgb(" and "transparent" are case-sensitive, and null, empty or
     * unrecognised text gives null.
     */
    public static final Color parseColor(String s) {
	if ( s == null ) return null;

	s = s.trim();

	int red, green, blue;

	if ( s.length() == 0 ) {
	    return null;
	} else if ( s.startsWith("#") ) {
	    int[] rgb = ParseUtil.lexemeToHexColor(s);
	    if ( rgb != null ) {
		red = rgb[0];
		green = rgb[1];
		blue = rgb[2];
	    } else {
		return null;
	    }
	} else if ( s.startsWith("rgb(") ) {
	    int n = s.length();

	    // "rgb()" with nothing inside, or text that lacks the closing parenthesis, is rejected
	    // before tokenizing.
	    if ( (n == 5) || (s.charAt(n - 1) != ')') ) return null;

	    // Commas and whitespace both act as separators, so "rgb(255, 0, 50%)" yields the tokens
	    // 255, 0 and 50%, which become 255, 0 and 127.
	    StringTokenizer st = new StringTokenizer(s.substring(4, n - 1), 
		", \t\r\n");

	    if ( st.countTokens() != 3 ) return null;

	    try {
		red = parseColorComponent(st.nextToken());
		green = parseColorComponent(st.nextToken());
		blue = parseColorComponent(st.nextToken());
	    } catch(NumberFormatException e) {
		red = green = blue = -1;
	    }
		
	    // parseColorComponent returns -1 for text it cannot parse, so this range test rejects bad
	    // text as well as values like 300.
	    if (
		red < 0 || red > 255 ||
		green < 0 || green > 255 ||
		blue < 0 || blue > 255 ) {

		return null;
	    }
	} else if ( "transparent".equals(s) ) {
	    // Returns one shared instance rather than a new color.
	    return TRANSPARENT_WHITE;
	} else {
	    int[] rgb = ParseUtil.nameToRGB(s);
	    if ( rgb == null ) rgb = ParseUtil.systemNameToRGB(s);
	    if ( rgb != null ) {
		red = rgb[0];
		green = rgb[1];
		blue = rgb[2];
	    } else {
		return null;
	    }
	}

	return new Color(red, green, blue);
    }

    /**
     * White with alpha zero, which makes it fully transparent; parseColor returns this instance
     * for "transparent".
     */
    public static final Color TRANSPARENT_WHITE = new Color(255, 255, 255, 0);

    /**
     * Parses an integer, or an integer percentage scaled with integer division: "50%" gives
     * 50*255/100 = 127, and "100%" gives 255. Text such as "50.5%" or "abc" returns -1.
     */
    private static int parseColorComponent(String s) {
	int n = -1;

	if ( s.endsWith("%") ) {
	    try {
		n = Integer.parseInt(s.substring(0, s.length() - 1));
		n = n * 255 / 100;
	    } catch(NumberFormatException e) {
		// Fall thru.
	    }
	} else {
	    try {
		n = Integer.parseInt(s);
	    } catch(NumberFormatException e) {
		// Fall thru.
	    }
	}

	return n;
    }

    // -----------------------------------------------------------------------

    public static final String nameToLabel(String name) {
	// Turns a name into a label. Whitespace, '_', '-' and '.' become spaces, and a space is added
	// at each lower-to-upper case change and between letters and digits. Only the first
	// non-separator character may be capitalised and later letters are lowercased, so
	// "tableRow2-item" gives "Table row 2 item" and "2col" gives "2 col".
	StringBuilder buf = new StringBuilder();

	boolean capitalize = true;
	boolean addedSpace = false;

	char prev = '\0';

	for(int i = 0, n = name.length(); i < n; ++i) {
	    char ch = name.charAt(i);

	    switch( ch )
	    {
	    case ' ':
	    case '\t':
	    case '\n':
	    case '\r':
		// Whitespace in the name.
		// Will be converted to single space in the label.

	    case '_':
	    case '-':
		// Generally separate words in an element name.

	    case '.':

		buf.append(' ');
		addedSpace = true;
		break;

	    default:
		if ( Character.isLetter(ch) ) {
		    if ( Character.isDigit(prev) ||
			 (Character.isUpperCase(ch) && Character.isLowerCase(prev)) ) {
			buf.append(' ');
			addedSpace = true;
		    }

		    if ( capitalize ) {
			capitalize = false;

			buf.append(Character.toUpperCase(ch));
		    } else {
			buf.append(Character.toLowerCase(ch));
		    }
		} else if ( Character.isDigit(ch) ) {
		    if ( Character.isLetter(prev) ) {
			buf.append(' ');
			addedSpace = true;
		    }

		    if ( capitalize ) {
			capitalize = false;
		    }

		    buf.append(ch);
		} else {
		    if ( capitalize ) {
			capitalize = false;
		    }

		    buf.append(ch);
		}

		break;
	    }

	    // prev records separators too, so a letter after '-' gets no extra space, because '-' is
	    // neither a digit nor lower case.
	    prev = ch;
	}

	String label = buf.toString();
	// Only labels that gained spaces pass through collapseWhiteSpace, which receives runs such as
	// the two spaces produced by "a__b"; other names are returned exactly as built.
	if ( addedSpace ) {
	    label = XMLText.collapseWhiteSpace(label);
	}

	return label;
    }

    // -----------------------------------------------------------------------

    public static final StyleValue NO_VALUE = new StyleValue();
}
