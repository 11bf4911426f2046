/*
 * Quotes and unquotes string and XPath literals for the formula syntax by doubling the delimiter
 * inside the literal, and reads a parser exception's position. quoteString and unquoteString are
 * inverses because the first character of a literal is taken as its delimiter; escape and unescape
 * do the doubling and its reverse.
 */
package com.obdelio.xmleditapp.spreadsheet;

/**
 * @exclude Exclude this class from public API documentation.
 */
public final class ParserUtil
{
    public static void quoteXPath(String xpath, StringBuffer d)
    {
        char quote = '`';
        d.append(quote);
        escape(xpath, quote, d);
        d.append(quote);
    }

    /**
     * Uses double quotes unless the text contains one, then single quotes. Example: say "hi"
     * becomes 'say "hi"', while it's becomes "it's" with nothing doubled.
     */
    public static void quoteString(String s, StringBuffer d)
    {
        int quotePos = s.indexOf('"');

        if (quotePos < 0) {
            char quote = '"';
            d.append(quote);
            escape(s, quote, d);
            d.append(quote);
        } else {
            char quote = '\'';
            d.append(quote);
            escape(s, quote, d);
            d.append(quote);
        }
    }

    private static void escape(String s, char quote, StringBuffer d)
    {
        int len = s.length();

        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);

            if (c == quote) {
                d.append(quote);
                d.append(quote);
            } else {
                d.append(c);
            }
        }
    }

    /**
     * Expects the literal with its delimiters; the first and last characters are dropped without
     * being checked.
     */
    public static String unquoteXPath(String xpathLiteral)
    {
        // Minimal unescape.
        return unescape(xpathLiteral.substring(1, xpathLiteral.length() - 1),
                        '`');
    }

    public static String unquoteString(String stringLiteral)
    {
        // Minimal unescape.
        char quote = stringLiteral.charAt(0);

        return unescape(stringLiteral.substring(1, stringLiteral.length() - 1),
                        quote);
    }

    /**
     * Collapses each doubled quote to one and copies a lone quote unchanged. Example with quote ':
     * a''b becomes a'b.
     */
    private static String unescape(String s, char quote)
    {
        StringBuffer d = new StringBuffer();
        int len = s.length();

        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);

            if (c == quote && i + 1 < len && s.charAt(i + 1) == quote) {
                d.append(quote);
                ++i;
            } else {
                d.append(c);
            }
        }

        return d.toString();
    }

    /**
     * Returns the position of a parser exception. Works with javacc.
     */
    public static int getLine(ParseException ex)
    {
        // Rough.
        if (ex.currentToken.next == null) {
            // With no following token, the position is the end of the last consumed token, raised
            // to at least 1; otherwise it is the start of the next token.
            return ex.currentToken.endLine <= 0 ? 1 : ex.currentToken.endLine;
        } else {
            return ex.currentToken.next.beginLine;
        }
    }

    /**
     * Returns the position of a parser exception. Works with javacc.
     */
    public static int getColumn(ParseException ex)
    {
        // Rough.
        if (ex.currentToken.next == null) {
            return ex.currentToken.endColumn <= 0 ? 1 : ex.currentToken.endColumn;
        } else {
            return ex.currentToken.next.beginColumn;
        }
    }
}
