package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * A value that can be assigned to a CSS style declaration.
 */
public final class StyleValue {
	/**
	 * The type of a StyleValue.
	 */
	public enum Type {
		/**
		 * Dimensionless number. E.g., <tt>21</tt>, <tt>-0.5</tt>.
		 */
		NUMBER,
		/**
		 * Quoted string. E.g., <tt>"arial"</tt>.
		 */
		STRING,
		/**
		 * Identifier. E.g., <tt>green</tt>.
		 */
		IDENTIFIER,
		/**
		 * Name. E.g., Dublin Core Document Title (<tt>dc:title</tt> with 
		 * its <tt>dc</tt> namespace prefix expanded and replaced by the
		 * corresponding namespace URI).
		 */
		NAME,
		/**
		 * A list of StyleValues. E.g.,
		 * <tt>"Hello" 2.5em</tt>, <tt>attr(xml:lang) counter(foo)</tt>.
		 */
		LIST,
		/**
		 * Length in pixels. E.g., <tt>700px</tt>.
		 */
		LENGTH_PX,
		/**
		 * Length in inches. E.g., <tt>1in</tt>.
		 */
		LENGTH_IN,
		/**
		 * Length in centimeters. E.g., <tt>1.5cm</tt>.
		 */
		LENGTH_CM,
		/**
		 * Length in millimeters. E.g., <tt>10mm</tt>.
		 */
		LENGTH_MM,
		/**
		 * Length in printer's points (pt). E.g., <tt>12pt</tt>.
		 */
		LENGTH_PT,
		/**
		 * Length in picas. E.g., <tt>1.5pc</tt>.
		 */
		LENGTH_PC,
		/**
		 * Length in relation to the font size of the element. E.g.,
		 * <tt>0.5em</tt>.
		 */
		LENGTH_EM,
		/**
		 * Length in relation to the x-height of the font. E.g.,
		 * <tt>25ex</tt>.
		 */
		LENGTH_EX,
		/**
		 * Angle in degrees. E.g., <tt>90deg</tt>.
		 */
		ANGLE_DEG,
		/**
		 * Angle in gradians. E.g., <tt>100grad</tt>.
		 */
		ANGLE_GRAD,
		/**
		 * Angle in radians. E.g., <tt>1.57rad</tt>.
		 */
		ANGLE_RAD,
		/**
		 * Time in milliseconds. E.g., <tt>500ms</tt>.
		 */
		TIME_MS,
		/**
		 * Time in seconds. E.g., <tt>1.5s</tt>.
		 */
		TIME_S,
		/**
		 * Frequency in Herz. E.g., <tt>500hz</tt>.
		 */
		FREQUENCY_HZ,
		/**
		 * Frequency in KiloHerz. E.g., <tt>1.5khz</tt>.
		 */
		FREQUENCY_KHZ,
		/**
		 * Percentage value. E.g., <tt>50%</tt>.
		 */
		PERCENTAGE,
		/**
		 * Number followed by a unit which is not otherwise recognized.
		 */
		DIMENSION,
		/**
		 * URI. E.g., <tt>"foo.gif"</tt>.
		 */
		URI,
		/**
		 * Attribute of an element. E.g., <tt>attr(href)</tt>.
		 */
		ATTRIBUTE,
		/**
		 * XPath expression. E.g., <tt>xpath("ancestor::*[2]/@title")</tt>.
		 */
		XPATH,
		/**
		 * Generated counter. E.g., <tt>counter(foo lower-roman)</tt>.
		 */
		COUNTER,
		/**
		 * Generated counter related to a tree of nested elements. E.g.,
		 * <tt>counters(foo ".")</tt>.
		 */
		COUNTERS,
		/**
		 * RGB color. E.g., <tt>#ff0000</tt>.
		 */
		COLOR,
		/**
		 * Function applied to a StyleValue. Recognized functions depend on
		 * what is currently available.
		 */
		FUNCTION,
		/**
		 * Unspecified value.
		 */
		UNSPECIFIED;
	}
	
	/**
	 * Short hand for a StyleValue of type IDENTIFIER.
	 * This type is used only for identifiers that are actually keywords in
	 * property definitions.
     */
	public enum Keyword {
		/**
		 * See <tt>inherit</tt> CSS identifier.
		 */
		INHERIT,
		
		/**
		 * See <tt>auto</tt> CSS identifier.
		 */
		AUTO,
		
		/**
		 * See <tt>normal</tt> CSS identifier.
		 */
		NORMAL,
		
		/**
		 * See <tt>none</tt> CSS identifier.
		 */
		NONE,

		/**
		 * See <tt>dotted</tt> CSS identifier.
		 */
		DOTTED,
		
		/**
		 * See <tt>dashed</tt> CSS identifier.
		 */
		DASHED,
		
		/**
		 * See <tt>solid</tt> CSS identifier.
		 */
		SOLID,
		
		/**
		 * See <tt>double</tt> CSS identifier.
		 */
		DOUBLE,
		
		/**
		 * See <tt>groove</tt> CSS identifier.
		 */
		GROOVE,
		
		/**
		 * See <tt>ridge</tt> CSS identifier.
		 */
		RIDGE,
		
		/**
		 * See <tt>inset</tt> CSS identifier.
		 */
		INSET,
		
		/**
		 * See <tt>outset</tt> CSS identifier.
		 */
		OUTSET,
		
		/**
		 * See <tt>thin</tt> CSS identifier.
		 */
		THIN,
		
		/**
		 * See <tt>medium</tt> CSS identifier.
		 */
		MEDIUM,
		
		/**
		 * See <tt>thick</tt> CSS identifier.
		 */
		THICK,
		
		/**
		 * See <tt>transparent</tt> CSS identifier.
		 */
		TRANSPARENT,
		
		/**
		 * See <tt>serif</tt> CSS identifier.
		 */
		SERIF,

		/**
		 * See <tt>sans-serif</tt> CSS identifier.
		 */
		SANS_SERIF,
		
		/**
		 * See <tt>monospace</tt> CSS identifier.
		 */
		MONOSPACE,

		/**
		 * See <tt>italic</tt> CSS identifier.
		 */
		ITALIC,
		
		/**
		 * See <tt>oblique</tt> CSS identifier.
		 */
		OBLIQUE,
		
		/**
		 * See <tt>bold</tt> CSS identifier.
		 */
		BOLD,
		
		/**
		 * See <tt>small</tt> CSS identifier.
		 */
		SMALL,
		
		/**
		 * See <tt>large</tt> CSS identifier.
		 */
		LARGE,
		
		/**
		 * See <tt>x-small</tt> CSS identifier.
		 */
		X_SMALL,
		
		/**
		 * See <tt>x-large</tt> CSS identifier.
		 */
		X_LARGE,
		
		/**
		 * See <tt>xx-small</tt> CSS identifier.
		 */
		XX_SMALL,
		
		/**
		 * See <tt>xx-large</tt> CSS identifier.
		 */
		XX_LARGE,
		
		/**
		 * See <tt>larger</tt> CSS identifier.
		 */
		LARGER,
		
		/**
		 * See <tt>smaller</tt> CSS identifier.
		 */
		SMALLER,
		
		/**
		 * See <tt>underline</tt> CSS identifier.
		 */
		UNDERLINE,
		
		/**
		 * See <tt>overline</tt> CSS identifier.
		 */
		OVERLINE,
		
		/**
		 * See <tt>line-through</tt> CSS identifier.
		 */
		LINE_THROUGH,
		
		/**
		 * See <tt>left</tt> CSS identifier.
		 */
		LEFT,
		
		/**
		 * See <tt>right</tt> CSS identifier.
		 */
		RIGHT,
		
		/**
		 * See <tt>center</tt> CSS identifier.
		 */
		CENTER,
		
		/**
		 * See <tt>baseline</tt> CSS identifier.
		 */
		BASELINE,
		
		/**
		 * See <tt>top</tt> CSS identifier.
		 */
		TOP,
		
		/**
		 * See <tt>middle</tt> CSS identifier.
		 */
		MIDDLE,
		
