package com.obdelio.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Static helpers working on strings: splitting and joining, command-line style arguments,
 * <code>%</code> variable substitution, Java-style escapes and word wrapping.
 */
public final class StringUtil
{
    /**
     * A shared empty string array, handy as a default value or as the argument of
     * <code>List.toArray</code>.
     */
    public static final String[] EMPTY_LIST = new String[0];

    private StringUtil() {}

    // --------------------------------------------------
    // split, join, replaceAll
    // --------------------------------------------------

    /**
     * Splits a string into the words separated by whitespace. Leading, trailing and repeated
     * whitespace gives no empty words, so a blank string gives an empty array.
     */
    public static String[] split(String s)
    {
        ArrayList<String> list = new ArrayList<String>();

        // StringTokenizer splits only at space, tab, newline, carriage return and form feed, not
        // at every Unicode whitespace.
        StringTokenizer tokens = new StringTokenizer(s);
        while (tokens.hasMoreTokens()) {
            list.add(tokens.nextToken());
        }

        return list.toArray(EMPTY_LIST);
    }

    /**
     * Splits a string at each occurrence of separator. Every field is kept, empty ones
     * included: "a::b:" split at ':' gives "a", "", "b", "". The empty string gives an empty
     * array.
     */
    public static String[] split(String s, char separator)
    {
        int length = s.length();
        // Without this, the empty string would give one empty field.
        if (length == 0) {
            return EMPTY_LIST;
        }

        ArrayList<String> list = new ArrayList<String>();

        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            list.add(s.substring(start, end));
            start = end + 1;
        }
        // The field after the last separator is always added, so "a:" gives "a" and "".
        list.add(s.substring(start, length));

