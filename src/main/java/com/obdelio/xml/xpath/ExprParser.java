/*
 * Turns XPath 1.0 expression text, with the extended function library, and XSLT pattern text into
 * trees of evaluable expression objects by recursive descent. The lexer method next keeps one
 * token of lookahead in token and tokenValue. It decides whether '*' or a name such as div is an
 * operator from previousToken, and whether a name is an axis, node type, function or name test
 * from the characters after it. Each grammar level, from parseExpr down to parsePrimaryExpr, reads
 * the current token, calls the next tighter level and combines the results, converting operands to
 * boolean, number, variant or node-set expressions as it parses. Function names are resolved at
 * parse time against a static table of built-ins, the lock-guarded registry of
 * SimpleFunctionTables and java: namespaces; the lexer fields only move forward, so each static
 * entry point builds a fresh instance.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses XPath 1.0 expressions and XSLT patterns.
 *
 * <p>Besides the XPath 1.0 function library, the parser knows the
 * functions listed in {@link #isFunctionAvailable}, the functions of the
 * {@link SimpleFunctionTable}s registered using
 * {@link #setSimpleFunctionTable} and Java extension functions (a
 * namespace URI starting with <code>java:</code> followed by a class
 * name). XPath 2.0 comments <code>(: ... :)</code> are allowed between
 * tokens.
 */
public final class ExprParser
{
    // -----------------------------------------------------------------------
    // Static API
    // -----------------------------------------------------------------------

    public static StringExpr parseStringExpr(String expr, 
                                             PrefixToNamespace prefixes)
        throws ParseException
    {
        // Delegates with acceptUnknownPrefix false, so an element, attribute, variable or key name
        // with an undeclared prefix raises a ParseException instead of being read as a plain local
        // name.
        return parseStringExpr(expr, prefixes, false);
    }

    /**
     * Parses an expression whose value is converted to a string.
     *
     * @param prefixes resolves the prefixes used in the expression; may be
     * <code>null</code>
     * @param acceptUnknownPrefix if true, a prefixed element or attribute
     * name (or variable name, key name) whose prefix is not declared is
     * taken as a whole to be a local name in no namespace
     */
    public static StringExpr parseStringExpr(String expr, 
                                             PrefixToNamespace prefixes,
                                             boolean acceptUnknownPrefix)
        throws ParseException
    {
        // parse yields a ConvertibleExpr of whatever type the text has, for example a number
        // expression for "1 + 1"; makeStringExpr adapts it to a string-valued expression.
        return parse(expr, prefixes, acceptUnknownPrefix).makeStringExpr();
    }

    public static NumberExpr parseNumberExpr(String expr, 
                                             PrefixToNamespace prefixes)
        throws ParseException
    {
        return parseNumberExpr(expr, prefixes, false);
    }

    /**
     * Parses an expression whose value is converted to a number.
     *
     * @see #parseStringExpr(String, PrefixToNamespace, boolean)
     */
    public static NumberExpr parseNumberExpr(String expr, 
                                             PrefixToNamespace prefixes,
                                             boolean acceptUnknownPrefix)
        throws ParseException
    {
        return parse(expr, prefixes, acceptUnknownPrefix).makeNumberExpr();
    }

    public static BooleanExpr parseBooleanExpr(String expr, 
                                               PrefixToNamespace prefixes)
        throws ParseException
    {
        return parseBooleanExpr(expr, prefixes, false);
    }

    /**
     * Parses an expression whose value is converted to a boolean.
     *
     * @see #parseStringExpr(String, PrefixToNamespace, boolean)
     */
    public static BooleanExpr parseBooleanExpr(String expr, 
                                               PrefixToNamespace prefixes,
                                               boolean acceptUnknownPrefix)
        throws ParseException
    {
        return parse(expr, prefixes, acceptUnknownPrefix).makeBooleanExpr();
    }

    public static NodeSetExpr parseNodeSetExpr(String expr, 
                                               PrefixToNamespace prefixes)
        throws ParseException
    {
        return parseNodeSetExpr(expr, prefixes, false);
    }

    /**
     * Parses an expression whose value must be a node-set.
     *
     * @exception ParseException if the expression cannot be a node-set
     * @see #parseStringExpr(String, PrefixToNamespace, boolean)
     */
    public static NodeSetExpr parseNodeSetExpr(String expr, 
                                               PrefixToNamespace prefixes,
                                               boolean acceptUnknownPrefix)
        throws ParseException
    {
        // makeNodeSetExpr is the step that can raise the ParseException documented above, when the
        // parsed expression cannot be a node-set.
        return parse(expr, prefixes, acceptUnknownPrefix).makeNodeSetExpr();
    }

    public static VariantExpr parseVariantExpr(String expr, 
                                               PrefixToNamespace prefixes)
        throws ParseException
    {
        return parseVariantExpr(expr, prefixes, false);
    }

    /**
     * Parses an expression of any type.
     *
     * @see #parseStringExpr(String, PrefixToNamespace, boolean)
     */
    public static VariantExpr parseVariantExpr(String expr, 
                                               PrefixToNamespace prefixes,
                                               boolean acceptUnknownPrefix)
        throws ParseException
    {
        return parse(expr, prefixes, acceptUnknownPrefix).makeVariantExpr();
    }

    public static PathPattern parsePattern(String pattern, 
                                           PrefixToNamespace prefixes)
        throws ParseException
    {
        return parsePattern(pattern, prefixes, false);
    }

    /**
     * Parses an XSLT pattern.
     *
     * @see #parseStringExpr(String, PrefixToNamespace, boolean)
     */
    public static PathPattern parsePattern(String pattern, 
                                           PrefixToNamespace prefixes,
                                           boolean acceptUnknownPrefix)
        throws ParseException
    {
        // The parser spans the whole pattern (offset 0, full length). acceptUnknownPrefix is
        // assigned after construction because the constructor does not take it, and it must be set
        // before parsing because names are resolved while parsing.
        ExprParser parser = 
            new ExprParser(pattern, 0, pattern.length(), prefixes);
        parser.acceptUnknownPrefix = acceptUnknownPrefix;
        return parser.parsePattern();
    }

    /**
     * Shared by the five expression entry points: it returns the parsed expression before any type
     * conversion, and each caller applies its own conversion.
     */
    private static ConvertibleExpr parse(String expr, 
                                         PrefixToNamespace prefixes,
                                         boolean acceptUnknownPrefix)
        throws ParseException
    {
        ExprParser parser = new ExprParser(expr, 0, expr.length(), prefixes);
        parser.acceptUnknownPrefix = acceptUnknownPrefix;
        return parser.parseTopLevel();
    }

    // -----------------------------------------------------------------------
    // Function tables
    // -----------------------------------------------------------------------

