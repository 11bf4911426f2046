/*
 * Implements the formula functions as static methods that receive unevaluated argument
 * expressions, the context node ax and the XPath evaluation context cx, and return a Variant. Most
 * public functions check their argument count and delegate to a shared private worker, which is
 * selected by an enum id (collect, math1, math2, string1, substring, finder) or by a name string
 * (datetime, datefield, datetimevalue). Arguments are evaluated only inside these methods, so the
 * order in which side effects and errors occur is the order of the eval calls. sumif, countif and
 * apply compile a filter string into a TranslatedFormula whose variable x is bound to each node's
 * string value. Compiled filters are kept in a static cache that is shared by every caller.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.BooleanVariant;
import com.obdelio.xml.xpath.Converter;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetVariant;
import com.obdelio.xml.xpath.NumberVariant;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

// The built-in (well... stuff written in Java) formula functions.
public final class FunctionLibrary
{
    /**
     * Every member is static, so the class is never instantiated.
     */
    private FunctionLibrary()
    {
    }

    // -----------------------------------------------------------------------
    // Math Functions
    // -----------------------------------------------------------------------

    // func numbervalue(value:obj [,fmt:str,locale:str]):num
    public static Variant numbervalue(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// numbervalue takes a value, an optional format pattern and an optional locale, so it accepts
	// one to three arguments.
	checkArgCount("numbervalue", args, 1, 3);

	Variant v = args[0].eval(ax, cx);

	double n;
	// Without a format, the variant's own numeric conversion is used. With a format, the value is
	// first turned into text and then parsed.
	if( args.length == 1 ) {
	    n = v.convertToNumber();
	} else {
	    String s = v.convertToString();

	    // getFormat evaluates the locale argument, if present, before the format argument.
	    Format fmt = getFormat("numbervalue", FormatUtil.FormatType.NUMBER,
		args, ax, cx);

	    // instanceof is also false for a null format, so a missing format is reported through this
	    // same error.
	    if( !(fmt instanceof NumberFormat) ) {
		throw new EvalException(Msg.msg("notANumberFormatArg", 
		    "numbervalue", FormatUtil.getPattern(fmt)));
	    }

	    try {
		// NumberFormat.parse(String) reads from the start of the text and ignores any trailing
		// characters. For example, "12abc" gives 12, while text that cannot be parsed from its
		// first character throws ParseException.
		n = ((NumberFormat) fmt).parse(s).doubleValue();
	    } catch(java.text.ParseException e) {
		throw new EvalException(Msg.msg(
		    "cannotParseNumber", s, e.getMessage()));
	    }
	}

	return new NumberVariant(n);
    }

    // func checknumber(obj):boolean
    public static Variant checknumber(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("checknumber", args, 1, 1);

	Variant v = args[0].eval(ax, cx);
	// Non-numeric input is reported as false here, where the math functions would raise an error
	// for it.
	double n = v.convertToNumber();

	// The only test is NaN, so infinite values still count as numbers.
	boolean is_number = !Double.isNaN(n);
	return new BooleanVariant(is_number);
    }

    //-----------------------------------------------------------------------
    // Aggregate Functions
    //-----------------------------------------------------------------------

    private static final class DoubleList
    {
	/**
	 * Growable array of doubles that keeps every value for the second pass over the data in
	 * collect.
	 */
	public DoubleList()
	{
	    list = new double[0];
	}

	public void add(double v)
	{
	    // Grows when full, to at least 10 slots and otherwise to double the current size. For
	    // example, when size is 10 and the length is 10, the new array has 20 slots.
	    if( size+1 > list.length ) {
		double[] a = new double[Math.max(10, 2*list.length)];
		if( size > 0 ) {
		    System.arraycopy(list, 0, a, 0, size);
		}
		list = a;
	    }

	    list[size++] = v;
	}

	/**
	 * Only list[0..size) holds values, and the slots after size are spare capacity.
	 */
	public int size;
	public double[] list;
    }

    /**
     * Selects which aggregate collect computes. AVEDEV, STDEV and VAR also keep each value so they
     * can make a second pass.
     */
    private static enum CollectId
    {
	SUM, PRODUCT, COUNT, AVERAGE,
	MIN, MAX,
	AVEDEV, STDEV, VAR
    }

    private static Variant collect(CollectId id, String name,
    VariantExpr[] args, XNode ax, ExprContext cx) throws EvalException
    {
	// n counts the accepted values, r is the running accumulator, and a is created only for the
	// aggregates that need a second pass.
	int n = 0;
	double r = 0.0;
	DoubleList a = null;

	// SUM, COUNT and AVERAGE start from 0. MIN starts at the largest finite double so the first
	// value always replaces it. MAX starts at -Double.MAX_VALUE, the most negative finite double,
	// and not at Double.MIN_VALUE, which is positive.
	switch( id ) {
	case PRODUCT:
	    r = 1.0;
	    break;
	case MIN:
	    r = Double.MAX_VALUE;
	    break;
	case MAX:
	    r = -Double.MAX_VALUE;
	    break;
	case AVEDEV:
	case STDEV:
	case VAR:
	    a = new DoubleList();
	    break;
	}

	// Arguments are evaluated once each, from left to right.
	for(int i = 0; i < args.length; ++i) {
	    XNode cx2;
	    double v;

	    Variant r2 = args[i].eval(ax, cx);
	    // In a node-set argument, nodes whose string value is not numeric are skipped silently and
	    // are not counted. For nodes "1", "abc" and "2", sum gives 3 and count gives 2.
	    if( r2.isNodeSet() ) {
		NodeIterator iter = r2.convertToNodeSet();
		while( (cx2 = iter.next()) != null ) {
		    String s = Converter.toString(cx2);
		    v = Converter.toNumber(s);

		    if( !Double.isNaN(v) ) {
			switch( id ) {
			case SUM:
			    r += v;
			    break;
			case PRODUCT:
			    r *= v;
			    break;
			    
			// COUNT is computed in the "switch( id )"
			// statement below.

			case AVERAGE:
			    r += v;
			    break;
			case MIN:
			    if( v < r ) { 
				r = v;
			    }
			    break;
			case MAX:
			    if( v > r ) { 
				r = v;
			    }
			    break;
			case AVEDEV:
			case STDEV:
			case VAR:
			    r += v;
			    a.add(v);
			    break;
			}

			// COUNT has no case of its own in this switch. It relies only on this counter, which
			// grows once per numeric node.
			++n;
		    }
		}
	    } else {
		// A scalar argument that is not numeric stops the whole aggregate with an error. sum(1,
		// "abc") throws, while the same text inside a node set would only be skipped.
		v = r2.convertToNumber();

		if( Double.isNaN(v) ) {
		    throw notANumber(r2);
		}

		switch( id ) {
		case SUM:
		    r += v;
		    break;
		case PRODUCT:
		    r *= v;
		    break;
		case AVERAGE:
		    r += v;
		    break;
		case MIN:
		    if( v < r ) { 
			r = v;
		    }
		    break;
		case MAX:
		    if( v > r ) { 
			r = v;
		    }
		    break;
		case AVEDEV:
		case STDEV:
		case VAR:
		    r += v;
		    a.add(v);
		    break;
		}

		++n;
	    }
	}

	// The accumulator is finalised from n. When no values were accepted, PRODUCT, MIN and MAX are
	// reset to 0 so that their starting values never leak into the result.
	switch( id ) {
	case PRODUCT:
	    if( n == 0 ) {
		r = 0.0;
	    }
	    break;
	case COUNT:
	    r = n;
	    break;
	case AVERAGE:
	    // When n is 1, r already equals the single value, and when n is 0 it is still 0, so
	    // dividing is needed only when n is above 1.
	    if( n > 1 ) {
		r /= n;
	    }
	    break;
	case MIN:
	    if( n == 0 ) {
		r = 0.0;
	    }
	    break;
	case MAX:
	    if( n == 0 ) {
		r = 0.0;
	    }
	    break;
	case AVEDEV:
	    // Mean absolute deviation. For 2, 4 and 9 the mean is 5, the distances are 3, 1 and 4, and
	    // 8/3 gives about 2.667.
	    if( n > 1 ) {
		double avg = r/n;

		double sum = 0;
		for(int i = 0; i < a.size; ++i) {
		    sum += Math.abs(a.list[i]-avg);
		}
		r = sum/n;
	    } else {
		r = 0.0;
	    }
	    break;
	case STDEV:
	case VAR:
	    // Sample variance divides by n-1. For 2, 4 and 9 the mean is 5 and the squared distances
	    // add to 26, so VAR is 26/2 = 13 and STDEV is sqrt(13), about 3.606. With one value or
	    // none, both return 0.
	    if( n > 1 ) {
		double avg = r/n;

		double sum = 0;
		for(int i = 0; i < a.size; ++i) {
		    double d = a.list[i]-avg;
		    sum += (d*d);
		}
		r = sum/(n-1);

		if( id == CollectId.STDEV ) {
		    r = Math.sqrt(r);
		}
	    } else {
		r = 0.0;
	    }
	    break;
	}

	return new NumberVariant(r);
    }

    /**
     * Builds the not-a-number error from the variant's string form. If that conversion fails,
     * blank text is used instead, so building the exception cannot throw.
     */
    private static EvalException notANumber(Variant r)
    {
	String msg;

	try {
	    msg = r.convertToString();
	} catch(EvalException e) {
	    msg = "";
	}

	return new EvalException(Msg.msg("notANumber", msg));
    }

    // func sum(obj[,obj...]):num
    public static Variant sum(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// The aggregate wrappers do no argument-count check. With no arguments, the loop in collect
	// never runs, so sum() and count() return 0.
	return collect(CollectId.SUM, "sum", args, ax, cx);
    }

    // func product(obj[,obj...]):num
    public static Variant product(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return collect(CollectId.PRODUCT, "product", args, ax, cx);
    }

    // func count(obj[,obj...]):num
    public static Variant count(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return collect(CollectId.COUNT, "count", args, ax, cx);
    }

    // func average(obj[,obj...]):num
    public static Variant average(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return collect(CollectId.AVERAGE, "average", args, ax, cx);
    }

    // func min(obj[,obj...])
    public static Variant min(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return collect(CollectId.MIN, "min", args, ax, cx);
    }

    // func max(obj[,obj...]):num
    public static Variant max(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return collect(CollectId.MAX, "max", args, ax, cx);
    }

    // func avedev(obj[,obj...]):num
    public static Variant avedev(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return collect(CollectId.AVEDEV, "avedev", args, ax, cx);
    }

    // func stdev(obj[,obj...]):num
    public static Variant stdev(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return collect(CollectId.STDEV, "stdev", args, ax, cx);
    }

    // func var(obj[,obj...]):num
    public static Variant var(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return collect(CollectId.VAR, "var", args, ax, cx);
    }

    //-----------------------------------------------------------------------
    // Math Functions with no argument
    //-----------------------------------------------------------------------

    private static enum Math0Id
    {
	/**
	 * Selects the constant or generator that math0 returns.
	 */
	PI, RAND
    }

    /**
     * The argument expressions are never evaluated. RAND uses Math.random, which returns a value
     * in [0, 1).
     */
    public static Variant math0(Math0Id id, String name,
    VariantExpr[] args, XNode ax, ExprContext cx) throws EvalException
    {
	double r = 0.0;

	switch( id ) {
	case PI:
	    r = Math.PI;
	    break;
	case RAND:
	    r = Math.random();
	    break;
	}

	return new NumberVariant(r);
    }

    // func pi():num
    public static Variant pi(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math0(Math0Id.PI, "pi", args, ax, cx);
    }

    // func rand():num
    public static Variant rand(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math0(Math0Id.RAND, "rand", args, ax, cx);
    }

    //-----------------------------------------------------------------------
    // Math Functions with one argument
    //-----------------------------------------------------------------------

    private static enum Math1Id
    {
	/**
	 * Selects the single-argument operation in math1. ACOSH, ASINH and ATANH are delegated to
	 * MoreMath.
	 */
	ABS, 
	ACOS, ASIN, ATAN, COS, COSH, SIN, SINH, TAN, TANH,
	DEGREES, RADIANS, 
	EXP, ACOSH, ASINH, ATANH,
	LN, LOG10,
	SIGN,
	SQRT, TRUNC, INT
    }

    private static Variant math1(Math1Id id, String name,
    VariantExpr[] args, XNode ax, ExprContext cx) throws EvalException
    {
	// Exactly one argument is allowed. A non-numeric input raises an error before any operation
	// runs.
	checkArgCount(name, args, 1, 1);

	Variant r = args[0].eval(ax, cx);
	double n;
	double r2 = 0.0;

	n = r.convertToNumber();
	if( Double.isNaN(n) ) {
	    throw notANumber(r);
	}

	// Only the input is checked. A result that is NaN or infinite is returned without error:
	// sqrt(-1) and acos(2) give NaN, and ln(0) gives negative infinity.
	switch( id ) {
	case ABS:
	    r2 = Math.abs(n);
	    break;

	case ACOS:
	    r2 = Math.acos(n);
	    break;
	case ASIN:
	    r2 = Math.asin(n);
	    break;
	case ATAN:
	    r2 = Math.atan(n);
	    break;

	case COS:
	    r2 = Math.cos(n);
	    break;
	case COSH:
	    r2 = Math.cosh(n);
	    break;
	case SIN:
	    r2 = Math.sin(n);
	    break;
	case SINH:
	    r2 = Math.sinh(n);
	    break;
	case TAN:
	    r2 = Math.tan(n);
	    break;
	case TANH:
	    r2 = Math.tanh(n);
	    break;

	case DEGREES:
	    r2 = Math.toDegrees(n);
	    break;
	case RADIANS:
	    r2 = Math.toRadians(n);
	    break;

	case EXP:
	    r2 = Math.exp(n);
	    break;

	case ACOSH:
	    r2 = MoreMath.acosh(n);
	    break;
	case ASINH:
	    r2 = MoreMath.asinh(n);
	    break;
	case ATANH:
	    r2 = MoreMath.atanh(n);
	    break;

	case LN:
	    r2 = Math.log(n);
	    break;
	case LOG10:
	    r2 = Math.log10(n);
	    break;

	case SIGN:
	    // Maps the value to 0, 1 or -1.
	    r2 = (n == 0 ? 0 : 
		(n > 0 ? 1 : -1));
	    break;

	case SQRT:
	    r2 = Math.sqrt(n);
	    break;
	case TRUNC:
	    // The cast to int truncates toward zero, so -2.7 becomes -2. Following Java's narrowing
	    // rules, values outside the int range are clamped, so 1e10 becomes 2147483647.
	    r2 = (int) n;
	    break;
	case INT:
	    // Floors the value, so -2.7 becomes -3, unlike trunc.
	    r2 = Math.floor(n);
	    break;
	}

	return new NumberVariant(r2);
    }

    // func abs(num):num
    public static Variant abs(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.ABS, "abs", args, ax, cx);
    }

    // func acos(num):num
    public static Variant acos(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.ACOS, "acos", args, ax, cx);
    }

    // func asin(num):num
    public static Variant asin(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.ASIN, "asin", args, ax, cx);
    }

    // func atan(num):num
    public static Variant atan(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.ATAN, "atan", args, ax, cx);
    }

    // func cos(num):num
    public static Variant cos(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.COS, "cos", args, ax, cx);
    }

    // func cosh(num):num
    public static Variant cosh(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.COSH, "cosh", args, ax, cx);
    }

    // func sin(num):num
    public static Variant sin(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.SIN, "sin", args, ax, cx);
    }

    // func sinh(num):num
    public static Variant sinh(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.SINH, "sinh", args, ax, cx);
    }

    // func tan(num):num
    public static Variant tan(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.TAN, "tan", args, ax, cx);
    }

    // func tanh(num):num
    public static Variant tanh(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.TANH, "tanh", args, ax, cx);
    }

    // func degrees(num):num
    public static Variant degrees(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.DEGREES, "degrees", args, ax, cx);
    }

    // func radians(num):num
    public static Variant radians(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.RADIANS, "radians", args, ax, cx);
    }

    // func exp(num):num
    public static Variant exp(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.EXP, "exp", args, ax, cx);
    }

    // func acosh(num):num
    public static Variant acosh(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.ACOSH, "acosh", args, ax, cx);
    }

    // func asinh(num):num
    public static Variant asinh(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.ASINH, "asinh", args, ax, cx);
    }

    // func atanh(num):num
    public static Variant atanh(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.ATANH, "atanh", args, ax, cx);
    }

    // func ln(num):num
    public static Variant ln(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.LN, "ln", args, ax, cx);
    }

    // func log10(num):num
    public static Variant log10(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.LOG10, "log10", args, ax, cx);
    }

    // func sign(num):num
    public static Variant sign(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.SIGN, "sign", args, ax, cx);
    }

    // func sqrt(num):num
    public static Variant sqrt(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.SQRT, "sqrt", args, ax, cx);
    }

    // func trunc(num):num
    public static Variant trunc(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	return math1(Math1Id.TRUNC, "trunc", args, ax, cx);
    }

    // func int(num):num
    public static Variant _int(VariantExpr[] args, XNode ax, 
    ExprContext cx) throws EvalException
    {
	// The Java method is named with an underscore because int is a keyword. The function name
	// passed on is "int".
	return math1(Math1Id.INT, "int", args, ax, cx);
    }

    //-----------------------------------------------------------------------
    // Math Functions with two argument
    //-----------------------------------------------------------------------

    private static enum Math2Id
    {
	/**
	 * Selects the two-argument operation in math2. The three rounding kinds share one
	 * scale-round-unscale path.
	 */
	ATAN2,
	LOG,
	MOD,
	ROUND,
	ROUNDDOWN,
	ROUNDUP
    }

    private static Variant math2(Math2Id id, String name,
    VariantExpr[] args, XNode ax, ExprContext cx) throws EvalException
    {
	// Exactly two arguments are required. They are evaluated left to right, so an error in the
	// first one prevents the second from being evaluated.
	checkArgCount(name, args, 2, 2);

	Variant r = args[0].eval(ax, cx);
	double n1 = r.convertToNumber();
	if( Double.isNaN(n1) ) {
	    throw notANumber(r);
	}

	r = args[1].eval(ax, cx);
	double n2 = r.convertToNumber();
	if( Double.isNaN(n2) ) {
	    throw notANumber(r);
	}

	double r2 = 0.0;

	switch( id ) {
	case ATAN2:
	    // The arguments are swapped: the first formula argument is used as x and the second as y.
	    // atan2(1, 0) calls Math.atan2(0, 1), which gives 0.
	    r2 = Math.atan2(n2, n1);
	    break;
	case LOG:
	    r2 = MoreMath.log(n1, n2);
	    break;
	case MOD:
	    // Floored modulo, so the result takes the sign of the divisor. mod(-7, 3) = -7 -
	    // 3*floor(-2.33) = 2, and mod(7, -3) = -2. A zero divisor produces NaN, which is returned
	    // without error.
	    r2 = n1-n2*Math.floor(n1/n2);
	    break;
	case ROUND:
	case ROUNDDOWN:
	case ROUNDUP:
	    // A zero value is returned unchanged, which skips the scaling steps.
	    if( n1 == 0.0 ) {
		r2 = n1;
		break;
	    }

	    // The number of digits is truncated to an int, so 2.9 places acts as 2.
	    int places = (int) n2;
	    double place = 1.0; // 10**0

	    // Scales the value so that the digit to keep lands in the units position. For
	    // round(1234.5, -2), place is 100 and n1 becomes 12.345. For round(0.125, 2), n1 becomes
	    // 12.5.
	    if( places < 0 ) {
		place = Math.pow(10, -places);
		n1 /= place;
	    } else if( places > 0 ) {
		place = Math.pow(10, places);
		n1 *= place;
	    }

	    switch( id ) {
	    case ROUND:
		// Math.rint rounds halves to the even neighbour, so 12.5 becomes 12 and 0.125 rounds to
		// 0.12, while 13.5 becomes 14.
		n1 = Math.rint(n1);
		break;
	    case ROUNDDOWN:
		// ROUNDDOWN moves toward zero, so -3.7 gives -3 and 3.7 gives 3. ROUNDUP moves away from
		// zero, so -3.2 gives -4 and 3.2 gives 4.
		if( n1 < 0 ) {
		    n1 = Math.ceil(n1);
		} else {
		    n1 = Math.floor(n1);
		}
		break;
	    case ROUNDUP:
		if( n1 < 0 ) {
		    n1 = Math.floor(n1);
		} else {
		    n1 = Math.ceil(n1);
		}
		break;
	    }

	    // Undoes the scaling. In the earlier example, 12 * 100 gives 1200 for round(1234.5, -2).
	    if( places < 0 ) {
		n1 *= place;
	    } else if( places > 0 ) {
		n1 /= place;
	    }

	    r2 = n1;
	    break;
	}

	return new NumberVariant(r2);
    }

    // func atan2(num,num):num
    public static Variant atan2(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return math2(Math2Id.ATAN2, "atan2", args, ax, cx);
    }

    // func log(num, base:num):num
    public static Variant log(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return math2(Math2Id.LOG, "log", args, ax, cx);
    }

    // func mod(num, div:num):num
    public static Variant mod(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return math2(Math2Id.MOD, "mod", args, ax, cx);
    }

    // func round(num, ndigits:num):num
    public static Variant round(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return math2(Math2Id.ROUND, "round", args, ax, cx);
    }

    // func rounddown(num, ndigits:num):num
    public static Variant rounddown(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return math2(Math2Id.ROUNDDOWN, "rounddown", args, ax, cx);
    }
    
    // func roundup(num, ndigits:num):num
    public static Variant roundup(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return math2(Math2Id.ROUNDUP, "roundup", args, ax, cx);
    }

    //-----------------------------------------------------------------------
    // Selectors
    //-----------------------------------------------------------------------

    private static enum FilterId
    {
	/**
	 * Selects whether filter sums or counts the entries it accepts.
	 */
	SUMIF, COUNTIF
    }

    /**
     * The single formula parameter bound for filters and for apply transforms. FilterChecker looks
     * for this same name, x, and each value array must match this order.
     */
    private final static String[] FILTER_PARAM_NAMES = new String[] {"x"};

    /**
     * Walks a parsed filter and records two facts: whether it reads the variable x, and whether
     * its translation may be cached.
     */
    private static final class FilterChecker implements ExpressionNode.Checker
    {
	public FilterChecker()
	{
	}

	public boolean process(FormulaNode n)
	{
	    // Both flags are reset on every call, so they describe only the most recent formula. The
	    // checker is a shared instance, so lastProcessedIsCacheable must be read before process
	    // runs again.
	    referencesX = false;
	    cacheable = true;

	    // The checker is handed to the formula's check, and each node it receives is inspected by
	    // check below.
	    n.check(this);
	    return referencesX;
	}

	public boolean lastProcessedIsCacheable()
	{
	    return cacheable;
	}

	public Object check(ExpressionNode n)
	{
	    if( n instanceof VariableReferenceNode ) {
		if( "x".equals(((VariableReferenceNode) n).name) ) {
		    referencesX = true;
		}
	    } else if( n instanceof FunctionCallNode ) {
		String name = ((FunctionCallNode) n).name;
		// A call to a function that the registry does not know, or does not mark as predefined,
		// turns caching off for the whole filter.
		FormulaFunction desc = 
		    FormulaFunctions.getRegistry().get(name);
		// Only calls to predefined functions keep the filter
		// cacheable.
		if( desc == null || !desc.isPredefined() ) {
		    cacheable = false;
		}
	    } else if( n instanceof XPathExpressionNode ) {
		// Filters containing XPath expressions are not cached.
		cacheable = false;
	    }

	    return null;
	}

	private boolean referencesX;
	private boolean cacheable;
    }

    /**
     * This single checker instance is used for every getFilter call.
     */
    private static final FilterChecker filterChecker = new FilterChecker();

    /**
     * Maps a filter's source text to its translation. Nothing in this class removes entries, so
     * each distinct cacheable filter text stays for the life of the class.
     */
    private static HashMap<String, TranslatedFormula> compiledFilters = 
	new HashMap<String, TranslatedFormula>();

    private static TranslatedFormula getFilter(String filter, XNode ax)
	throws EvalException
    {
	// The cache key is only the filter text, so a cached translation is reused no matter which
	// context node or document is passed later.
	TranslatedFormula tfilter = compiledFilters.get(filter);
	if( tfilter == null ) {
	    FormulaNode f = null;
	    try {
		// The filter is parsed as a formula body, so "x>10" becomes "= x>10".
		f = ParsedPIData.parseFormula("= "+filter);
	    } catch(IllegalArgumentException e) {
		throw new EvalException(
		    Msg.msg("cannotCompileFilter", 
			filter, e.getMessage()));
	    }

	    // A filter that never mentions x, such as "10>5", is rejected, because its result could
	    // not depend on the node being tested.
	    if( !filterChecker.process(f) ) {
		throw new EvalException(Msg.msg("notAFilter", filter));
	    }

	    // Translation uses the context node's namespace prefixes and the formula functions stored
	    // on its document. ax.document() is cast to Document here.
	    NamespacePrefixMap pm = ax.namespacePrefixMap();
	    Document xdoc = (Document) ax.document();
	    FormulaFunctions formulaFunctions = (FormulaFunctions)
		xdoc.getProperty(Constants.FORMULA_FUNCTIONS_PROPERTY);

	    try {
		tfilter = 
		    TranslatedFormula.translate(f, pm, formulaFunctions, true);
	    } catch(Exception e) {
		throw new EvalException(
		    Msg.msg("cannotCompileFilter", 
			filter, e.getMessage()));
	    }

	    // Only filters that the checker judged cacheable are stored. All others are parsed and
	    // translated again on every call.
	    if( filterChecker.lastProcessedIsCacheable() ) {
		compiledFilters.put(filter, tfilter);
	    }
	}

	return tfilter;
    }

    private static Variant filter(FilterId id, String name,
    VariantExpr[] args, XNode ax, ExprContext cx) throws EvalException
    {
	// The filter, which is the second argument, is compiled before the range, which is the first
	// argument, is evaluated.
	Variant r = args[1].eval(ax, cx);
	String filter = r.convertToString();
	TranslatedFormula tfilter = getFilter(filter, ax);

	r = args[0].eval(ax, cx);
	NodeIterator rangeIter = r.convertToNodeSet();

	NodeIterator rangeIter2 = null;
	// The optional third argument provides the values to sum, paired with the range by position.
	if( args.length >= 3 ) { // "range2"
	    r = args[2].eval(ax, cx);
	    rangeIter2 = r.convertToNodeSet();
	}

	XNode cx1;
	int n = 0;
	double r2 = 0.0;
	while( (cx1 = rangeIter.next()) != null ) {
	    XNode cx2 = null;
	    if( rangeIter2 != null ) {
		// Pairing stops as soon as range2 runs out, and any nodes left over in range2 are ignored.
		cx2 = rangeIter2.next();
		if( cx2 == null ) {
		    break;
		}
	    }

	    boolean include = true;

	    String x_string = Converter.toString(cx1);
	    // sumif skips a non-numeric x before the filter is evaluated. countif passes every node to
	    // the filter.
	    switch( id ) {
	    case SUMIF:
		if( Double.isNaN(Converter.toNumber(x_string)) ) {
		    include = false;
		}
		break;
	    }

	    if( include ) {
		String[] paramNames = FILTER_PARAM_NAMES;
		// x is bound as a string, whatever the node holds.
		Variant[] paramValues = new Variant[] {
		    new StringVariant(x_string)
		};

		// Filter errors are wrapped so that the message also shows the filter text and the x value
		// being tested.
		try {
		    Variant r1 = 
			tfilter.eval(paramNames, paramValues, ax, cx);
		    include = r1.convertToBoolean();
		} catch(EvalException e) {
		    throw new EvalException(Msg.msg("cannotEvalFilter",
			filter, x_string, e.getMessage()));
		}
	    }

	    if( include ) {
		String y_string;
		// Without range2, the value summed is x itself.
		if( cx2 == null ) {
		    y_string = x_string;
		} else {
		    y_string = Converter.toString(cx2);
		}

		switch( id ) {
		case SUMIF:
		{
		    // A y value that is not numeric is not summed. For range values 5, 12, "a" and 20,
		    // with a filter that accepts 12 and 20, sumif gives 32.
		    double y = Converter.toNumber(y_string);
		    if( !Double.isNaN(y) ) {
			r2 += y;
			++n;
		    }
		    break;
		}
		case COUNTIF:
		    ++n;
		    break;
		}
	    }
	}

	// For SUMIF the result is already the running sum in r2. Only COUNTIF replaces it with the
	// counter.
	switch( id ) {
	case COUNTIF:
	    r2 = n;
	    break;
	}

	return new NumberVariant(r2);
    }

    // Calculates the sum of the numbers in range y (range2) for
    // which the corresponding numbers in range x satisfy the
    // 2nd argument filter.
    //
    // func sumif(range:node*, filter:str [,range2:node*]):num
    public static Variant sumif(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// Two or three arguments: the range, the filter text and an optional range to sum.
	checkArgCount("sumif", args, 2, 3);
	return filter(FilterId.SUMIF, "sumif", args, ax, cx);
    }

    // Counts the number of elements in range that satisfy the
    // second argument filter.
    //
    // func countif(range:node*, filter:str):num
    public static Variant countif(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// Exactly two arguments are allowed. The third-argument branch in filter is never reached from
	// here.
	checkArgCount("countif", args, 2, 2);
	return filter(FilterId.COUNTIF, "countif", args, ax, cx);
    }

    //-----------------------------------------------------------------------
    // Text Functions
    //-----------------------------------------------------------------------

    // This function takes a filter string, a series of nodes and an
    // optional "strict" flag: apply(filter, nodes [,strict]).
    // It transforms each node in the list into a string using the
    // indicated transformation.
    public static Variant apply(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// The argument order differs from sumif: the filter comes first and the nodes second.
	checkArgCount("apply", args, 2, 3);

	Variant r = args[0].eval(ax, cx);
	String filter = r.convertToString();

	// Uses the same compiled-filter cache as sumif and countif, so the transform must also
	// reference x.
	TranslatedFormula tfilter = getFilter(filter, ax);

	r = args[1].eval(ax, cx);
	NodeIterator rangeIter = r.convertToNodeSet();

	boolean strict = false;
	if( args.length >= 3 ) { // "strict"
	    r = args[2].eval(ax, cx);
	    strict = r.convertToBoolean();
	}

	// The transform is applied lazily as the returned node set is iterated. In strict mode, its
	// errors therefore appear during iteration and not when apply returns.
	return new NodeSetVariant(
	    new ApplyIterator(rangeIter, tfilter, strict, ax, cx));
    }
    
    /**
     * Wraps the source iterator and turns each node into a new Text node holding the transform's
     * result for that node's string value.
     */
    private static final class ApplyIterator implements NodeIterator
    {
	public ApplyIterator(NodeIterator range, 
	TranslatedFormula transform, boolean strict, XNode ax, ExprContext cx)
	{
	    this.range = range;
	    this.transform = transform;
	    this.strict = strict;
	    this.ax = ax;
	    this.cx = cx;
	    // One array is reused for every node, and each call to next overwrites slot 0.
	    this.values = new Variant[1];
	}

	public XNode next() throws EvalException
	{
	    // This local cx shadows the field, which is why the eval calls below use this.cx.
	    XNode cx = range.next();
	    if( cx == null ) {
		return null;
	    }

	    values[0] = new StringVariant(Converter.toString(cx));
	    Variant r;

	    // In strict mode, errors from the transform are passed to the caller. Otherwise a failing
	    // node keeps its original string value.
	    if( strict ) {
		r = transform.eval(FILTER_PARAM_NAMES, values, this.ax, this.cx);
	    } else {
		try {
		    r = transform.eval(FILTER_PARAM_NAMES, values, 
			this.ax, this.cx);
		} catch(EvalException e) {
		    r = values[0];
		}
	    }

	    // The result is always converted to a string, even when the transform returns a number or
	    // a node set.
	    return new Text(r.convertToString());
	}

	private NodeIterator range;
	private TranslatedFormula transform;
	private boolean strict;
	private XNode ax;
	private ExprContext cx;

	private Variant[] values;	// [0] -> the value of X
    }

    // func char(ascii:num):str
    public static Variant _char(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// Exactly one argument is allowed. It must be a number from 0 to 0xffff inclusive, so any
	// UTF-16 code unit is accepted, including lone surrogates.
	checkArgCount("char", args, 1, 1);

	Variant r = args[0].eval(ax, cx);
	double d = r.convertToNumber();
	if( Double.isNaN(d) || d < 0 || d > 0xffff ) {
	    throw new EvalException(Msg.msg(
		"invalidCharCode", r.convertToString()));
	}
	// The double is first truncated to an int, so 65.9 becomes code 65, and is then narrowed to a
	// char.
	char ch = (char) (int) d;

	String s = Character.toString(ch);
	return new StringVariant(s);
    }

    // func code(str):num
    public static Variant code(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// Returns the first UTF-16 code unit. For a character outside the Basic Multilingual Plane,
	// this is its high surrogate.
	checkArgCount("code", args, 1, 1);

	Variant r = args[0].eval(ax, cx);
	String s = r.convertToString();

	if( s.length() == 0 ) {
	    throw new EvalException(Msg.msg("emptyStringArg", "code"));
	}

	double d = (double) s.charAt(0);
	return new NumberVariant(d);
    }

    // func text(value:obj [,fmt:str,locale:str]):str
    public static Variant text(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// With only one argument, the value is converted to a string the same way as anywhere else,
	// and no format is applied.
	checkArgCount("text", args, 1, 3);

	Variant r = args[0].eval(ax, cx);

	String s;
	if( args.length == 1 ) {
	    s = r.convertToString();
	} else {
	    FormatUtil.FormatType type;

	    // The format family is chosen from the runtime type of the value. Numbers are tested
	    // first, then date, time and date-time variants, and anything else is treated as UNKNOWN.
	    if( r.isNumber() ) {
		type = FormatUtil.FormatType.NUMBER;
	    } else if( r instanceof DateVariant ) {
		type = FormatUtil.FormatType.DATE;
	    } else if( r instanceof TimeVariant ) {
		type = FormatUtil.FormatType.TIME;
	    } else if( r instanceof DateTimeVariant ) {
		type = FormatUtil.FormatType.DATE_TIME;
	    } else {
		// parsed-character-data
		type = FormatUtil.FormatType.UNKNOWN;
	    }

	    Format fmt = getFormat("text", type, args, ax, cx);
	    s = FormatUtil.format(fmt, r);
	}

	return new StringVariant(s);
    }

    /**
     * The third argument, the locale, is evaluated before the second, the format, so its errors
     * are reported first. With fewer than two arguments, null is returned.
     */
    private static Format getFormat(String name, FormatUtil.FormatType type,
    VariantExpr[] args, XNode ax, ExprContext cx) throws EvalException
    {
	Locale lc = null;
	// 3rd arg: "locale"
	if( args.length >= 3 ) {
	    String lcStr = args[2].eval(ax, cx).convertToString();
	    lc = FormatUtil.getLocale(lcStr);
	    // An unrecognised locale name is an error here. With only two arguments, lc stays null
	    // when it is passed to FormatUtil.getFormat.
	    if( lc == null ) {
		throw new EvalException(
		    Msg.msg("unknownLocaleArg", name, lcStr));
	    }
	}

	Format fmt = null;
	// 2nd arg: "fmt"
	if( args.length >= 2 ) {
	    String fmtStr = args[1].eval(ax, cx).convertToString();

	    try {
		// An invalid pattern surfaces as IllegalArgumentException and is rewrapped with the
		// function name and the pattern.
		fmt = FormatUtil.getFormat(type, fmtStr, lc, ax);
	    } catch(IllegalArgumentException e) {
		throw new EvalException(Msg.msg("invalidFormatArg", 
		    name, fmtStr, ThrowableUtil.reason(e)));
	    }
	}

	return fmt;
    }

    // func len(str):num
    public static Variant len(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("len", args, 1, 1);

	Variant r = args[0].eval(ax, cx);
	String s = r.convertToString();

	// Counts UTF-16 code units, so a supplementary character counts as 2.
	double d = s.length();
	return new NumberVariant(d);
    }

    private static enum String1Id
    {
	TRIM, UPPER, LOWER
    }

    /**
     * Exactly one argument is allowed, and it is converted to a string before the case operation.
     */
    private static Variant string1(String1Id id, String name,
    VariantExpr[] args, XNode ax, ExprContext cx) throws EvalException
    {
	checkArgCount(name, args, 1, 1);

	Variant r = args[0].eval(ax, cx);
	String s = r.convertToString();
	String r2 = "";

	switch( id ) {
	case TRIM:
	    // String.trim removes only characters up to U+0020 at the two ends. Spaces inside the text
	    // are kept.
	    r2 = s.trim();
	    break;
	case UPPER:
	    // The case conversions use the JVM's default locale.
	    r2 = s.toUpperCase();
	    break;
	case LOWER:
	    r2 = s.toLowerCase();
	    break;
	}

	return new StringVariant(r2);
    }

    // func trim(str):str
    public static Variant trim(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return string1(String1Id.TRIM, "trim", args, ax, cx);
    }

    // func upper(str):str
    public static Variant upper(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return string1(String1Id.UPPER, "upper", args, ax, cx);
    }

    // func lower(str):str
    public static Variant lower(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return string1(String1Id.LOWER, "lower", args, ax, cx);
    }

    private static enum SubstringId
    {
	LEFT, RIGHT
    }

    private static Variant substring(SubstringId id, String name,
    VariantExpr[] args, XNode ax, ExprContext cx) throws EvalException
    {
	// One or two arguments are allowed. The count defaults to 1 character.
	checkArgCount(name, args, 1, 2);

	Variant r = args[0].eval(ax, cx);
	String s = r.convertToString();

	int num_chars = 1;
	if( args.length >= 2 ) {
	    r = args[1].eval(ax, cx);
	    // The count is truncated to an int, and a NaN count becomes 0.
	    num_chars = (int) r.convertToNumber();
	}

	int len = s.length();

	// The count is clamped to [0, len]. left("abc", 5) gives "abc", and left("abc", -1) gives an
	// empty result.
	if( num_chars < 0 ) {
	    num_chars = 0;
	} else if( num_chars > len ) {
	    num_chars = len;
	}

	String r2 = "";
	switch( id ) {
	case LEFT:
	    if( num_chars > 0 ) {
		r2 = s.substring(0, num_chars);
	    }
	    break;
	case RIGHT:
	    if( num_chars > 0 ) {
		// right takes the last num_chars characters, so right("hello", 2) starts at index 3 and
		// gives "lo".
		int p = len-num_chars;
		r2 = s.substring(p, len);
	    }
	    break;
	}

	return new StringVariant(r2);
    }

    // func left(string, count:num):str
    public static Variant left(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return substring(SubstringId.LEFT, "left", args, ax, cx);
    }

    // func right(string, count:num):str
    public static Variant right(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return substring(SubstringId.RIGHT, "right", args, ax, cx);
    }

    // func mid(str,start:num, num_chars:num):str
    public static Variant mid(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// The start is 1-based and is converted to 0-based once validated. A start of 1 or more is
	// always accepted, even when it lies past the end of the text.
	checkArgCount("mid", args, 3, 3);

	Variant r = args[0].eval(ax, cx);
	String s = r.convertToString();

	r = args[1].eval(ax, cx);
	int p = (int) r.convertToNumber();
	if( p < 1 ) {
	    throw new EvalException(
		Msg.msg("invalidCharPosition", new Integer(p)));
	}
	--p;

	r = args[2].eval(ax, cx);
	int num_chars = (int) r.convertToNumber();
	if( num_chars < 0 ) {
	    throw new EvalException(
		Msg.msg("invalidCharCount", new Integer(num_chars)));
	}

	String r2 = "";
	int len = s.length();
	// A start beyond the text gives an empty result, and the end is clamped. mid("hello", 2, 10)
	// uses indexes 1 to 5 and gives "ello".
	if( p < len ) {
	    int p2 = p+num_chars;
	    if( p2 > len ) {
		p2 = len;
	    }
	    r2 = s.substring(p, p2);
	}

	return new StringVariant(r2);
    }

    private static enum FinderId
    {
	FIND, SEARCH
    }

    /**
     * Converts a search pattern into a regex. * becomes .*, ? becomes ., and a tilde before * or ?
     * makes that character literal. Returns null when the pattern has no *, ? or tilde, so the
     * caller uses a plain case-insensitive search instead.
     */
    private static final String toRE(String s)
    {
	StringBuilder sb = new StringBuilder();

	boolean isRE = false; 
	int n = s.length();
	for(int i = 0; i < n; ++i) {
	    char ch = s.charAt(i);
	    switch( ch ) {
	    case '*':
		sb.append(".*");
		isRE = true;
		break;
	    case '?':
		sb.append('.');
		isRE = true;
		break;
	    case '~':
		if( i+1 < n &&
		    ((ch = s.charAt(i+1)) == '*' || ch == '?') ) {
		    sb.append('\\');
		    sb.append(ch);
		    ++i;
		} else {
		    // Not a valid case but let's be nice nevertheless.
		    sb.append("\\~");
		}
		isRE = true;
		break;
	    default:
		// Letters and digits are left unescaped, because in a Java regex a backslash before a
		// digit is a backreference and a backslash before most letters is an error. "a.c?" becomes
		// "a\.c.".
		if( !Character.isLetterOrDigit(ch) ) {
		    sb.append('\\');
		}
		sb.append(ch);
		break;
	    }
	}

	return (isRE ? sb.toString() : null);
    }

    private static Variant finder(FinderId id, String name,
    VariantExpr[] args, XNode ax, ExprContext cx) throws EvalException
    {
	// find_text comes first and within_text second. The optional third argument is the 1-based
	// start position.
	checkArgCount(name, args, 2, 3);

	Variant r = args[0].eval(ax, cx);
	String str1 = r.convertToString();

	r = args[1].eval(ax, cx);
	String str2 = r.convertToString();
	int len2 = str2.length();

	int start = 0;
	if( args.length >= 3 ) {
	    r = args[2].eval(ax, cx);
	    start = (int) r.convertToNumber();
	    // The start is checked against the length of the text being searched. If that text is
	    // empty, any start raises an error.
	    if( start < 1 || start > len2 ) {
		throw new EvalException(
		    Msg.msg("invalidCharPosition", new Integer(start)));
	    }
	    --start;
	}

	int p = -1;
	switch( id ) {
	case FIND:
	    // find is case-sensitive. An empty find text matches at the start position itself.
	    p = str2.indexOf(str1, start);
	    break;
	case SEARCH:
	{
	    String re = toRE(str1);
	    if( re == null ) {
		// With no wildcard, both strings are lowercased and compared with indexOf.
		p = str2.toLowerCase().indexOf(str1.toLowerCase(), start);
	    } else {
		Pattern pattern = null;

		try {
		    // CASE_INSENSITIVE without UNICODE_CASE folds case only for ASCII letters.
		    // search("b?d", "abcd") becomes the regex "b.d", which matches at index 1 and returns
		    // 2.
		    pattern = Pattern.compile(re, Pattern.CASE_INSENSITIVE);
		} catch(PatternSyntaxException e) {
		    // Should never happen.
		    e.printStackTrace();
		}

		if( pattern != null ) {
		    Matcher matcher = pattern.matcher(str2);
		    // find(int) resets the matcher and starts scanning at that index.
		    if( matcher.find(start) ) {
			p = matcher.start();
		    }
		}
	    }
	    break;
	}
	}

	// A miss is an error, and the message reports the start again in 1-based form.
	if( p < 0 ) {
	    throw new EvalException(Msg.msg("textNotFound", 
		str1, str2, new Integer(start+1)));
	}

	return new NumberVariant(1+p);
    }
    
    // func find(find_text:str, within_text:str [,start:num]):num
    public static Variant find(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return finder(FinderId.FIND, "find", args, ax, cx);
    }

    // func search(find_text:str, within_text:str [,start:num]):num
    public static Variant search(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return finder(FinderId.SEARCH, "search", args, ax, cx);
    }

    // func substitute(text:str,old_text:str,new_text:str[,instance:num]):str
    public static Variant substitute(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// Three or four arguments are allowed. An empty old text returns the text before new_text and
	// instance are evaluated, so errors in those arguments are not raised.
	checkArgCount("substitute", args, 3, 4);

	Variant r = args[0].eval(ax, cx);
	String text = r.convertToString();

	r = args[1].eval(ax, cx);
	String old_text = r.convertToString();
	if( old_text.length() == 0 ) {
	    return new StringVariant(text); // if old_text=="", no substitution.
	}

	r = args[2].eval(ax, cx);
	String new_text = r.convertToString();

	int instance = -1;
	if( args.length >= 4 ) {
	    r = args[3].eval(ax, cx);
	    // The instance is converted from 1-based to 0-based. An instance of 0 or below becomes
	    // negative here, which replaces every occurrence, just like leaving it out.
	    instance = (int) r.convertToNumber();
	    --instance;
	}

	return new StringVariant(
	    doSubstitute(text, old_text, new_text, instance));
    }

    /**
     * old_text must not be empty: indexOf would keep matching at p without moving forward.
     * Occurrences are found from left to right and do not overlap.
     */
    private static final String doSubstitute(String text,
    String old_text, String new_text, int instance)
    {
	StringBuilder sb = new StringBuilder();

	int oldLen = old_text.length();
	int n = 0;
	int p, p2;

	for(p = 0; (p2 = text.indexOf(old_text, p)) >= 0; p = p2+oldLen) {
	    if( p2 > p ) {
		sb.append(text.substring(p, p2));
	    }

	    // substitute("aaaa", "aa", "b") gives "bb". With instance 2 (1 after conversion), the
	    // first match is kept and the second is replaced, giving "aab".
	    if( instance < 0 || n == instance ) {
		sb.append(new_text);
	    } else {
		sb.append(old_text);
	    }

	    ++n;
	}

	// Copies whatever follows the last match.
	if( p < text.length() ) {
	    sb.append(text.substring(p));
	}

	return sb.toString();
    }

    // func replace(old_text:str,start:num,num_chars:num,new_text:str):str
    public static Variant replace(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// Exactly four arguments are allowed. The start is 1-based, and the character count must not
	// be negative.
	checkArgCount("replace", args, 4, 4);

	Variant r = args[0].eval(ax, cx);
	String str1 = r.convertToString();

	r = args[1].eval(ax, cx);
	int p = (int) r.convertToNumber();
	if( p < 1 ) {
	    throw new EvalException(
		Msg.msg("invalidCharPosition", new Integer(p)));
	}
	--p;

	r = args[2].eval(ax, cx);
	int num_chars = (int) r.convertToNumber();
	if( num_chars < 0 ) {
	    throw new EvalException(
		Msg.msg("invalidCharCount", new Integer(num_chars)));
	}

	r = args[3].eval(ax, cx);
	String str2 = r.convertToString();

	String r2 = str1;
	int len = str1.length();
	// A start past the end returns the text unchanged and does not append. replace("abc", 4, 1,
	// "Z") gives "abc", while replace("hello", 2, 3, "XY") gives "hXYo".
	if( p < len ) {
	    int p2 = p+num_chars;
	    if( p2 > len ) {
		p2 = len;
	    }

	    StringBuilder sb = new StringBuilder();
	    if( p > 0 ) {
		sb.append(str1.substring(0, p));
	    }
	    sb.append(str2);
	    if( p2 < len ) {
		sb.append(str1.substring(p2));
	    }

	    r2 = sb.toString();
	}

	return new StringVariant(r2);
    }

    //-----------------------------------------------------------------------
    // Date/Time Functions
    //-----------------------------------------------------------------------

    // func datevalue(value [,fmt:str,locale:str]):date
    public static Variant datevalue(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return datetimevalue("datevalue", FormatUtil.FormatType.DATE,
	    args, ax, cx);
    }

    // func timevalue(value [,fmt:str,locale:str]):time
    public static Variant timevalue(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return datetimevalue("timevalue", FormatUtil.FormatType.TIME,
	    args, ax, cx);
    }

    // func datetimevalue(value [,fmt:str,locale:str]):dateTime
    public static Variant datetimevalue(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	return datetimevalue("datetimevalue", FormatUtil.FormatType.DATE_TIME,
	    args, ax, cx);
    }
    
    /**
     * The name picks both the error messages and the variant type of the result, so it must be one
     * of the three exact names passed by the wrappers.
     */
    private static Variant datetimevalue(String name,
    FormatUtil.FormatType type, VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount(name, args, 1, 3);

	Variant r = args[0].eval(ax, cx);
	Date d;

	if( args.length == 1 ) {
	    // With one argument, the value is converted directly. A format and a locale are used only
	    // when they are supplied.
	    d = DateVariantBase.toDate(r);
	} else {
	    String s = r.convertToString();

	    Format fmt = getFormat(name, type, args, ax, cx);

	    if( !(fmt instanceof DateFormat) ) {
		throw new EvalException(Msg.msg("notADateFormatArg", 
		    name, FormatUtil.getPattern(fmt)));
	    }

	    try {
		// DateFormat.parse(String) throws ParseException only when the start of the text cannot be
		// parsed.
		d = ((DateFormat) fmt).parse(s);
	    } catch(java.text.ParseException e) {
		throw new EvalException(Msg.msg(
		    "cannotParseDate", s, e.getMessage()));
	    }
	}

	Variant r2;
	if( "datevalue".equals(name) ) {
	    r2 = new DateVariant(d);
	} else if( "timevalue".equals(name) ) {
	    r2 = new TimeVariant(d);
	} else {
	    r2 = new DateTimeVariant(d);
	}

	return r2;
    }

    // func date(year:num, month:num, day:num [,timezone:str]):date
    public static Variant date(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("date", args, 3, 4);
	return datetime("date", args, ax, cx);
    }

    // func time(hour:num, minute:num, second:num [,timezone:str]):time
    public static Variant time(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("time", args, 3, 4);
	return datetime("time", args, ax, cx);
    }

    // func datetime(year:num, month:num, day:num,
    //   hour:num, minute:num, second:num [,timezone:str]):dateTime
    public static Variant datetime(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("datetime", args, 6, 7);
	return datetime("datetime", args, ax, cx);
    }

    /**
     * Branches on the name. Any name other than "date" and "time" is treated as datetime and reads
     * six arguments. The wrappers above have already checked the argument count.
     */
    public static Variant datetime(String name, VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	if( "date".equals(name) ) {
	    String zone = null;
	    if( args.length >= 4 ) {
		// The optional time zone argument is evaluated before the numeric fields.
		zone = args[3].eval(ax, cx).convertToString();
	    }

	    Calendar cal = getCalendar(zone);
	    Variant r;

	    int y = (int) args[0].eval(ax, cx).convertToNumber();
	    int m = (int) args[1].eval(ax, cx).convertToNumber();
	    int d = (int) args[2].eval(ax, cx).convertToNumber();

	    // Calendar months start at 0, hence m-1. Because the calendar is lenient, month 13 rolls
	    // into month 1 of the next year, and day 0 becomes the last day of the previous month.
	    cal.set(y, m-1, d, 0, 0, 0);
	    r = new DateVariant(cal.getTime());

	    return r;
	} else if( "time".equals(name) ) {
	    String zone = null;
	    if( args.length >= 4 ) {
		zone = args[3].eval(ax, cx).convertToString();
	    }

	    Calendar cal = getCalendar(zone);
	    Variant r;

	    int h = (int) args[0].eval(ax, cx).convertToNumber();
	    int m = (int) args[1].eval(ax, cx).convertToNumber();
	    double s = args[2].eval(ax, cx).convertToNumber();

	    // A time is stored on a fixed day, so only its hour, minute and second fields carry
	    // meaning.
	    final int YEAR = 1970; // totally arbitrary
	    final int MONTH = 1-1;
	    final int DAY = 1;

	    // Seconds are truncated to whole seconds, so 30.9 becomes 30. Milliseconds were already
	    // cleared by getCalendar.
	    cal.set(YEAR, MONTH, DAY, h, m, (int) s);
	    r = new TimeVariant(cal.getTime());

	    return r;
	} else { // "datetime"
	    String zone = null;
	    if( args.length >= 7 ) {
		zone = args[6].eval(ax, cx).convertToString();
	    }

	    Calendar cal = getCalendar(zone);
	    Variant r;

	    int y  = (int) args[0].eval(ax, cx).convertToNumber();
	    int m  = (int) args[1].eval(ax, cx).convertToNumber();
	    int d  = (int) args[2].eval(ax, cx).convertToNumber();
	    int h  = (int) args[3].eval(ax, cx).convertToNumber();
	    int mn = (int) args[4].eval(ax, cx).convertToNumber();
	    double s = args[5].eval(ax, cx).convertToNumber();

	    // Fields that are out of range roll over here just as they do for date.
	    cal.set(y, m-1, d, h, mn, (int) s);
	    r = new DateTimeVariant(cal.getTime());

	    return r;
	}
    }

    private static Calendar getCalendar(String zone)
    {
	Calendar cal;

	if( zone != null ) {
	    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad zone string
	    // silently gives GMT.
	    cal = Calendar.getInstance(TimeZone.getTimeZone(zone));
	} else {
	    cal = Calendar.getInstance();
	}

	// The six-field Calendar.set leaves MILLISECOND untouched, and getInstance starts from the
	// current time. Clearing it here keeps the results reproducible.
	cal.setLenient(true);
	cal.set(Calendar.MILLISECOND, 0);

	return cal;
    }

    // func year(date):num
    public static Variant year(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("year", args, 1, 1);
	return datefield("year", args, ax, cx);
    }

    // func month(date):num
    public static Variant month(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("month", args, 1, 1);
	return datefield("month", args, ax, cx);
    }

    // func day(date):num
    public static Variant day(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("day", args, 1, 1);
	return datefield("day", args, ax, cx);
    }

    // func weekday(date[,type:num]):num
    public static Variant weekday(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("weekday", args, 1, 2);
	return datefield("weekday", args, ax, cx);
    }

    // func hour(time):num
    public static Variant hour(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("hour", args, 1, 1);
	return datefield("hour", args, ax, cx);
    }

    // func minute(time):num
    public static Variant minute(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("minute", args, 1, 1);
	return datefield("minute", args, ax, cx);
    }

    // func second(time):num
    public static Variant second(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	checkArgCount("second", args, 1, 1);
	return datefield("second", args, ax, cx);
    }

    private static Variant datefield(String name, VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// Fields are read in the default time zone, whatever zone was used to create the value.
	Date d = DateVariantBase.toDate(args[0].eval(ax, cx));

	Calendar cal = Calendar.getInstance();
	cal.setTime(d);

	int r = 0;
	if( "year".equals(name) ) {
	    r = cal.get(Calendar.YEAR);
	} else if( "month".equals(name) ) {
	    // Calendar.MONTH starts at 0, so 1 is added to report months 1 to 12.
	    r = 1+cal.get(Calendar.MONTH);
	} else if( "day".equals(name) ) {
	    r = cal.get(Calendar.DAY_OF_MONTH);
	} else if( "weekday".equals(name) ) {
	    // DAY_OF_WEEK numbers Sunday as 1 and Saturday as 7.
	    int dow = cal.get(Calendar.DAY_OF_WEEK);

	    int typ = 1;
	    if( args.length > 1 ) {
		typ = (int) args[1].eval(ax, cx).convertToNumber();
	    }

	    // Type 2 numbers Monday as 1 through Sunday as 7, so Sunday gives -1+7+1 = 7. Type 3
	    // numbers Monday as 0 through Sunday as 6. Any other type falls back to type 1, where
	    // Sunday is 1 and Saturday is 7.
	    switch( typ ) {
	    case 2:
		r = dow-2;
		if( r < 0 ) {
		    r += 7;
		}
		r++;
		break;
	    case 3:
		r = dow-2;
		if( r < 0 ) {
		    r += 7;
		}
		break;
	    default: // 1
		r = dow-1+1;
		break;
	    }
	} else if( "hour".equals(name) ) {
	    r = cal.get(Calendar.HOUR_OF_DAY);
	} else if( "minute".equals(name) ) {
	    r = cal.get(Calendar.MINUTE);
	} else if( "second".equals(name) ) {
	    r = cal.get(Calendar.SECOND);
	}

	return new NumberVariant(r);
    }

    // func today():date
    public static Variant today(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// Midnight today in the default time zone. getCalendar has already cleared the milliseconds.
	Calendar cal = getCalendar(null);
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);

	return new DateVariant(cal.getTime());
    }

    // func now():dateTime
    public static Variant now(VariantExpr[] args, XNode ax,
    ExprContext cx) throws EvalException
    {
	// Unlike today, this keeps the current time down to the millisecond.
	return new DateTimeVariant(new Date());
    }

    //-----------------------------------------------------------------------
    // Misc
    //-----------------------------------------------------------------------

    private static void checkArgCount(String name, VariantExpr[] args, int n)
	throws EvalException
    {
	// Sets only a minimum, using Integer.MAX_VALUE to mean no upper bound.
	checkArgCount(name, args, n, Integer.MAX_VALUE);
    }

    private static void checkArgCount(String name, VariantExpr[] args, 
    int min, int max) throws EvalException
    {
	int n = args.length;
	if( n < min || n > max ) {
	    String msg;
	    // Three messages are used: one for an exact count, one for a minimum only, and one for a
	    // range. Each reports the function name and the count actually received.
	    if( min == max ) {
		msg = Msg.msg("badArgCount1",
		    new Integer(min), name, new Integer(n));
	    } else if( max == Integer.MAX_VALUE ) {
		msg = Msg.msg("badArgCount2",
		    new Integer(min), name, new Integer(n));
	    } else {
		msg = Msg.msg("badArgCount3",
		    new Integer(min), new Integer(max), name, new Integer(n));
	    }

	    throw new EvalException(msg);
	}
    }
}
