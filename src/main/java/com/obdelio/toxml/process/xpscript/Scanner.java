/*
 * Splits the slice firstPos..endPos of a script string into integer token codes for a parser. A
 * single character comes back as its own non-negative char value, and the negative constants stand
 * for spaces, comments, keywords, strings, NCNames and whole XML templates. getNextToken moves pos
 * past one token and, for most tokens, records its start in lexemePos, so getLexeme and the
 * location getters describe the token just returned and must be read before the next scan. Each
 * skip helper returns false on unclosed input, and the caller then returns the single leading
 * character instead. scanXPathExpr lets ExprParser find where an XPath expression ends, then
 * places the scanner just after the terminating character.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.IllegalCharacterException;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.UnexpectedTokenException;
import com.obdelio.xml.xpath.VariantExpr;

final class Scanner
{
    //---------------------------------------------------------------------
    // Static members
    //---------------------------------------------------------------------

    // Various "regular" tokens

    // End of data.
    public static final int EOF = -1;
    // A contiguous sequence of space characters.
    public static final int S = -2;
    // An XPath comment "(: ... :)", possibly nested.
    public static final int COMMENT = -3;

    /**
     * Keyword codes are returned only when a whole NCName lexeme equals the keyword text; negating
     * a code gives its index in tokenNames.
     */
    public static final int ENCODING_KEYWORD = -4;
    public static final int INCLUDE_KEYWORD = -5;
    public static final int NAMESPACE_KEYWORD = -6;
    public static final int MACRO_KEYWORD = -7;
    public static final int FOR_EACH_KEYWORD = -8;
    public static final int IF_KEYWORD = -9;
    public static final int ELSEIF_KEYWORD = -10;
    public static final int ELSE_KEYWORD = -11;

    // A literal string (e.g. "This is a literal string").
    public static final int STRING = -12;
    // An NCName which is not a keyword.
    public static final int NCNAME = -13;

    // Denotes any XML template, that is everything starting with '<'.
    public static final int XML_TEMPLATE = -14;

    // Registers the script's XPath extension functions.
    static {
        // This runs once when the class is loaded, so the table is set before createExprParser can
        // build any parser.
        ExprParser.setSimpleFunctionTable(Namespace.NONE,
                                          new XPathFunctions());
    }
    /**
     * Indexed by the negated token code, e.g. EOF (-1) gives "end of data" and XML_TEMPLATE (-14)
     * gives "XML template"; index 0 is never read because tokenName treats non-negative codes as
     * characters.
     */
    private static final String[] tokenNames = {
        null,
        "end of data",
        "space",
        "comment",
        "'encoding'",
        "'include'",
        "'namespace'",
        "'macro'",
        "'for-each'",
        "'if'",
        "'elseif'",
        "'else'",
        "string",
        "NCName",
        "XML template"
    };

    //---------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------

    // -----
    // Source.

    // The source being scanned.
    public final String source;
    // source.toCharArray().
    public final char[] sourceChars;
    // Position of first character of sourceChars which is to be scanned
    // and one after last character of sourceChars which is to be scanned.
    public final int firstPos, endPos;

    // -----
    // Scanner's state.

    private int pos;
    /**
     * Start of the last token; getLexeme returns sourceChars from here up to pos.
     */
    private int lexemePos;
    /**
     * One-element out-parameter: skipStartTag sets it to true when the tag it just skipped ended
     * with "/>", and skipXMLTemplate reads it right after the call.
     */
    private boolean[] emptyTag;

    // -----
    // Location state.

    private int cachedPos;
    /**
     * lineNum and charNum describe position cachedPos only.
     */
    private int lineNum;   // 0-based.
    private int charNum;   // 0-based.

    //---------------------------------------------------------------------
    // Creation
    //---------------------------------------------------------------------

    public Scanner(String source, int firstPos, int length)
    {
        this.source = source;
        // The whole string is copied, so every index used by the scanner is an absolute position
        // in source, not an offset from firstPos.
        sourceChars = source.toCharArray();

        this.firstPos = firstPos;
        // endPos is exclusive, e.g. firstPos 10 and length 5 scan characters 10 to 14.
        this.endPos = firstPos + length;

        pos = this.firstPos;
        lexemePos = pos;
        emptyTag = new boolean[1];

        // -1 never equals a scan position, so the first location query always runs locate.
        cachedPos = lineNum = charNum = -1;
    }

    public int getSourceCharCount()
    {
        return endPos - firstPos;
    }

    // -----------------------------------------------------------------

    public int getNextToken()
    {
        // pos is not advanced here, so once the end is reached every further call returns EOF
        // again.
        if (pos >= endPos) {
            return EOF;
        }

        char c = sourceChars[pos];

        switch (c) {
        case '\"':
        case '\'':
            lexemePos = pos;
            // An unclosed string leaves pos on the quote, so the quote alone is returned as a
            // character token and scanning resumes right after it.
            if (skipString(c)) {
                return STRING;
            }
            ++pos;
            return c;

        case '(':
            // match does not move pos, and a failed skipComment restores it, so an unclosed "(:"
            // is returned as a lone '('.
            if (match("(:") && skipComment()) {
                return COMMENT;
            }
            lexemePos = pos;
            ++pos;
            return c;

        case '\t':
        case '\n':
        case '\f':
        case '\r':
        case ' ':
            lexemePos = pos;
            skipSpace();
            return S;

        case '<':
            lexemePos = pos;
            // On failure pos is back on '<' and only that character is returned.
            if (skipXMLTemplate()) {
                return XML_TEMPLATE;
            }
            ++pos;
            return c;

        default:
            lexemePos = pos;
            if (XMLText.isNCNameStartChar(c)) {
                // skipNCName reports a name that runs up to endPos by restoring pos to the name's
                // start, so the end has to be set here.
                if (!skipNCName()) {
                    // The name runs up to endPos.
                    pos = endPos;
                }

                // Did we get a keyword?

                if (lexemeEquals("for-each")) {
                    // The whole lexeme is compared, so "iffy" or "elsewhere" is returned as
                    // NCNAME, not as a keyword.
                    return FOR_EACH_KEYWORD;
                }
                if (lexemeEquals("if")) {
                    return IF_KEYWORD;
                }
                if (lexemeEquals("elseif")) {
                    return ELSEIF_KEYWORD;
                }
                if (lexemeEquals("else")) {
                    return ELSE_KEYWORD;
                }

                if (lexemeEquals("macro")) {
                    return MACRO_KEYWORD;
                }
                if (lexemeEquals("namespace")) {
                    return NAMESPACE_KEYWORD;
                }
                if (lexemeEquals("include")) {
                    return INCLUDE_KEYWORD;
                }
                if (lexemeEquals("encoding")) {
                    return ENCODING_KEYWORD;
                }

                return NCNAME;
            }
            // Any other character is its own token code, e.g. ';' returns 59.
            ++pos;
            return c;
        }
    }

    /**
     * Returns true when str occurs at pos entirely before endPos; pos itself is left unchanged.
     */
    private boolean match(String str)
    {
        int strlen = str.length();
        int ipos = pos;

        for (int i = 0; i < strlen; ++i) {
            if (ipos >= endPos || sourceChars[ipos++] != str.charAt(i)) {
                return false; 
            }
        }
        return true;
    }

    private boolean lexemeEquals(String str)
    {
        int strlen = str.length();
        // Comparing lengths first keeps the lexeme "elseif" from matching "else".
        if (strlen != pos - lexemePos) {
            return false; 
        }

        for (int i = 0; i < strlen; ++i) {
            if (str.charAt(i) != sourceChars[lexemePos + i]) {
                return false; 
            }
        }
        return true;
    }

    private void skipSpace()
    {
        while (pos < endPos) {
            switch (sourceChars[pos]) {
            case '\t':
            case '\n':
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
     * Counts nested "(:" and ":)" pairs, e.g. "(: a (: b :) c :)" takes nesting 1, 2, 1, 0 and
     * returns true with pos just after the final ":)".
     */
    private boolean skipComment()
    {
        // Assertion: has succesfully matched "(:".

        int comment = pos; // assuming '(' is at 'pos'.
        pos += 2; // skip '(', ':'.

        int nesting = 1;

        while (pos < endPos) {
            switch (sourceChars[pos]) {
            case ':':
                // The bounds check keeps a ':' at endPos - 1 from reading past the scanned slice.
                if ((pos + 1) < endPos && sourceChars[pos + 1] == ')') {
                    pos += 2; // skip ':', ')'.
                    if (--nesting == 0) { // just encountered outermost ":)".
                        return true;
                    }
                } else {
                    ++pos;
                }
                break;

            case '(':
                if ((pos + 1) < endPos && sourceChars[pos + 1] == ':') {
                    pos += 2; // skip '(', ':'.
                    ++nesting;
                } else {
                    ++pos;
                }
                break;

            default:
                ++pos;
                break;
            }
        }

        // Restoring pos lets the caller return '(' as a single character.
        pos = comment;
        return false; // unclosed comment
    }

    /**
     * There is no escape handling: the string ends at the first delimiter, so 'it''s' scans as the
     * string 'it' followed by the string 's'.
     */
    private boolean skipString(char delim)
    {
        // Assertion: sourceChars[pos] == delim (' or ").

        int string = pos;
        ++pos;

        while (pos < endPos) {
            if (sourceChars[pos++] == delim) {
                return true;
            }
        }

        pos = string;
        return false; // unclosed string
    }

    /**
     * On success pos rests on the first character that is not an NCName character.
     */
    private boolean skipNCName()
    {
        // Assertion: sourceChars[pos] is an NCName start character.

        int name = pos;
        ++pos;

        while (pos < endPos) {
            if (XMLText.isNCNameChar(sourceChars[pos])) {
                ++pos;
            } else {
                return true;
            }
        }

        pos = name;
        return false; // reached end of source
    }

    /**
     * Each start tag raises the nesting count and each end tag lowers it, and the template ends
     * when the count returns to zero. For "<a><b/>x</a>", <a> gives 1, <b/> raises and at once
     * lowers it, the text x is stepped over, and </a> gives 0, leaving pos after '>'. End tag
     * names are never compared with start tag names.
     */
    private boolean skipXMLTemplate()
    {
        // Assertion: sourceChars[pos] == '<'.

        int template = pos;
        int nesting = 0;

        while (pos < endPos) {
            if (sourceChars[pos] != '<') {
                ++pos;
                continue;
            }
            // A '<' as the last character cannot begin any construct, so the template fails.
            if ((pos + 1) >= endPos) {
                break;
            }
            // pos now rests on the character after '<', which selects the construct.
            ++pos;

            switch (sourceChars[pos]) {
            // Processing instructions, comments and CDATA leave nesting unchanged; if any skip
            // helper fails, the final break ends the loop and the whole template fails.
            case '?': // "<?"
                if (skipPI()) {
                    continue;
                }
                break;

            case '/': // "</"
                if (skipEndTag()) {
                    // An end tag before any start tag takes nesting to -1, not 0, so scanning goes
                    // on.
                    if (--nesting == 0) {
                        return true;
                    }
                    continue;
                }
                break;

            case '!': // "<!"
                // When '!' is the last character, continue steps over it as plain text, the loop
                // runs out and the template fails.
                if ((pos + 1) >= endPos) {
                    continue;
                }
                ++pos; // skip '!'.

                // Only '-' and '[' are recognized after "<!"; any other character falls through to
                // the breaks and fails the template.
                switch (sourceChars[pos]) {
                case '-': // "<!-"
                    if (skipXMLComment()) {
                        continue;
                    }
                    break;

                case '[': // "<!["
                    if (skipCDATA()) {
                        continue;
                    }
                    break;
                }
                break;

            default: // "<"
                // skipStartTag is entered with pos just after '<' and leaves emptyTag[0] set for
                // the check below.
                if (skipStartTag()) {
                    ++nesting;
                    if (emptyTag[0]) {
                        if (--nesting == 0) {
                            return true;
                        }
                    }
                    continue;
                }
                break;
            }
            break;
        }

        // pos returns to the opening '<' so getNextToken can return it alone.
        pos = template;
        return false; // unclosed XML template
    }

    /**
     * Scans to the first '>' outside a quoted value, so in <a title="x>y"> the inner '>' is
     * skipped; the tag counts as empty when the character before that '>' is '/'.
     */
    private boolean skipStartTag()
    {
        // Assertion: sourceChars[pos - 1] == '<'.

        emptyTag[0] = false;
        // delim is non-zero while inside a quoted value and holds the quote that will close it.
        char delim = 0, prevc = 0;

        while (pos < endPos) {
            char c = sourceChars[pos++];

            if (delim == 0) {
                switch (c) {
                case '\'':
                case '\"':
                    delim = c;
                    break;

                case '>':
                    if (prevc == '/') { // "/>"
                        emptyTag[0] = true;
                    }
                    return true;
                }
            } else {
                if (c == delim) {
                    delim = 0;
                }
            }

            prevc = c;
        }

        return false; // unclosed tag
    }

    /**
     * Ends at the first '>'; the tag's content is not checked.
     */
    private boolean skipEndTag()
    {
        while (pos < endPos) {
            if (sourceChars[pos++] == '>') {
                return true;
            }
        }
        return false; // unclosed tag
    }

    /**
     * Ends at the first "?>" after "<?".
     */
    private boolean skipPI()
    {
        char prevc = 0;

        while (pos < endPos) {
            char c = sourceChars[pos++];
            if (c == '>' && prevc == '?') { // nesting doesn't matter...
                return true;
            }
            prevc = c;
        }

        return false; // unclosed processing instruction
    }

    /**
     * Ends at the first "-->", searching from the '-' that follows "<!".
     */
    private boolean skipXMLComment()
    {
        char prevc = 0, prevc_1 = 0;

        while (pos < endPos) {
            char c = sourceChars[pos++];
            if (c == '>' && prevc == '-' && prevc_1 == '-') { // "-->"
                return true;
            }
            prevc_1 = prevc;
            prevc = c;
        }

        return false; // unclosed XML comment
    }

    /**
     * Ends at the first "]]>" after "<!["; the text "CDATA[" is not checked.
     */
    private boolean skipCDATA()
    {
        char prevc = 0, prevc_1 = 0;

        while (pos < endPos) {
            char c = sourceChars[pos++];
            if (c == '>' && prevc == ']' && prevc_1 == ']') { // "]]>"
                return true;
            }
            prevc_1 = prevc;
            prevc = c;
        }

        return false; // unclosed CDATA section
    }

    // -----------------------------------------------------------------

    public String getLexeme()
    {
        // pos == lexemePos + lexemeLength
        return new String(sourceChars, lexemePos, pos - lexemePos);
    }

    /**
     * Reports the line of pos, which is the end of the last token, not its start; it is recomputed
     * only when pos has moved since the last query.
     */
    public int getLineNumber()
    {
        if (cachedPos != pos) {
            locate(pos);
        }
        return 1 + lineNum;
    }

    public int getColumnNumber()
    {
        if (cachedPos != pos) {
            locate(pos);
        }
        return 1 + charNum;
    }

    private void locate(int endpos)
    {
        // Clamping keeps the loop within the scanned slice.
        if (endpos > endPos) {
            endpos = endPos;
        }

        charNum = lineNum = 0;
        int i = firstPos;

        while (i < endpos) {
            switch (sourceChars[i]) {
            case '\r':
                // Skip CR if followed by LF.
                if ((i + 1) < endPos && sourceChars[i + 1] == '\n') {
                    ++i;
                }
                // Fall through.
            case '\n':
            case '\f':
                ++lineNum;
                charNum = 0;
                ++i;
                break;

            default:
                ++charNum;
                ++i;
                break;
            }
        }

        cachedPos = endpos;
    }

    // -----------------------------------------------------------------

    public static String tokenName(int tokenCode)
    {
        // A code from 0 to 65534 is shown as a quoted character, e.g. 59 gives "';'"; a negative
        // code is looked up in tokenNames; anything else gives "(unknown n)" with the original
        // code, e.g. "(unknown -20)".
        if (tokenCode >= 0 && tokenCode < 65535) {
            return "'" + (char) tokenCode + "'";
        } else {
            tokenCode = -tokenCode;
            if (tokenCode >= 1 && tokenCode < tokenNames.length) {
                return tokenNames[tokenCode];
            } else {
                return "(unknown " + (-tokenCode) + ")";
            }
        }
    }

    // -----------------------------------------------------------------

    public XPathExpr scanXPathExpr(PrefixToNamespace resolver,
                                   int[] endChar0)
        throws ParseException
    {
        // This throws at end of data, so reading sourceChars[pos] below stays in range.
        skipSpaceOrComment();

        // '<' starts an XML template and ')' closes an enclosing construct; null means no
        // expression here, and pos is left on that character.
        switch (sourceChars[pos]) {
	case '<':
	case ')':
            return null;

        default:
            break;
        }

        // The end of the XPath expression is not known in advance.
        // A first parser is used to detect where the XPath expression ends
        // and, if it did not consume all the remaining source, a second
        // parser parses exactly that part of the source. The character
        // which ends the expression is returned in 'endChar0'.

	VariantExpr expr = null;
	VariantExpr expr1 = null;
        boolean exprError = false;
        int exprEnd;

	{
	    // The first parser is given everything from pos to endPos.
	    ExprParser exprParser0 =
                createExprParser(source, pos, endPos - pos, resolver);

	    try {
		expr = exprParser0.parseVariantExpr();
	    } catch (IllegalCharacterException ex) {
	    } catch (UnexpectedTokenException ex) {
                // Only UnexpectedTokenException sets exprError and so moves exprEnd back one
                // character below.
                exprError = true;
	    }

	    // A successful parse means the expression spans the whole rest of the slice; otherwise the
	    // position reported by getSourceFirst marks where the text to re-parse ends.
	    if (expr != null) {
                exprEnd = endPos;
                expr1 = expr;
            } else {
                exprEnd = exprParser0.getSourceFirst();
                if (exprError) {
                    --exprEnd; // keeping exprEnd < endPos, see below
                }

		// The second parser sees exactly pos to exprEnd, and any ParseException it throws
		// propagates to the caller.
		ExprParser exprParser1 = 
                    createExprParser(source, pos, exprEnd - pos, resolver);
		expr1 = exprParser1.parseVariantExpr();
	    }
        }

        // The trimmed text is kept beside the parsed expression in the returned XPathExpr.
        String exprText = new String(sourceChars, pos, exprEnd - pos).trim();

	// The character at exprEnd becomes the lexeme and pos moves past it, so after "a + b;" the
	// next getNextToken starts after ';'. When the expression reaches endPos, endChar0 receives
	// EOF instead.
	if (exprEnd < endPos) {
	    lexemePos = exprEnd;
	    pos = lexemePos + 1;
	    endChar0[0] = sourceChars[lexemePos];
	} else {
	    pos = endPos;
	    endChar0[0] = EOF;
	}

	return new XPathExpr(expr1, exprText);
    }

    private void skipSpaceOrComment() throws ParseException
    {
        while (true) {
            if (pos >= endPos) {
                // Reaching the end while skipping means no expression is present at all.
                throw new ParseException(Msg.msg("reachedEOF"));
            }

            switch (sourceChars[pos]) {
            case '\t':
            case '\n':
            case '\f':
            case '\r':
            case ' ':
                skipSpace();
                break;

            case '(':
                if ((pos + 1) < endPos && sourceChars[pos + 1] == ':') {
                    // An unclosed comment leaves pos on its '(' so that the parser reports the
                    // error.
                    if (!skipComment()) {
                        // Unclosed comment: leave it to the parser.
                        return;
                    }
                } else {
                    return;
                }
                break;

            default:
                return;
            }
        }
    }

    private static ExprParser createExprParser(String source, int exprPos,
                                               int exprLen,
                                               PrefixToNamespace resolver)
    {
        ExprParser parser =
            new ExprParser(source, exprPos, exprLen, resolver);
        parser.setUnescapeLiterals(true);
        // Allow use of the default namespace in path expressions.
        parser.setAllowDefaultNS(true);
        return parser;
    }
}