    private static final HashMap<String, Function> functions = 
        new HashMap<String, Function>();
    static {
        // CoreFunctions fills the map first; since HashMap.put replaces an existing entry, any
        // function it registered under one of the names below is superseded by the entry given
        // here. Keys are bare local names: makeFunctionCall and isFunctionAvailable consult this
        // map only for names without a prefix.
        CoreFunctions.register(functions);
        functions.put("document", new DocumentFunction());
        functions.put("key", new KeyFunction());
        functions.put("function-available", new FunctionAvailableFunction());
        functions.put("system-property", new SystemPropertyFunction());
        functions.put("substring", new SubstringFunction());
        functions.put("translate", new TranslateFunction());
        functions.put("normalize-space", new NormalizeSpaceFunction());
        functions.put("starts-with", new StartsWithFunction());
        functions.put("round", new RoundFunction());
        functions.put("string", new StringFunction());
        functions.put("if", new IfFunction());
        functions.put("matches", new MatchesFunction());
        functions.put("replace", new ReplaceFunction());
        functions.put("tokenize", new TokenizeFunction());
        functions.put("max", new MaxFunction());
        functions.put("min", new MinFunction());
        functions.put("resolve-uri", new ResolveURIFunction());
        functions.put("relativize-uri", new RelativizeURIFunction());
        functions.put("serialize", new SerializeFunction());
        functions.put("property", new PropertyFunction());
    }

    /**
     * Keyed by namespace, including Namespace.NONE for unprefixed extension functions. Every
     * access is inside a synchronized block on the map, so tables can be registered while other
     * threads parse; the functions map above takes no lock because the shown code only reads it
     * after the static initializer.
     */
    private static final HashMap<Namespace, SimpleFunctionTable> 
        simpleFunctionTables = new HashMap<Namespace, SimpleFunctionTable>();

    /**
     * Registers the table of the extension functions of namespace
     * <code>namespace</code>. A <code>null</code> table unregisters it.
     * The functions of a table registered for {@link Namespace#NONE} are
     * called without a prefix (the functions of the XPath library having
     * precedence).
     */
    public static void setSimpleFunctionTable(Namespace namespace, 
                                              SimpleFunctionTable table)
    {
        // Putting a table for a namespace that already has one replaces the old table.
        synchronized (simpleFunctionTables) {
            if (table == null) {
                simpleFunctionTables.remove(namespace);
            } else {
                simpleFunctionTables.put(namespace, table);
            }
        }
    }

    private static SimpleFunctionTable getSimpleFunctionTable(Namespace ns)
    {
        synchronized (simpleFunctionTables) {
            return simpleFunctionTables.get(ns);
        }
    }