		/**
		 * See <tt>bottom</tt> CSS identifier.
		 */
		BOTTOM,
		
		/**
		 * See <tt>sub</tt> CSS identifier.
		 */
		SUB,
		
		/**
		 * See <tt>super</tt> CSS identifier.
		 */
		SUPER,
		
		/**
		 * See <tt>text-top</tt> CSS identifier.
		 */
		TEXT_TOP,
		
		/**
		 * See <tt>text-bottom</tt> CSS identifier.
		 */
		TEXT_BOTTOM,
		
		/**
		 * See <tt>pre</tt> CSS identifier.
		 */
		PRE,
		
		/**
		 * See <tt>nowrap</tt> CSS identifier.
		 */
		NOWRAP,
		
		/**
		 * See <tt>inline</tt> CSS identifier.
		 */
		INLINE,
		
		/**
		 * See <tt>block</tt> CSS identifier.
		 */
		BLOCK,
		
		/**
		 * See <tt>marker</tt> CSS identifier.
		 */
		MARKER,
		
		/**
		 * See <tt>table</tt> CSS identifier.
		 */
		TABLE,
		
		/**
		 * See <tt>inline-table</tt> CSS identifier.
		 */
		INLINE_TABLE,
		
		/**
		 * See <tt>table-column-group</tt> CSS identifier.
		 */
		TABLE_COLUMN_GROUP,
		
		/**
		 * See <tt>table-column</tt> CSS identifier.
		 */
		TABLE_COLUMN,
		
		/**
		 * See <tt>table-row-group</tt> CSS identifier.
		 */
		TABLE_ROW_GROUP,
		
		/**
		 * See <tt>table-header-group</tt> CSS identifier.
		 */
		TABLE_HEADER_GROUP,
		
		/**
		 * See <tt>table-footer-group</tt> CSS identifier.
		 */
		TABLE_FOOTER_GROUP,
		
		/**
		 * See <tt>table-row</tt> CSS identifier.
		 */
		TABLE_ROW,
		
		/**
		 * See <tt>table-cell</tt> CSS identifier.
		 */
		TABLE_CELL,
		
		/**
		 * See <tt>table-caption</tt> CSS identifier.
		 */
		TABLE_CAPTION,
		
		/**
		 * See <tt>inline-block</tt> CSS identifier.
		 */
		INLINE_BLOCK,
		
		/**
		 * See <tt>tree</tt> CSS identifier.
		 */
		TREE,
		
		/**
		 * See <tt>subtable</tt> CSS identifier.
		 */
		SUBTABLE,
		
		/**
		 * See <tt>list-item</tt> CSS identifier.
		 */
		LIST_ITEM,
		
		/**
		 * See <tt>custom</tt> CSS identifier.
		 */
		CUSTOM,
		
		/**
		 * See <tt>open-quote</tt> CSS identifier.
		 */
		OPEN_QUOTE,

		/**
		 * See <tt>close-quote</tt> CSS identifier.
		 */
		CLOSE_QUOTE,

		/**
		 * See <tt>no-open-quote</tt> CSS identifier.
		 */
		NO_OPEN_QUOTE,

		/**
		 * See <tt>no-close-quote</tt> CSS identifier.
		 */
		NO_CLOSE_QUOTE,
		
		/**
		 * See <tt>disc</tt> CSS identifier.
		 */
		DISC,
		
		/**
		 * See <tt>circle</tt> CSS identifier.
		 */
		CIRCLE,

		/**
		 * See <tt>square</tt> CSS identifier.
		 */
		SQUARE,

		/**
		 * See <tt>decimal</tt> CSS identifier.
		 */
		DECIMAL,
		
		/**
		 * See <tt>lower-alpha</tt> CSS identifier.
		 */
		LOWER_ALPHA,

		/**
		 * See <tt>upper-alpha</tt> CSS identifier.
		 */
		UPPER_ALPHA,

		/**
		 * See <tt>lower-roman</tt> CSS identifier.
		 */
		LOWER_ROMAN,

		/**
		 * See <tt>upper-roman</tt> CSS identifier.
		 */
		UPPER_ROMAN,
		
		/**
		 * See <tt>no</tt> CSS identifier.
		 */
		NO,
		
		/**
		 * See <tt>yes</tt> CSS identifier.
		 */
		YES,

		/**
		 * See <tt>never</tt> CSS identifier.
		 */
		NEVER,
		
		/**
		 * See <tt>always</tt> CSS identifier.
		 */
		ALWAYS,
		
		/**
		 * See <tt>when-added</tt> CSS identifier.
		 */
		WHEN_ADDED,
		
		/**
		 * See <tt>outside</tt> CSS identifier.
		 */
		OUTSIDE,

		/**
		 * See <tt>inside</tt> CSS identifier.
		 */
		INSIDE,
		
		/**
		 * See <tt>fill</tt> CSS identifier.
		 */
		FILL,
		
		/**
		 * See <tt>repeat</tt> CSS identifier.
		 */
		REPEAT,
		
		/**
		 * See <tt>repeat-x</tt> CSS identifier.
		 */
		REPEAT_X,
		
		/**
		 * See <tt>repeat-y</tt> CSS identifier.
		 */
		REPEAT_Y,
		
		/**
		 * See <tt>no-repeat</tt> CSS identifier.
		 */
		NO_REPEAT,
		
		/**
		 * Unspecified keyword.
		 */
		UNSPECIFIED;
		
