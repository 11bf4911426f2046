/*
 * Splits a range of CSS source characters into tokens, one token per getNextToken() call. Each
 * call records where the lexeme starts in lexemePos and advances pos past it. As a result,
 * getLexeme(), getLexemeStart() and getLexemeEnd() describe the token just returned and only until
 * the next call. Multi-character tokens come back as the negative constants below, while any other
 * single character comes back as its own char code. The private skip helpers either consume a
 * whole construct or restore pos, which lets getNextToken fall back to a single-character token.
 * Line and column are derived lazily from pos by locate(), and skipBlock() lets a parser jump over
 * a brace block right after '{'.
 */
package com.obdelio.xmledit.cssparser;

import com.obdelio.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Lexical scanner for CSS.
 */
public class Scanner
{
    // Token constants:
    //
    public static final int EOF = -1;
    /**
     * Token codes are negative so they never collide with the non-negative char codes returned for
     * single characters; each code's negation is its index in tokenNames, so a new code needs a
     * matching entry there.
     */
    public static final int S = -2;
    public static final int CDO = -3;
    public static final int CDC = -4;
    public static final int INCLUDES = -5;
    public static final int DASHMATCH = -6;
    /**
     * The lexeme includes both quote characters and any escapes, exactly as written.
     */
    public static final int STRING = -7;
    public static final int IDENT = -8;
    /**
     * The lexeme includes the leading '#', and the name may start with a digit or '-', so "#123"
     * is a HASH.
     */
    public static final int HASH = -9;
    public static final int IMPORT_SYM = -10;
    public static final int PAGE_SYM = -11;
    public static final int MEDIA_SYM = -12;
    public static final int FONT_FACE_SYM = -13;
    public static final int CHARSET_SYM = -14;
    /**
     * Any '@' followed by an identifier that is not one of the listed at-rules; the lexeme keeps
     * the '@'.
     */
    public static final int ATKEYWORD = -15;
    /**
     * '!' and "important" may be separated by whitespace, which stays in the lexeme.
     */
    public static final int IMPORTANT_SYM = -16;
    public static final int EMS = -17;
    public static final int EXS = -18;
    public static final int LENGTH = -19;
    public static final int ANGLE = -20;
    public static final int TIME = -21;
    public static final int FREQ = -22;
    /**
     * A number followed by an identifier that is not one of the units recognised by getNextToken,
     * e.g. "3foo".
     */
    public static final int DIMEN = -23;
    public static final int PERCENTAGE = -24;
    public static final int NUMBER = -25;
    /**
     * The lexeme spans from "url(" through the closing ')'.
     */
    public static final int URI = -26;
    /**
     * "not(" in any case, which follows the ':' of a negation pseudo-class. Any other name
     * followed by '(' is a FUNCTION.
     */
    public static final int NOT = -27;
    /**
     * The lexeme ends with the '(' so the parser next sees the first argument.
     */
    public static final int FUNCTION = -28;
    /**
     * The lexeme includes the "u+" prefix, e.g. "U+0025-00FF" or "u+4??".
     */
    public static final int UNICODERANGE = -29;
    public static final int NAMESPACE_SYM = -30;
    public static final int SCRIPT_SYM = -31;
    /**
     * The lexeme holds prefix, '|' and local name together; the prefix may be empty or '*' and the
     * local name may be '*', as in "|a", "*|*" or "svg|rect".
     */
    public static final int QNAME = -32;
    /**
     * The '^=', '$=' and '*=' attribute-selector operators.
     */
    public static final int STARTS_WITH = -33;
    public static final int ENDS_WITH = -34;
    public static final int CONTAINS = -35;