    /**
     * Returns true if a function called <code>name</code> is known: a
     * function of the XPath library or of the extended library (document,
     * key, function-available, system-property, if, matches, replace,
     * tokenize, max, min, resolve-uri, relativize-uri, serialize, property,
     * ends-with, lower-case, upper-case, pow, intersection, difference), a
     * function of a registered SimpleFunctionTable or a public method of a
     * Java class.
     */
    public static boolean isFunctionAvailable(Name name)
    {
        // An unprefixed name found among the built-ins is reported without looking at any table,
        // so a table registered for Namespace.NONE cannot shadow a built-in; makeFunctionCall
        // resolves in the same order.
        Namespace ns = name.namespace;
        if (ns == Namespace.NONE && functions.containsKey(name.localPart)) {
            return true;
        }

        // When a table exists for the namespace, its answer is final, even for a java: namespace:
        // the Java class is then never examined.
        SimpleFunctionTable table = getSimpleFunctionTable(ns);
        if (table != null) {
            return table.getSimpleFunction(name.localPart) != null;
        }

        // The five characters of "java:" are cut off to get the class name, so namespace URI
        // "java:java.lang.Math" loads java.lang.Math. The local name goes through
        // ExtensionFunctions.camelCase, and a result of "new" asks whether the class has any
        // public constructor. Any Throwable, such as a missing class or a linkage error, leaves
        // the answer false.
        if (ns.uri.startsWith("java:")) {
            try {
                Class<?> cls = Class.forName(ns.uri.substring(5));
                String member = ExtensionFunctions.camelCase(name.localPart);
                if (member.equals("new")) {
                    return cls.getConstructors().length > 0;
                }
                // getMethods covers public methods, inherited ones included; only the name is
                // compared, so the number and types of parameters do not matter here.
                for (Method method : cls.getMethods()) {
                    if (method.getName().equals(member)) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Instance API
    // -----------------------------------------------------------------------

    private final String source;
    /**
     * Exclusive bound, offset + length: characters of source at or past it are never read, so the
     * parser can work on a slice of a larger string.
     */
    private final int end;
    /**
     * May be null; resolvePrefix then resolves only the prefix xml.
     */
    private final PrefixToNamespace prefixes;
    /**
     * Read while names are resolved during parsing, in parseNodeTest and parseName, and handed to
     * built-in functions through makeCallExpr.
     */
    private boolean acceptUnknownPrefix;
    private boolean unescapeLiterals;
    private boolean allowDefaultNS;

    // Lexer state. pos is the index of the first character not yet read.
    private int pos;
    /**
     * Kind of the current lookahead token, one of the constants below; it is NONE only before the
     * first call to next.
     */
    private int token;
    /**
     * Text of the current token for literals (quotes removed, escapes applied), numbers, variables
     * (without '$'), name tests, axis names (without '::'), node types and function names; next
     * resets it to null, so punctuation and operators carry none.
     */
    private String tokenValue;
    /**
     * Kind of the token before the current one, read by isOperatorContext while the current token
     * is being scanned.
     */
    private int previousToken;
    /**
     * Source index where the current token begins, after any skipped space and comments; error
     * messages report it as the position.
     */
    private int tokenStart;

    /**
     * Creates a parser for the <code>length</code> characters of
     * <code>source</code> starting at <code>offset</code>.
     *
     * @param prefixes resolves the prefixes used in the expression; may be
     * <code>null</code>
     */
    public ExprParser(String source, int offset, int length, 
                      PrefixToNamespace prefixes)
    {
        // No token is read here. token and previousToken start as NONE, so during the first next
        // previousToken is NONE, and a leading '*' or "div" is read as a name test rather than an
        // operator.
        this.source = source;
        this.pos = offset;
        this.end = offset + length;
        this.prefixes = prefixes;
        this.token = NONE;
        this.previousToken = NONE;
    }

    /**
     * If true, a backslash in a string literal escapes the next character:
     * <code>\n</code>, <code>\r</code>, <code>\t</code> give newline,
     * carriage return and tab; any other escaped character (e.g. a quote or
     * a backslash) stands for itself. Default is false.
     */
    public void setUnescapeLiterals(boolean unescape)
    {
        this.unescapeLiterals = unescape;
    }

    /**
     * If true, unprefixed element names in node tests are in the default
     * namespace (the namespace of prefix "") rather than in no namespace.
     * Default is false.
     */
    public void setAllowDefaultNS(boolean allow)
    {
        this.allowDefaultNS = allow;
    }

    /**
     * Returns the index in the source of the first character not yet read
     * by the parser. After an {@link IllegalCharacterException}, this is
     * the index of the illegal character; after an
     * {@link UnexpectedTokenException}, the index following the unexpected
     * token.
     */
    public int getSourceFirst()
    {
        // skipComment and scanLiteral move pos back to the opening "(:" or quote before throwing,
        // so after their ParseException this also points at the start of the faulty construct.
        return pos;
    }

    /**
     * Parses the whole source as an expression of any type.
     */
    public VariantExpr parseVariantExpr()
        throws ParseException
    {
        // parseTopLevel reads the first token itself and requires the expression to reach end.
        return parseTopLevel().makeVariantExpr();
    }

    /**
     * Parses the whole source as an expression converted to a string.
     */
    public StringExpr parseStringExpr()
        throws ParseException
    {
        return parseTopLevel().makeStringExpr();
    }

    // -----------------------------------------------------------------------
    // Lexer
    // -----------------------------------------------------------------------

    private static final int NONE = 0;
    private static final int EOF = 1;
    private static final int LPAR = 2;
    private static final int RPAR = 3;
    private static final int LSQB = 4;
    private static final int RSQB = 5;
    private static final int DOT = 6;
    private static final int DOTDOT = 7;
    private static final int AT = 8;
    private static final int COMMA = 9;
    private static final int LITERAL = 10;
    private static final int NUMBER = 11;
    private static final int VARIABLE = 12;
    private static final int FUNCTION_NAME = 13;
    private static final int NODE_TYPE = 14;
    private static final int AXIS_NAME = 15;
    private static final int NAME_TEST = 16;
    private static final int STAR = 17;
    // Operators (OPERATOR and greater).
    private static final int OPERATOR = 20;
    private static final int SLASH = 20;
    private static final int SLASHSLASH = 21;
    private static final int VBAR = 22;
    private static final int PLUS = 23;
    private static final int MINUS = 24;
    private static final int EQ = 25;
    private static final int NEQ = 26;
    private static final int LT = 27;
    private static final int LTE = 28;
    private static final int GT = 29;
    private static final int GTE = 30;
    private static final int MULTIPLY = 31;
    private static final int AND = 32;
    private static final int OR = 33;
    private static final int MOD = 34;
    private static final int DIV = 35;

    private void next() throws ParseException
    {
        // The outgoing token becomes previousToken before scanning, so isOperatorContext, called
        // during the scan, sees the token that precedes the one being read.
        previousToken = token;
        tokenValue = null;
        // Whitespace and (: :) comments are skipped first, so tokenStart marks the token itself.
        // Once pos reaches end the token is EOF, and further calls keep returning EOF.
        skipSpace();
        tokenStart = pos;

        if (pos >= end) {
            token = EOF;
            return;
        }

        char c = source.charAt(pos);
        switch (c) {
        case '(':
            ++pos;
            token = LPAR;
            return;
        case ')':
            ++pos;
            token = RPAR;
            return;
        case '[':
            ++pos;
            token = LSQB;
            return;
        case ']':
            ++pos;
            token = RSQB;
            return;
        case '@':
            ++pos;
            token = AT;
            return;
        case ',':
            ++pos;
            token = COMMA;
            return;
        case '|':
            ++pos;
            token = VBAR;
            return;
        case '+':
            ++pos;
            token = PLUS;
            return;
        case '-':
            ++pos;
            token = MINUS;
            return;
        case '=':
            ++pos;
            token = EQ;
            return;
        // A lone '!' is not a token: it breaks out of the switch and is reported as an illegal
        // character, with pos still on it.
        case '!':
            if (pos + 1 < end && source.charAt(pos + 1) == '=') {
                pos += 2;
                token = NEQ;
                return;
            }
            break;
        // '<' and '>' look one character ahead for '='; the pos < end test keeps a trailing "<"
        // from reading past the slice.
        case '<':
            ++pos;
            if (pos < end && source.charAt(pos) == '=') {
                ++pos;
                token = LTE;
            } else {
                token = LT;
            }
            return;
        case '>':
            ++pos;
            if (pos < end && source.charAt(pos) == '=') {
                ++pos;
                token = GTE;
            } else {
                token = GT;
            }
            return;
        case '/':
            ++pos;
            if (pos < end && source.charAt(pos) == '/') {
                ++pos;
                token = SLASHSLASH;
            } else {
                token = SLASH;
            }
            return;
        case '*':
            ++pos;
            // Example: in "a * b" the previous token is the name test a, so '*' is MULTIPLY; in
            // "@*" or "child::*" the previous token is AT or AXIS_NAME, so it is STAR.
            token = isOperatorContext() ? MULTIPLY : STAR;
            return;
        // Three readings of '.': ".." gives DOTDOT, a dot followed by a digit starts a number
        // (".5" has value 0.5), and otherwise it is a single DOT for the context node.
        case '.':
            if (pos + 1 < end && source.charAt(pos + 1) == '.') {
                pos += 2;
                token = DOTDOT;
                return;
            }
            if (pos + 1 < end && isDigit(source.charAt(pos + 1))) {
                scanNumber();
                return;
            }
            ++pos;
            token = DOT;
            return;
        case '"':
        case '\'':
            scanLiteral(c);
            return;
        // The name must follow '$' directly, because scanQName starts at pos without skipping
        // space, so "$ x" is rejected. The raw QName text is kept and resolved to a Name later in
        // parsePrimaryExpr.
        case '$':
            {
                ++pos;
                String qname = scanQName();
                if (qname == null) {
                    throw new UnexpectedTokenException("expected variable name after '$'");
                }
                token = VARIABLE;
                tokenValue = qname;
                return;
            }
        default:
            // A number starts with a digit here or with '.' in the case above; a name starts with
            // a name-start character other than ':'. Any other character reaches the
            // IllegalCharacterException below with pos not advanced, so getSourceFirst points at
            // it.
            if (isDigit(c)) {
                scanNumber();
                return;
            }
            if (XMLText.isNameStartChar(c) && c != ':') {
                scanName();
                return;
            }
            break;
        }

        throw new IllegalCharacterException("illegal character '" + c + "'");
    }

    /**
     * '*' is the multiply operator and an NCName is an operator name unless
     * there is no preceding token or the preceding token is '@', '::', '(',
     * '[', ',' or an operator.
     */
    private boolean isOperatorContext()
    {
        // The current token's scan is in progress, so previousToken is the token just before it;
        // AXIS_NAME stands for '::' because the axis token includes the separator. RPAR, RSQB,
        // literals, numbers, variables, names, '.', '..' and STAR are below OPERATOR and make an
        // operator context, as in "(1) div 2" or "x[1] * 3".
        switch (previousToken) {
        case NONE:
        case AT:
        case AXIS_NAME:
        case LPAR:
        case LSQB:
        case COMMA:
            return false;
        default:
            return previousToken < OPERATOR;
        }
    }

    private void skipSpace() throws ParseException
    {
        // Only the four XML whitespace characters count as space. Spaces and comments may
        // alternate, as in " (: c :) (: d :) x", because the loop continues after each comment.
        while (pos < end) {
            char c = source.charAt(pos);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                ++pos;
            } else if (c == '(' && pos + 1 < end && 
                       source.charAt(pos + 1) == ':') {
                skipComment();
            } else {
                break;
            }
        }
    }

    private void skipComment() throws ParseException
    {
        // depth starts at 0, and the first pass sees the opening "(:" that skipSpace found,
        // raising it to 1. Nested comments balance: "(: a (: b :) c :)" takes depth 1, 2, 1, 0 and
        // returns after the last ":)". Running out of input puts pos back at the opening "(:"
        // before throwing.
        int start = pos;
        int depth = 0;
        while (pos < end) {
            char c = source.charAt(pos);
            if (c == '(' && pos + 1 < end && source.charAt(pos + 1) == ':') {
                ++depth;
                pos += 2;
            } else if (c == ':' && pos + 1 < end && 
                       source.charAt(pos + 1) == ')') {
                pos += 2;
                if (--depth == 0) {
                    return;
                }
            } else {
                ++pos;
            }
        }
        pos = start;
        throw new ParseException("unterminated comment");
    }

    private static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }

    private void scanNumber()
    {
        // Accepts digits, then optionally one '.' and more digits, with no sign or exponent. "12."
        // becomes a token with value "12.", which Double.parseDouble reads as 12.0; a minus sign
        // is a separate MINUS token handled by parseUnaryExpr.
        int start = pos;
        while (pos < end && isDigit(source.charAt(pos))) {
            ++pos;
        }
        if (pos < end && source.charAt(pos) == '.') {
            ++pos;
            while (pos < end && isDigit(source.charAt(pos))) {
                ++pos;
            }
        }
        token = NUMBER;
        tokenValue = source.substring(start, pos);
    }

    private void scanLiteral(char quote) throws ParseException
    {
        // The literal ends at the first unescaped copy of its opening quote, so a double-quoted
        // literal may hold apostrophes and vice versa. Only with unescapeLiterals does a backslash
        // escape: 'a\tb' becomes a, tab, b, and 'it\'s' becomes it's.
        int start = pos;
        ++pos;
        StringBuilder buffer = new StringBuilder();

        for (;;) {
            if (pos >= end) {
                // On an unterminated literal pos goes back to the opening quote. With
                // unescapeLiterals, a backslash as the very last character is kept as is, and the
                // literal is then unterminated.
                pos = start;
                throw new ParseException("unterminated string literal");
            }

            char c = source.charAt(pos++);
            if (c == quote) {
                break;
            }

            if (c == '\\' && unescapeLiterals && pos < end) {
                c = source.charAt(pos++);
                switch (c) {
                case 'n':
                    c = '\n';
                    break;
                case 'r':
                    c = '\r';
                    break;
                case 't':
                    c = '\t';
                    break;
                default:
                    break;
                }
            }
            buffer.append(c);
        }

        token = LITERAL;
        tokenValue = buffer.toString();
    }

    /**
     * Scans an NCName or a QName at pos. Returns null if there is none.
     */
    private String scanQName()
    {
        // Used for variable names. A colon joins two NCNames only when it is not the first of "::"
        // and an NCName follows; otherwise pos returns to the colon and only the first NCName is
        // kept. "$a:b" gives "a:b", while in "$a:" at the end the colon is left unread.
        int start = pos;
        String ncname = scanNCName();
        if (ncname == null) {
            return null;
        }

        if (pos + 1 < end && source.charAt(pos) == ':' && 
            source.charAt(pos + 1) != ':') {
            int colon = pos;
            ++pos;
            if (scanNCName() == null) {
                pos = colon;
            }
        }
        return source.substring(start, pos);
    }

    private String scanNCName()
    {
        // Returns null without moving pos when no name starts here; ':' is excluded from the first
        // and the following characters, so a prefix and a local part are scanned as separate
        // NCNames.
        int start = pos;
        if (pos >= end) {
            return null;
        }

        char c = source.charAt(pos);
        if (c == ':' || !XMLText.isNameStartChar(c)) {
            return null;
        }
        ++pos;

        while (pos < end) {
            c = source.charAt(pos);
            if (c == ':' || !XMLText.isNameChar(c)) {
                break;
            }
            ++pos;
        }
        return source.substring(start, pos);
    }

    private void scanName()
    {
        // next calls this only when the current character starts a name, so ncname is not null
        // here.
        int start = pos;
        String ncname = scanNCName();

        // Operator names are recognized before the QName and lookahead checks, and only in
        // operator context; elsewhere "and", "or", "mod" and "div" are ordinary names, as in
        // "/div" or "child::and".
        if (isOperatorContext()) {
            switch (ncname) {
            case "and":
                token = AND;
                return;
            case "or":
                token = OR;
                return;
            case "mod":
                token = MOD;
                return;
            case "div":
                token = DIV;
                return;
            default:
                break;
            }
        }

        // prefix:* or QName.
        if (pos + 1 < end && source.charAt(pos) == ':') {
            char c = source.charAt(pos + 1);
            if (c == '*') {
                pos += 2;
                token = NAME_TEST;
                tokenValue = source.substring(start, pos);
                return;
            }
            if (c != ':') {
                int colon = pos;
                ++pos;
                if (scanNCName() == null) {
                    pos = colon;
                }
            }
        }

        // Lookahead only: j skips whitespace (not comments), and pos stays at the end of the name
        // unless the name turns out to be an axis.
        String name = source.substring(start, pos);

        // What follows the name tells what it is.
        int j = pos;
        while (j < end && isSpaceChar(source.charAt(j))) {
            ++j;
        }

        // "child ::x" is still an axis because spaces are skipped first; pos moves past "::", so
        // the AXIS_NAME token includes the separator and the node test is the next token.
        if (j + 1 < end && source.charAt(j) == ':' && 
            source.charAt(j + 1) == ':') {
            pos = j + 2;
            token = AXIS_NAME;
            tokenValue = name;
            return;
        }

        // A '(' makes the name a function or node type but is left for the next token. "(:" opens
        // a comment instead, so a name followed by a comment and then '(' is a name test.
        if (j < end && source.charAt(j) == '(' && 
            !(j + 1 < end && source.charAt(j + 1) == ':')) {
            // Only the four names accepted by isNodeType become NODE_TYPE; every other name before
            // '(', prefixed or not, is FUNCTION_NAME.
            token = isNodeType(name) ? NODE_TYPE : FUNCTION_NAME;
            tokenValue = name;
            return;
        }

        // Any other name, prefixed or not, is a name test, such as x in "x/y" or a name followed
        // by '['.
        token = NAME_TEST;
        tokenValue = name;
    }

    private static boolean isSpaceChar(char c)
    {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private static boolean isNodeType(String name)
    {
        return name.equals("node") || name.equals("text") ||
            name.equals("comment") || name.equals("processing-instruction");
    }

    private ParseException unexpected()
    {
        // Returns the exception for the caller to throw. Tokens carrying a value show it, a
        // variable with its '$' restored; punctuation and operators show their source text from
        // tokenStart to pos, and EOF is named in words.
        String what;
        switch (token) {
        case EOF:
            what = "end of expression";
            break;
        case LITERAL:
            what = "string literal";
            break;
        case VARIABLE:
            what = "'$" + tokenValue + "'";
            break;
        case NUMBER:
        case FUNCTION_NAME:
        case NODE_TYPE:
        case AXIS_NAME:
        case NAME_TEST:
            what = "'" + tokenValue + "'";
            break;
        default:
            what = "'" + source.substring(tokenStart, pos) + "'";
            break;
        }
        return new UnexpectedTokenException("unexpected " + what +
                                            " at position " + tokenStart);
    }

    private void expect(int expected) throws ParseException
    {
        // On a match the token is consumed and the next one read, so after expect(RPAR) the
        // lookahead is whatever follows ')'.
        if (token != expected) {
            throw unexpected();
        }
        next();
    }

    // -----------------------------------------------------------------------
    // Expressions
    // -----------------------------------------------------------------------

    private ConvertibleExpr parseTopLevel() throws ParseException
    {
        // Primes the lookahead with the first token. The EOF check rejects trailing input the
        // grammar does not use: "1 2" fails with "unexpected '2' at position 2".
        next();
        ConvertibleExpr expr = parseExpr();
        if (token != EOF) {
            throw unexpected();
        }
        return expr;
    }

    private ConvertibleExpr parseExpr() throws ParseException
    {
        // Precedence runs from or, the loosest, through and, equality, relational, additive,
        // multiplicative, unary and union down to path expressions; each level loops, so operators
        // of one level associate to the left.
        ConvertibleExpr expr = parseAndExpr();
        while (token == OR) {
            next();
            // Operands are converted to booleans once, at parse time; the closure evaluates e2
            // only when e1 is false, which gives XPath's short-circuit or.
            final BooleanExpr e1 = expr.makeBooleanExpr();
            final BooleanExpr e2 = parseAndExpr().makeBooleanExpr();
            expr = new ConvertibleBooleanExpr() {
                public boolean eval(XNode context, ExprContext exprContext)
                    throws EvalException
                {
                    return e1.eval(context, exprContext) ||
                        e2.eval(context, exprContext);
                }
            };
        }
        return expr;
    }

    private ConvertibleExpr parseAndExpr() throws ParseException
    {
        ConvertibleExpr expr = parseEqualityExpr();
        while (token == AND) {
            next();
            // Likewise e2 is evaluated only when e1 is true.
            final BooleanExpr e1 = expr.makeBooleanExpr();
            final BooleanExpr e2 = parseEqualityExpr().makeBooleanExpr();
            expr = new ConvertibleBooleanExpr() {
                public boolean eval(XNode context, ExprContext exprContext)
                    throws EvalException
                {
                    return e1.eval(context, exprContext) &&
                        e2.eval(context, exprContext);
                }
            };
        }
        return expr;
    }

    private ConvertibleExpr parseEqualityExpr() throws ParseException
    {
        ConvertibleExpr expr = parseRelationalExpr();
        while (token == EQ || token == NEQ) {
            // Comparisons chain left to right: "a = b = c" compares the boolean result of a = b
            // with c.
            Relation relation = 
                (token == EQ) ? Relations.EQUAL : Relations.NOT_EQUAL;
            next();
            expr = makeRelationalExpr(relation, expr, parseRelationalExpr());
        }
        return expr;
    }

    private ConvertibleExpr parseRelationalExpr() throws ParseException
    {
        ConvertibleExpr expr = parseAdditiveExpr();
        for (;;) {
            Relation relation;
            switch (token) {
            case LT:
                relation = Relations.LESS;
                break;
            case LTE:
                relation = Relations.LESS_OR_EQUAL;
                break;
            case GT:
                relation = Relations.GREATER;
                break;
            case GTE:
                relation = Relations.GREATER_OR_EQUAL;
                break;
            default:
                return expr;
            }
            next();
            expr = makeRelationalExpr(relation, expr, parseAdditiveExpr());
        }
    }

    private static ConvertibleExpr makeRelationalExpr(
        final Relation relation, ConvertibleExpr expr1, ConvertibleExpr expr2)
    {
        // Operands stay variants, so relate receives each value with its own type, a node-set for
        // instance, rather than a value already converted.
        final VariantExpr e1 = expr1.makeVariantExpr();
        final VariantExpr e2 = expr2.makeVariantExpr();
        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return relation.relate(e1.eval(context, exprContext),
                                       e2.eval(context, exprContext));
            }
        };
    }

    private ConvertibleExpr parseAdditiveExpr() throws ParseException
    {
        ConvertibleExpr expr = parseMultiplicativeExpr();
        while (token == PLUS || token == MINUS) {
            // The operator kind is saved because next overwrites token before the right operand is
            // parsed.
            int operator = token;
            next();
            expr = makeArithmeticExpr(operator, expr, 
                                      parseMultiplicativeExpr());
        }
        return expr;
    }

    private ConvertibleExpr parseMultiplicativeExpr() throws ParseException
    {
        ConvertibleExpr expr = parseUnaryExpr();
        // '*' arrives here as MULTIPLY, and names as DIV or MOD, only because the lexer saw an
        // operand before them.
        while (token == MULTIPLY || token == DIV || token == MOD) {
            int operator = token;
            next();
            expr = makeArithmeticExpr(operator, expr, parseUnaryExpr());
        }
        return expr;
    }

    private static ConvertibleExpr makeArithmeticExpr(
        final int operator, ConvertibleExpr expr1, ConvertibleExpr expr2)
    {
        final NumberExpr e1 = expr1.makeNumberExpr();
        final NumberExpr e2 = expr2.makeNumberExpr();
        return new ConvertibleNumberExpr() {
            public double eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                // Both operands are evaluated, left then right, before the switch. Arithmetic
                // follows IEEE doubles: "1 div 0" is Infinity and "0 div 0" is NaN.
                double x = e1.eval(context, exprContext);
                double y = e2.eval(context, exprContext);
                switch (operator) {
                case PLUS:
                    return x + y;
                case MINUS:
                    return x - y;
                case MULTIPLY:
                    return x * y;
                case DIV:
                    return x / y;
                // Callers pass only PLUS, MINUS, MULTIPLY, DIV and MOD, so this branch is MOD: "-5
                // mod 2" is -1 and "5 mod -2" is 1, the sign following the dividend.
                default:
                    // Java's % truncates as XPath's mod does.
                    return x % y;
                }
            }
        };
    }

