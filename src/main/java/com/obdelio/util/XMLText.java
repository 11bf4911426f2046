package com.obdelio.util;

import java.util.ArrayList;

/**
 * Static helpers working on XML text: escaping and quoting, XML whitespace, and the lexical
 * rules of names (XML 1.0, fifth edition) and characters.
 */
public final class XMLText
{
    private XMLText() {}

    // --------------------------------------------------
    // Escaping
    // --------------------------------------------------

    /**
     * Returns s with its special characters escaped so that it can be used as element content
     * or as an attribute value quoted by either <code>"</code> or <code>'</code>:
     * <code>&amp;</code>, <code>&lt;</code>, <code>&gt;</code>, <code>"</code> and
     * <code>'</code> become <code>&amp;amp;</code>, <code>&amp;lt;</code>,
     * <code>&amp;gt;</code>, <code>&amp;quot;</code> and <code>&amp;#39;</code>.
     */
    public static String escapeXML(String s)
    {
        int length = s.length();
        int i = 0;
        // Returns s itself when nothing needs escaping. With maxChar 0xFFFF no char exceeds it, so
        // only the five special characters count.
        while (i < length && !needsEscape(s.charAt(i), 0xFFFF)) {
            ++i;
        }
        if (i == length) {
            return s;
        }

        // The extra 16 chars leave room for a few entity expansions before the buffer grows.
        StringBuilder buffer = new StringBuilder(length + 16);
        escapeXML(s, buffer);
        return buffer.toString();
    }

    /**
     * Same as {@link #escapeXML(String)}, except that the escaped text is appended to buffer.
     */
    public static void escapeXML(String s, StringBuilder buffer)
    {
        char[] chars = s.toCharArray();
        // 0xFFFF is the largest char value, so no character becomes a numeric reference here.
        escapeXML(chars, 0, chars.length, buffer, 0xFFFF);
    }

    /**
     * Same as {@link #escapeXML(String, StringBuilder)} for the length characters of chars
     * starting at offset.
     */
    public static void escapeXML(char[] chars, int offset, int length,
                                 StringBuilder buffer)
    {
        escapeXML(chars, offset, length, buffer, 0xFFFF);
    }

    /**
     * Same as {@link #escapeXML(char[], int, int, StringBuilder)}, except that each
     * character whose code point is above maxChar is written as a character reference. For
     * example, with maxChar 0x7F, "&eacute;" becomes <code>&amp;#233;</code>. A surrogate pair
     * gives a single reference to its supplementary character.
     */
    public static void escapeXML(char[] chars, int offset, int length,
                                 StringBuilder buffer, int maxChar)
    {
        int end = offset + length;
        for (int i = offset; i < end; ++i) {
            char c = chars[i];

            switch (c) {
            case '&':
                buffer.append("&amp;");
                break;
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            case '\'':
                // A numeric reference, which unescapeXML decodes as a character reference.
                buffer.append("&#39;");
                break;
            default:
                if (c > maxChar) {
                    int code = c;
                    // Checking i + 1 < end keeps a pair from reading past the range. For example,
                    // U+1F600, stored as D83D DE00, gives "&#128512;".
                    if (Character.isHighSurrogate(c) && i + 1 < end &&
                        Character.isLowSurrogate(chars[i + 1])) {
                        code = Character.toCodePoint(c, chars[++i]);
                    }
                    buffer.append("&#");
                    buffer.append(code);
                    buffer.append(';');
                } else {
                    buffer.append(c);
                }
            }
        }
    }

    private static boolean needsEscape(char c, int maxChar)
    {
        return (c == '&' || c == '<' || c == '>' || c == '"' || c == '\'' || c > maxChar);
    }

    /**
     * Returns s escaped by {@link #escapeXML(String)} and enclosed in double quotes, ready to
     * be used as an attribute value.
     */
    public static String quoteXML(String s)
    {
        // The extra 2 chars are for the enclosing quotes.
        StringBuilder buffer = new StringBuilder(s.length() + 2);
        quoteXML(s, buffer);
        return buffer.toString();
    }

    /**
     * Same as {@link #quoteXML(String)}, except that the quoted text is appended to buffer.
     */
    public static void quoteXML(String s, StringBuilder buffer)
    {
        buffer.append('"');
        escapeXML(s, buffer);
        buffer.append('"');
    }