    /**
     * Indexed by the negated token code, so the order must mirror the constants; slot 0 is never
     * read because tokenName rejects index 0.
     */
    private static final String[] tokenNames =
    {
        /* 0 */
        null,
        /* -1 */
        "end of data",
        /* -2 */    
        "space",
        /* -3 */
        "'<!--'",
        /* -4 */
        "'-->'",
        /* -5 */
        "'~='",
        /* -6 */
        "'|='",
        /* -7 */
        "string",
        /* -8 */
        "identifier",
        /* -9 */
        "'#'identifier",
        /* -10 */
        "'@import'",
        /* -11 */
        "'@page'",
        /* -12 */
        "'@media'",
        /* -13 */
        "'@font-face'",
        /* -14 */
        "'@charset'",
        /* -15 */
        "'@'identifier",
        /* -16 */
        "'!important'",
        /* -17 */
        "em",
        /* -18 */
        "ex",
        /* -19 */
        "length",
        /* -20 */
        "angle",
        /* -21 */
        "time",
        /* -22 */
        "frequency",
        /* -23 */
        "dimension",
        /* -24 */
        "percentage",
        /* -25 */
        "number",
        /* -26 */
        "URL",
        /* -27 */
        "'not('",
        /* -28 */
        "function",
        /* -29 */
        "Unicode range",
        /* -30 */
        "'@namespace'",
        /* -31 */
        "'@script'",
        /* -32 */
        "qualified name",
        /* -33 */
        "^=",
        /* -34 */
        "$=",
        /* -35 */
        "*="
    };

    // Characters being parsed: [firstPos; endPos[
    private char[] source = null;
    /**
     * Half-open range: firstPos is the first character scanned and endPos the one after the last,
     * so every read checks against endPos rather than the array length.
     */
    private int firstPos;
    private int endPos;

    // Current character.
    private int pos;
    // First character of current lexeme.
    private int lexemePos = -1;

    // For locate().
    private int cachedPos;
    /**
     * 0-based line and column of cachedPos, recomputed by locate() only when pos has moved since.
     */
    private int lineNum;
    private int charNum;

    /**
     * Creates a Scanner ready to parse <code>s</code>.
     *
     * @param s the string which must be parsed.
     */
    public Scanner(String s)
    {
        // The whole string is scanned, from a char array made from it.
        this();
        setSourceChars(s.toCharArray(), 0, s.length());
    }

    /**
     * Creates a Scanner ready to parse <code>s[first; first+count[</code>.
     *
     * @param s the source characters which must be parsed.
     * @param first the source characters starting offset.
     * @param count the number of characters to be parsed.
     */
    public Scanner(char[] s, int first, int count)
    {
        this();
        setSourceChars(s, first, count);
    }

    /**
     * Creates an unitialized scanner.
     * Call <code>setSourceChars()</code> in order to be able to use it.
     */
    public Scanner()
    {
        // With pos and endPos both -1, getNextToken sees pos >= endPos and returns EOF without
        // touching the null source.
        pos = -1;
        endPos = -1;
        firstPos = -1;
        charNum = -1;
        lineNum = -1;
        cachedPos = -1;
    }

    /**
     * Defines the characters being parsed by this scanner.
     */
    public void setSourceChars(char[] s, int first, int count)
    {
        // Resetting pos, lexemePos and the location cache lets one instance be reused for new
        // text; cachedPos = -1 forces the next line or column query to run locate().
        source = s;
        firstPos = first;
        endPos = first + count;
        lexemePos = pos = firstPos;
        charNum = -1;
        lineNum = -1;
        cachedPos = -1;
    }

    /**
     * Returns the characters being parsed by this scanner.
     */
    public char[] getSourceChars()
    {
        // Returns the array the scanner reads, not a copy; offsets from getLexemeStart() index
        // into it.
        return source;
    }

    /**
     * Returns the starting offset of the source characters.
     */
    public int getSourceCharOffset()
    {
        return firstPos;
    }

    /**
     * Returns the number of source characters.
     */
    public int getSourceCharCount()
    {
        return endPos - firstPos;
    }