		/**
		 * Returns CSS identifier corresponding to this Keyword.
		 * @return The CSS identifier corresponding to this Keyword.
		 */
		public String toString() {
			String ident;
			
			switch (this) {
			case INHERIT: 
				ident = "inherit";
				break;
				
			case AUTO:
				ident = "auto";
				break;
				
			case NORMAL:
				ident = "normal";
				break;

			case NONE:
				ident = "none";
				break;
				
			case DOTTED:
				ident = "dotted";
				break;
				
			case DASHED:
				ident = "dashed";
				break;
				
			case SOLID:
				ident = "solid";
				break;
				
			case DOUBLE:
				ident = "double";
				break;
				
			case GROOVE:
				ident = "groove";
				break;
				
			case RIDGE:
				ident = "ridge";
				break;
				
			case INSET:
				ident = "inset";
				break;
				
			case OUTSET:
				ident = "outset";
				break;
				
			case THIN:
				ident = "thin";
				break;
				
			case MEDIUM:
				ident = "medium";
				break;
				
			case THICK:
				ident = "thick";
				break;
				
			case TRANSPARENT:
				ident = "transparent";
				break;
				
			case SERIF:
				ident = "serif";
				break;
				
			case SANS_SERIF:
				ident = "sans-serif";
				break;
				
			case MONOSPACE:
				ident = "monospace";
				break;

			case ITALIC:
				ident = "italic";
				break;
				
			case OBLIQUE:
				ident = "oblique";
				break;
				
			case BOLD:
				ident = "bold";
				break;
				
			case SMALL:
				ident = "small";
				break;

			case LARGE:
				ident = "large";
				break;
				
			case X_SMALL:
				ident = "x-small";
				break;
				
			case X_LARGE:
				ident = "x-large";
				break;
				
			case XX_SMALL:
				ident = "xx-small";
				break;
				
			case XX_LARGE:
				ident = "xx-large";
				break;
				
			case LARGER:
				ident = "larger";
				break;
				
			case SMALLER:
				ident = "smaller";
				break;
				
			case UNDERLINE:
				ident = "underline";
				break;
				
			case OVERLINE:
				ident = "overline";
				break;
				
			case LINE_THROUGH:
				ident = "line-through";
				break;
				
			case LEFT:
				ident = "left";
				break;
				
			case RIGHT:
				ident = "right";
				break;

			case CENTER:
				ident = "center";
				break;

			case BASELINE:
				ident = "baseline";
				break;

			case TOP:
				ident = "top";
				break;

			case MIDDLE:
				ident = "middle";
				break;

			case BOTTOM:
				ident = "bottom";
				break;
				
			case SUB:
				ident = "sub";
				break;

			case SUPER:
				ident = "super";
				break;

			case TEXT_TOP:
				ident = "text-top";
				break;
				
			case TEXT_BOTTOM:
				ident = "text-bottom";
				break;

			case PRE:
				ident = "pre";
				break;

			case NOWRAP:
				ident = "nowrap";
				break;
				
			case INLINE:
				ident = "inline";
				break;
				
			case BLOCK:
				ident = "block";
				break;
				
			case MARKER:
				ident = "marker";
				break;
				
			case TABLE:
				ident = "table";
				break;
				
			case INLINE_TABLE:
				ident = "inline-table";
				break;
				
			case TABLE_COLUMN_GROUP:
				ident = "table-column-group";
				break;
				
			case TABLE_COLUMN:
				ident = "table-column";
				break;
				
			case TABLE_ROW_GROUP:
				ident = "table-row-group";
				break;
				
			case TABLE_HEADER_GROUP:
				ident = "table-header-group";
				break;
				
			case TABLE_FOOTER_GROUP:
				ident = "table-footer-group";
				break;
				
			case TABLE_ROW:
				ident = "table-row";
				break;

			case TABLE_CELL:
				ident = "table-cell";
				break;
				
			case TABLE_CAPTION:
				ident = "table-caption";
				break;
				
			case INLINE_BLOCK:
				ident = "inline-block";
				break;
				
			case TREE:
				ident = "tree";
				break;
				
			case SUBTABLE:
				ident = "subtable";
				break;
				
			case LIST_ITEM:
				ident = "list-item";
				break;
				
			case CUSTOM:
				ident = "custom";
				break;

			case OPEN_QUOTE:
				ident = "open-quote";
				break;
				
			case CLOSE_QUOTE:
				ident = "close-quote";
				break;
				
			case NO_OPEN_QUOTE:
				ident = "no-open-quote";
				break;
				
			case NO_CLOSE_QUOTE:
				ident = "no-close-quote";
				break;
				
			case DISC:
				ident = "disc";
				break;

			case CIRCLE:
				ident = "circle";
				break;
				
			case SQUARE:
				ident = "square";
				break;
				
			case DECIMAL:
				ident = "decimal";
				break;

			case LOWER_ALPHA:
				ident = "lower-alpha";
				break;
				
			case UPPER_ALPHA:
				ident = "upper-alpha";
				break;
				
			case LOWER_ROMAN:
				ident = "lower-roman";
				break;
				
			case UPPER_ROMAN:
				ident = "upper-roman";
				break;
				
			case NO: 
				ident = "no";
				break;

			case YES: 
				ident = "yes";
				break;
				
			case NEVER:
				ident = "never";
				break;
				
			case ALWAYS:
				ident = "always";
				break;
				
			case WHEN_ADDED:
				ident = "when-added";
				break;

			case OUTSIDE: 
				ident = "outside";
				break;
				
			case INSIDE:
				ident = "inside";
				break;
				
			case FILL: 
				ident = "fill";
				break;
				
			case REPEAT: 
				ident = "repeat";
				break;
				
			case REPEAT_X:
				ident = "repeat-x";
				break;
				
			case REPEAT_Y: 
				ident = "repeat-y";
				break;
				
			case NO_REPEAT: 
				ident = "no-repeat";
				break;
				
			// Only UNSPECIFIED reaches this branch.
			default:
				ident = "???";
				break;
			}
			
			return ident;
		}
		
		/**
		 * Creates a Keyword from given CSS identifier.
		 * Returns UNSPECIFIED if the identifier is not a known keyword.
		 */
		public static Keyword fromString(String ident) {
			// Lookup is case-sensitive; callers lowercase first where needed.
			Keyword kw = identifierToKeyword.get(ident);
			return (kw == null) ? UNSPECIFIED : kw;
		}
	}

	private static HashMap<String, Keyword> identifierToKeyword = new HashMap<String, Keyword>();
	
	static {
		// The map is filled from Keyword.toString(), so a new constant needs a toString case or it
		// maps from "???".
		for (Keyword kw : Keyword.values()) {
			identifierToKeyword.put(kw.toString(), kw);
		}
		// "???" is only the placeholder for UNSPECIFIED; removing it keeps it from being parsed
		// back as a keyword.
		identifierToKeyword.remove("???");
		
		// Non-standard but alternate lexemes.
		identifierToKeyword.put("lower-latin", Keyword.LOWER_ALPHA);
		identifierToKeyword.put("upper-latin", Keyword.UPPER_ALPHA);
	}
	
	/**
	 * The type of this StyleValue.
	 */
	public Type type = Type.UNSPECIFIED;
	
	/**
	 * If this StyleValue is de facto an identifier (of any
	 * kind), this field is set to the Keyword the identifier
	 * corresponds to.
	 */
	public Keyword keyword = Keyword.UNSPECIFIED;
	
	/**
	 * If type is NUMBER, PERCENTAGE, DIMENSION or one of the LENGTH_*,
	 * ANGLE_*, TIME_* and FREQUENCY_* types, this field holds the
	 * "raw" value of the StyleValue, without the unit. E.g., for 10s,
	 * this field is 10 and not 10000. If type is PERCENTAGE, this field
	 * holds the value without the '%' sign.
	 */
	public double number;
	
	/**
	 * If type is STRING, IDENTIFIER, URI, COUNTER and COUNTERS,
	 * this field holds the "raw" value of this
	 * StyleValue excluding both double quotes enclosing a
	 * string and double quotes/parentheses surrounding
	 * an URI/COUNTER/COUNTERS. Hence
	 * the distinction between holding the string
	 * <tt>"10pt"</tt> or the unquoted dimension 10pt.
	 * 
	 * For a StyleValue of type DIMENSION, this field holds
	 * the unit of the dimension. For a StyleValue of type FUNCTION,
	 * this field holds the name of the function.
	 */
	public String string;
	
	/**
	 * If type is NAME, this field holds the Name being defined.
	 * If type is ATTRIBUTE, this field holds the name of the attribute.
	 */
	public Name name;

	/**
	 * If type is LIST, FUNCTION, COUNTER, and COUNTERS
	 * this field is the list of values.
	 * Note that a StyleValue of type FUNCTION and a
	 * given number of arguments is distinct from
	 * a StyleValue of type LIST comprising the same
	 * number of values.
	 */
	public StyleValue[] list;
	
	/**
	 * If type is COLOR, this field holds the RGB color corresponding
	 * to this value.
	 *
	 * <p>A StyleValue of type IDENTIFIER which names a color is
	 * converted to a StyleValue of type COLOR only by method asColor().
	 *
	 * @see #asColor()
	 * @see #colorValue()
	 * @see #colorValue(Element) 
	 */
	public Color color;

	/**
	 * If type is XPATH, the XPath expression.
	 */
	public StringExpr xpath;
	
	/**
	 * Base URL passed to resolveURL().
	 * Set if this StyleValue is of type URI, FUNCTION or LIST.
	 */
	public URL baseURL;

	/**
	 * A StyleValue of type UNSPECIFIED.
	 */
	public static final StyleValue NO_VALUE = new StyleValue();
	
	//////////////////////////////////////////////////////////////////

	// Cannot be instantiated from the outside.
	// See NO_VALUE and the factory methods instead.
	private StyleValue() {}
	
	/**
	 * Returns a copy of this StyleValue. The list, if any,
	 * is copied deeply.
	 * @return A copy of this StyleValue.
	 */
	public StyleValue copy() {
		// baseURL is not carried over to the copy.
		StyleValue sv = new StyleValue();
		
		sv.type = this.type;
		sv.keyword = this.keyword;
		sv.number = this.number;
		sv.string = this.string;
		sv.name = this.name;
		
		// Each item of the list is copied recursively, so changing the copy's items (for example
		// through asLength()) leaves this value untouched.
		if (this.list != null) {
			int len = this.list.length;
			sv.list = new StyleValue[len];
			for (int i = 0; i < len; ++i) {
				sv.list[i] = this.list[i].copy();
			}
		}
		
		// Shallow copy.
		sv.color = this.color;
		sv.xpath = this.xpath;
		
		return sv;
	}
	