    /**
     * Reverses {@link #escapeXML(String)}: replaces the references to the predefined entities
     * (<code>lt, gt, amp, quot, apos</code>) and the character references
     * (<code>&amp;#N;</code> and <code>&amp;#xN;</code>) by the characters they stand for.
     * Anything else, for example a reference to another entity, is left as is.
     */
    public static String unescapeXML(String s)
    {
        // Returns s itself when there is no reference to decode.
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }

        int length = s.length();
        StringBuilder buffer = new StringBuilder(length);
        buffer.append(s, 0, amp);

        for (int i = amp; i < length; ++i) {
            char c = s.charAt(i);
            int semicolon;
            // A '&' with no later ';' is copied literally.
            if (c != '&' || (semicolon = s.indexOf(';', i + 1)) < 0) {
                buffer.append(c);
                continue;
            }

            // The name runs to the first ';'. In "&a &lt;" the name is "a &lt", which is unknown,
            // so only the '&' is copied. Scanning resumes at the next char, so the later "&lt;" is
            // still decoded.
            String name = s.substring(i + 1, semicolon);
            int code = -1;
            if (name.equals("lt")) {
                code = '<';
            } else if (name.equals("gt")) {
                code = '>';
            } else if (name.equals("amp")) {
                code = '&';
            } else if (name.equals("quot")) {
                code = '"';
            } else if (name.equals("apos")) {
                code = '\'';
            } else if (name.length() > 1 && name.charAt(0) == '#') {
                code = parseCharReference(name);
            }

            if (code < 0) {
                buffer.append(c);
            } else {
                // A supplementary code point is appended as a surrogate pair.
                buffer.appendCodePoint(code);
                // The loop increment then moves past the ';'.
                i = semicolon;
            }
        }