    /**
     * Gets the type of the next token.
     *
     * @return a Scanner constants or an unicode character.
     */
    public int getNextToken()
    {
        // Once the range is exhausted, every further call returns EOF and leaves lexemePos as it
        // was.
        if (pos >= endPos) {
            return EOF;
        }

        char ch = source[pos];

        switch (ch) {
        case '\t':
        // A run of these characters in any mix becomes one S token, because skipSpace consumes
        // them all.
        case '\n': // Here \r\n is not "\r","\n".
        case '\f':
        case '\r':
        case ' ':
            lexemePos = pos;
            skipSpace();
            return S;

        case '!':
            lexemePos = pos;
            if (skipImportant()) {
                return IMPORTANT_SYM;
            } else {
                // A lone '!' not followed by "important".
                ++pos;
                return ch;
            }

        case '"':
        case '\'':
            lexemePos = pos;
            // An unterminated string, or one holding a raw line break, makes skipString restore
            // pos, so only the quote is returned and the rest is rescanned as ordinary tokens.
            if (skipString(ch)) {
                return STRING;
            } else {
                ++pos;
                return ch;
            }

        case '.':
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            lexemePos = pos;
            // A '.' starts a number only when a digit follows; otherwise it is returned alone, as
            // for a class selector. Units are matched case-insensitively against the characters
            // right after the digits, so "12PX" gives LENGTH with lexeme "12PX" and "1.5em" gives
            // EMS.
            if (ch != '.' ||
                (pos+1 < endPos && Character.isDigit(source[pos+1]))) {

                skipNumber();

                if (match("em")) {
                    pos += 2;
                    return EMS;
                } else if (match("ex")) {
                    pos += 2;
                    return EXS;
                } else if (match("cm")
                           || match("mm")
                           || match("in")
                           || match("pt")
                           || match("pc")
                           || match("px")) {
                    pos += 2;
                    return LENGTH;
                } else if (match("deg")
                           || match("rad")) {
                    pos += 3;
                    return ANGLE;
                } else if (match("grad")) {
                    pos += 4;
                    return ANGLE;
                } else if (match("ms")) {
                    pos += 2;
                    return TIME;
                } else if (match("s")) {
                    ++pos;
                    return TIME;
                } else if (match("hz")) {
                    pos += 2;
                    return FREQ;
                } else if (match("khz")) {
                    pos += 3;
                    return FREQ;
                } else if (match("%")) {
                    ++pos;
                    return PERCENTAGE;
                } else if (matchIdentStart()) {
                    skipName();
                    return DIMEN;
                } else {
                    return NUMBER;
                }
            } else {
                // A '.' not followed by a digit.
                ++pos;
                return ch;
            }

        case '/':
            // Comments are skipped.
            if (match("/*") && skipComment()) {
                return getNextToken();
            } else {
                lexemePos = pos;
                ++pos;
                return ch;
            }

        case '<':
            lexemePos = pos;
            if (match("<!--")) {
                pos += 4;
                return CDO;
            } else {
                ++pos;
                return ch;
            }

        case '-':
            lexemePos = pos;
            // Identifiers here cannot start with '-', so a '-' that does not begin "-->" is
            // returned on its own, e.g. before a negative number such as "-5".
            if (match("-->")) {
                pos += 3;
                return CDC;
            } else {
                ++pos;
                return ch;
            }

        case '~':
            lexemePos = pos;
            if (match("~=")) {
                pos += 2;
                return INCLUDES;
            } else {
                ++pos;
                return ch;
            }

        // After '|' comes '=' for DASHMATCH, or '*' or an identifier for a QNAME with an empty
        // prefix ("|a"); otherwise the '|' is returned alone with pos already past it.
        case '|':
            lexemePos = pos;
            ++pos;
            if (pos < endPos) {
                if (source[pos] == '=') {
                    ++pos;
                    return DASHMATCH;
                } else if (source[pos] == '*') {
                    ++pos;
                    return QNAME;
                } else if (matchIdentStart()) {
                    skipName();
                    return QNAME;
                } else {
                    return ch;
                }
            } else {
                return ch;
            }

        case '^':
            lexemePos = pos;
            if (match("^=")) {
                pos += 2;
                return STARTS_WITH;
            } else {
                ++pos;
                return ch;
            }

        case '$':
            lexemePos = pos;
            if (match("$=")) {
                pos += 2;
                return ENDS_WITH;
            } else {
                ++pos;
                return ch;
            }

        // A '*' followed by '|' and then '*' or an identifier forms a QNAME such as "*|p". If
        // nothing valid follows the '|', pos steps back onto it, so '*' is returned alone and the
        // '|' is scanned next.
        case '*':
            lexemePos = pos;
            if (match("*=")) {
                pos += 2;
                return CONTAINS;
            } else {
                ++pos;
                if (pos < endPos && source[pos] == '|') {
                    ++pos;

                    if (pos < endPos && source[pos] == '*') {
                        ++pos;
                        return QNAME;
                    } else if (matchIdentStart()) {
                        skipName();
                        return QNAME;
                    } else {
                        --pos;
                        return ch;
                    }
                } else {
                    return ch;
                }
            }

        case '#':
            lexemePos = pos;
            ++pos;
            // matchNameStart accepts digits and '-', so "#fff" and "#0a0" become HASH tokens; a
            // bare '#' is returned as a character.
            if (matchNameStart()) {
                skipName();
                return HASH;
            } else {
                return ch;
            }

        case '@':
            // At-rule names are compared case-insensitively against the characters that spell each
            // keyword, so "@IMPORT" gives IMPORT_SYM.
            if (match("@import")) {
                lexemePos = pos;
                pos += 7;
                return IMPORT_SYM;
            } else if (match("@page")) {
                lexemePos = pos;
                pos += 5;
                return PAGE_SYM;
            } else if (match("@media")) {
                lexemePos = pos;
                pos += 6;
                return MEDIA_SYM;
            } else if (match("@font-face")) {
                lexemePos = pos;
                pos += 10;
                return FONT_FACE_SYM;
            } else if (match("@charset")) {
                lexemePos = pos;
                pos += 8;
                return CHARSET_SYM;
            } else if (match("@namespace")) {
                lexemePos = pos;
                pos += 10;
                return NAMESPACE_SYM;
            } else if (match("@script")) {
                lexemePos = pos;
                pos += 7;
                return SCRIPT_SYM;
            } else {
                // Any other "@name" becomes ATKEYWORD; an '@' with no identifier after it is
                // returned as a character.
                lexemePos = pos;
                ++pos;
                if (matchIdentStart()) {
                    skipName();
                    return ATKEYWORD;
                } else {
                    return ch;
                }
            }

        case 'U':
        case 'u':
            lexemePos = pos;
            // If "url(" or "u+" cannot be scanned as a complete URI or range, control leaves the
            // switch and the text is tokenized as an identifier, so a malformed "url(" yields a
            // FUNCTION token "url(".
            if (match("url(")) {
                if (skipURI()) {
                    return URI;
                }
            } else if (match("u+")) {
                if (skipUnicodeRange()) {
                    return UNICODERANGE;
                }
            } 
            // Else: fall through.
            break;
        }

        // Reached for letters, escapes and the 'u' fallbacks; lexemePos is set here because the
        // switch sets it only for the 'u' cases among letters.
        lexemePos = pos;

        if (matchIdentStart()) {
            skipName();

            if (pos < endPos) {
                // The '(' is consumed, so the lexeme of a FUNCTION or NOT includes it. NOT needs
                // exactly the three raw characters "not" in any case, so "NOT(" is NOT but "nota("
                // is FUNCTION.
                if (source[pos] == '(') {
                    boolean not = (pos - lexemePos == 3 &&
                                   "not".equalsIgnoreCase(
                                       new String(source, lexemePos, 3)));
                    ++pos;
                    return not ? NOT : FUNCTION;
                } else if (source[pos] == '|') {
                    ++pos;

                    if (pos < endPos && source[pos] == '*') {
                        ++pos;
                        return QNAME;
                    } else if (matchIdentStart()) {
                        skipName();
                        return QNAME;
                    } else {
                        --pos;
                        return IDENT;
                    }
                } else {
                    return IDENT;
                }
            } else {
                return IDENT;
            }
        } else {
            // Any character that starts none of the tokens above, such as '{', ':' or ',', is
            // returned as its own char code.
            ++pos;
            return ch;
        }
    }

