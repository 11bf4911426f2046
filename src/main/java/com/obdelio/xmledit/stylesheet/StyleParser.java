/*
 * Turns a string of CSS declarations into typed StyleValue fields of a StyleSpec, and collects
 * non-fatal problems as Warning objects. parse() stores its arguments in fields, wraps the
 * declarations in a dummy rule and hands them to a CSS parser, which calls back property() and
 * error() on this object. property() looks up a handler method found by reflection when the class
 * loads, or passes the declaration to a shorthand handler. Each handler converts its value
 * components, checks them against the keywords and ranges it accepts, stores the result on the
 * spec, and records an unsupported-value warning when the result is null. The base URL, prefix map
 * and spec are set only during parse(), so handlers must run only inside that call.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.ParserEx;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An instance keeps per-call state in fields and reuses one argument array, so it serves one
 * parse() call at a time, and getWarnings() reflects only the most recent call.
 */
public class StyleParser extends HandlerBase
{
    /**
     * Maps a CSS property name such as "margin-top" to the private handler Method that processes
     * it; it is filled once in the static initializer and only read afterwards.
     */
    private static HashMap propertyHandlers = new HashMap();

    static {
        // This code assumes the existence of handleFoo(ValueComponent[])
        // methods in the current class. Notice that both the name and
        // the signature are case sensitive.
        //
        Method[] methods = StyleParser.class.getDeclaredMethods();

        // getDeclaredMethods() includes private methods, which is why the handlers can all be
        // private; inherited methods are not scanned, so a handler must be declared in this class
        // to be found.
        for (int i = 0; i < methods.length; ++i) {
            Method method = methods[i];
            String name = method.getName();

            int length = name.length();
            // Skips any name that does not start with "handle" or is exactly "handle", since the
            // conversion below reads the character right after the prefix.
            if (length <= "handle".length() || name.indexOf("handle") != 0)
                continue;

            // Converts camel case to a hyphenated lower-case property name: the first letter after
            // the prefix is lowered, and every later capital becomes '-' plus its lower-case form.
            // For example, handleBorderTopLeftRadius gives border-top-left-radius, and handleSrc
            // gives src.
            StringBuilder buffer = new StringBuilder();
            {
                buffer.append(Character.toLowerCase(name.charAt(6))); // 6 == "handle".length()
                for (int j = 7; j < length; ++j) {
                    char p = name.charAt(j);
                    if (Character.isUpperCase(p)) {
                        buffer.append('-');
                        buffer.append(Character.toLowerCase(p));
                    } else {
                        buffer.append(p);
                    }
                }
            }

            // A second method with the same name would overwrite the first entry. The signature is
            // not checked here, so a handler with the wrong parameter list fails only when it is
            // invoked.
            propertyHandlers.put(buffer.toString(), method);
        }
    }
    
    // ---

    public static class Warning
    {
        /**
         * url may be null and the line or column may be zero or negative; the formatter then
         * leaves those slots empty.
         */
        public URL url;
        public int lineNumber;
        public int columnNumber;
        public String message;

        public Warning(URL url, int lineNumber, int columnNumber,
                       String message)
        {
            this.url = url;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
            this.message = message;
        }

        /**
         * Delegates to the static formatter so the instance form and the Element form share one
         * layout.
         */
        public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            toString(url, lineNumber, columnNumber, message, buffer);
            return buffer.toString();
        }

        public static void toString(URL url, int lineNumber, int columnNumber,
                                     String message, StringBuilder buffer)
        {
            if (url != null) {
                buffer.append(URLUtil.toLabel(url));
            }
            
            buffer.append(':');
            if (lineNumber > 0) {
                buffer.append(Integer.toString(lineNumber));
            }

            buffer.append(':');
            if (columnNumber > 0) {
                buffer.append(Integer.toString(columnNumber));
            }

            buffer.append(": ").append(Msg.msg("warning")).append(": ");

            buffer.append(message);
        }