	/**
	 * Creates a StyleValue of type NUMBER.
	 * Note that this specific method is used to create a
	 * dimensionless NUMBER. 
	 */
	public static StyleValue createNumber(double value) {
		StyleValue sv = new StyleValue();
		sv.initNumber(value);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type NUMBER.
	 * Note that this specific method is used to initialize this
	 * StyleValue with a dimensionless NUMBER.
	 */
	public void initNumber(double value) {
		this.type = Type.NUMBER;
		this.number = value;
	}

	/**
	 * Creates a StyleValue of type STRING.
	 * Important: Do not add the enclosing double quotes to given string.
	 */
	public static StyleValue createString(String value) {
		StyleValue sv = new StyleValue();
		sv.initString(value);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type STRING.
	 * Important: Do not add the enclosing double quotes to given string.
	 */
	public void initString(String value) {
		this.type = Type.STRING;
		this.string = value;
	}

	/**
	 * Creates a StyleValue of type IDENTIFIER.
	 * The identifier is converted to lower case.
	 */
	public static StyleValue createIdentifier(String value) {
		StyleValue sv = new StyleValue();
		sv.initIdentifier(value);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type IDENTIFIER.
	 */
	public void initIdentifier(String value) {
		this.type = Type.IDENTIFIER;
		// The text is lowercased before lookup, so "BOLD" gives Keyword.BOLD. An unknown
		// identifier gives keyword UNSPECIFIED but keeps its text.
		this.string = value.toLowerCase();
		this.keyword = Keyword.fromString(this.string);
	}

	/**
	 * Creates a StyleValue of type IDENTIFIER corresponding
	 * to given Keyword. Convenience method, short hand for
	 * createIdentifier(keyword.toString()).
	 */
	public static StyleValue createIdentifier(Keyword keyword) {
		StyleValue sv = new StyleValue();
		sv.initIdentifier(keyword);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type IDENTIFIER
	 * implied by given Keyword.
	 */
	public void initIdentifier(Keyword keyword) {
		this.type = Type.IDENTIFIER;
		// string is always the canonical CSS spelling here; UNSPECIFIED gives "???".
		this.string = keyword.toString();
		this.keyword = keyword;
	}

	/**
	 * Creates a StyleValue of type NAME.
	 */
	public static StyleValue createName(Name name) {
		StyleValue sv = new StyleValue();
		sv.initName(name);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type NAME.
	 */
	public void initName(Name name) {
		this.type = Type.NAME;
		this.name = name;
	}

	/**
	 * Creates a StyleValue of type LIST.
	 */
	public static StyleValue createList(StyleValue... list) {
		StyleValue sv = new StyleValue();
		sv.initList(list);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type LIST.
	 */
	public void initList(StyleValue[] list) {
		this.type = Type.LIST;
		// The array is stored, not copied, so later changes made by the caller show through.
		this.list = list;
	}

	/**
	 * Creates a StyleValue of type LENGTH_PX, LENGTH_IN, LENGTH_CM,
	 * LENGTH_MM, LENGTH_PT, LENGTH_PC, LENGTH_EM, LENGTH_EX, ANGLE_DEG, ANGLE_GRAD,
	 * ANGLE_RAD, TIME_MS, TIME_S, FREQUENCY_HZ, OR FREQUENCY_KHZ. Warning: Given
	 * type is range checked.
	 */
	public static StyleValue createLength(double value, Type type) {
		StyleValue sv = new StyleValue();
		sv.initLength(value, type);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type LENGTH_PX, 
	 * LENGTH_IN, LENGTH_CM, LENGTH_MM, LENGTH_PT, LENGTH_PC, LENGTH_EM,
	 * LENGTH_EX, ANGLE_DEG, ANGLE_GRAD, ANGLE_RAD, TIME_MS, TIME_S,
	 * FREQUENCY_HZ, OR FREQUENCY_KHZ.
	 * Warning: Given type is range checked.
	 * @throws IllegalArgumentException If given type is not one of the above.
	 */
	public void initLength(double value, Type type) {
		// Only unit-bearing types are accepted here. NUMBER, PERCENTAGE and DIMENSION have their
		// own initializers and throw here.
		switch (type) {
		case LENGTH_PX: 
		case LENGTH_IN:
		case LENGTH_CM: 
		case LENGTH_MM:
		case LENGTH_PT:
		case LENGTH_PC:
		case LENGTH_EM: 
		case LENGTH_EX:
		case ANGLE_DEG:
		case ANGLE_GRAD:
		case ANGLE_RAD:
		case TIME_MS:
		case TIME_S:
		case FREQUENCY_HZ:
		case FREQUENCY_KHZ:
			this.type = type;
			this.number = value;
			break;
			
		default:
		throw new IllegalArgumentException(type + ", invalid type");
		}
	}

	/**
	 * Creates a StyleValue of type DIMENSION.
	 */
	public static StyleValue createDimension(double number, String unit) {
		StyleValue sv = new StyleValue();
		sv.initDimension(number, unit);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type DIMENSION.
	 */
	public void initDimension(double number, String unit) {
		this.type = Type.DIMENSION;
		this.number = number;
		this.string = unit;
	}

	/**
	 * Creates a StyleValue of type PERCENTAGE.
	 */
	public static StyleValue createPercentage(double value) {
		StyleValue sv = new StyleValue();
		sv.initPercentage(value);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type PERCENTAGE.
	 */
	public void initPercentage(double value) {
		this.type = Type.PERCENTAGE;
		this.number = value;
	}

	/**
	 * Creates a StyleValue of type URI.
	 * Important: Do not add url(...) and do not add the enclosing
	 * double quotes to given string.
	 */
	public static StyleValue createURI(String value) {
		StyleValue sv = new StyleValue();
		sv.initURI(value);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type URI.
	 * Important: Do not add url(...) and do not add the enclosing
	 * double quotes to given string.
	 */
	public void initURI(String value) {
		this.type = Type.URI;
		this.string = value;
	}
	
	/**
	 * Creates a StyleValue of type ATTRIBUTE.
	 */
	public static StyleValue createAttribute(Name name) {
		StyleValue sv = new StyleValue();
		sv.initAttribute(name);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type ATTRIBUTE.
	 */
	public void initAttribute(Name name) {
		this.type = Type.ATTRIBUTE;
		this.name = name;
	}

    /**
	 * Creates a StyleValue of type XPATH.
	 */
	public static StyleValue createXPath(StringExpr xpath) {
		StyleValue sv = new StyleValue();
		sv.initXPath(xpath);
		return sv;
	}

    /**
	 * Initializes this StyleValue with a StyleValue of type XPATH.
	 */
	public void initXPath(StringExpr xpath) {
		this.type = Type.XPATH;
		this.xpath = xpath;
	}

	/**
	 * Creates a StyleValue of type COUNTER (which is a FUNCTION "en
	 * famille").
	 */
	public static StyleValue createCounter(String counter, String style) {
		StyleValue sv = new StyleValue();
		sv.initCounter(counter, style);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type COUNTER.
	 */
	public void initCounter(String counter, String style) {
		this.type = Type.COUNTER;
		this.string = counter;
		// The style is stored as a one-item list of identifiers, the same layout
		// fromValueComponent builds for counter().
		this.list = new StyleValue[1];
		this.list[0] = StyleValue.createIdentifier(style);
	}

	/**
	 * Creates a StyleValue of type COUNTERS
	 * (which is a FUNCTION "en famille"). 
	 */
	public static StyleValue createCounters(String counter, String separator, String style) {
		StyleValue sv = new StyleValue();
		sv.initCounters(counter, separator, style);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type COUNTERS.
	 */
	public void initCounters(String counter, String separator, String style) {
		this.type = Type.COUNTERS;
		this.string = counter;
		// Slot 0 is the separator string and slot 1 is the style identifier, matching what
		// fromValueComponent builds for counters().
		this.list = new StyleValue[2];
		this.list[0] = StyleValue.createString(separator);
		this.list[1] = StyleValue.createIdentifier(style);
	}

	/**
	 * Creates a StyleValue of type COLOR.
	 */
	public static StyleValue createColor(Color color) {
		StyleValue sv = new StyleValue();
		sv.initColor(color);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type COLOR.
	 */
	public void initColor(Color color) {
		this.type = Type.COLOR;
		this.color = color;
	}

	/**
	 * Creates a StyleValue of type FUNCTION.
	 */
	public static StyleValue createFunction(String function, StyleValue... list) {
		StyleValue sv = new StyleValue();
		sv.initFunction(function, list);
		return sv;
	}

	/**
	 * Initializes this StyleValue with a StyleValue of type FUNCTION.
	 */
	public void initFunction(String function, StyleValue... list) {
		this.type = Type.FUNCTION;
		this.string = function;
		// The varargs array is stored without copying.
		this.list = list;
	}

	//////////////////////////////////////////////////////////////////

	static StyleValue fromValueComponents(ValueComponent[] components, 
				PrefixToNamespace prefixToNamespace)
	{
		int len = components.length;

		switch (len) {
		// An empty component array gives null, not NO_VALUE.
		case 0:
			// A single component is returned unwrapped, so a one-item declaration is never a LIST.
			return null;

		case 1:
			return fromValueComponent(components[0], prefixToNamespace);

		default:
			StyleValue sv = new StyleValue();
			sv.type = Type.LIST;
			sv.list = new StyleValue[len];

			for (int i = 0; i < len; ++i) {
				StyleValue item =
					fromValueComponent(components[i], prefixToNamespace);
				if (item == null) {
					// One component that cannot be converted makes the whole list null; partial
					// lists are never returned.
					return null;
				}

				sv.list[i] = item;
			}

			return sv;
		}
	}

	static StyleValue fromValueComponent(ValueComponent component,
				PrefixToNamespace prefixToNamespace)
	{
		// lastParseError is static and is reset on every call, including the recursive ones for
		// function arguments. Read getLastParseError() right after the outermost call that failed.
		lastParseError = null;

		StyleValue sv = new StyleValue();

		switch (component.type) {
		case -7: // string
			sv.type = Type.STRING;
			sv.string = component.stringValue;
			break;

		// The three hex components go straight into an opaque Color.
		case -9: // hex color
			sv.type = Type.COLOR;
			sv.color = new Color(component.hexColor[0], 
					     component.hexColor[1],
					     component.hexColor[2]);
			break;

		case -24: // percentage
			sv.type = Type.PERCENTAGE;
			sv.number = component.numericValue;
			break;

		case -25: // number
			sv.type = Type.NUMBER;
			sv.number = component.numericValue;
			break;

		case -23: // dimension
			sv.type = Type.DIMENSION;
			sv.number = component.numericValue;
			sv.string = component.unit;
			break;

		case -19: // length
			sv.number = component.numericValue;
			// Unit matching is exact and case-sensitive. A length with any other unit makes the
			// whole value null instead of falling back to DIMENSION.
			if ("in".equals(component.unit)) {
				sv.type = Type.LENGTH_IN;
			} else if ("cm".equals(component.unit)) {
				sv.type = Type.LENGTH_CM;
			} else if ("mm".equals(component.unit)) {
				sv.type = Type.LENGTH_MM;
			} else if ("pt".equals(component.unit)) {
				sv.type = Type.LENGTH_PT;
			} else if ("pc".equals(component.unit)) {
				sv.type = Type.LENGTH_PC;
			} else if ("em".equals(component.unit)) {
				sv.type = Type.LENGTH_EM;
			} else if ("ex".equals(component.unit)) {
				sv.type = Type.LENGTH_EX;
			} else if ("px".equals(component.unit)) {
				sv.type = Type.LENGTH_PX;
			} else {
				// Or return an Dimension...
				return null;
			}
			break;

		case -20: // angle
			sv.number = component.numericValue;
			if ("deg".equals(component.unit)) {
				sv.type = Type.ANGLE_DEG;
			} else if ("rad".equals(component.unit)) {
				sv.type = Type.ANGLE_RAD;
			} else if ("grad".equals(component.unit)) {
				sv.type = Type.ANGLE_GRAD;
			} else {
				// Or return an Dimension...
				return null;
			}
			break;

		case -21: // time
			sv.number = component.numericValue;
			if ("ms".equals(component.unit)) {
				sv.type = Type.TIME_MS;
			} else if ("s".equals(component.unit)) {
				sv.type = Type.TIME_S;
			} else {
				// Or return an Dimension...
				return null;
			}
			break;

		case -22: // frequency
			sv.number = component.numericValue;
			if ("hz".equals(component.unit)) {
				sv.type = Type.FREQUENCY_HZ;
			} else if ("khz".equals(component.unit)) {
				sv.type = Type.FREQUENCY_KHZ;
			} else {
				// Or return an Dimension...
				return null;
			}
			break;
			
		case -26: // URI
			sv.type = Type.URI;
			sv.string = component.stringValue;
			break;

		case -8: // identifier
			sv.type = Type.IDENTIFIER;
			sv.string = component.stringValue;
			sv.keyword = Keyword.fromString(sv.string);
			break;

		case -32: // name
			{
			// prefixToNamespace() maps a null or empty prefix to Namespace.NONE and "*" to
			// ANY_NAMESPACE. An unknown prefix gives null, which rejects the value.
			Namespace namespace = 
				prefixToNamespace(prefixToNamespace,
						  component.prefix);
			if (namespace == null) {
				// An unresolved prefix rejects the name instead of defaulting to no namespace.
				return null;
			}

			sv.type = Type.NAME;
			sv.name = Name.get(namespace, component.stringValue);
			}
			break;

		case -28: // function
			{
			String function = component.functionName;
			ValueComponent[] args = component.functionArguments;

			if (function.equals("attr")) {
				if (args.length != 1) {
					return null;
				}

				Namespace namespace;

				switch (args[0].type) {
				case -32: // name
					namespace = 
					prefixToNamespace(prefixToNamespace,
							  args[0].prefix);
					if (namespace == null) {
						return null;
					}

					sv.name = 
						Name.get(namespace,
							 args[0].stringValue);
					break;

				// unprefixed stuff
				case -7: // string
				case -8: // identifier
					namespace =
					prefixToNamespace(prefixToNamespace, 
							  null);
					if (namespace == null) {
						return null;
					}

					sv.name = 
						Name.get(namespace,
							 args[0].stringValue);
					break;

				default:
					return null;
				}

				sv.type = Type.ATTRIBUTE;

			} else if (function.equals("counter")) {
				// The style slot is filled with "decimal" first, so counter(foo) and counter(foo
				// decimal) give the same value.
				sv.list = new StyleValue[1];
				sv.list[0] = StyleValue.createIdentifier(Keyword.DECIMAL);

				switch (args.length) {
				case 1:
					break;

				case 2:
					if (args[1].type == -8) {
						Keyword keyword = Keyword.fromString(args[1].stringValue);

						// Only decimal and the alpha and roman styles are accepted. Any other
						// identifier, such as disc, rejects the whole counter() call.
						switch (keyword) {
						case DECIMAL:
							// OK
							break;

						case LOWER_ALPHA:
						case UPPER_ALPHA:
						case LOWER_ROMAN:
						case UPPER_ROMAN:
							sv.list[0] = StyleValue.createIdentifier(keyword);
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

				if (args[0].type == -8) {
					sv.type = Type.COUNTER;
					sv.string = args[0].stringValue;
				} else {
					return null;
				}
            
			} else if (function.equals("counters")) {
				// Slot 0 is filled with the separator string further down; slot 1 holds the
				// numbering style and defaults to "decimal".
				sv.list = new StyleValue[2];
				sv.list[1] = StyleValue.createIdentifier(Keyword.DECIMAL);

				switch (args.length) {
				case 2:
					break;

				case 3:
					if (args[2].type == -8) {
						Keyword keyword = Keyword.fromString(args[2].stringValue);

						switch (keyword) {
						case DECIMAL:
							// OK
							break;

						case LOWER_ALPHA:
						case UPPER_ALPHA:
						case LOWER_ROMAN:
						case UPPER_ROMAN:
							sv.list[1] = StyleValue.createIdentifier(keyword);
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

				// counters() needs an identifier as the counter name and a quoted string as the
				// separator, as in counters(foo ".").
				if (args[0].type == -8 &&
			    	    args[1].type == -7) 
				{
					sv.type = Type.COUNTERS;
					sv.string = args[0].stringValue;
					sv.list[0] = StyleValue.createString(args[1].stringValue);
				} else {
					return null;
				}

			} else if (function.equals("rgb")) {
				// The rgb(...) arguments are passed to ParseUtil; a null result makes the whole
				// value null.
				int[] rgb = ParseUtil.functionArgumentsToRGB(args);
				if (rgb == null) {
					return null;
				}

				sv.type = Type.COLOR;
				sv.color = new Color(rgb[0], rgb[1], rgb[2]);

            		} else if (function.equals("xpath")) {
				StringExpr expr = null;

				// xpath() takes exactly one quoted argument. A parse failure records a message in
				// lastParseError and yields null; other bad argument shapes yield null without a
				// message.
				if (args.length == 1 && 
				    args[0].type == -7)
				{
					try {
						expr = 
						ExprParser.parseStringExpr(args[0].stringValue,
						  	prefixToNamespace,
							true);
					} catch (ParseException ex) {
						lastParseError =
						Msg.msg("cannotParseXPath",
							args[0].stringValue,
							ThrowableUtil.reason(ex));
					}
				}

				if (expr == null) {
					return null;
				}

				sv.type = Type.XPATH;
				sv.xpath = expr;
            
			} else {
				sv.type = Type.FUNCTION;
				sv.string = function;

				int len = args.length;
				sv.list = new StyleValue[len];

				for (int i = 0; i < len; ++i) {
					sv.list[i] = fromValueComponent(args[i], prefixToNamespace);
					if (sv.list[i] == null) {
						return null;
					}
				}
			}
			}
			break;

		default:
			return null;
		}

		return sv;
	}

	/*
	 * Used to detail a parse error.
	 */
	static String getLastParseError() {
		return lastParseError;
	}

	private static String lastParseError;

	/**
	 * A null or empty prefix means no namespace, and a prefix starting with '*' means any
	 * namespace. Otherwise the prefix is looked up, and the result is null when there is no
	 * mapping or no lookup is given.
	 */
	private static Namespace prefixToNamespace(PrefixToNamespace prefixToNamespace, 
					   String prefix) 
	{

		Namespace namespace = null;
		// Both a null and an empty prefix mean no namespace.
		if (prefix == null) {
			namespace = Namespace.NONE;
		} else if (prefix.length() == 0) {
			namespace = Namespace.NONE;
		} else if (prefix.charAt(0) == '*') {
			namespace = Namespace.ANY_NAMESPACE;
		} else {
			namespace = 
				(prefixToNamespace == null)?
					null : prefixToNamespace.prefixToNamespace(prefix);
		}

		return namespace;
	}

	//////////////////////////////////////////////////////////////////

	/**
	 * For URI, resolves the URI against given base URL using the global
	 * XMLCatalogs. For FUNCTION and LIST, recursively resolves
	 * the values of the list.
	 *
	 * @param baseURL The base URL. Ignored if null.
	 */
	public void resolveURL(URL baseURL) {
		// With a null base, nothing is resolved, and baseURL keeps whatever it held before.
		if (baseURL == null) {
			return;
		}
		
		switch (this.type) {
		case URI:
			this.baseURL = baseURL;
			
			// Only a URI is rewritten to an absolute form through the catalogs. If resolution
			// throws MalformedURLException, the string stays relative while baseURL is still
			// recorded.
			try {
				this.string = XMLCatalogs.resolveURI(this.string, baseURL)
						.toExternalForm();
			} catch (MalformedURLException ex) {
				// this.string is left unchanged.
			}
			break;
			
		case FUNCTION:
		case LIST:
		{
			this.baseURL = baseURL;
		
			// The recursion reaches only nested FUNCTION, LIST and URI values; COUNTER and
			// COUNTERS lists are left alone.
			for (int i = 0; i < this.list.length; ++i) {
				this.list[i].resolveURL(baseURL);
			}
		}
			break;
			
		default:
			break;
		}
	}
	
	//////////////////////////////////////////////////////////////////
	
	/**
	 * True if this StyleValue is of type LENGTH_PX, 
	 * LENGTH_IN, LENGTH_CM, LENGTH_MM, LENGTH_PT, LENGTH_PC, LENGTH_EM,
	 * LENGTH_EX, or NUMBER.
	 */
	public boolean isLength() {
		boolean isLength = false;
		
		switch (this.type) {
		case LENGTH_PX: 
		case LENGTH_IN:
		case LENGTH_CM: 
		case LENGTH_MM:
		case LENGTH_PT:
		case LENGTH_PC:
		case LENGTH_EM: 
		case LENGTH_EX:
		case NUMBER:
			isLength = true;
			break;
			
		default:
			break;
		}
		
		return isLength;
	}

	/**
	 * If this StyleValue is of type LENGTH_PX, 
	 * LENGTH_IN, LENGTH_CM, LENGTH_MM, LENGTH_PT, LENGTH_PC, LENGTH_EM,
	 * or LENGTH_EX, returns this StyleValue. If this StyleValue is of type 
	 * NUMBER, sets it type to LENGTH_PX and returns it. Otherwise
	 * returns null.
	 */
	public StyleValue asLength() {
		StyleValue length = null;
		
		switch (this.type) {
		case LENGTH_PX: 
		case LENGTH_IN:
		case LENGTH_CM: 
		case LENGTH_MM:
		case LENGTH_PT:
		case LENGTH_PC:
		case LENGTH_EM: 
		case LENGTH_EX:
			length = this;
			break;
			
		// This changes the type of this object in place; a bare number such as 12 is read as 12px
		// from then on.
		case NUMBER:
			this.type = Type.LENGTH_PX;
			length = this;
			break;
			
		default:
			break;
		}
		
		return length;
	}
	
	/**
	 * Same as asLength() but also returns null if this
	 * StyleValue is negative (number < 0).
	 */
	public StyleValue asPositiveLength() {
		StyleValue length = asLength();
		// asLength() has already turned a NUMBER into LENGTH_PX by the time the sign is tested, so
		// a negative NUMBER is retyped even though null is returned.
		if (length != null && this.number >= 0) {
			return this;
		} else {
			return null;
		}
	}
	
	/**
	 * Same as asLength() but also returns null if this
	 * StyleValue is not strictly positive (number <= 0).
	 */
	public StyleValue asStrictlyPositiveLength() {
		StyleValue length = asLength();
		// As in asPositiveLength(), a NUMBER is retyped to LENGTH_PX even when it is rejected for
		// being 0 or negative.
		if (length != null && this.number > 0) {
			return this;
		} else {
			return null;
		}
	}
	
	/**
	 * If this StyleValue is of type COLOR, returns it.
	 * If it is of type IDENTIFIER and it corresponds to a color,
	 * converts it to type COLOR and returns it. Otherwise returns null.
	 */
	public StyleValue asColor() {
		switch (this.type) {
		// A COLOR is returned as is, even when its color field is null.
		case COLOR:
			// this.color may be null.
			break;
			
		case IDENTIFIER:
		{
			int[] rgb = ParseUtil.nameToRGB(this.string);
			if (rgb == null) {
				return null;
			}

			// The change is made in place: string and keyword are cleared, so after this the value
			// no longer reads as an identifier.
			this.type = Type.COLOR;
			this.keyword = Keyword.UNSPECIFIED;
			this.string = null;
			
			this.color = new Color(rgb[0], rgb[1], rgb[2]);
		}
			break;
		
		default:
			return null;
		}
		
		return this;
	}

	/**
	 * Same as stringValue(null).
	 */
	public String stringValue() {
		return stringValue(null);
	}

	/**
	 * If this StyleValue is of type IDENTIFIER or STRING
	 * returns it as a String.
	 * @param element If type = ATTRIBUTE or XPATH, element
	 * from which the value of the attribute is retrieved.
	 */
	public String stringValue(Element element) {
		String string = null;
		
		switch (this.type) {
		case IDENTIFIER:
		case STRING:
			string = this.string;
			break;
			
		case ATTRIBUTE:
			// Without an element, ATTRIBUTE and XPATH values give null.
			if (element != null) {
				string = element.getAttribute(name);
			}
			break;

		case XPATH:
			if (element != null) {
				string = evalXPath(this.xpath, element);
			}
			break;

		case FUNCTION:
			// The 'element-label', 'element-local-name'/'element-name'
			// 'element-namespace-uri' functions return a String.
			if (element != null) {
				// These element functions need an element; without one they give null.
				if ("element-label".equals(this.string)) {
					string = nameToLabel(element.getLocalName());
				} else if ("element-local-name".equals(this.string)) {
					string = element.getLocalName();
				} else if ("element-name".equals(this.string)) {
					string = element.getName().format(false, element);
				} else if ("element-namespace-uri".equals(this.string)) {
					string = element.getNamespace().uri;
				}
			}
			break;

		default:
			// Not a String, not an attribute!
			break;
		}
		
		return string;
	}

	/**
	 * Same as nameValue(null, prefixToNamespace).
	 */
	public Name nameValue(PrefixToNamespace prefixToNamespace) {
		return nameValue(null, prefixToNamespace);
	}

	/**
	 * @param element If type = ATTRIBUTE or XPATH, element
	 * from which the value of the attribute is retrieved.
	 * Also used when type = FUNCTION to return
	 * the result of the 'element-name' and 'element-local-name'
	 * functions.
	 * If type = NAME, name() is returned regardless whether
	 * or not element is not null.
	 * @param prefixToNamespace If type = IDENTIFIER or STRING,
	 * used to parse as a Name (NCName or QName) the string.
	 * If type = ATTRIBUTE or XPATH, element is used instead.
	 * If type = NAME, name() is returned regardless whether
	 * or not prefixToNamespace == null.
	 */
	public Name nameValue(Element element, 
			      PrefixToNamespace prefixToNamespace) 
	{
		String string = null;
		Name name = null;

		switch (this.type) {
		case IDENTIFIER:
		case STRING:
			string = this.string;
			break;
			
		case ATTRIBUTE:
			if (element != null) {
				string = element.getAttribute(this.name);
				// The attribute text is parsed as a QName using the element's own in-scope
				// prefixes, not the caller's mapping.
				prefixToNamespace = element;
			}
			break;

		case XPATH:
			if (element != null) {
				string = evalXPath(this.xpath, element);
				prefixToNamespace = element;
			}
			break;

		case FUNCTION:
			if (element != null) {
				// Only element-name and element-local-name give a Name. element-label and
				// element-namespace-uri give null here.
				if ("element-name".equals(this.string)) {
					name = element.getName();
				} else if ("element-local-name".equals(this.string)) {
					name = Name.get(element.getLocalName());
				}
			}
			break;

		// NAME ignores both arguments.
		case NAME:
			name = this.name;
			break;

		default:
			// Not a name!
			break;
		}
		
		if (string != null) {
			// If string is not a valid QName (for example an unknown prefix) but is still an XML
			// name, it falls back to a no-namespace Name built from the whole text.
			name = Name.parse(string, true, prefixToNamespace);

			if (name == null && XMLText.isName(string)) {
				name = Name.get(string);
			}
		}

		return name;
	}

	/**
	 * Same as booleanValue(null, defaultValue).
	 */
	public boolean booleanValue(boolean defaultValue) {
		return booleanValue(null, defaultValue);
	}

	/**
	 * If this StyleValue is of type IDENTIFIER or STRING
	 * ("<tt>yes</tt>"/"<tt>true</tt>"/"<tt>on</tt>"/"<tt>1</tt>"
	 * or "<tt>no</tt>"/"<tt>false</tt>"/"<tt>off</tt>"/"<tt>0</tt>"),
	 * returns it as a boolean. A NUMBER is true if not 0.
	 * Otherwise returns defaultValue.
	 * @param element If type = ATTRIBUTE or XPATH, element
	 * from which the value of the attribute is retrieved.
	 */
	public boolean booleanValue(Element element, boolean defaultValue) {
		boolean boolValue = defaultValue;
		String string = null;
		
		switch (this.type) {
		case IDENTIFIER:
			// yes and no are handled by keyword. Any other identifier, such as true or off, still
			// goes through the text matching below.
			switch (this.keyword) {
			case YES:
				boolValue = true;
				break;
				
			case NO:
				boolValue = false;
				break;
				
			default:
				string = this.string;
				break;
			}
			break;
			
		case STRING:
			string = this.string;
			break;
			
		case ATTRIBUTE:
			if (element != null) {
				string = element.getAttribute(this.name);
			}
			break;

		case XPATH:
			if (element != null) {
				string = evalXPath(this.xpath, element);
			}
			break;
			
		case NUMBER:
			// NaN is not equal to 0, so a NaN number reads as true.
			boolValue = (this.number != 0);
			break;

		default:
			// NOP
			break;
		}
		
		if (string != null) {
			// Matching ignores case but not surrounding whitespace, so " yes" falls back to
			// defaultValue.
			if (string.equalsIgnoreCase("yes") ||
			    string.equalsIgnoreCase("true") ||
			        string.equalsIgnoreCase("on") || 
			        string.equalsIgnoreCase("1")) 
			{ 
				boolValue = true;
				
			} else if (string.equalsIgnoreCase("no") ||
				   string.equalsIgnoreCase("false") ||
				       string.equalsIgnoreCase("off") || 
				       string.equalsIgnoreCase("0")) 
			{ 
				boolValue = false;
				
			} else {
				// boolValue is automatically initialized to
				// defaultValue.
			}
		}
		
		return boolValue;
	}

	/**
	 * Same as doubleValue(null, defaultValue).
	 */
	public double doubleValue(double defaultValue) {
		return doubleValue(null, defaultValue);
	}

	/**
	 * If this StyleValue is of type NUMBER, returns it
	 * as a double. If it is of type STRING, parses it as a double.
	 * Otherwise returns defaultValue.
	 * @param element If type = ATTRIBUTE or XPATH, element
	 * from which the value of the attribute is retrieved.
	 */
	public double doubleValue(Element element, double defaultValue) {
		double doubleValue = defaultValue;
		String string = null;

		switch (this.type) {
		case NUMBER:
			doubleValue = this.number;
			break;

		case STRING:
		{
			string = this.string;
		}
		break;

		case ATTRIBUTE:
			if (element != null) {
				string = element.getAttribute(this.name);
			}
			break;

		case XPATH:
			if (element != null) {
				string = evalXPath(this.xpath, element);
			}
			break;

		default:
			// NOP
			break;
		}

		if (string != null) {
			try {
				// Double.parseDouble accepts forms such as "1e3" (giving 1000.0) and surrounding
				// whitespace. Any other text keeps defaultValue.
				doubleValue = Double.parseDouble(string);
			} catch (NumberFormatException ex) {
				// doubleValue is automatically initialized to
				// defaultValue.
			}
		}

		return doubleValue;
	}

	/**
	 * Same as intValue(null, defaultValue).
	 */
	public int intValue(int defaultValue) {
		return intValue(null, defaultValue);
	}

	/**
	 * If this StyleValue is of type NUMBER,
	 * returns it as an int. If it is of type STRING, parses it
	 * as an int. Otherwise returns defaultValue.
	 * @param element If type = ATTRIBUTE or XPATH, element
	 * from which the value of the attribute is retrieved.
	 */
	public int intValue(Element element, int defaultValue) {
		int intValue = defaultValue;
		String string = null;

		switch (this.type) {
		case NUMBER:
			// The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2. Values out of int
			// range are clamped by the cast.
			intValue = (int) this.number;
			break;

		case STRING:
		{
			string = this.string;
		}
		break;

		case ATTRIBUTE:
			if (element != null) {
				string = element.getAttribute(this.name);
			}
			break;

		case XPATH:
			if (element != null) {
				string = evalXPath(this.xpath, element);
			}
			break;

		default:
			// NOP
			break;
		}

		if (string != null) {
			try {
				// Integer.parseInt rejects "2.5" and " 2", and both keep defaultValue.
				intValue = Integer.parseInt(string);
			} catch (NumberFormatException ex) {
				// intValue is automatically initialized to
				// defaultValue.
			}
		}

		return intValue;
	}

	private static String evalXPath(StringExpr expr, Element node) {
		String result = null;

		try {
			// A fresh ExprContextImpl is made for each evaluation. An EvalException gives null,
			// which callers treat like a missing attribute.
			result = expr.eval(node, new ExprContextImpl());
		} catch (EvalException ex) {
			// ignored
		}

		return result;
	}

	/**
	 * If this StyleValue is of type IDENTIFIER or STRING (and corresponds 
	 * to a color) or of type COLOR,
	 * returns this StyleValue as a java.awt.Color.
	 * Otherwise returns null.
	 */
	public Color colorValue() {
		return colorValue(null);
	}

	/**
	 * If this StyleValue is of type IDENTIFIER or STRING (and corresponds 
	 * to a color) or of type COLOR,
	 * returns this StyleValue as a java.awt.Color.
	 * Otherwise returns null.
	 * @param element If type = ATTRIBUTE or XPATH, element
	 * from which the value of the attribute is retrieved.
	 */
	public Color colorValue(Element element) {
		String string = null;

		switch (this.type) {
		case IDENTIFIER:
		case STRING:
			string = this.string;
			break;

		case COLOR:
			// A COLOR returns its stored color directly; parseColor is not applied to it.
			return this.color;

		case ATTRIBUTE:
			if (element != null) {
				string = element.getAttribute(this.name);
			}
			break;

		case XPATH:
			if (element != null) {
				string = evalXPath(this.xpath, element);
			}
			break;

		default:
			// NOP
			break;
		}

		if (string != null) {
			return parseColor(string);
		} else {
			return null;
		}
	}

	/**
	 * Parses arbitrary CSS color value into a java.awt.Color. Values which
	 * can be possibly parsed are:
	 * <ul>
	 * <li>#rgb, #rrggbb
	 * <li>rgb(r, g, b)
	 * <li>transparent (by returning 
	 * new Color(255, 255, 255, 0))
	 * <li>any of the color names recognized by 
	 * ParseUtil.nameToRGB()
	 * </ul>
	 */
	public static final Color parseColor(String string) {
		if (string == null) {
			return null;
		}

		// Trimming comes first, so "  #fff " parses the same as "#fff", and blank input gives
		// null.
		string = string.trim();
		if (string.length() == 0) {
			return null;
		}

		int red, green, blue;

		// Anything starting with '#' goes to ParseUtil.lexemeToHexColor, which returns null when
		// it cannot read the lexeme.
		if (string.startsWith("#")) {
			int[] rgb = ParseUtil.lexemeToHexColor(string);
			if (rgb == null) {
				return null;
			}

			red = rgb[0];
			green = rgb[1];
			blue = rgb[2];

		} else if (string.startsWith("rgb(")) {
			int length = string.length();
			// "rgb()" has length 5 and no arguments, so it is rejected before tokenizing.
			if (length == 5 || string.charAt(length - 1) != ')')
			{
				return null;
			}

			// Commas and whitespace both separate the arguments, so "rgb(255,0,0)" and "rgb(255 0
			// 0)" both give three tokens.
			StringTokenizer tokens = 
			    new StringTokenizer(string.substring(4, length - 1), 
			      		        ", \t\r\n");
			if (tokens.countTokens() != 3) {
				return null;
			}

			// The -1 defaults let a NumberFormatException fall into the range check below and
			// return null. E.g. "rgb(50%,0,0)" gives null.
			red = -1;
			green = -1;
			blue = -1;

			try {
				red = Integer.parseInt(tokens.nextToken());
				green = Integer.parseInt(tokens.nextToken());
				blue = Integer.parseInt(tokens.nextToken());
			} catch (NumberFormatException ex) {
			}

			if (red < 0 || red > 255 ||
			    green < 0 || green > 255 ||
			    blue < 0 || blue > 255) 
			{
				return null;
			}

			return new Color(red, green, blue);

		} else if ("transparent".equals(string)) {
			return TRANSPARENT_WHITE;

		} else {
			// Any other text is tried as a color name through ParseUtil.nameToRGB, and an unknown
			// name gives null.
			int[] rgb = ParseUtil.nameToRGB(string);
			if (rgb == null) {
			    	return null;
			}

			red = rgb[0];
			green = rgb[1];
			blue = rgb[2];
		}

		return new Color(red, green, blue);
	}

	/**
	 * Transparent white.
	 */
	public static final Color TRANSPARENT_WHITE = 
		new Color(255, 255, 255, 0);

	/**
	 * Converts an XML name to a label. The XML name
	 * undergoes the following changes:
	 * <ul>
	 * <li><code>-</code>, <code>_</code>, <code>.</code> and whitespace
	 * -> space
	 * <li>a space is inserted between a letter and a digit, between
	 * a digit and a letter and between a lowercase letter and an
	 * uppercase letter
	 * <li>the first character is capitalized, all other letters are
	 * converted to lower case
	 * <li>consecutive spaces are collapsed
	 * </ul>
	 * E.g., <code>dublinTitle</code> -> <code>Dublin title</code>,
	 * <code>person_or_company</code> -> <code>Person or company</code>.
	 */
	public static final String nameToLabel(String xmlName) {
		// Builds the label one character at a time; previousCh always holds the raw input
		// character, not what was appended.
		StringBuilder buf = new StringBuilder();

		boolean previousIsSpace = false;
		boolean capitalize = true;

		char ch;
		// '\0' is neither a letter nor a digit, so no space can be inserted before the first
		// character.
		char previousCh = '\0';
		int len = xmlName.length();

		for (int i = 0; i < len; ++i) {
			ch = xmlName.charAt(i);

			switch (ch) {
			case '-': 
			case '_': 
			case '.':
			case ' ':
			case '\t':
			case '\r':
			case '\n':
			{
				buf.append(' ');
				previousIsSpace = true;
			}
			break;

			default:
				if (Character.isLetter(ch)) {
					// A space goes before a letter that follows a digit or before an uppercase
					// letter that follows a lowercase one. E.g. "html5Doc" gives "Html 5 doc", and
					// "dublinTitle" gives "Dublin title".
					if (Character.isDigit(previousCh) ||
					    (Character.isUpperCase(ch) && Character.isLowerCase(previousCh)))
					{
						buf.append(' ');
						previousIsSpace = true;
					}

					// Only the first letter is uppercased; every later letter is lowercased,
					// including letters that start a new word.
					if (capitalize) {
						capitalize = false;
						buf.append(Character.toUpperCase(ch));
					} else {
						buf.append(Character.toLowerCase(ch));
					}

				} else if (Character.isDigit(ch)) {
					if (Character.isLetter(previousCh)) {
						buf.append(' ');
						previousIsSpace = true;
					}

					// A leading digit or other character uses up the capitalization, so "5x" gives
					// "5 x", not "5 X".
					if (capitalize) {
						capitalize = false;
					}

					buf.append(ch);

				} else {
					if (capitalize) {
						capitalize = false;
					}

					buf.append(ch);
				}

				break;
			}

			previousCh = ch;
		}

		String label = buf.toString();

		// previousIsSpace is set on any separator or inserted space and never cleared, so one
		// space anywhere makes the whole label go through collapseWhiteSpace. E.g. "a__b" gives "A
		// b" before collapsing to "A b".
		if (previousIsSpace) {
			// Collapse runs of spaces.
			label = XMLText.collapseWhiteSpace(label);
		}

		return label;
	}
}