    private ConvertibleExpr parseUnaryExpr() throws ParseException
    {
        // Unary minus binds tighter than multiplication, so "-2 * 3" is (-2) * 3, but looser than
        // union, so "-a | b" negates the number value of the union. The recursion handles repeated
        // signs: "--1" is 1.
        if (token != MINUS) {
            return parseUnionExpr();
        }

        next();
        final NumberExpr e = parseUnaryExpr().makeNumberExpr();
        return new ConvertibleNumberExpr() {
            public double eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return -e.eval(context, exprContext);
            }
        };
    }

    private ConvertibleExpr parseUnionExpr() throws ParseException
    {
        // Each side must be usable as a node-set; makeNodeSetExpr is where an operand that cannot
        // be one is rejected, as documented for parseNodeSetExpr.
        ConvertibleExpr expr = parsePathExpr();
        while (token == VBAR) {
            next();
            expr = new UnionExpr(expr.makeNodeSetExpr(),
                                 parsePathExpr().makeNodeSetExpr());
        }
        return expr;
    }

    private ConvertibleExpr parsePathExpr() throws ParseException
    {
        // Path forms: '/' alone selects the root through a self step; '/' followed by a step
        // starts a path at the root; '//' first adds a descendant-or-self step; a primary
        // expression may be followed by '/' or '//' steps, and otherwise keeps its own type, so
        // "3" stays a number.
        switch (token) {
        case SLASH:
            {
                next();
                // isStepStart decides whether '/' stands alone, as in "/ | x" or "/ = $r", where
                // nothing steps off the root.
                if (isStepStart()) {
                    return new RootExpr(parseRelativeLocationPath());
                }
                return new RootExpr(new SelfAxisExpr());
            }
        case SLASHSLASH:
            {
                next();
                ConvertibleNodeSetExpr path = 
                    descendantOrSelf(parseStepSpec());
                return new RootExpr(parseRelativeLocationPath(path));
            }
        case VARIABLE:
        case LPAR:
        case LITERAL:
        case NUMBER:
        case FUNCTION_NAME:
            {
                ConvertibleExpr expr = parseFilterExpr();
                // A filter expression followed by a step must yield nodes, as in "$doc/item" or
                // "key('k', 'v')//x".
                if (token == SLASH || token == SLASHSLASH) {
                    return parseRelativeLocationPath(expr.makeNodeSetExpr());
                }
                return expr;
            }
        default:
            // Bare steps such as "x", "@a", "." or "child::*" start a relative path; any other
            // token, such as ')' or an operator, is reported as unexpected.
            if (isStepStart()) {
                return parseRelativeLocationPath();
            }
            throw unexpected();
        }
    }

    private boolean isStepStart()
    {
        // FUNCTION_NAME is not a step start, so in "/f()" the '/' is taken as the bare root and f
        // then remains as unexpected trailing input.
        switch (token) {
        case DOT:
        case DOTDOT:
        case AT:
        case AXIS_NAME:
        case NODE_TYPE:
        case NAME_TEST:
        case STAR:
            return true;
        default:
            return false;
        }
    }

    private ConvertibleNodeSetExpr parseRelativeLocationPath()
        throws ParseException
    {
        // parseStep turns the first step into an expression; the overload below appends any
        // following steps.
        return parseRelativeLocationPath(parseStep());
    }

    /**
     * Parses the steps following <code>path</code>, if any.
     */
    private ConvertibleNodeSetExpr parseRelativeLocationPath(
        ConvertibleNodeSetExpr path)
        throws ParseException
    {
        // Steps are composed left to right: "a/b//c" becomes (a compose b) compose (the
        // descendant-or-self form of c).
        for (;;) {
            if (token == SLASH) {
                next();
                path = path.compose(parseStep());
            } else if (token == SLASHSLASH) {
                next();
                path = path.compose(descendantOrSelf(parseStepSpec()));
            } else {
                return path;
            }
        }
    }

    /**
     * Returns descendant-or-self::node()/<i>step</i>.
     */
    private ConvertibleNodeSetExpr descendantOrSelf(Step step)
    {
        // child::test without predicates is descendant::test.
        if (step.axisName.equals("child") && step.predicates.isEmpty()) {
            return new StepExpr(new AxisExpr.DescendantAxisExpr(false),
                                step.test);
        }
        // With predicates the short form would change their meaning: "//x[1]" selects every x that
        // is the first x child of its parent, while descendant::x[1] would select only the first x
        // descendant. The general form is also used for other axes, as in "//@id".
        return new AxisExpr.DescendantAxisExpr(true).compose(step.toExpr());
    }

    /**
     * Holds a parsed step before it becomes an expression, so descendantOrSelf and the pattern
     * parser can inspect its axis name, node test and predicates.
     */
    private static final class Step
    {
        final String axisName;
        final AxisExpr axis;
        final NodeTest test;
        /**
         * Filled by parseStepSpec after construction, in source order.
         */
        final ArrayList<ConvertibleExpr> predicates = 
            new ArrayList<ConvertibleExpr>();

        Step(String axisName, NodeTest test)
        {
            this.axisName = axisName;
            // forName gives null for an unknown axis name; parseStepSpec checks a parsed name
            // before a Step is built, and the other calls pass the fixed names "self", "parent",
            // "child" and "attribute".
            this.axis = AxisExpr.forName(axisName);
            this.test = test;
        }

        ConvertibleNodeSetExpr toExpr()
        {
            // With the node() test every node on the axis passes, so the axis expression is used
            // directly without a StepExpr.
            ConvertibleNodeSetExpr expr = (test == NodeTest.ANY_NODE) ?
                axis : new StepExpr(axis, test);
            // Each predicate wraps the previous result, so in "x[@a][1]" position 1 counts only
            // among the x nodes that have an a attribute.
            for (ConvertibleExpr predicate : predicates) {
                expr = new PredicateExpr(expr, predicate);
            }
            // For a reverse axis the document-order wrapper goes around all predicates, so they
            // see the nodes in the axis's own order and only the final node-set is reordered.
            if (axis instanceof ReverseAxisExpr) {
                expr = ((ReverseAxisExpr) axis).makeDocumentOrderExpr(expr);
            }
            return expr;
        }
    }

    private ConvertibleNodeSetExpr parseStep() throws ParseException
    {
        return parseStepSpec().toExpr();
    }

    /**
     * Parses a step ('.', '..' or axis, node test and predicates).
     */
    private Step parseStepSpec() throws ParseException
    {
        // '.' and '..' return before the predicate loop, so in "..[1]" the '[' is left unread and
        // the parse fails on it.
        if (token == DOT) {
            next();
            return new Step("self", NodeTest.ANY_NODE);
        }
        if (token == DOTDOT) {
            next();
            return new Step("parent", NodeTest.ANY_NODE);
        }

        // The axis defaults to child, and '@' selects attribute. An explicit axis name is
        // validated here: "sibling::x" raises "unknown axis 'sibling'".
        String axisName = "child";
        if (token == AT) {
            axisName = "attribute";
            next();
        } else if (token == AXIS_NAME) {
            axisName = tokenValue;
            if (AxisExpr.forName(axisName) == null) {
                throw new ParseException("unknown axis '" + axisName + "'");
            }
            next();
        }

        Step step = new Step(axisName, parseNodeTest(axisName));
        // Each predicate is a full expression closed by ']'; any number of predicates may follow
        // one node test.
        while (token == LSQB) {
            next();
            step.predicates.add(parseExpr());
            expect(RSQB);
        }
        return step;
    }

    private NodeTest parseNodeTest(String axisName) throws ParseException
    {
        // The principal node type is ATTRIBUTE on the attribute axis and ELEMENT on every other
        // axis; '*', "p:*" and plain names match only nodes of that type.
        boolean attribute = axisName.equals("attribute");
        XNode.Type principalType = 
            attribute ? XNode.Type.ATTRIBUTE : XNode.Type.ELEMENT;

        switch (token) {
        case STAR:
            next();
            return NodeTest.anyName(principalType);

        case NAME_TEST:
            {
                String name = tokenValue;
                next();

                if (name.endsWith(":*")) {
                    String prefix = name.substring(0, name.length() - 2);
                    // The prefix is the token minus its trailing ":*", resolved through
                    // resolvePrefix.
                    Namespace ns = resolvePrefix(prefix);
                    if (ns == null) {
                        // With acceptUnknownPrefix the step is still built but matches no node,
                        // instead of failing the parse.
                        if (!acceptUnknownPrefix) {
                            throw new ParseException("undeclared prefix '" + 
                                                     prefix + "'");
                        }
                        // Nothing can be in an unknown namespace.
                        return new NodeTest() {
                            boolean matches(XNode node)
                            {
                                return false;
                            }
                        };
                    }
                    return NodeTest.anyLocalPart(principalType, ns);
                }

                // Element names take the default namespace only when allowDefaultNS is set;
                // attribute names are never given it.
                return NodeTest.name(principalType, 
                                     parseName(name, !attribute && allowDefaultNS));
            }

        case NODE_TYPE:
            {
                String type = tokenValue;
                next();
                // The lexer yields NODE_TYPE only when '(' follows the name, so expect(LPAR)
                // always consumes that parenthesis.
                expect(LPAR);

                NodeTest test;
                if (type.equals("processing-instruction")) {
                    // Only processing-instruction takes an argument, and only a string literal, as
                    // in processing-instruction('xml-stylesheet'); text(), comment() and node()
                    // accept nothing before ')'.
                    if (token == LITERAL) {
                        test = NodeTest.processingInstruction(tokenValue);
                        next();
                    } else {
                        test = NodeTest.ofType(
                            XNode.Type.PROCESSING_INSTRUCTION);
                    }
                } else if (type.equals("text")) {
                    test = NodeTest.ofType(XNode.Type.TEXT);
                } else if (type.equals("comment")) {
                    test = NodeTest.ofType(XNode.Type.COMMENT);
                } else {
                    // The remaining case is node(), which matches every node.
                    test = NodeTest.ANY_NODE;
                }

                expect(RPAR);
                return test;
            }

        default:
            throw unexpected();
        }
    }

    private Namespace resolvePrefix(String prefix)
    {
        // The prefix xml is bound to Namespace.XML whatever the prefix map holds, and even without
        // one.
        if (prefix.equals("xml")) {
            return Namespace.XML;
        }
        // Without a prefix map every other prefix is unknown.
        return (prefixes == null) ? null : prefixes.prefixToNamespace(prefix);
    }

    /**
     * Parses a QName used as an element name, an attribute name, a variable
     * name or a key name.
     */
    private Name parseName(String qname, boolean useDefaultNamespace)
        throws ParseException
    {
        Name name = Name.parse(qname, !useDefaultNamespace, prefixes);
        // Fallback with acceptUnknownPrefix: when Name.parse fails and the text is an XML Name,
        // the whole text, colon included, becomes the name, as for "u:x" with u undeclared.
        if (name == null && acceptUnknownPrefix && XMLText.isName(qname)) {
            name = Name.get(qname);
        }
        if (name == null) {
            throw new ParseException("'" + qname + "', malformed name or" +
                                     " undeclared prefix");
        }
        return name;
    }

    private ConvertibleExpr parseFilterExpr() throws ParseException
    {
        ConvertibleExpr expr = parsePrimaryExpr();
        // Without a predicate the primary keeps its type, so "'a'" remains a string and "1" a
        // number.
        if (token != LSQB) {
            return expr;
        }

        // Predicates need a node-set, so the primary is converted first; "$v[1]" filters the nodes
        // of $v.
        ConvertibleNodeSetExpr nodes = expr.makeNodeSetExpr();
        while (token == LSQB) {
            next();
            // Each predicate filters the result of the one before it.
            nodes = new PredicateExpr(nodes, parseExpr());
            expect(RSQB);
        }
        return nodes;
    }

    private ConvertibleExpr parsePrimaryExpr() throws ParseException
    {
        switch (token) {
        case VARIABLE:
            {
                // The variable name is resolved to a Name at parse time, with the
                // default-namespace option off.
                Name name = parseName(tokenValue, false);
                next();
                return new VariableRefExpr(name);
            }
        case LPAR:
            {
                next();
                // The parentheses add no node of their own: the inner expression is returned as
                // is, keeping its type.
                ConvertibleExpr expr = parseExpr();
                expect(RPAR);
                return expr;
            }
        case LITERAL:
            {
                String value = tokenValue;
                next();
                return new StringConstantExpr(value);
            }
        case NUMBER:
            {
                // scanNumber guarantees at least one digit with at most one '.', so parseDouble
                // accepts the text; ".5" gives 0.5.
                double value = Double.parseDouble(tokenValue);
                next();
                return new NumberConstantExpr(value);
            }
        case FUNCTION_NAME:
            return parseFunctionCall();
        default:
            throw unexpected();
        }
    }

    private ConvertibleExpr parseFunctionCall() throws ParseException
    {
        // Name and start position are saved before next moves past them; the position goes into
        // the wrapped error message.
        String qname = tokenValue;
        int start = tokenStart;
        next();
        expect(LPAR);

        ArrayList<ConvertibleExpr> list = new ArrayList<ConvertibleExpr>();
        // "f()" yields an empty argument list; otherwise arguments are full expressions separated
        // by commas, and "f(a,)" fails when parseExpr meets ')'.
        if (token != RPAR) {
            for (;;) {
                list.add(parseExpr());
                if (token != COMMA) {
                    break;
                }
                next();
            }
        }
        expect(RPAR);

        // Only ParseExceptions from resolving the function are rewrapped with its name and
        // position, e.g. "function foo() at position 0: unknown function"; errors inside the
        // arguments propagate unchanged because they arise before the try.
        ConvertibleExpr[] args = list.toArray(new ConvertibleExpr[list.size()]);
        try {
            return makeFunctionCall(qname, args);
        } catch (ParseException e) {
            throw new ParseException("function " + qname + "() at position " +
                                     start + ": " + e.getMessage());
        }
    }

    private ConvertibleExpr makeFunctionCall(String qname, 
                                             ConvertibleExpr[] args)
        throws ParseException
    {
        Name name;
        // Resolution order, the same as in isFunctionAvailable: unprefixed built-ins first, then a
        // SimpleFunctionTable for the name's namespace (Namespace.NONE for an unprefixed name),
        // then a java: namespace.
        if (qname.indexOf(':') < 0) {
            Function function = functions.get(qname);
            if (function != null) {
                // A built-in function builds its own call expression and receives the prefix map
                // and the acceptUnknownPrefix flag along with the arguments.
                return function.makeCallExpr(args, prefixes, 
                                             acceptUnknownPrefix);
            }
            name = Name.get(Namespace.NONE, qname);
        } else {
            // An unresolvable prefix always fails here; acceptUnknownPrefix does not apply to
            // function names.
            name = Name.parse(qname, true, prefixes);
            if (name == null) {
                throw new ParseException("undeclared prefix");
            }
        }

        SimpleFunctionTable table = getSimpleFunctionTable(name.namespace);
        if (table != null) {
            SimpleFunction function = 
                table.getSimpleFunction(name.localPart);
            if (function != null) {
                // Simple functions receive every argument as a variant, whatever its parsed type.
                VariantExpr[] variantArgs = new VariantExpr[args.length];
                for (int i = 0; i < args.length; ++i) {
                    variantArgs[i] = args[i].makeVariantExpr();
                }
                return new SimpleFunctionCallExpr(function.getObject(),
                                                  function.getMethod(),
                                                  variantArgs);
            }
        }

        // Nothing here checks the Java class: the call is built for any java: namespace, whereas
        // isFunctionAvailable loads the class.
        if (name.namespace.uri.startsWith("java:")) {
            return new ExtensionFunctionCallExpr(name, args);
        }

        throw new ParseException("unknown function");
    }

    /**
     * Calls a Java method (see {@link ExtensionFunctions}): the arguments
     * are converted to Java objects and the result is wrapped in a Variant.
     */
    private static final class ExtensionFunctionCallExpr 
        extends ConvertibleVariantExpr
    {
        private final Name name;
        private final VariantExpr[] args;

        ExtensionFunctionCallExpr(Name name, ConvertibleExpr[] args)
        {
            this.name = name;
            // Arguments are converted to variant expressions once, at construction.
            this.args = new VariantExpr[args.length];
            for (int i = 0; i < args.length; ++i) {
                this.args[i] = args[i].makeVariantExpr();
            }
        }

        public Variant eval(XNode context, ExprContext exprContext)
            throws EvalException
        {
            // Arguments are evaluated left to right and each is converted to a Java object before
            // ExtensionFunctions.call runs; its result is wrapped by VariantBase.create.
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; ++i) {
                values[i] = args[i].eval(context, exprContext).convertToObject();
            }
            return VariantBase.create(ExtensionFunctions.call(name, values));
        }
    }

    // -----------------------------------------------------------------------
    // Patterns
    // -----------------------------------------------------------------------

    private PathPattern parsePattern() throws ParseException
    {
        // Alternatives are separated by '|', and the whole source must be used, so "a | b]" fails
        // on the ']'.
        next();
        ArrayList<PathPattern.Alternative> alternatives = 
            new ArrayList<PathPattern.Alternative>();
        for (;;) {
            alternatives.add(parseLocationPathPattern());
            if (token != VBAR) {
                break;
            }
            next();
        }
        if (token != EOF) {
            throw unexpected();
        }
        return new PathPattern(alternatives.toArray(
                                   new PathPattern.Alternative[alternatives.size()]));
    }

    private PathPattern.Alternative parseLocationPathPattern()
        throws ParseException
    {
        // Anchors: '/' sets ROOT, and a pattern of just "/" has no steps; '//' sets no anchor, so
        // "//x" and "x" build the same alternative; an id() or key() call becomes a node-set
        // anchor.
        PathPattern.Alternative alternative = new PathPattern.Alternative();

        if (token == SLASH) {
            next();
            alternative.anchor = PathPattern.ROOT;
            if (!isStepStart()) {
                return alternative;
            }
        } else if (token == SLASHSLASH) {
            next();
        } else if (token == FUNCTION_NAME && 
                   (tokenValue.equals("id") || tokenValue.equals("key"))) {
            // Only id and key calls may start a pattern; any other function name reaches
            // parseStepSpec and is reported as unexpected there.
            ConvertibleExpr call = parseFunctionCall();
            alternative.anchor = call.makeNodeSetExpr();
            if (token == SLASH) {
                next();
            } else if (token == SLASHSLASH) {
                next();
                // anchorIsAncestor records that '//' rather than '/' separates the call from the
                // first step; a call followed by neither is the whole alternative.
                alternative.anchorIsAncestor = true;
            } else {
                return alternative;
            }
        }

        for (;;) {
            Step step = parseStepSpec();
            // Only the child and attribute axes, '@' included, are allowed; '.' and '..' give self
            // and parent and are rejected here as well.
            if (!step.axisName.equals("child") && 
                !step.axisName.equals("attribute")) {
                throw new ParseException("axis '" + step.axisName + 
                                         "' not allowed in a pattern");
            }
            // Predicates are passed as an array in source order, and the attribute flag comes from
            // the axis.
            alternative.addStep(step.axis.isAttributeAxis(), step.test, 
                                step.predicates.toArray(
                                    new ConvertibleExpr[step.predicates.size()]));

            // Separators are recorded between steps, false for '/' and true for '//'; any other
            // token ends the alternative and is left to parsePattern.
            if (token == SLASH) {
                next();
                alternative.addSeparator(false);
            } else if (token == SLASHSLASH) {
                next();
                alternative.addSeparator(true);
            } else {
                return alternative;
            }
        }
    }
}
