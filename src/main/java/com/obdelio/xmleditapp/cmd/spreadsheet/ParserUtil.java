/*
 * Static helpers for formula text: they quote and unquote string literals and backquoted XPath
 * expressions, writing a quote character that occurs inside twice, and they compute the line and
 * column to report for a ParseException.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

final class ParserUtil {
    private ParserUtil() {
    }

    public static void quoteXPath(String xpath, StringBuilder sb) {
        sb.append('`');
        escape(xpath, '`', sb);
        sb.append('`');
    }

    /**
     * Double quotes are used unless the text contains one; then single quotes are used and any
     * single quote inside is doubled, e.g. a"b'c becomes 'a"b''c'.
     */
    public static void quoteString(String s, StringBuilder sb) {
        if (s.indexOf('\"') < 0) {
            sb.append('\"');
            escape(s, '\"', sb);
            sb.append('\"');
        } else {
            sb.append('\'');
            escape(s, '\'', sb);
            sb.append('\'');
        }
    }

    private static void escape(String source, char quote, StringBuilder sb) {
        int length = source.length();

        for (int i = 0; i < length; ++i) {
            char ch = source.charAt(i);

            if (ch == quote) {
                sb.append(quote);
                sb.append(quote);
            } else {
                sb.append(ch);
            }
        }
    }

    /**
     * Both unquote methods expect source to still have its delimiters: the first and last
     * characters are dropped, and for strings the opening character decides which quote is
     * undoubled; e.g. `a``b` gives a`b.
     */
    public static String unquoteXPath(String source) {
        return unescape(source.substring(1, source.length() - 1), '`');
    }

    public static String unquoteString(String source) {
        return unescape(source.substring(1, source.length() - 1),
                        source.charAt(0));
    }

    private static String unescape(String source, char quote) {
        StringBuilder sb = new StringBuilder();
        int length = source.length();

        for (int i = 0; i < length; ++i) {
            char ch = source.charAt(i);

            // A quote not followed by a second one is copied as is.
            if (ch == quote && i + 1 < length) {
                char ch2 = source.charAt(i + 1);

                if (ch2 == quote) {
                    sb.append(quote);
                    ++i;
                    continue;
                }
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Reports where the next, unconsumed token begins; when there is none, it reports the end of
     * the last consumed token, using 1 when that position is 0.
     */
    public static int getLine(ParseException e) {
        if (e.currentToken.next == null) {
            return e.currentToken.endLine > 0 ? e.currentToken.endLine : 1;
        } else {
            return e.currentToken.next.beginLine;
        }
    }

    public static int getColumn(ParseException e) {
        if (e.currentToken.next == null) {
            return e.currentToken.endColumn > 0 ? e.currentToken.endColumn : 1;
        } else {
            return e.currentToken.next.beginColumn;
        }
    }
}

// end of ParserUtil.java