        /**
         * Builds a warning string for a document element. With a source URL it uses the line and
         * column stored in the element's LINE_COLUMN_PROPERTY and falls back to -1, which the
         * formatter omits. Without a URL it starts the string with the element's XPath instead of
         * a location.
         */
        public static String toString(Element element, String message)
        {
            StringBuilder buffer = new StringBuilder();

            URL url = element.getSourceURL();
            if (url != null) {
                int lineNumber = -1, columnNumber = -1;
                // The property holds a two-int array: index 0 is the line and index 1 the column.
                int[] lineColumn = (int[]) 
                    element.getProperty(Constants.LINE_COLUMN_PROPERTY);
                if (lineColumn != null) {
                    lineNumber = lineColumn[0];
                    columnNumber = lineColumn[1];
                }

                toString(url, lineNumber, columnNumber, message, buffer);

            } else {
                // No line or column slots are written on this path, so the XPath alone identifies
                // the element.
                buffer.append(element.getXPath());
                buffer.append(": ").append(Msg.msg("warning")).append(": ");
                buffer.append(message);
            }

            return buffer.toString();
        }
    }

    /**
     * Shared empty result returned by getWarnings() when nothing was recorded, so that case needs
     * no new allocation.
     */
    public static final Warning[] NO_WARNINGS = new Warning[0];

    // ---

    protected Parser parser;
    /**
     * Receives the declarations that have no handler of their own; its property() reports whether
     * it accepted the name.
     */
    protected ShorthandHandlerEx shorthand;
    /**
     * One-slot output parameter passed to the StyleValue conversions, which may leave an error
     * message in slot 0. getContent() and getFontFaceSrc() clear it first, so a message they
     * report belongs to the current value.
     */
    protected String[] lastParseError;

    /**
     * Warnings of the current or most recent parse() call; cleared at the start of each call.
     */
    protected ArrayList<Warning> warnings;

    // Params of parse().
    protected URL baseURL;
    /**
     * These three fields are non-null only while parse() runs; a handler called outside parse()
     * would see nulls.
     */
    protected PrefixToNamespace prefixToNS;
    protected StyleSpec spec;

    /**
     * Registers this object as the parser's handler, so parser events arrive at property() and
     * error() below. The shorthand handler is given this parser as well.
     */
    public StyleParser()
    {
        parser = new ParserEx();
        parser.setHandler(this);

        shorthand = new ShorthandHandlerEx(this);

        // Overwrite default values set by ShorthandHandler/ShorthandHandlerEx.
        shorthand.setInitialBorderColor("auto");
        shorthand.setAllowIcon(true);
        shorthand.setAllowGradient(true);

        // Allocated once and reused by every conversion in every parse() call.
        lastParseError = new String[1];

        warnings = new ArrayList<Warning>();
    }

    /**
     * spec is filled in place and is not reset here, so fields for properties absent from cssDecls
     * keep whatever values they had. Warnings from an earlier call are discarded before parsing.
     */
    public void parse(String cssDecls, URL baseURL, 
                      PrefixToNamespace prefixToNS, StyleSpec spec)
    {
        this.baseURL = baseURL;
        this.prefixToNS = prefixToNS;
        this.spec = spec;

        // Reset the list between each parse().
        warnings.clear();

        // Wraps the declarations in a rule with the selector x so the parser, which reads rules,
        // can read a bare declaration list. The appended "; " ends the last declaration when the
        // caller left out its semicolon: "color: red" becomes "x { color: red; }".
        StringBuilder buffer = new StringBuilder();
        buffer.append("x { ");
        buffer.append(cssDecls);
        buffer.append("; }");

        // Any exception ends the parse without adding a warning, including the RuntimeException
        // that property() throws when a handler fails. Properties handled before that point stay
        // on spec, and later declarations are not read.
        try {
            parser.parse(buffer.toString(), baseURL, null);
        } catch (Exception e) {
        }
        
        // Clears the per-call references so the instance does not keep the spec, URL and prefix
        // map reachable after the call.
        this.baseURL = null;
        this.prefixToNS = null;
        this.spec = null;
    }

    /**
     * Returns a new array whenever the list is non-empty, so a caller can keep or change it
     * without affecting later parses.
     */
    public Warning[] getWarnings()
    {
        int n = warnings.size();
        if (n == 0) {
            return NO_WARNINGS;
        }

        Warning[] copy = new Warning[n];
        warnings.toArray(copy);
        return copy;
    }

    //----------------------------------------
    // Handler
    //----------------------------------------

    public final void property(String name, ValueComponent[] value, 
                               boolean important)
    {
        // The lookup is an exact string match on the name as the parser reports it, against the
        // hyphenated names built in the static block.
        Method method = (Method) propertyHandlers.get(name);
        if (method == null) {
            // A name without a handler goes to the shorthand handler, and only when it declines is
            // an unsupported-property warning recorded. The important flag is passed on there but
            // is not used on the handler path.
            if (!shorthand.property(name, value, important)) {
                unsupportedProperty(name);
            }

        } else {
            // Wow, detected declaration's name is something like "margin-top".

            arguments[0] = value;
            // The shared arguments array carries the whole component array as the single
            // parameter, which is why every handler takes ValueComponent[]. An exception thrown by
            // the handler arrives wrapped in InvocationTargetException and is unwrapped first so
            // its own reason is kept.
            try {
                method.invoke(this, arguments);

            } catch (InvocationTargetException e) {
                // Blow the whistle.
                throw wrapException(e.getTargetException());

            } catch (Exception e) {
                // Blow the whistle.
                throw wrapException(e);
            }
        }
    }

    /**
     * Wraps a failure in an unchecked exception that holds only the reason text from
     * ThrowableUtil, so the Handler callbacks need no throws clause; parse() catches it.
     */
    private static RuntimeException wrapException(Throwable e)
    {
        // Actually, the detail of the exception does not really matter...
        return new RuntimeException(ThrowableUtil.reason(e));
    }

    /**
     * Called by the parser for syntax errors. Each becomes a warning at the location the parser
     * gives, with the parser's message embedded in the localized "syntaxError" text.
     */
    public final void error(URL url, int lineNumber, int columnNumber,
                            String msg)
    {
        warnings.add(new Warning(url, lineNumber, columnNumber, 
                                 Msg.msg("syntaxError", msg)));
    }

    /**
     * Takes the location from the parser's current position, so it points at a declaration only
     * when called while that declaration is being handled.
     */
    protected final void warning(String msg)
    {
        warnings.add(new Warning(parser.getURL(), parser.getLineNumber(),
                                 parser.getColumnNumber(), msg));
    }

    //----------------------------------------

    private void unsupportedProperty(String property)
    {
        warning(Msg.msg("unsupportedProperty", property));
    }

    private void unsupportedPropertyValue(String property)
    {
        warning(Msg.msg("unsupportedPropertyValue", property));
    }

    /**
     * Variant used when a conversion left an explanatory message in lastParseError; that message
     * goes into the "unsupportedPropertyValue2" text together with the property name.
     */
    private void unsupportedPropertyValue(String property, String message)
    {
        warning(Msg.msg("unsupportedPropertyValue2", property, message));
    }

    //----------------------------------------
    // Box
    //----------------------------------------

    private Object[] arguments = new Object[1]; // shared by all handleXxx().

    // Flags accepted by getColor().
    private static final int ALLOW_TRANSPARENT = 1;
    /**
     * Bit flags for getColor(), combined with |. Border colors pass 1|4 = 5, background-color
     * passes 1|2 = 3, and color passes 2 alone.
     */
    private static final int ALLOW_NORMAL = 2;
    private static final int ALLOW_AUTO = 4;

    /**
     * Like most single-value handlers, it converts only the first component and stores the result
     * on spec, null included. A null result also records an unsupported-value warning, and
     * components after the first are ignored.
     */
    private void handleMarginTop(ValueComponent[] value)
    {
        spec.marginTop = getMargin(value[0]);
        if (spec.marginTop == null)
            unsupportedPropertyValue("margin-top");
    }

    private void handleMarginRight(ValueComponent[] value)
    {
        spec.marginRight = getMargin(value[0]);
        if (spec.marginRight == null)
            unsupportedPropertyValue("margin-right");
    }

    private void handleMarginBottom(ValueComponent[] value)
    {
        spec.marginBottom = getMargin(value[0]);
        if (spec.marginBottom == null)
            unsupportedPropertyValue("margin-bottom");
    }

    private void handleMarginLeft(ValueComponent[] value)
    {
        spec.marginLeft = getMargin(value[0]);
        if (spec.marginLeft == null)
            unsupportedPropertyValue("margin-left");
    }

    /**
     * Keeps a FUNCTION value after resolving its URL against baseURL, and keeps the inherit and
     * auto keywords. Any other value is replaced by the result of asPositiveLength(), and a null
     * result marks the value unsupported.
     */
    private StyleValue getMargin(ValueComponent c)
    {
        StyleValue m = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (m != null) {
            switch (m.type) {
            case FUNCTION:
                m.resolveURL(baseURL);
                break;

            default:
                switch (m.keyword) {
                case INHERIT:
                case AUTO:
                    // ok
                    break;

                default:
                    m = m.asPositiveLength();
                    break;
                }
                break;
            }
        }

        return m;
    }

    private void handlePaddingTop(ValueComponent[] value)
    {
        spec.paddingTop = getPadding(value[0]);
        if (spec.paddingTop == null)
            unsupportedPropertyValue("padding-top");
    }

    private void handlePaddingRight(ValueComponent[] value)
    {
        spec.paddingRight = getPadding(value[0]);
        if (spec.paddingRight == null)
            unsupportedPropertyValue("padding-right");
    }

    private void handlePaddingBottom(ValueComponent[] value)
    {
        spec.paddingBottom = getPadding(value[0]);
        if (spec.paddingBottom == null)
            unsupportedPropertyValue("padding-bottom");
    }

    private void handlePaddingLeft(ValueComponent[] value)
    {
        spec.paddingLeft = getPadding(value[0]);
        if (spec.paddingLeft == null)
            unsupportedPropertyValue("padding-left");
    }

    /**
     * Same as getMargin() except that auto is not allowed, so "padding-top: auto" goes through
     * asPositiveLength() instead of being kept.
     */
    private StyleValue getPadding(ValueComponent c)
    {
        StyleValue p = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (p != null) {
            switch (p.type) {
            case FUNCTION:
                p.resolveURL(baseURL);
                break;

            default:
                switch (p.keyword) {
                case INHERIT:
                    // ok
                    break;

                default:
                    p = p.asPositiveLength();
                    break;
                }
                break;
            }
        }

        return p;
    }

    private void handleBorderTopStyle(ValueComponent[] value)
    {
        spec.borderTopStyle = getBorderStyle(value[0]);
        if (spec.borderTopStyle == null)
            unsupportedPropertyValue("border-top-style");
    }

    private void handleBorderRightStyle(ValueComponent[] value)
    {
        spec.borderRightStyle = getBorderStyle(value[0]);
        if (spec.borderRightStyle == null)
            unsupportedPropertyValue("border-right-style");
    }

    private void handleBorderBottomStyle(ValueComponent[] value)
    {
        spec.borderBottomStyle = getBorderStyle(value[0]);
        if (spec.borderBottomStyle == null)
            unsupportedPropertyValue("border-bottom-style");
    }

    private void handleBorderLeftStyle(ValueComponent[] value)
    {
        spec.borderLeftStyle = getBorderStyle(value[0]);
        if (spec.borderLeftStyle == null)
            unsupportedPropertyValue("border-left-style");
    }

    /**
     * Keeps only inherit and the listed border-style keywords; any other keyword gives null.
     * FUNCTION values skip the keyword check.
     */
    private StyleValue getBorderStyle(ValueComponent c)
    {
        StyleValue s = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (s != null) {
            switch (s.type) {
            case FUNCTION:
                s.resolveURL(baseURL);
                break;

            default:
                switch (s.keyword) {
                case INHERIT:
                case NONE:
                case DOTTED:
                case DASHED:
                case SOLID:
                case DOUBLE:
                case GROOVE:
                case RIDGE:
                case INSET:
                case OUTSET:
                    // ok
                    break;

                default:
                    s = null;
                    break;
                }
                break;
            }
        }

        return s;
    }

    private void handleBorderTopWidth(ValueComponent[] value)
    {
        spec.borderTopWidth = getBorderWidth(value[0]);
        if (spec.borderTopWidth == null)
            unsupportedPropertyValue("border-top-width");
    }

    private void handleBorderRightWidth(ValueComponent[] value)
    {
        spec.borderRightWidth = getBorderWidth(value[0]);
        if (spec.borderRightWidth == null)
            unsupportedPropertyValue("border-right-width");
    }

    private void handleBorderBottomWidth(ValueComponent[] value)
    {
        spec.borderBottomWidth = getBorderWidth(value[0]);
        if (spec.borderBottomWidth == null)
            unsupportedPropertyValue("border-bottom-width");
    }

    private void handleBorderLeftWidth(ValueComponent[] value)
    {
        spec.borderLeftWidth = getBorderWidth(value[0]);
        if (spec.borderLeftWidth == null)
            unsupportedPropertyValue("border-left-width");
    }

    /**
     * The width keywords thin, medium and thick are kept as keywords, together with inherit;
     * anything else must convert through asPositiveLength().
     */
    private StyleValue getBorderWidth(ValueComponent c)
    {
        StyleValue w = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (w != null) {
            switch (w.type) {
            case FUNCTION:
                w.resolveURL(baseURL);
                break;

            default:
                switch (w.keyword) {
                case INHERIT:
                case THIN:
                case MEDIUM:
                case THICK:
                    // ok
                    break;

                default:
                    w = w.asPositiveLength();
                    break;
                }
                break;
            }
        }

        return w;
    }

    /**
     * The flags let border colors accept transparent and auto but not normal.
     */
    private void handleBorderTopColor(ValueComponent[] value)
    {
        spec.borderTopColor = getColor(value[0], ALLOW_TRANSPARENT|ALLOW_AUTO);
        if (spec.borderTopColor == null)
            unsupportedPropertyValue("border-top-color");
    }

    private void handleBorderRightColor(ValueComponent[] value)
    {
        spec.borderRightColor = getColor(value[0], ALLOW_TRANSPARENT|ALLOW_AUTO);
        if (spec.borderRightColor == null)
            unsupportedPropertyValue("border-right-color");
    }

    private void handleBorderBottomColor(ValueComponent[] value)
    {
        spec.borderBottomColor = getColor(value[0], ALLOW_TRANSPARENT|ALLOW_AUTO);
        if (spec.borderBottomColor == null)
            unsupportedPropertyValue("border-bottom-color");
    }

    private void handleBorderLeftColor(ValueComponent[] value)
    {
        spec.borderLeftColor = getColor(value[0], ALLOW_TRANSPARENT|ALLOW_AUTO);
        if (spec.borderLeftColor == null)
            unsupportedPropertyValue("border-left-color");
    }

    /**
     * Unlike the other converters, this one switches on the value type. Identifiers are checked
     * against allow or converted by asColor(), COLOR values are kept, and every other type is
     * rejected. Example: "background-color: auto" passes allow 3, and 3 & ALLOW_AUTO (4) is 0, so
     * the result is null.
     */
    private StyleValue getColor(ValueComponent c, int allow)
    {
        StyleValue cc = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (cc != null) {
            switch (cc.type) {
            case FUNCTION:
                cc.resolveURL(baseURL);
                break;

            case IDENTIFIER:
                switch (cc.keyword) {
                // inherit is kept whatever flags are passed.
                case INHERIT:
                    // ok
                    break;
                    
                case TRANSPARENT:
                    if ((allow & ALLOW_TRANSPARENT) == 0)
                        cc = null;
                    break;

                case NORMAL:
                    if ((allow & ALLOW_NORMAL) == 0)
                        cc = null;
                    break;

                case AUTO:
                    if ((allow & ALLOW_AUTO) == 0)
                        cc = null;
                    break;

                // Any other identifier, such as a color name, is replaced by the result of
                // asColor().
                default:
                    cc = cc.asColor();
                    break;
                }
                break;

            case COLOR:
                // ok
                break;

            default:
                cc = null;
                break;
            }
        }

        return cc;
    }

    /**
     * Radius handlers pass every component, not just the first, because a corner radius may be
     * given as two sizes.
     */
    private void handleBorderTopRightRadius(ValueComponent[] value)
    {
        spec.borderTopRightRadius = getBorderRadius(value);
        if (spec.borderTopRightRadius == null)
            unsupportedPropertyValue("border-top-right-radius");
    }

    private void handleBorderBottomRightRadius(ValueComponent[] value)
    {
        spec.borderBottomRightRadius = getBorderRadius(value);
        if (spec.borderBottomRightRadius == null)
            unsupportedPropertyValue("border-bottom-right-radius");
    }

    private void handleBorderBottomLeftRadius(ValueComponent[] value)
    {
        spec.borderBottomLeftRadius = getBorderRadius(value);
        if (spec.borderBottomLeftRadius == null)
            unsupportedPropertyValue("border-bottom-left-radius");
    }

    private void handleBorderTopLeftRadius(ValueComponent[] value)
    {
        spec.borderTopLeftRadius = getBorderRadius(value);
        if (spec.borderTopLeftRadius == null)
            unsupportedPropertyValue("border-top-left-radius");
    }

    /**
     * Converts all components at once. A single value is checked as one size, a two-item list has
     * each item checked and replaced in place, and a list of any other length is rejected. "4px
     * 50%" passes both checks and is kept, while in "4px -1%" the second item fails and the whole
     * value becomes null.
     */
    private StyleValue getBorderRadius(ValueComponent[] c)
    {
        StyleValue b = StyleValue.fromValueComponents(c, prefixToNS, lastParseError);
        if (b != null) {
            if (b.type == StyleValue.Type.LIST) {
                if (b.list.length == 2) {
                    b.list[0] = checkSize(b.list[0]);
                    b.list[1] = checkSize(b.list[1]);
                    if (b.list[0] == null || b.list[1] == null) {
                        b = null;
                    }
                } else {
                    b = null;
                }

            } else {
                b = checkSize(b);
            }
        }

        return b;
    }

    /**
     * Percentages must not be negative, and a zero percentage is rewritten as a 0px length, so 0%
     * and 0px end up the same. Positive percentages and inherit are kept, and anything else must
     * pass asPositiveLength(). The result is either the argument itself or its replacement.
     */
    private StyleValue checkSize(StyleValue sz)
    {
        switch (sz.type) {
        case FUNCTION:
            sz.resolveURL(baseURL);
            break;

        case PERCENTAGE:
            if (sz.number < 0) {
                sz = null;

            } else if (sz.number == 0) {
                sz = StyleValue.createLength(0.0, StyleValue.Type.LENGTH_PX);
            }
            break;

        default:
            switch (sz.keyword) {
            case INHERIT:
                // ok
                break;

            default:
                sz = sz.asPositiveLength();
                break;
            }
            break;
        }

        return sz;
    }

    //----------------------------------------
    // Background
    //----------------------------------------

    private void handleBackgroundColor(ValueComponent[] value)
    {
        // background-color accepts transparent and normal but not auto.
        spec.backgroundColor = getColor(value[0], ALLOW_TRANSPARENT|ALLOW_NORMAL);
        if (spec.backgroundColor == null)
            unsupportedPropertyValue("background-color");
    }

    private void handleBackgroundImage(ValueComponent[] value)
    {
        spec.backgroundImage = getBackgroundImage(value[0]);
        if (spec.backgroundImage == null)
            unsupportedPropertyValue("background-image");
    }

    /**
     * FUNCTION and URI values are both resolved against baseURL; the only keywords kept are
     * inherit and none.
     */
    private StyleValue getBackgroundImage(ValueComponent c)
    {
        StyleValue bi = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (bi != null) {
            switch (bi.type) {
            case FUNCTION:
            case URI:
                bi.resolveURL(baseURL);
                break;

            default:
                switch (bi.keyword) {
                case INHERIT:
                case NONE:
                    // ok
                    break;

                default:
                    bi = null;
                    break;
                }
                break;
            }
        }

        return bi;
    }

    private void handleBackgroundRepeat(ValueComponent[] value)
    {
        spec.backgroundRepeat = getBackgroundRepeat(value[0]);
        if (spec.backgroundRepeat == null)
            unsupportedPropertyValue("background-repeat");
    }

    /**
     * Only inherit and the four repeat keywords survive; other keywords give null.
     */
    private StyleValue getBackgroundRepeat(ValueComponent c)
    {
        StyleValue br = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (br != null) {
            switch (br.type) {
            case FUNCTION:
                br.resolveURL(baseURL);
                break;

            default:
                switch (br.keyword) {
                case INHERIT:
                case REPEAT:
                case REPEAT_X:
                case REPEAT_Y:
                case NO_REPEAT:
                    // ok
                    break;

                default:
                    br = null;
                    break;
                }
                break;
            }
        }

        return br;
    }

    /**
     * Having a handler, even an empty one, keeps the declaration away from the shorthand handler
     * and from the unsupported-property warning; spec is left untouched.
     */
    private void handleBackgroundAttachment(ValueComponent[] value)
    {
        // This property is ignored.
    }

    /**
     * A null lengthReturn makes getBackgroundPosition() strict: a second component that is not a
     * valid position makes the whole value unsupported. Components after the second are ignored.
     */
    private void handleBackgroundPosition(ValueComponent[] value)
    {
        spec.backgroundPosition = getBackgroundPosition(value, 0, null);
        if (spec.backgroundPosition == null)
            unsupportedPropertyValue("background-position");
    }

    /**
     * Reads a horizontal-first pair starting at c[start] and returns a two-item list of horizontal
     * and vertical positions, or inherit alone. With lengthReturn given, an invalid second
     * component is not an error: slot 0 receives the number of components consumed, 1 or 2, and
     * the vertical part gets a default. Returns null when the first component is invalid or the
     * pair cannot be mapped.
     */
    private StyleValue getBackgroundPosition(ValueComponent[] c, int start, 
                                             int[] lengthReturn)
    {
        StyleValue hc = doGetBackgroundPosition(c[start]);
        if (hc == null)
            return null;

        StyleValue vc = null;
        if (start+1 < c.length) {
            vc = doGetBackgroundPosition(c[start+1]);
            if (vc == null) {
                if (lengthReturn == null)
                    return null;

                // "if no vertical position is explicitly specified,
                // it is assumed to be 'center'".
                lengthReturn[0] = 1;

            } else {
                if (lengthReturn != null) {
                    // It's only relevant for shorthand background property.
                    lengthReturn[0] = 2;
                }
            }

        } else {
            if (lengthReturn != null) {
                // It's only relevant for shorthand background property.
                lengthReturn[0] = 1; // consume just the hc ValueComponent.
            }
        }

        // A missing vertical part becomes the center keyword after a keyword, or 50% after a
        // length or percentage, so "left" means left center and "10px" means 10px 50%.
        if (vc == null) {
            if (hc.type == StyleValue.Type.IDENTIFIER)
                vc = StyleValue.createIdentifier(StyleValue.Keyword.CENTER);
            else
                vc = StyleValue.createPercentage(50);
        }

        // "Not using a two-value (or two keyword) shorthand format results 
        // in undefined behavior."
        
        StyleValue h = null;

        // Keyword pairs map to percentage pairs in either order: "top left" and "left top" both
        // give (0%, 0%), and "center" alone gives (50%, 50%). Pairs that are not listed, such as
        // "left left" or "top bottom", leave h null.
        switch (hc.keyword) {
        case INHERIT:
            h = hc;
            break;
                    
        case CENTER:
            switch (vc.keyword) {
            case CENTER:
                h = createPercentage(50, 50);
                break;

            case TOP:
                h = createPercentage(50, 0);
                break;

            case BOTTOM:
                h = createPercentage(50, 100);
                break;
            
            case LEFT:
                h = createPercentage(0, 50);
                break;

            case RIGHT:
                h = createPercentage(100, 50);
                break;
            }
            break;
                    
        case TOP:
            switch (vc.keyword) {
            case CENTER:
                h = createPercentage(50, 0);
                break;

            case LEFT:
                h = createPercentage(0, 0);
                break;

            case RIGHT:
                h = createPercentage(100, 0);
                break;
            }
            break;
                    
        case BOTTOM:
            switch (vc.keyword) {
            case CENTER:
                h = createPercentage(50, 100);
                break;

            case LEFT:
                h = createPercentage(0, 100);
                break;

            case RIGHT:
                h = createPercentage(100, 100);
                break;
            }
            break;
                    
        case LEFT:
            switch (vc.keyword) {
            case CENTER:
                h = createPercentage(0, 50);
                break;

            case TOP:
                h = createPercentage(0, 0);
                break;

            case BOTTOM:
                h = createPercentage(0, 100);
                break;
            }
            break;
                    
        case RIGHT:
            switch (vc.keyword) {
            case CENTER:
                h = createPercentage(100, 50);
                break;

            case TOP:
                h = createPercentage(100, 0);
                break;

            case BOTTOM:
                h = createPercentage(100, 100);
                break;
            }
            break;
        }

        // Mixed pairs fall back to numeric conversion, with the first item as horizontal and the
        // second as vertical. "10px top" becomes (10px, 0%), while "top 10px" is rejected because
        // top is not a horizontal keyword. Two keywords that the table above did not map stay
        // rejected.
        if (h == null && 
            !(hc.type == StyleValue.Type.IDENTIFIER &&
              vc.type == StyleValue.Type.IDENTIFIER)) {

            hc = asNumericBackgroundPosition(hc, false);
            vc = asNumericBackgroundPosition(vc, true);

            if (hc != null && vc != null) {
                h = StyleValue.createList(hc, vc);
            }
        }

        return h;
    }

    /**
     * Builds the (horizontal, vertical) pair, both in percent, that the background-position
     * results use.
     */
    private static final StyleValue 
    createPercentage(int x, int y)
    {
        return StyleValue.createList(StyleValue.createPercentage(x),
                                     StyleValue.createPercentage(y));
    }

    /**
     * Converts a position keyword to a percentage for the horizontal slot (second false) or the
     * vertical slot (second true). A keyword on the wrong axis, such as left in the vertical slot,
     * gives null, and non-identifier values are returned unchanged.
     */
    private static final StyleValue 
    asNumericBackgroundPosition(StyleValue c, boolean second)
    {
        if (c.type == StyleValue.Type.IDENTIFIER) {
            switch (c.keyword) {
            case CENTER:
                c = StyleValue.createPercentage(50);
                break;

            case TOP:
                c = (second? StyleValue.createPercentage(0) : null);
                break;

            case BOTTOM:
                c = (second? StyleValue.createPercentage(100) : null);
                break;

            case LEFT:
                c = (!second? StyleValue.createPercentage(0) : null);
                break;

            case RIGHT:
                c = (!second? StyleValue.createPercentage(100) : null);
                break;

            default:
                c = null;
                break;
            }
        }

        return c;
    }

    /**
     * Checks one position component. Percentages and the six position keywords are kept, and
     * everything else goes through asLength() rather than the asPositiveLength() used for margins,
     * so no sign check is made here.
     */
    private StyleValue doGetBackgroundPosition(ValueComponent c)
    {
        StyleValue p = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (p != null) {
            switch (p.type) {
            case FUNCTION:
                p.resolveURL(baseURL);
                break;

            case PERCENTAGE:
                // ok
                break;

            default:
                switch (p.keyword) {
                case INHERIT:
                case CENTER:
                case TOP:
                case BOTTOM:
                case LEFT:
                case RIGHT:
                    // ok
                    break;

                default:
                    p = p.asLength();
                    break;
                }
                break;
            }
        }

        return p;
    }

    //----------------------------------------
    // Font
    //----------------------------------------

    private void handleColor(ValueComponent[] value)
    {
        // Text color accepts normal but neither transparent nor auto.
        spec.color = getColor(value[0], ALLOW_NORMAL);
        if (spec.color == null)
            unsupportedPropertyValue("color");
    }

    private void handleFontFamily(ValueComponent[] value)
    {
        // getFontFamily() keeps STRING and IDENTIFIER values. A FUNCTION
        // value or the inherit or normal keyword is returned alone.
        //
        spec.fontFamily = getFontFamily(value, 0);
        if (spec.fontFamily == null)
            unsupportedPropertyValue("font-family");
    }

    /**
     * Collects family names from c[start] onward into f, which is sized for all components and
     * trimmed to the nn entries used. Components that convert to null or to an unsupported type
     * are skipped without a warning. For "Arial", serif, 12px the result is a list of the string
     * and the identifier, with 12px dropped; a single surviving name is returned alone, and none
     * gives null.
     */
    private StyleValue getFontFamily(ValueComponent[] c, int start)
    {
        int n = c.length;
        StyleValue[] f = new StyleValue[n];

        int nn = 0;

        for (int i = start; i < n; ++i) {
            StyleValue eb = StyleValue.fromValueComponent(c[i], prefixToNS, lastParseError);
            if (eb != null) {
                switch (eb.type) {
                // A FUNCTION anywhere ends the scan and replaces any names collected before it.
                case FUNCTION:
                    eb.resolveURL(baseURL);
                    return eb;

                case IDENTIFIER:
                    // inherit and normal also end the scan and win over earlier names; any other
                    // identifier falls through to the STRING case and is kept as a name.
                    switch (eb.keyword) {
                    case INHERIT:
                    case NORMAL:
                        // ok
                        return eb;

                    default:
                        break;
                    }
                    // no break;

                case STRING:
                    // ok
                    break;

                default:
                    eb = null;
                    break;
                }
            }

            if (eb != null) 
                f[nn++] = eb;
        }

        if (nn == 0)
            return null;
        if (nn == 1)
            return f[0];

        return StyleValue.createList(ArrayUtil.trimToSize(f, nn));
    }

    private void handleFontStyle(ValueComponent[] value)
    {
        spec.fontStyle = getFontStyle(value[0]);
        if (spec.fontStyle == null)
            unsupportedPropertyValue("font-style");
    }

    /**
     * Only normal, italic and inherit are kept among the keywords.
     */
    private StyleValue getFontStyle(ValueComponent c)
    {
        StyleValue fs = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (fs != null) {
            switch (fs.type) {
            case FUNCTION:
                fs.resolveURL(baseURL);
                break;

            default:
                switch (fs.keyword) {
                case INHERIT:
                case NORMAL:
                case ITALIC:
                    // ok
                    break;

                default:
                    fs = null;
                    break;
                }
                break;
            }
        }

        return fs;
    }

    private void handleFontWeight(ValueComponent[] value)
    {
        spec.fontWeight = getFontWeight(value[0]);
        if (spec.fontWeight == null)
            unsupportedPropertyValue("font-weight");
    }

    /**
     * Only normal, bold and inherit are kept among the keywords.
     */
    private StyleValue getFontWeight(ValueComponent c)
    {
        StyleValue fw = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (fw != null) {
            switch (fw.type) {
            case FUNCTION:
                fw.resolveURL(baseURL);
                break;

            default:
                switch (fw.keyword) {
                case INHERIT:
                case NORMAL:
                case BOLD:
                    // ok
                    break;

                default:
                    fw = null;
                    break;
                }
                break;
            }
        }

        return fw;
    }

    private void handleFontSize(ValueComponent[] value)
    {
        spec.fontSize = getFontSize(value[0]);
        if (spec.fontSize == null)
            unsupportedPropertyValue("font-size");
    }

    /**
     * Percentages must be above zero, so 0% is rejected, and the absolute and relative size
     * keywords are kept. Anything else must pass asStrictlyPositiveLength(), a stricter check than
     * the asPositiveLength() used for margins.
     */
    private StyleValue getFontSize(ValueComponent c)
    {
        StyleValue fs = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (fs != null) {
            switch (fs.type) {
            case FUNCTION:
                fs.resolveURL(baseURL);
                break;

            case PERCENTAGE:
                if (fs.number <= 0)
                    fs = null;
                break;

            default:
                switch (fs.keyword) {
                case INHERIT:
                case MEDIUM:
                case SMALL:
                case LARGE:
                case X_SMALL:
                case X_LARGE:
                case XX_SMALL:
                case XX_LARGE:
                case LARGER:
                case SMALLER:
                    // ok
                    break;

                default:
                    fs = fs.asStrictlyPositiveLength();
                    break;
                }
                break;
            }
        }

        return fs;
    }

    private void handleFontVariant(ValueComponent[] value)
    {
        // This property is ignored.
    }

    //----------------------------------------
    // Text
    //----------------------------------------

    private void handleTextDecoration(ValueComponent[] value)
    {
        // Converted inline rather than through a helper. Only the first component is read, so a
        // second decoration keyword after it is ignored.
        spec.textDecoration = StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);
        if (spec.textDecoration != null) {
            switch (spec.textDecoration.type) {
            case FUNCTION:
                spec.textDecoration.resolveURL(baseURL);
                break;

            default:
                switch (spec.textDecoration.keyword) {
                case INHERIT:
                case NONE:
                case UNDERLINE:
                case OVERLINE:
                case LINE_THROUGH:
                    // ok
                    break;

                default:
                    spec.textDecoration = null;
                    break;
                }
                break;
            }
        }
        
        if (spec.textDecoration == null)
            unsupportedPropertyValue("text-decoration");
    }

    private void handleTextAlign(ValueComponent[] value)
    {
        spec.textAlign = StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);
        if (spec.textAlign != null) {
            switch (spec.textAlign.type) {
            case FUNCTION:
                spec.textAlign.resolveURL(baseURL);
                break;

            default:
                switch (spec.textAlign.keyword) {
                case INHERIT:
                case CENTER:
                case LEFT:
                case RIGHT:
                    // ok
                    break;

                default:
                    spec.textAlign = null; // e.g. "justify" is not supported
                    break;
                }
                break;
            }
        }
        
        if (spec.textAlign == null)
            unsupportedPropertyValue("text-align");
    }

    private void handleTextIndent(ValueComponent[] value)
    {
        // Values other than inherit go through asLength() rather than asPositiveLength(), so this
        // code makes no sign check on the indent.
        spec.textIndent = StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);
        if (spec.textIndent != null) {
            switch (spec.textIndent.type) {
            case FUNCTION:
                spec.textIndent.resolveURL(baseURL);
                break;

            default:
                switch (spec.textIndent.keyword) {
                case INHERIT:
                    // ok
                    break;

                default:
                    spec.textIndent = spec.textIndent.asLength();
                    break;
                }
                break;
            }
        }
        
        if (spec.textIndent == null)
            unsupportedPropertyValue("text-indent");
    }

    private void handleVerticalAlign(ValueComponent[] value)
    {
        // Only the listed keywords are kept; lengths and percentages are not converted here and
        // fall to the default branch.
        spec.verticalAlign = StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);
        if (spec.verticalAlign != null) {
            switch (spec.verticalAlign.type) {
            case FUNCTION:
                spec.verticalAlign.resolveURL(baseURL);
                break;

            default:
                switch (spec.verticalAlign.keyword) {
                case INHERIT:
                case TOP:
                case BOTTOM:
                case BASELINE:
                case SUB:
                case SUPER:
                case TEXT_TOP:
                case MIDDLE:
                case TEXT_BOTTOM:
                    // ok
                    break;

                default:
                    spec.verticalAlign = null;
                    break;
                }
                break;
            }
        }
        
        if (spec.verticalAlign == null)
            unsupportedPropertyValue("vertical-align");
    }

    private void handleLineHeight(ValueComponent[] value)
    {
        spec.lineHeight = getLineHeight(value[0]);
        if (spec.lineHeight == null)
            unsupportedPropertyValue("line-height");
    }

    /**
     * Accepts a unitless NUMBER as well as a percentage, each only when greater than zero: 1.5 is
     * kept, while 0 and -1 are rejected. normal and inherit are kept, and other values must pass
     * asStrictlyPositiveLength().
     */
    private StyleValue getLineHeight(ValueComponent c)
    {
        StyleValue lh = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (lh != null) {
            switch (lh.type) {
            case FUNCTION:
                lh.resolveURL(baseURL);
                break;
                        
            case PERCENTAGE:
                if (lh.number <= 0)
                    lh = null;
                break;

            case NUMBER:
                if (lh.number <= 0)
                    lh = null;
                break;

            default:
                switch (lh.keyword) {
                case INHERIT:
                case NORMAL:
                    // ok
                    break;

                default:
                    lh = lh.asStrictlyPositiveLength();
                    break;
                }
                break;
            }
        }

        return lh;
    }

    private void handleWhiteSpace(ValueComponent[] value)
    {
        // Keeps only normal, pre, nowrap and inherit.
        spec.whiteSpace = StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);
        if (spec.whiteSpace != null) {
            switch (spec.whiteSpace.type) {
            case FUNCTION:
                spec.whiteSpace.resolveURL(baseURL);
                break;

            default:
                switch (spec.whiteSpace.keyword) {
                case INHERIT:
                case NORMAL:
                case PRE:
                case NOWRAP:
                    // ok
                    break;

                default:
                    spec.whiteSpace = null;
                    break;
                }
                break;
            }
        }
        
        if (spec.whiteSpace == null)
            unsupportedPropertyValue("white-space");
    }

    //----------------------------------------
    // List
    //----------------------------------------
    
    private void handleListStyleType(ValueComponent[] value)
    {
        spec.listStyleType = getListStyleType(value[0]);
        if (spec.listStyleType == null)
            unsupportedPropertyValue("list-style-type");
    }

    /**
     * Only inherit, none and the listed marker and numbering keywords are kept.
     */
    private StyleValue getListStyleType(ValueComponent c)
    {
        StyleValue t = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (t != null) {
            switch (t.type) {
            case FUNCTION:
                t.resolveURL(baseURL);
                break;

            default:
                switch (t.keyword) {
                case INHERIT:
                case NONE:
                case DISC:
                case CIRCLE:
                case SQUARE:
                case DECIMAL:
                case LOWER_ALPHA:
                case UPPER_ALPHA:
                case LOWER_ROMAN:
                case UPPER_ROMAN:
                    // ok
                    break;

                default:
                    t = null;
                    break;
                }
                break;
            }
        }

        return t;
    }

    private void handleListStylePosition(ValueComponent[] value)
    {
        spec.listStylePosition = getListStylePosition(value[0]);
        if (spec.listStylePosition == null)
            unsupportedPropertyValue("list-style-position");
    }

    /**
     * Only inside, outside and inherit are kept.
     */
    private StyleValue getListStylePosition(ValueComponent c)
    {
        StyleValue p = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (p != null) {
            switch (p.type) {
            case FUNCTION:
                p.resolveURL(baseURL);
                break;

            default:
                switch (p.keyword) {
                case INHERIT:
                case OUTSIDE:
                case INSIDE:
                    // ok
                    break;

                default:
                    p = null;
                    break;
                }
                break;
            }
        }

        return p;
    }

    private void handleListStyleImage(ValueComponent[] value)
    {
        spec.listStyleImage = getListStyleImage(value[0]);
        if (spec.listStyleImage == null)
            unsupportedPropertyValue("list-style-image");
    }

    /**
     * Same rules as getBackgroundImage(): functions and URIs are resolved, and among the keywords
     * only inherit and none are kept.
     */
    private StyleValue getListStyleImage(ValueComponent c)
    {
        StyleValue i = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (i != null) {
            switch (i.type) {
            case FUNCTION:
            case URI:
                i.resolveURL(baseURL);
                break;

            default:
                switch (i.keyword) {
                case INHERIT:
                case NONE:
                    // ok
                    break;

                default:
                    i = null;
                    break;
                }
                break;
            }
        }

        return i;
    }

    //----------------------------------------
    // Display
    //----------------------------------------

    private void handleDisplay(ValueComponent[] value)
    {
        // Every keyword in the list is kept as it is, including those beyond the common display
        // values; any other keyword is unsupported.
        spec.display = StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);
        if (spec.display != null) {
            switch (spec.display.type) {
            case FUNCTION:
                spec.display.resolveURL(baseURL);
                break;

            default:
                switch (spec.display.keyword) {
                case INHERIT:
                case NONE:
                case INLINE:
                case BLOCK:
                case MARKER:
                case TABLE:
                case INLINE_TABLE:
                case TABLE_COLUMN_GROUP:
                case TABLE_COLUMN:
                case TABLE_HEADER_GROUP:
                case TABLE_FOOTER_GROUP:
                case TABLE_ROW_GROUP:
                case TABLE_ROW:
                case TABLE_CELL:
                case TABLE_CAPTION:
                case INLINE_BLOCK:
                case TREE:
                case SUBTABLE:
                case LIST_ITEM:
                    // ok
                    break;

                default:
                    spec.display = null;
                    break;
                }
                break;
            }
        }

        if (spec.display == null)
            unsupportedPropertyValue("display");
    }

    /**
     * Uses the content grammar. When getContent() fails with a message left by the value
     * conversion, that message is included in the warning.
     */
    private void handleListItemCounter(ValueComponent[] value)
    {
        spec.listItemCounter = getContent(value);
        if (spec.listItemCounter == null) {
            if (lastParseError[0] != null)
                unsupportedPropertyValue("list-item-counter", lastParseError[0]);
            else
                unsupportedPropertyValue("list-item-counter");
        }
    }

    /**
     * A counter named without a value is reset to 0.
     */
    private void handleCounterReset(ValueComponent[] value)
    {
        spec.counterReset = getCounterAction(value, 0);
        if (spec.counterReset == null)
            unsupportedPropertyValue("counter-reset");
    }

    /**
     * A counter named without a value is incremented by 1.
     */
    private void handleCounterIncrement(ValueComponent[] value)
    {
        spec.counterIncrement = getCounterAction(value, 1);
        if (spec.counterIncrement == null)
            unsupportedPropertyValue("counter-increment");
    }

    /**
     * Builds a flat list that alternates counter name and value, supplying defaultIncrementOrReset
     * for each name given without a value. Any component that does not convert, or that appears in
     * the wrong place, rejects the whole declaration.
     */
    private StyleValue getCounterAction(ValueComponent[] c, 
                                        int defaultIncrementOrReset)
    {
        int n = c.length;
        // Room for 2n items, because in the worst case every component is a name that needs a
        // default value after it.
        StyleValue[] v = new StyleValue[2*n];

        // This is a *simplified* version. A FUNCTION value is accepted
        // as the first value. This means that counter-reset and
        // counter-increment can contain URL-based counters syntactically
        // but not semantically.

        int nv = 0;
        // True while the last stored item is a counter name still waiting for its value.
        boolean needIncrementOrReset = false;

        for (int i = 0; i < n; ++i) {
            StyleValue vi = 
                StyleValue.fromValueComponent(c[i], prefixToNS, lastParseError);
            if (vi == null)
                return null;

            switch (vi.type) {
            case IDENTIFIER:
                switch (vi.keyword) {
                case INHERIT:
                case NONE:
                    // inherit or none must be the first component and then ends the scan: "a none"
                    // is rejected, while for "none a" the trailing a is ignored.
                    if (i != 0) {
                        return null;
                    }

                    return vi;

                default:
                    // A new name after a name with no value first gives the earlier one the
                    // default. For counter-increment "a b 2": a is stored, b adds 1 for a, and 2
                    // becomes b's value, giving [a, 1, b, 2].
                    if (needIncrementOrReset)
                        v[nv++] = StyleValue.createNumber(defaultIncrementOrReset);
                    v[nv++] = vi;
                    needIncrementOrReset = true;
                    break;
                }
                break;

            case NUMBER:
                // no break;

            case XPATH:
                // no break;

            case ATTRIBUTE:
                // A number, XPath or attribute value is taken as the value of the name before it;
                // one with no name before it, as in "2 a", rejects the whole declaration.
                if (!needIncrementOrReset) // A counter-name is required
                    return null;

                v[nv++] = vi;
                needIncrementOrReset = false;
                break;

            // A FUNCTION is allowed only first and is returned alone; later components are
            // ignored.
            case FUNCTION:
                if (i != 0)
                    return null;

                vi.resolveURL(baseURL);
                return vi;

            default:
                return null;
            }
        }

        // Only an empty component array gets here with nothing stored, because the first component
        // always either returns or stores an item.
        if (nv == 0)
            return null;

        // The last name without a value gets the default, so counter-reset "a" becomes [a, 0].
        if (needIncrementOrReset)
            v[nv++] = StyleValue.createNumber(defaultIncrementOrReset);

        return StyleValue.createList(ArrayUtil.trimToSize(v, nv));
    }

    //----------------------------------------
    // Misc. Generated Content
    //----------------------------------------

    private void handleContent(ValueComponent[] value)
    {
        spec.content = getContent(value);
        if (spec.content == null) {
            if (lastParseError[0] != null)
                unsupportedPropertyValue("content", lastParseError[0]);
            else
                unsupportedPropertyValue("content");
        }
    }

    /**
     * Parses all components as one value, which is a LIST when there are several items, then
     * checks each item. Strings, attributes, counters, XPath values, functions and URIs are kept,
     * with functions and URIs resolved against baseURL, and other identifiers must be a marker or
     * quote keyword. One unsupported item makes the whole result null and stops the check.
     */
    private StyleValue getContent(ValueComponent[] c)
    {
        // Cleared first so a message left by an earlier conversion is not reported for this
        // property.
        lastParseError[0] = null;
        StyleValue vi = StyleValue.fromValueComponents(c, prefixToNS, lastParseError);
        if (vi != null) {
            StyleValue[] x;
            int n;
            if (vi.type == StyleValue.Type.LIST) {
                x = vi.list;
                n = x.length;
            } else {
                x = new StyleValue[] { vi };
                n = 1;
            }

            for (int i = 0; i < n; ++i) {
                StyleValue xi = x[i];
                switch (xi.type) {
                case FUNCTION:
                    xi.resolveURL(baseURL);
                    break;

                case STRING:
                    // ok
                    break;

                case ATTRIBUTE:
                    // ok
                    break;

                case COUNTER:
                    // ok
                    break;

                case COUNTERS:
                    // ok
                    break;

                case XPATH:
                    // ok
                    break;

                case URI:
                    xi.resolveURL(baseURL);
                    break;
                    
                default:
                    switch (xi.keyword) {
                    case DISC:
                    case CIRCLE:
                    case SQUARE:
                    case OPEN_QUOTE:
                    case CLOSE_QUOTE:
                    case NO_OPEN_QUOTE:
                    case NO_CLOSE_QUOTE:
                        // ok
                        break;
                    
                    default:
                        // Nulling vi makes the whole value fail and ends the loop below.
                        vi = xi = null;
                        break;
                    }
                    break;
                }

                if (vi == null)
                    break;
            }
        }

        return vi;
    }

    private void handleMarkerOffset(ValueComponent[] value)
    {
        // Unlike most handlers, this one treats identifiers on their own: only auto and fill are
        // kept, any other identifier is rejected, and all other types must pass
        // asPositiveLength().
        spec.markerOffset = StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);
        if (spec.markerOffset != null) {
            switch (spec.markerOffset.type) {
            case FUNCTION:
                spec.markerOffset.resolveURL(baseURL);
                break;

            case IDENTIFIER:
                switch (spec.markerOffset.keyword) {
                case AUTO:
                case FILL:
                    // ok
                    break;

                default:
                    spec.markerOffset = null;
                    break;
                }
                break;

            default:
                spec.markerOffset = spec.markerOffset.asPositiveLength();
                break;
            }
        }

        if (spec.markerOffset == null)
            unsupportedPropertyValue("marker-offset");
    }

    //----------------------------------------

    private void handleWidth(ValueComponent[] value)
    {
        spec.width = getDimension(value[0]);
        if (spec.width == null)
            unsupportedPropertyValue("width");
    }

    private void handleHeight(ValueComponent[] value)
    {
        spec.height = getDimension(value[0]);
        if (spec.height == null)
            unsupportedPropertyValue("height");
    }

    /**
     * Used for width and height. auto is kept, percentages must be above zero, and other values
     * must pass asStrictlyPositiveLength(). inherit is not listed, so it goes through the length
     * conversion as well.
     */
    private StyleValue getDimension(ValueComponent c)
    {
        StyleValue d = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (d != null) {
            switch (d.type) {
            case FUNCTION:
                d.resolveURL(baseURL);
                break;

            case PERCENTAGE:
                if (d.number <= 0)
                    d = null;
                break;

            default:
                switch (d.keyword) {
                case AUTO:
                    // ok
                    break;

                default:
                    d = d.asStrictlyPositiveLength();
                    break;
                }
                break;
            }
        }

        return d;
    }

    /**
     * Ignored like background-attachment: the handler exists only so the declaration is not
     * reported as unsupported.
     */
    private void handleMinWidth(ValueComponent[] value)
    {
        // This property is ignored.
    }

    //----------------------------------------
    // Table
    //----------------------------------------

    private void handleCaptionSide(ValueComponent[] value)
    {
        // Only top and bottom are accepted; inherit is not listed.
        spec.captionSide = StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);
        if (spec.captionSide != null) {
            switch (spec.captionSide.type) {
            case FUNCTION:
                spec.captionSide.resolveURL(baseURL);
                break;

            default:
                switch (spec.captionSide.keyword) {
                case TOP:
                case BOTTOM:
                    // ok
                    break;

                default:
                    spec.captionSide = null;
                    break;
                }
                break;
            }
        }
        
        if (spec.captionSide == null)
            unsupportedPropertyValue("caption-side");
    }

    private void handleBorderCollapse(ValueComponent[] value)
    {
        // Identifiers are matched on their text with case-sensitive String.equals rather than on
        // the keyword enum. Values that are neither FUNCTION nor IDENTIFIER are rejected.
        spec.borderCollapse = StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);
        if (spec.borderCollapse != null) {
            switch (spec.borderCollapse.type) {
            case FUNCTION:
                spec.borderCollapse.resolveURL(baseURL);
                break;

            case IDENTIFIER:
                if ("inherit".equals(spec.borderCollapse.string) ||
                    "collapse".equals(spec.borderCollapse.string) ||
                    "separate".equals(spec.borderCollapse.string)) {
                    // ok
                } else {
                    spec.borderCollapse = null;
                }
                break;

            default:
                spec.borderCollapse = null;
                break;
            }
        }
        
        if (spec.borderCollapse == null)
            unsupportedPropertyValue("border-collapse");
    }

    /**
     * One value sets both spacings to the same StyleValue object, two values set horizontal then
     * vertical, and any other count is unsupported. "2px" shares one object between both fields,
     * while "2px foo" fails on foo and clears both.
     */
    private void handleBorderSpacing(ValueComponent[] value)
    {
        // Note: borderHorizontalSpacing and borderVerticalSpacing are set
        // to non-null / null simultaneously.

        switch (value.length) {
        case 1:
            spec.borderHorizontalSpacing = spec.borderVerticalSpacing =
                getBorderSpacing(value[0]);
            break;

        case 2:
            spec.borderHorizontalSpacing = getBorderSpacing(value[0]);
            spec.borderVerticalSpacing = getBorderSpacing(value[1]);
            break;

        default:
            spec.borderHorizontalSpacing = spec.borderVerticalSpacing = null;
            break;
        }

        // Enforces the both-or-neither rule; a single warning is recorded even when both parts
        // failed.
        if (spec.borderHorizontalSpacing == null ||
            spec.borderVerticalSpacing == null) {
            spec.borderHorizontalSpacing = spec.borderVerticalSpacing = null;
            unsupportedPropertyValue("border-spacing");
        }
    }

    /**
     * No keywords are listed, so every value other than a FUNCTION must pass asPositiveLength().
     */
    private StyleValue getBorderSpacing(ValueComponent c)
    {
        StyleValue s = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (s != null) {
            switch (s.type) {
            case FUNCTION:
                s.resolveURL(baseURL);
                break;

            default:
                s = s.asPositiveLength();
                break;
            }
        }

        return s;
    }

    private void handleColumnCount(ValueComponent[] value)
    {
        spec.columnCount = getPositiveCount(value[0]);
        if (spec.columnCount == null)
            unsupportedPropertyValue("column-count");
    }

    private void handleRowSpan(ValueComponent[] value)
    {
        spec.rowSpan = getPositiveCount(value[0]);
        if (spec.rowSpan == null)
            unsupportedPropertyValue("row-span");
    }

    private void handleColumnSpan(ValueComponent[] value)
    {
        spec.columnSpan = getPositiveCount(value[0]);
        if (spec.columnSpan == null)
            unsupportedPropertyValue("column-span");
    }

    /**
     * Keeps only NUMBER values whose truncated integer part is at least 1, and the stored value
     * keeps its fraction. 1.9 is kept because it truncates to 1, and 0.5 is rejected because it
     * truncates to 0.
     */
    private StyleValue getPositiveCount(ValueComponent c)
    {
        StyleValue cc = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (cc != null) {
            switch (cc.type) {
            case FUNCTION:
                cc.resolveURL(baseURL);
                break;

            case NUMBER:
                if ((int) cc.number <= 0) // fractional part is ignored
                    cc = null;
                break;

            default:
                cc = null;
                break;
            }
        }

        return cc;
    }

    private void handleStartColumn(ValueComponent[] value)
    {
        spec.startColumn = getCount(value[0]);
        if (spec.startColumn == null)
            unsupportedPropertyValue("start-column");
    }

    /**
     * Like getPositiveCount() but zero is allowed. The cast truncates toward zero, so -0.9
     * truncates to 0 and is accepted, while -1 is rejected.
     */
    private StyleValue getCount(ValueComponent c)
    {
        StyleValue cc = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (cc != null) {
            switch (cc.type) {
            case FUNCTION:
                cc.resolveURL(baseURL);
                break;

            case NUMBER:
                if ((int) cc.number < 0) // fractional part is ignored
                    cc = null;
                break;

            default:
                cc = null;
                break;
            }
        }

        return cc;
    }

    //----------------------------------------
    // User Interface
    //----------------------------------------

    private void handleShowRowColumnLabels(ValueComponent[] value)
    {
        spec.showRowColumnLabels = getBoolean(value[0]);
        if (spec.showRowColumnLabels == null) 
            unsupportedPropertyValue("show-row-column-labels");
    }

    private void handleCollapsible(ValueComponent[] value)
    {
        spec.collapsible = getBoolean(value[0]);
        if (spec.collapsible == null) 
            unsupportedPropertyValue("collapsible");
    }

    private void handleCollapsed(ValueComponent[] value)
    {
        spec.collapsed = getBoolean(value[0]);
        if (spec.collapsed == null) 
            unsupportedPropertyValue("collapsed");
    }

    /**
     * Only the yes and no keywords are kept; inherit is not listed.
     */
    private StyleValue getBoolean(ValueComponent c)
    {
        StyleValue b = StyleValue.fromValueComponent(c, prefixToNS, lastParseError);
        if (b != null) {
            switch (b.type) {
            case FUNCTION:
                b.resolveURL(baseURL);
                break;

            default:
                switch (b.keyword) {
                case NO:
                case YES:
                    // ok
                    break;

                default:
                    b = null;
                    break;
                }
                break;
            }
        }

        return b;
    }

    /**
     * Uses getCount(), so zero is a valid number of rows here.
     */
    private void handleNotCollapsibleHead(ValueComponent[] value)
    {
        spec.notCollapsibleHead = getCount(value[0]);
        if (spec.notCollapsibleHead == null)
            unsupportedPropertyValue("not-collapsible-head");
    }

    private void handleNotCollapsibleFoot(ValueComponent[] value)
    {
        spec.notCollapsibleFoot = getCount(value[0]);
        if (spec.notCollapsibleFoot == null)
            unsupportedPropertyValue("not-collapsible-foot");
    }

    private void handleCollapsedContent(ValueComponent[] value)
    {
        // The value is parsed as general content first. checkStaticContent() then records its own
        // warning for label() or indicator(), so this branch only clears the spec field.
        spec.collapsedContent = getContent(value);
        if (spec.collapsedContent == null) {
            if (lastParseError[0] != null)
                unsupportedPropertyValue("collapsed-content", lastParseError[0]);
            else
                unsupportedPropertyValue("collapsed-content");
        } else if (!checkStaticContent(spec.collapsedContent, "collapsed-content")) {
            spec.collapsedContent = null;
        }
    }

    /**
     * Walks a content value and its nested lists and stops at the first rejection. A FUNCTION
     * named label or indicator records a warning suggesting XPath and returns false, while other
     * functions have their argument list checked in the loop below. Counter values record a plain
     * unsupported-value warning but return true, and every other type passes.
     */
    private boolean checkStaticContent(StyleValue sv, String propertyName)
    {
        switch (sv.type) {
        case FUNCTION:
            // label() and indicator() are rejected; the arguments of
            // other functions are checked below.
            if ("label".equals(sv.string) || "indicator".equals(sv.string)) {
                    unsupportedPropertyValue(propertyName, 
                                             Msg.msg("suggestReplaceLabelByXPath",
                                                     propertyName));
                    return false;
            }
            break;

        case COUNTER:
            // no break;

        case COUNTERS:
            // The warning is recorded, but returning true lets the caller keep the value.
            unsupportedPropertyValue(propertyName);
            return true;

        case LIST:
            break;

        default:
            return true;
        }

        // Reached for LIST values and for functions other than label and indicator; each nested
        // value is checked recursively.
        for (StyleValue vsi : sv.list) {
            if (!checkStaticContent(vsi, propertyName))
                return false;
        }

        return true;
    }

    private void handleCollapsedContentAlign(ValueComponent[] value)
    {
        // Keeps only auto, left, center and right; inherit is not listed.
        spec.collapsedContentAlign = 
            StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);
        if (spec.collapsedContentAlign != null) {
            switch (spec.collapsedContentAlign.type) {
            case FUNCTION:
                spec.collapsedContentAlign.resolveURL(baseURL);
                break;

            default:
                switch (spec.collapsedContentAlign.keyword) {
                case AUTO:
                case LEFT:
                case CENTER:
                case RIGHT:
                    // ok
                    break;

                default:
                    spec.collapsedContentAlign = null;
                    break;
                }
                break;
            }
        }
        
        if (spec.collapsedContentAlign == null)
            unsupportedPropertyValue("collapsed-content-align");
    }

    /**
     * Unlike content and collapsed-content, the three attribute-content handlers do not include
     * lastParseError in the warning and do not run checkStaticContent().
     */
    private void handleAttributeContentLeft(ValueComponent[] value)
    {
        spec.attributeContentLeft = getContent(value);
        if (spec.attributeContentLeft == null)
            unsupportedPropertyValue("attribute-content-left");
    }

    private void handleAttributeContentMiddle(ValueComponent[] value)
    {
        spec.attributeContentMiddle = getContent(value);
        if (spec.attributeContentMiddle == null)
            unsupportedPropertyValue("attribute-content-middle");
    }

    private void handleAttributeContentRight(ValueComponent[] value)
    {
        spec.attributeContentRight = getContent(value);
        if (spec.attributeContentRight == null)
            unsupportedPropertyValue("attribute-content-right");
    }

    private void handleShowAttribute(ValueComponent[] value)
    {
        // Keeps only never, always and when-added.
        spec.showAttribute = StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);
        if (spec.showAttribute != null) {
            switch (spec.showAttribute.type) {
            case FUNCTION:
                spec.showAttribute.resolveURL(baseURL);
                break;

            default:
                switch (spec.showAttribute.keyword) {
                case NEVER:
                case ALWAYS:
                case WHEN_ADDED:
                    // ok
                    break;

                default:
                    spec.showAttribute = null;
                    break;
                }
                break;
            }
        }
        
        if (spec.showAttribute == null)
            unsupportedPropertyValue("show-attribute");
    }

    private void handleHideTags(ValueComponent[] value)
    {
        spec.hideTags = getBoolean(value[0]);
        if (spec.hideTags == null) 
            unsupportedPropertyValue("hide-tags");
    }

    private void handleTooltipContent(ValueComponent[] value)
    {
        // Same checks as collapsed-content: general content, then label() and indicator() are
        // rejected by checkStaticContent().
        spec.toolTipContent = getContent(value);
        if (spec.toolTipContent == null) {
            if (lastParseError[0] != null)
                unsupportedPropertyValue("tooltip-content", lastParseError[0]);
            else
                unsupportedPropertyValue("tooltip-content");
        } else if (!checkStaticContent(spec.toolTipContent, "tooltip-content")) {
            spec.toolTipContent = null;
        }
    }

    // ---

    private void handleSrc(ValueComponent[] value)
    {
        // Reached for the "src" property through the name built from handleSrc.
        spec.fontFaceSrc = getFontFaceSrc(value);
        if (spec.fontFaceSrc == null) {
            if (lastParseError[0] != null)
                unsupportedPropertyValue("src", lastParseError[0]);
            else
                unsupportedPropertyValue("src");
        }
    }

    /**
     * Uses the same list walk as getContent(), but every item must be a FUNCTION or URI, each
     * resolved against baseURL; any other item makes the whole value null.
     */
    private StyleValue getFontFaceSrc(ValueComponent[] c)
    {
        lastParseError[0] = null;
        StyleValue vi = StyleValue.fromValueComponents(c, prefixToNS, lastParseError);
        if (vi != null) {
            StyleValue[] x;
            int n;
            if (vi.type == StyleValue.Type.LIST) {
                x = vi.list;
                n = x.length;
            } else {
                x = new StyleValue[] { vi };
                n = 1;
            }

            for (int i = 0; i < n; ++i) {
                StyleValue xi = x[i];
                switch (xi.type) {
                case FUNCTION:
                    xi.resolveURL(baseURL);
                    break;
                    
                case URI:
                    xi.resolveURL(baseURL);
                    break;

                default:
                    vi = xi = null;
                    break;
                }

                if (vi == null)
                    break;
            }
        }

        return vi;
    }
}