        return list.toArray(EMPTY_LIST);
    }

    /**
     * Joins the string forms of the items of list, with separator between two items.
     */
    public static String join(char separator, Object[] list)
    {
        return join(String.valueOf(separator), list);
    }

    /**
     * Joins the string forms of the items of list, with separator between two items. A
     * <code>null</code> item is joined as "null".
     */
    public static String join(String separator, Object[] list)
    {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < list.length; ++i) {
            if (i > 0) {
                buffer.append(separator);
            }
            // A null item is appended as the text "null".
            buffer.append(list[i]);
        }

        return buffer.toString();
    }

    /**
     * Replaces each occurrence of oldText in s by newText. Both are taken literally; the
     * string is scanned from left to right and a replacement is never scanned again.
     */
    public static String replaceAll(String s, String oldText, String newText)
    {
        int index = s.indexOf(oldText);
        // "".indexOf-style searches match at every index without advancing, so an empty oldText
        // leaves s unchanged.
        if (index < 0 || oldText.length() == 0) {
            return s;
        }

        int oldLength = oldText.length();
        StringBuilder buffer = new StringBuilder();
        int start = 0;

        do {
            buffer.append(s, start, index);
            buffer.append(newText);
            // The search resumes after the replaced text, so matches never overlap: "aaa" with
            // "aa" replaced by "b" gives "ba".
            start = index + oldLength;
        } while ((index = s.indexOf(oldText, start)) >= 0);

        buffer.append(s, start, s.length());
        return buffer.toString();
    }

    // --------------------------------------------------
    // Arguments
    // --------------------------------------------------

    /**
     * Splits a command-line like string into its arguments. Arguments are separated by
     * whitespace. An argument starting with a double or single quote ends at the matching
     * quote and may contain whitespace; inside it, a backslash followed by this quote or by a
     * backslash stands for that character, any other backslash is taken literally. Thus
     * <code>a "b c" 'd' ""</code> gives "a", "b c", "d" and "".
     * 
     * @see #quoteArgument
     */
    public static String[] splitArguments(String s)
    {
        ArrayList<String> list = new ArrayList<String>();
        int length = s.length();
        int i = 0;

        for (;;) {
            while (i < length && Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            if (i >= length) {
                break;
            }

            char c = s.charAt(i);
            // A quote is special only at the start of an argument; a"b is one plain argument.
            // After a closing quote, the next character starts a new argument even without
            // whitespace, so "a"b gives a and b.
            if (c == '"' || c == '\'') {
                char quote = c;
                StringBuilder arg = new StringBuilder();

                ++i;
                while (i < length) {
                    c = s.charAt(i);
                    // A backslash as the last character is taken literally.
                    if (c == '\\' && i + 1 < length) {
                        char next = s.charAt(i + 1);
                        if (next == quote || next == '\\') {
                            arg.append(next);
                            i += 2;
                            continue;
                        }
                    }

                    // An unclosed quote makes the argument run to the end of the string, without
                    // error.
                    ++i;
                    if (c == quote) {
                        break;
                    }
                    arg.append(c);
                }

                // Added even when empty, so "" gives one empty argument.
                list.add(arg.toString());
            } else {
                int start = i;
                while (i < length && !Character.isWhitespace(s.charAt(i))) {
                    ++i;
                }

                list.add(s.substring(start, i));
            }
        }

        return list.toArray(EMPTY_LIST);
    }

    /**
     * Quotes s, if needed, so that {@link #splitArguments} reads it back as a single argument.
     * A non-empty string without whitespace that does not start with a quote is returned as
     * is. Otherwise s is enclosed in double quotes, its double quotes and backslashes being
     * escaped with a backslash.
     */
    public static String quoteArgument(String s)
    {
        int length = s.length();
        // An empty string would vanish unquoted, and a leading quote would start a quoted
        // argument, so both are quoted. A quote elsewhere needs nothing.
        boolean quote = (length == 0 || s.charAt(0) == '"' || s.charAt(0) == '\'');

        for (int i = 0; i < length && !quote; ++i) {
            if (Character.isWhitespace(s.charAt(i))) {
                quote = true;
            }
        }

        if (!quote) {
            return s;
        }

        StringBuilder buffer = new StringBuilder(length + 2);
        buffer.append('"');
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            // Single quotes are not escaped, since inside double quotes they do not end the
            // argument. Backslashes are escaped so that one before a quote is not read as an
            // escape.
            if (c == '"' || c == '\\') {
                buffer.append('\\');
            }
            buffer.append(c);
        }
        buffer.append('"');

        return buffer.toString();
    }

    /**
     * Joins args, each one quoted by {@link #quoteArgument}, with a space between two
     * arguments.
     */
    public static String joinArguments(String... args)
    {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < args.length; ++i) {
            if (i > 0) {
                buffer.append(' ');
            }
            buffer.append(quoteArgument(args[i]));
        }

        return buffer.toString();
    }

    // --------------------------------------------------
    // substituteVars
    // --------------------------------------------------

    /**
     * Same as <code>substituteVars(s, names, values, null, null, false)</code>.
     */
    public static String substituteVars(String s, char[] names, Object[] values)
    {
        return substituteVars(s, names, values, null, null, false);
    }

    /**
     * Same as <code>substituteVars(s, names, values, args, allArgs, false)</code>.
     */
    public static String substituteVars(String s, char[] names, Object[] values,
                                        String[] args, String allArgs)
    {
        return substituteVars(s, names, values, args, allArgs, false);
    }

    /**
     * Substitutes the variables found in s:
     * <ul>
     * <li><code>%X</code>, where X is names[i], is replaced by the string form of values[i]
     * (the empty string when values[i] is <code>null</code>);
     * <li><code>%0</code> to <code>%9</code> are replaced by args[0] to args[9];
     * <li><code>%*</code> is replaced by allArgs;
     * <li><code>%%</code> is replaced by a single <code>%</code>.
     * </ul>
     * <code>%{X}</code> may be used instead of <code>%X</code>, for example when the variable
     * is followed by a letter or a digit. A variable which is not defined is left as written,
     * except that when emptyMissingArgs is true, a <code>%N</code> or <code>%*</code> having no
     * argument (including when args or allArgs is <code>null</code>) is replaced by the empty
     * string.
     *
     * @param names variable names; may be <code>null</code>
     * @param values values of the variables, in the order of names
     * @param args positional arguments; may be <code>null</code>
     * @param allArgs all arguments as a single string; may be <code>null</code>
     */
    public static String substituteVars(String s, char[] names, Object[] values,
                                        String[] args, String allArgs,
                                        boolean emptyMissingArgs)
    {
        int length = s.length();
        StringBuilder buffer = new StringBuilder(length);

        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            // A '%' as the last character is copied as is.
            if (c != '%' || i + 1 >= length) {
                buffer.append(c);
                continue;
            }

            char name = s.charAt(i + 1);
            int end = i + 1; // Index of the last char of the reference.
            if (name == '{') {
                // Braces must hold exactly one character. "%{ab}" keeps the '%' and reads "{ab}"
                // as ordinary text.
                if (i + 3 < length && s.charAt(i + 3) == '}') {
                    name = s.charAt(i + 2);
                    end = i + 3;
                } else {
                    buffer.append(c);
                    continue;
                }
            }

            String value = null;
            // '%', digits and '*' are tested before names, so such characters in names are never
            // used.
            if (name == '%') {
                value = "%";
            } else if (name >= '0' && name <= '9') {
                int index = name - '0';
                // Only one digit is read: "%10" gives args[1] followed by "0".
                if (args != null && index < args.length) {
                    value = args[index];
                } else if (emptyMissingArgs) {
                    value = "";
                }
            } else if (name == '*') {
                if (allArgs != null) {
                    value = allArgs;
                } else if (emptyMissingArgs) {
                    value = "";
                }
            } else if (names != null) {
                for (int j = 0; j < names.length; ++j) {
                    // The first matching name wins, and values must have an item at that index.
                    if (names[j] == name) {
                        Object v = values[j];
                        value = (v == null) ? "" : v.toString();
                        break;
                    }
                }
            }

            if (value == null) {
                // Undefined: kept as written.
                buffer.append(s, i, end + 1);
            } else {
                buffer.append(value);
            }
            // Skipping the whole reference means an inserted value is never scanned again, so a
            // '%' inside it stays as is.
            i = end;
        }

        return buffer.toString();
    }

    // --------------------------------------------------
    // Case
    // --------------------------------------------------

    /**
     * Returns s with its first character converted to upper case: "name" gives "Name".
     */
    public static String capitalize(String s)
    {
        if (s.length() == 0) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Returns s with its first character converted to lower case: "Name" gives "name".
     */
    public static String uncapitalize(String s)
    {
        if (s.length() == 0) {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    // --------------------------------------------------
    // wordWrap
    // --------------------------------------------------

    /**
     * Splits s on newlines, then greedily fills lines of at most maxCharsPerLine characters
     * with whole words separated by a single space; a word longer than the limit gets a line
     * of its own and is never cut. Blank paragraphs are kept as empty lines.
     */
    public static String[] wordWrap(String s, int maxCharsPerLine)
    {
        ArrayList<String> lines = new ArrayList<String>();

        // An empty s gives no paragraphs and therefore no lines. A '\r' before each '\n' is
        // removed by the trim below.
        String[] paragraphs = split(s, '\n');
        for (int k = 0; k < paragraphs.length; ++k) {
            String p = paragraphs[k].trim();

            if (p.length() == 0) {
                lines.add("");
                continue;
            }

            StringBuilder line = new StringBuilder();
            StringTokenizer words = new StringTokenizer(p);

            while (words.hasMoreTokens()) {
                String word = words.nextToken();
                int length = line.length();

                // The +1 counts the separating space. With a limit of 10, "hello" plus "world"
                // needs 11, so "world" starts a new line.
                if (length > 0 && length + 1 + word.length() > maxCharsPerLine) {
                    lines.add(line.toString());
                    line = new StringBuilder();
                    length = 0;
                }

                if (length > 0) {
                    line.append(' ');
                }
                line.append(word);
            }

            lines.add(line.toString());
        }

        return lines.toArray(EMPTY_LIST);
    }

    // --------------------------------------------------
    // escape, unescape
    // --------------------------------------------------

    /**
     * Appends s to buffer, written as in a Java string literal: backslash, quotes, and
     * <code>\b \t \n \f \r</code> are escaped with a backslash, and any other character below
     * U+0020 or above U+007E is written as <code>&#92;u</code><i>XXXX</i>.
     *
     * @see #unescape
     */
    public static void escape(String s, StringBuilder buffer)
    {
        int length = s.length();
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);

            switch (c) {
            case '\b':
                buffer.append("\\b");
                break;
            case '\t':
                buffer.append("\\t");
                break;
            case '\n':
                buffer.append("\\n");
                break;
            case '\f':
                buffer.append("\\f");
                break;
            case '\r':
                buffer.append("\\r");
                break;
            case '"':
            // The single quote is escaped too, so the result is also valid in a char literal.
            case '\'':
            case '\\':
                buffer.append('\\');
                buffer.append(c);
                break;
            default:
                // DEL (0x7F) and every non-ASCII char are written in hex. A supplementary
                // character becomes two escapes, one per surrogate.
                if (c < 0x20 || c > 0x7E) {
                    buffer.append("\\u");
                    String hex = Integer.toHexString(c);
                    // Padding to four digits: é (U+00E9) is written as a backslash followed by
                    // u00e9.
                    for (int j = hex.length(); j < 4; ++j) {
                        buffer.append('0');
                    }
                    buffer.append(hex);
                } else {
                    buffer.append(c);
                }
            }
        }
    }

    /**
     * Reverses {@link #escape}: replaces <code>\b \t \n \f \r \" \' \\</code> and
     * <code>&#92;u</code><i>XXXX</i> by the characters they stand for. Any other backslash
     * (for example in <code>\=</code> or in an incomplete <code>&#92;u</code> escape) is left as
     * is, together with the character following it.
     */
    public static String unescape(String s)
    {
        // When there is no backslash, s itself is returned without copying.
        if (s.indexOf('\\') < 0) {
            return s;
        }

        int length = s.length();
        StringBuilder buffer = new StringBuilder(length);

        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            // A trailing backslash is kept literally.
            if (c != '\\' || i + 1 >= length) {
                buffer.append(c);
                continue;
            }

            char next = s.charAt(i + 1);
            char unescaped;
            switch (next) {
            case 'b':
                unescaped = '\b';
                break;
            case 't':
                unescaped = '\t';
                break;
            case 'n':
                unescaped = '\n';
                break;
            case 'f':
                unescaped = '\f';
                break;
            case 'r':
                unescaped = '\r';
                break;
            case '"':
            case '\'':
            case '\\':
                unescaped = next;
                break;
            case 'u':
                // i + 5 < length ensures the four hex digits at i + 2 through i + 5 exist.
                int code = (i + 5 < length) ? parseHex4(s, i + 2) : -1;
                if (code < 0) {
                    // Not a valid escape.
                    buffer.append(c);
                    continue;
                }
                buffer.append((char) code);
                // Together with the loop's ++i, this skips all six characters of the escape.
                i += 5;
                continue;
            default:
                // Only the backslash is appended here; the next character is copied on the
                // following pass.
                buffer.append(c);
                continue;
            }

            buffer.append(unescaped);
            // Skips the escaped character, which has already been handled.
            ++i;
        }

        return buffer.toString();
    }

    private static int parseHex4(String s, int start)
    {
        int code = 0;
        for (int i = start; i < start + 4; ++i) {
            int digit = Character.digit(s.charAt(i), 16);
            if (digit < 0) {
                return -1;
            }
            // Four hex digits give at most 0xFFFF, so the caller's cast to char loses nothing.
            code = (code << 4) | digit;
        }
        return code;
    }
}