        return buffer.toString();
    }

    // Parses "#N" or "#xN"; returns -1 if name is not a valid character reference.
    private static int parseCharReference(String name)
    {
        int radix = 10;
        int start = 1;
        // Only a lowercase 'x' marks hex. "#X41" fails below because 'X' is not a decimal digit.
        if (name.charAt(1) == 'x') {
            radix = 16;
            start = 2;
        }
        // Eight decimal digits always fit in an int. Eight hex digits may wrap negative, and
        // isXMLChar rejects any negative code.
        if (start == name.length() || name.length() - start > 8) {
            return -1;
        }

        int code = 0;
        for (int i = start; i < name.length(); ++i) {
            int digit = Character.digit(name.charAt(i), radix);
            if (digit < 0) {
                return -1;
            }
            code = code * radix + digit;
        }

        // Non-XML code points, such as "#0" or "#xD800", are rejected, so the reference stays in
        // the text as is.
        return (code <= Character.MAX_CODE_POINT && isXMLChar(code)) ? code : -1;
    }

    // --------------------------------------------------
    // Text and whitespace
    // --------------------------------------------------

    /**
     * Normalizes text, typically pasted from the clipboard, so that it may be inserted in a
     * document: "\r\n" and "\r" become "\n", and the characters which are not allowed in XML
     * (control characters, lone surrogates, U+FFFE, U+FFFF) are removed.
     */
    public static String filterText(String text)
    {
        int length = text.length();
        StringBuilder buffer = null;

        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            String replacement = null;

            if (c == '\r') {
                replacement = "\n";
                if (i + 1 < length && text.charAt(i + 1) == '\n') {
                    if (buffer == null) {
                        buffer = new StringBuilder(length);
                        buffer.append(text, 0, i);
                    }
                    ++i;
                }
            } else if (Character.isHighSurrogate(c) && i + 1 < length &&
                       Character.isLowSurrogate(text.charAt(i + 1))) {
                // Without a buffer the pair is part of the untouched prefix, which is copied from
                // text later.
                if (buffer != null) {
                    buffer.append(c);
                    buffer.append(text.charAt(i + 1));
                }
                ++i;
                continue;
            } else if (!isXMLChar(c)) {
                replacement = "";
            }

            if (replacement != null) {
                if (buffer == null) {
                    buffer = new StringBuilder(length);
                    buffer.append(text, 0, i);
                }
                buffer.append(replacement);
            } else if (buffer != null) {
                buffer.append(c);
            }
        }

        // Returns text itself when nothing was replaced or removed.
        return (buffer == null) ? text : buffer.toString();
    }

    /**
     * Tests whether c is XML whitespace: space, tab, line feed or carriage return.
     */
    public static boolean isXMLSpace(char c)
    {
        return (c == ' ' || c == '\n' || c == '\t' || c == '\r');
    }

    /**
     * Tests whether all the characters of s are XML whitespace. Returns true for the empty
     * string.
     */
    public static boolean isXMLSpace(CharSequence s)
    {
        for (int i = s.length() - 1; i >= 0; --i) {
            if (!isXMLSpace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns s with each whitespace character replaced by a space (the
     * <code>replace</code> whitespace processing of W3C XML Schema).
     */
    public static String replaceWhiteSpace(String s)
    {
        int length = s.length();
        char[] chars = null;

        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            if (c != ' ' && isXMLSpace(c)) {
                if (chars == null) {
                    // The text is copied only on the first replacement. Otherwise s itself is
                    // returned.
                    chars = s.toCharArray();
                }
                chars[i] = ' ';
            }
        }

        return (chars == null) ? s : new String(chars);
    }

    /**
     * Returns s with each run of whitespace characters replaced by a single space. Unlike
     * {@link #collapseWhiteSpace}, leading and trailing whitespace is kept (as a single
     * space).
     */
    public static String compressWhiteSpace(String s)
    {
        return compress(s, false);
    }

    /**
     * Returns s with each run of whitespace characters replaced by a single space, and with
     * leading and trailing whitespace removed (the <code>collapse</code> whitespace processing
     * of W3C XML Schema). For example, " a \n\tb " gives "a b".
     */
    public static String collapseWhiteSpace(String s)
    {
        return compress(s, true);
    }

    private static String compress(String s, boolean trim)
    {
        int length = s.length();
        StringBuilder buffer = new StringBuilder(length);
        boolean changed = false;
        int i = 0;

        while (i < length) {
            char c = s.charAt(i);
            if (!isXMLSpace(c)) {
                buffer.append(c);
                ++i;
                continue;
            }

            int start = i;
            while (i < length && isXMLSpace(s.charAt(i))) {
                ++i;
            }

            // With trim, a leading or trailing run is dropped, so whitespace-only input gives "".
            // Without trim it gives " ".
            if (trim && (start == 0 || i == length)) {
                changed = true;
            } else {
                buffer.append(' ');
                // A single plain space leaves the text unchanged, so "a b" returns s itself.
                if (i - start > 1 || c != ' ') {
                    changed = true;
                }
            }
        }

        return changed ? buffer.toString() : s;
    }

    /**
     * Splits s into the items of a whitespace-separated list (an XML Schema list type, an
     * attribute of type NMTOKENS, a class attribute, etc). Whitespace-only s gives an empty
     * array.
     */
    public static String[] splitList(String s)
    {
        ArrayList<String> list = new ArrayList<String>();
        int length = s.length();
        int i = 0;

        for (;;) {
            while (i < length && isXMLSpace(s.charAt(i))) {
                ++i;
            }
            if (i == length) {
                break;
            }

            int start = i;
            while (i < length && !isXMLSpace(s.charAt(i))) {
                ++i;
            }
            list.add(s.substring(start, i));
        }

        return list.toArray(StringUtil.EMPTY_LIST);
    }

    // --------------------------------------------------
    // Characters
    // --------------------------------------------------

    /**
     * Tests whether c is allowed in an XML 1.0 document. A surrogate character, which is
     * allowed only as a half of a pair, is not an XML character.
     */
    public static boolean isXMLChar(char c)
    {
        return isXMLChar((int) c);
    }

    private static boolean isXMLChar(int c)
    {
        // Surrogates (U+D800-U+DFFF), U+FFFE and U+FFFF fall outside these ranges.
        return ((c >= 0x20 && c <= 0xD7FF) ||
                c == 0x9 || c == 0xA || c == 0xD ||
                (c >= 0xE000 && c <= 0xFFFD) ||
                (c >= 0x10000 && c <= 0x10FFFF));
    }

    /**
     * Tests whether c may start a Name. Same as {@link #isNCNameStartChar} plus
     * <code>':'</code>.
     */
    public static boolean isNameStartChar(char c)
    {
        // Through a char, the supplementary range of isNCNameStartChar is never reached. Only
        // isName, via codePointAt, tests those characters.
        return c == ':' || isNCNameStartChar((int) c);
    }

    /**
     * Tests whether c may appear in a Name. Same as {@link #isNCNameChar} plus
     * <code>':'</code>.
     */
    public static boolean isNameChar(char c)
    {
        return c == ':' || isNCNameChar((int) c);
    }

    /**
     * Tests whether c may start an NCName (that is, a name without a colon).
     */
    public static boolean isNCNameStartChar(char c)
    {
        return isNCNameStartChar((int) c);
    }

    /**
     * Tests whether c may appear in an NCName.
     */
    public static boolean isNCNameChar(char c)
    {
        return isNCNameChar((int) c);
    }

    /**
     * Tests whether c may appear in an NCName but not start it: a digit, <code>'-'</code>,
     * <code>'.'</code>, U+00B7, a combining mark in U+0300-U+036F, U+203F or U+2040.
     */
    public static boolean isNCNameOtherChar(char c)
    {
        return isNCNameOtherChar((int) c);
    }

    private static boolean isNCNameStartChar(int c)
    {
        // In ASCII, digits, '-' and '.' may not start a name, and isNCNameOtherChar accepts them.
        if (c < 0x80) {
            return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_');
        }

        return ((c >= 0xC0 && c <= 0xD6) ||
                (c >= 0xD8 && c <= 0xF6) ||
                (c >= 0xF8 && c <= 0x2FF) ||
                (c >= 0x370 && c <= 0x37D) ||
                (c >= 0x37F && c <= 0x1FFF) ||
                (c >= 0x200C && c <= 0x200D) ||
                (c >= 0x2070 && c <= 0x218F) ||
                (c >= 0x2C00 && c <= 0x2FEF) ||
                (c >= 0x3001 && c <= 0xD7FF) ||
                (c >= 0xF900 && c <= 0xFDCF) ||
                (c >= 0xFDF0 && c <= 0xFFFD) ||
                (c >= 0x10000 && c <= 0xEFFFF));
    }

    private static boolean isNCNameOtherChar(int c)
    {
        return ((c >= '0' && c <= '9') || c == '-' || c == '.' || c == 0xB7 ||
                (c >= 0x300 && c <= 0x36F) ||
                c == 0x203F || c == 0x2040);
    }

    private static boolean isNCNameChar(int c)
    {
        return isNCNameStartChar(c) || isNCNameOtherChar(c);
    }

    // --------------------------------------------------
    // Names
    // --------------------------------------------------

    /**
     * Tests whether s is a Name, for example <code>xml:lang</code> or <code>h1</code>.
     */
    public static boolean isName(String s)
    {
        return isName(s, true, true);
    }

    /**
     * Tests whether s is an NCName, that is, a Name without a colon.
     */
    public static boolean isNCName(String s)
    {
        return isName(s, false, true);
    }

    /**
     * Tests whether s is an Nmtoken, that is, a non-empty string made of name characters,
     * for example <code>12-b</code>.
     */
    public static boolean isNmtoken(String s)
    {
        return isName(s, true, false);
    }

    /**
     * Tests whether s may be the target of a processing instruction: a Name other than
     * <code>xml</code> in any case.
     */
    public static boolean isPITarget(String s)
    {
        // equalsIgnoreCase also rejects "XML" and "Xml", while "xml-stylesheet" is accepted.
        return isName(s) && !s.equalsIgnoreCase("xml");
    }

    private static boolean isName(String s, boolean colon, boolean checkStart)
    {
        int length = s.length();
        // The empty string is neither a Name nor an Nmtoken.
        if (length == 0) {
            return false;
        }

        for (int i = 0; i < length; ) {
            // codePointAt joins a surrogate pair into one code point. A lone surrogate is returned
            // as its own unit, and no range accepts it.
            int c = s.codePointAt(i);

            boolean ok;
            // The colon is tested before the start rule, so when colons are allowed a Name may
            // begin with ':'.
            if (c == ':') {
                ok = colon;
            } else if (i == 0 && checkStart) {
                ok = isNCNameStartChar(c);
            } else {
                ok = isNCNameChar(c);
            }
            if (!ok) {
                return false;
            }

            i += Character.charCount(c);
        }

        return true;
    }
}