    /**
     * Tests whether current source character matches the
     * specified string (case-insensitive).
     *
     * @param seq string
     * @return <code>true</code> if current source character matches the
     * specified string.
     */
    private boolean match(String seq)
    {
        // Compares the lowercased source characters with seq without moving pos, so every seq
        // passed in must be lowercase; text that ends at endPos before seq does never matches.
        int n = seq.length();
        int p = pos;
        for (int i = 0; i < n; ++i) {
            if (p >= endPos) {
                return false;
            }

            char ch = Character.toLowerCase(source[p++]);
            if (ch != seq.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when pos starts a name as used after '#': a letter, digit, '-', '_', a non-ASCII
     * character, or a backslash followed by a hex digit, printable ASCII or non-ASCII character.
     */
    private boolean matchNameStart()
    {
        if (pos >= endPos) {
            return false;
        }

        char ch = source[pos];

        if ((ch >= 'a' && ch <= 'z') ||
            (ch >= 'A' && ch <= 'Z') ||
            (ch >= '0' && ch <= '9') ||
            (ch == '-') ||
            (ch == '_') ||
            (ch >= '\u0080')) {

            return true;

        } else if (ch == '\\' && pos+1 < endPos) {
            ch = source[pos+1];

            return (ParseUtil.isHexDigit(ch) ||
                    (ch >= '\u0020' && ch <= '\u007E') ||
                    (ch >= '\u0080'));
        } else {
            return false;
        }
    }

    /**
     * The same test as matchNameStart, except that digits and '-' cannot start an identifier, so
     * "12px" is a number and "-x" begins with a '-' token.
     */
    private boolean matchIdentStart()
    {
        if (pos >= endPos) {
            return false;
        }

        char ch = source[pos];

        if ((ch >= 'a' && ch <= 'z') ||
            (ch >= 'A' && ch <= 'Z') ||
            (ch == '_') ||
            (ch >= '\u0080')) {

            return true;

        } else if (ch == '\\' && pos+1 < endPos) {
            ch = source[pos+1];

            return (ParseUtil.isHexDigit(ch) ||
                    (ch >= '\u0020' && ch <= '\u007E') ||
                    (ch >= '\u0080'));
        } else {
            return false;
        }
    }

    /**
     * Leaves pos on the first non-whitespace character or at endPos.
     */
    private void skipSpace()
    {
        while (pos < endPos) {
            switch (source[pos]) {
            case '\t':
            case '\n': // Here \r\n is not "\r","\n".
            case '\f':
            case '\r':
            case ' ':
                ++pos;
                break;

            default:
                return;
            }
        }
    }

    /**
     * @return <code>true</code> if successful.
     */
    private boolean skipComment()
    {
        int p = pos;
        pos += 2;

        while (pos < endPos) {
            char ch = source[pos];

            switch (ch) {
            case '*':
                if (pos+1 < endPos && source[pos+1] == '/') {
                    pos += 2;
                    return true;
                }
                // Fall through.

            default:
                ++pos;
                break;
            }
        }

        // EOF reached.
        pos = p;
        return false;
    }

    /**
     * @return <code>true</code> if successful.
     */
    private boolean skipString(char q)
    {
        // Called with pos on the opening quote q, and the other quote may appear raw. A backslash
        // before a quote, another backslash or a line break consumes both characters, and \r\n
        // after a backslash counts as one continuation. Any other escaped character is left for
        // the loop to check as an ordinary character. A raw line break or control character, or
        // reaching endPos, restores pos to the quote and returns false.
        int start = pos;
        ++pos;

        // Other quote.
        char oq = (q == '"') ? '\'' : '"';

        while (pos < endPos) {
            char ch = source[pos];

            if (ch == q) { 
                ++pos;
                return true;
            } else if (ch == '\\') {
                ++pos;
                if (pos < endPos) {
                    ch = source[pos];

                    switch (ch) {
                    case '"':
                    case '\'':
                        if (ch == q || ch == oq) {
                            ++pos;
                            break;
                        } else {
                            // Fall through.
                        }

                    default:
                        // The escaped character is checked by the main loop.
                        break;

                    case '\\':
                        ++pos;
                        break;

                    case '\n':
                    case '\f':
                    case '\r':
                        ++pos;
                        // Here \r\n is "\r","\n".
                        if (ch == '\r' && pos < endPos &&
                            source[pos] == '\n') {
                            ++pos;
                        }
                        break;
                    }
                }
            } else if ((ch >= '(' && ch <= '~') || ch == oq ||
                       ch == ' ' || ch == '\t' || ch == '!' || ch == '#' ||
                       ch == '$' || ch == '%' || ch == '&' ||
                       ch >= '\u0080') {
                ++pos;
            } else {
                pos = start;
                return false;
            }
        }

        // EOF reached.
        pos = start;
        return false;
    }

    /**
     * Consumes name characters and escapes; a backslash that skipEscape rejects ends the name with
     * pos left on the backslash.
     */
    private void skipName()
    {
        while (pos < endPos) {
            char ch = source[pos];

            if ((ch >= 'a' && ch <= 'z') ||
                (ch >= 'A' && ch <= 'Z') ||
                (ch >= '0' && ch <= '9') ||
                (ch == '-') ||
                (ch == '_') ||
                (ch >= '\u0080')) {

                ++pos;

            } else if (ch == '\\') {
                if (skipEscape()) {
                    // OK. Continue.
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * @return <code>true</code> if successful.
     */
    private boolean skipEscape()
    {
        // Called with pos on the backslash. A hex escape takes one to six hex digits and then one
        // character that ParseUtil.isSpace accepts, so "\41 b" consumes "\41 " and leaves "b". Any
        // other printable ASCII or non-ASCII character is escaped as itself in two characters. On
        // false, pos is unchanged.
        if (pos+1 < endPos) {
            char ch = source[pos+1];

            if (ParseUtil.isHexDigit(ch)) {
                ++pos;

                int p = pos;

                while (pos < endPos &&
                       ParseUtil.isHexDigit(source[pos])) {
                    ++pos;

                    if (pos - p == 6) {
                        break;
                    }
                }

                if (pos < endPos && ParseUtil.isSpace(source[pos])) {
                    ++pos;
                }

                return true;

            } else if ((ch >= '\u0020' && ch <= '\u007E') ||
                       (ch>= '\u0080')) {

                pos += 2;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Consumes digits with at most one '.': "1.2.3" stops before the second dot, and a trailing
     * dot as in "3." is kept. Signs are not handled here.
     */
    private void skipNumber()
    {
        boolean dot = false;

        while (pos < endPos) {
            char ch = source[pos];

            if (ch >= '0' && ch <= '9') {
                ++pos;
            } else if (ch == '.') {
                if (dot) {
                    return;
                } else {
                    dot = true;
                    ++pos;
                }
            } else {
                return;
            }
        }
    }

    /**
     * @return <code>true</code> if successful.
     */
    private boolean skipURI()
    {
        // Called with pos at "url(". Accepts optional whitespace, a quoted string or an unquoted
        // run, more optional whitespace and ')', so an empty "url()" is accepted. If the quoted
        // string fails, pos stays on the quote, the ')' test fails and the whole URI is rejected.
        // Every rejection restores pos to the 'u'.
        int start = pos;
        pos += 4;

        skipSpace();

        if (pos < endPos) {
            char q = source[pos];

            if (q == '"' || q == '\'') {
                skipString(q);
            } else {
                boolean invalid = false;

                while (pos < endPos) {
                    char ch = source[pos];

                    // Unquoted text accepts '*' through '~', a few other symbols and non-ASCII
                    // characters. Quotes, '(' and control characters make the URI invalid, while
                    // ')' or whitespace ends the run.
                    if ((ch >= '*' && ch <= '~') ||
                        ch == '!' ||
                        ch == '#' ||
                        ch == '$' ||
                        ch == '%' ||
                        ch == '&' ||
                        ch >= '\u0080') {
                        ++pos;
                    } else if (ch == ')' ||
                               ParseUtil.isSpace(ch)) {
                        break;
                    } else if (ch == '\\') {
                        if (skipEscape()) {
                            // OK. Continue.
                        } else {
                            invalid = true;
                            break;
                        }
                    } else {
                        invalid = true;
                        break;
                    }
                }

                if (invalid) {
                    pos = start;
                    return false;
                } else {
                    // OK
                }
            }
        }

        skipSpace();

        if (pos < endPos && source[pos] == ')') {
            ++pos;
            return true;
        } else {
            pos = start;
            return false;
        }
    }

    /**
     * @return <code>true</code> if successful.
     */
    private boolean skipUnicodeRange()
    {
        // Called with pos at "u+". The start is up to six hex digits or '?', and with any '?' the
        // range ends there ("u+4??"). Otherwise an optional '-' must be followed by at least one
        // hex digit ("u+0025-00ff"). "u+" alone or "u+12-" restores pos and fails.
        int start = pos;
        pos += 2;

        int n = skipHexDigits(true);

        if (n < 0) { // Contains wildcard.
            return true;
        } else if (n > 0) {
            if (pos < endPos && source[pos] == '-') {
                ++pos;

                n = skipHexDigits(false);

                if (n > 0) {
                    return true;
                }
            } else {
                return true;
            }
        }

        pos = start;
        return false;
    }

    /**
     * Consumes at most six characters and returns their count, negated when any of them was a '?'.
     * '?' is accepted only when wildcard is true, so the end of a range cannot hold wildcards.
     */
    private int skipHexDigits(boolean wildcard)
    {
        boolean wc = false;
        int n = 0;

        while (pos < endPos) {
            char ch = source[pos];

            if (ParseUtil.isHexDigit(ch) ||
                (wildcard && ch == '?')) {

                if (ch == '?') {
                    wc = true;
                }

                ++pos;
                if (++n == 6) {
                    break;
                }
            } else {
                break;
            }
        }

        return (wc) ? -n : n;
    }

    /**
     * Returns true after consuming '!', any whitespace and "important" in any case; otherwise pos
     * is restored to the '!'.
     */
    private boolean skipImportant()
    {
        int start = pos;

        if (source[pos] != '!') {
            return false;
        }

        ++pos;

        while (pos < endPos && ParseUtil.isSpace(source[pos])) {
            ++pos;
        }

        if (!match("important")) {
            pos = start;
            return false;
        }

        pos += 9;
        return true;
    }

    /**
     * Skips the contents of a block, up to its matching closing brace.
     * After this method has returned <code>true</code>, the lexeme
     * contains the characters which have been skipped.
     *
     * @return <code>true</code> if the matching brace has been found.
     */
    public boolean skipBlock()
    {
        // Only valid right after getNextToken returned '{', since the character before pos must be
        // that brace. Braces are counted wherever they appear, including inside strings and
        // comments. On success pos is left on the matching '}', so the next getNextToken returns
        // it, and the lexeme is the body between the braces; on failure nothing moves.
        if (pos <= 0 || source[pos-1] != '{') { 
            return false;
        }

        int depth = 1;

        for (int p = pos; p < endPos; ++p) {
            char ch = source[p];

            switch (ch) {
            case '{':
                ++depth;
                break;

            case '}':
                --depth;

                if (depth == 0) {
                    lexemePos = pos;
                    pos = p;
                    return true;
                } else {
                    // Continue.
                }
                break;

            default:
                // Continue.
                break;
            }
        }

        return false;
    }

    /**
     * Returns the characters which have just been scanned as a String.
     */
    public String getLexeme()
    {
        // Uses lexemePos and pos as left by the last getNextToken or skipBlock call.
        return new String(source, lexemePos, pos-lexemePos);
    }

    /**
     * Returns the index in the source characters of the first character
     * of the lexeme which has just been scanned.
     */
    public int getLexemeStart()
    {
        return lexemePos;
    }

    /**
     * Returns the index in the source characters following the last
     * character of the lexeme which has just been scanned.
     */
    public int getLexemeEnd()
    {
        return pos;
    }

    /**
     * Returns the line number (1-based) of the current scanning position.
     */
    public int getLineNumber()
    {
        // locate() rescans from firstPos whenever pos has moved. The position reported is
        // therefore the end of the last lexeme, not its start.
        if (cachedPos != pos) {
            locate(pos);
        }

        return lineNum + 1;
    }

    /**
     * Returns the column number (1-based) of the current scanning position.
     */
    public int getColumnNumber()
    {
        if (cachedPos != pos) {
            locate(pos);
        }

        return charNum + 1;
    }

    private void locate(int p)
    {
        // The clamp keeps the loop inside the scanned range.
        if (p > endPos) {
            p = endPos;
        }

        charNum = 0;
        lineNum = 0;

        int i = firstPos;
        while (i < p) {
            switch (source[i]) {
            case '\n':
            case '\f':
                break;

            case '\r':
                // Here \r\n is not "\r","\n".
                if (i+1 < endPos && source[i+1] == '\n') {
                    ++i;
                }

                break;

            default:
                ++charNum;
                ++i;
                continue;
            }

            ++lineNum;
            charNum = 0;
            ++i;
        }

        cachedPos = p;
    }

    // Utilities
    //

    /**
     * Returns a user-friendly string containing a scanner token's name.
     *
     * @param token a constant returned by <code>getNextToken()</code>.
     * @return a string containing a user-friendly token name.
     */
    public static String tokenName(int token)
    {
        // Non-negative codes below 0xFFFF are characters and are shown quoted, so 123 gives "'{'".
        // Negative codes index tokenNames after negation, so IDENT (-8) gives "identifier". Codes
        // outside the table give "(unknown n)" with the original value.
        if (token >= 0 && token < (int) '\uFFFF') {
            return "'" + (char) token + "'";
        }

        token = -token;

        if (token < 1 || token >= tokenNames.length) {
            return "(unknown " + -token + ")";
        } else {
            return tokenNames[token];
        }
    }

    /**
     * Command-line tool that reads the first file and scans it to EOF. For each token it writes
     * one line to the second file: the token name, the line:column at the lexeme's end and the
     * lexeme text.
     */
    public static void main(String[] args)
        throws Exception
    {
        if (args.length != 2) {
            System.err.println("usage: java com.obdelio.xmledit.cssparser.Scanner "+
                "in_file "+
                "out_file");
            // Exits with status 1 unless given exactly two paths.
            System.exit(1);
        }

        String source = FileUtil.loadString(new File(args[0]), null);
        Scanner scanner = new Scanner(source);
        PrintWriter out = new PrintWriter(new FileWriter(args[1]));
        boolean details = true;

        for (;;) {
            int token = scanner.getNextToken();
            if (token == EOF) {
                break;
            }

            out.print(tokenName(token));

            if (details) {
                out.print("\t\t"+
                          scanner.getLineNumber()+":"+
                          scanner.getColumnNumber()+"\t'"+
                          scanner.getLexeme()+"'");
            }
            out.println();
        }

        out.flush();
        out.close();
    }
}
