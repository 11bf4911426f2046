package com.obdelio.xmledit.cssparser;

import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;

import java.awt.SystemColor;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;

/**
 * A utility class for converting lexemes into real lexical units.
 */
public final class ParseUtil /* extends Object */ {

    private ParseUtil() {
    }

    /**
     * Loads the stylesheet found at the specified URL, guessing its
     * encoding.
     *
     * @param url  the URL of the stylesheet.
     *
     * @return the source text of the stylesheet.
     *
     * @exception IOException  the operation failed.
     */
    public static String loadSource(URL url) throws IOException
    {
        return loadSource(url, null);
    }

    public static String loadSource(URL url, String encoding)
        throws IOException
    {
        InputStream is = URLUtil.openStreamNoCache(url);
        try {
            return loadSource(is, encoding);
        } finally {
            is.close();
        }
    }

    public static String loadSource(InputStream is, String encoding)
        throws IOException
    {
        is = new BufferedInputStream(is);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[65535];
        for (;;) {
            int read = is.read(buffer);
            if (read < 0)
                break;

            out.write(buffer, 0, read);
        }
        buffer = out.toByteArray();

        return loadSource(buffer, 0, buffer.length, encoding);
    }

    public static String loadSource(byte[] buffer, int offset, int length,
                                    String encoding)
        throws UnsupportedEncodingException
    {
        return loadSource(buffer, offset, length, encoding, "@charset");
    }

    public static String loadSource(byte[] buffer, int offset, int length,
                                    String encoding, String keyword)
        throws UnsupportedEncodingException
    {
        // An explicit encoding skips detection completely, including BOM stripping, so any BOM
        // stays in the text.
        if (encoding == null) {
            Encoding e = guessEncoding(buffer, offset, length);
            switch (e) {
            case UTF16_BE_BOM:
                // Skips the two-byte BOM so it does not end up in the text, then falls through to
                // the unmarked decoder.
                offset += 2;
                length -= 2;
                // FALL THROUGH
            case UTF16_BE:
                encoding = "UnicodeBigUnmarked";
                break;
            case UTF16_LE_BOM:
                offset += 2;
                length -= 2;
                // FALL THROUGH
            case UTF16_LE:
                encoding = "UnicodeLittleUnmarked";
                break;
            case UTF8_BOM:
                offset += 3;
                length -= 3;
                encoding = "UTF8";
                break;
            case UCS4_BE_BOM:
            case UCS4_BE:
            case UCS4_LE_BOM:
            case UCS4_LE:
            case UCS4_2143_BOM:
            case UCS4_2143:
            case UCS4_3412_BOM:
            case UCS4_3412:
            case EBCDIC:
                // These layouts are recognized but cannot be decoded here.
                throw new UnsupportedEncodingException();
            }

            if (encoding == null) {
                // Only reached when there is no BOM and the bytes look ASCII-compatible or
                // unknown; the keyword bytes must match case-sensitively in lowercase.
                if (matchKeyword(buffer, offset, length, keyword)) {
                    char ch;
                    byte quote = 0;
                    int limit = keyword.length();
                    int i;

                    // Find the opening quote following the keyword.
                    for (i = limit; i < length; ++i) {
                        // Scans for the first ' or " after the keyword; on leaving the loop, i
                        // points just past the quote, or equals length if no quote was found.
                        ch = (char) buffer[offset + i];
                        switch (ch) {
                        case '"':
                        case '\'':
                            quote = buffer[offset + i];
                            break;
                        default:
                            continue;
                        }
                        ++i;
                        break;
                    }

                    limit = i;
                    // Looks for the same quote character; if none was found earlier, quote is 0
                    // and i is already length.
                    while (i < length && buffer[offset + i] != quote)
                        ++i;

                    // An empty name, as in @charset "", or a missing closing quote leaves the
                    // encoding unset.
                    if (i > limit && i < length) {
                        encoding = new String(buffer, offset + limit,
                                              i - limit, "ASCII");
                    }

                }
            }
        }

        // Falls back to the platform default when nothing was given, found or declared.
        if (encoding == null)
            encoding = SystemUtil.defaultEncoding();

        return new String(buffer, offset, length, encoding);
    }

    private static final boolean matchKeyword(byte[] buffer, int offset,
                                              int length, String keyword)
    {
        char[] c = keyword.toLowerCase().toCharArray();
        int n = c.length;
        boolean match = true;

        // length must be strictly greater than the keyword length, because at least the quoted
        // name has to follow.
        if (length <= n) {
            match = false;
        } else {
            for (int i = 0; i < n; ++i) {
                // Bytes are compared to chars directly, so only ASCII keywords can match.
                if (buffer[offset + i] != c[i]) {
                    match = false;
                    break;
                }
            }
        }

        return match;
    }

    // ---

    public static enum Encoding {
        UCS4_BE_BOM,    // UCS-4, big-endian machine (1234 order), with BOM (ISO 10646)
        UCS4_LE_BOM,    // UCS-4, little-endian machine (4321 order), with BOM
        UCS4_2143_BOM,  // UCS-4, unusual octet order (2143), with BOM
        UCS4_3412_BOM,  // UCS-4, unusual octet order (3412), with BOM
        UTF16_BE_BOM,   // UTF-16, big-endian, with BOM (ISO 10646)
        UTF16_LE_BOM,   // UTF-16, little-endian, with BOM
        UTF8_BOM,       // UTF-8, with BOM

        UCS4_BE,    // UCS-4, big-endian machine (1234 order), without BOM
        UCS4_LE,    // UCS-4, little-endian machine (4321 order), without BOM
        UCS4_2143,  // UCS-4, unusual octet order (2143), without BOM
        UCS4_3412,  // UCS-4, unusual octet order (3412), without BOM
        UTF16_BE,   // UTF-16, big-endian, without BOM (ISO 10646)
        UTF16_LE,   // UTF-16, little-endian, without BOM
        ASCII_COMPATIBLE,  // ASCII-compatible encoding
        EBCDIC,     // EBCDIC code
        UNKNOWN,    // Unknown
    }

    // Guesses the encoding from the first four bytes.
    public static Encoding guessEncoding(byte[] buffer, int offset, int length)
    {
        // Fewer than four bytes give UNKNOWN, so short input is decoded with the declared or
        // default encoding.
        if (length < 4)
            return Encoding.UNKNOWN;

        int b0 = (buffer[offset] & 0xFF);
        int b1 = (buffer[offset+1] & 0xFF);
        int b2 = (buffer[offset+2] & 0xFF);
        int b3 = (buffer[offset+3] & 0xFF);

        if (b0==0x00 && b1==0x00 && b2==0xFE && b3==0xFF) {
            return Encoding.UCS4_BE_BOM;
        } else if (b0==0xFF && b1==0xFE && b2==0x00 && b3==0x00) {
            return Encoding.UCS4_LE_BOM;
        } else if (b0==0x00 && b1==0x00 && b2==0xFF && b3==0xFE) {
            return Encoding.UCS4_2143_BOM;
        } else if (b0==0xFE && b1==0xFF && b2==0x00 && b3==0x00) {
            return Encoding.UCS4_3412_BOM;
        } else if (b0==0xFE && b1==0xFF && (b2!=0x00 || b3!=0x00)) {
            return Encoding.UTF16_BE_BOM;
        } else if (b0==0xFF && b1==0xFE && (b2!=0x00 || b3!=0x00)) {
            return Encoding.UTF16_LE_BOM;
        } else if (b0==0xEF && b1==0xBB && b2==0xBF)  {
            return Encoding.UTF8_BOM;

        } else if (b0==0x00 && b1==0x00 && b2==0x00 && b3==0x40) {
            return Encoding.UCS4_BE;
        } else if (b0==0x40 && b1==0x00 && b2==0x00 && b3==0x00) {
            return Encoding.UCS4_LE;
        } else if (b0==0x00 && b1==0x00 && b2==0x40 && b3==0x00) {
            return Encoding.UCS4_2143;
        } else if (b0==0x00 && b1==0x40 && b2==0x00 && b3==0x00) {
            return Encoding.UCS4_3412;
        } else if (b0==0x00 && b1==0x40 && b2==0x00 && (b3==0x63 || b3==0x43)) {
            return Encoding.UTF16_BE;
        } else if (b0==0x40 && b1==0x00 && (b2==0x63 || b2==0x43) && b3==0x00) {
            return Encoding.UTF16_LE;
        } else if (b0==0x40 && (b1==0x63 || b1==0x43) &&
                   (b2==0x68 || b2==0x48) && (b3==0x61 || b3==0x41)) {
            return Encoding.ASCII_COMPATIBLE;
        } else {
            return Encoding.UNKNOWN;
        }
    }

    // ---

   /**
    * Returns the QName corresponding to the specified lexeme.
    * QName is an array of two string: [prefix, name]. The prefix is null
    * if the lexeme contains no '|'; otherwise a missing prefix or name is
    * assigned the empty string.
    *
    * @param lexeme  source lexeme.
    *
    * @return corresponding QName.
    */
    public static String[] lexemeToCaseSensitiveQName(String lexeme)
    {
	String[] qname = new String[2];
	lexemeToCaseSensitiveQName(lexeme, qname);
	return qname;
    }

    public static void lexemeToCaseSensitiveQName(String lexeme, String[] qname)
    {
	// Only the first '|' splits; "a|b|c" gives prefix "a" and name "b|c".
	int vbar = lexeme.indexOf('|');
	if (vbar < 0) {
	    qname[0] = null;
	    qname[1] = unescape(lexeme);
	} else {
	    if (vbar == 0)
		qname[0] = "";
	    else
		qname[0] = unescape(lexeme.substring(0, vbar));

	    if (vbar+1 == lexeme.length())
		qname[1] = "";
	    else
		qname[1] = unescape(lexeme.substring(vbar+1));
	}
    }

   /**
    * Returns the lowercase QName corresponding to the specified lexeme.
    * QName is an array of two string: [prefix, name]. The prefix is null
    * if the lexeme contains no '|'; otherwise a missing prefix or name is
    * assigned the empty string.
    *
    * @param lexeme  source lexeme.
    *
    * @return corresponding QName.
    */
    public static String[] lexemeToQName(String lexeme)
    {
	String[] qname = new String[2];
	lexemeToQName(lexeme, qname);
	return qname;
    }

    public static void lexemeToQName(String lexeme, String[] qname)
    {
	lexemeToCaseSensitiveQName(lexeme, qname);

	if (qname[0] != null)
	    qname[0] = qname[0].toLowerCase();
	// The name is never null here, since the case-sensitive split always sets qname[1].
	qname[1] = qname[1].toLowerCase();
    }

    /**
     * Returns the string value corresponding to the specified lexeme.
     *
     * @param lexeme  source lexeme.
     *
     * @return unescaped lexeme.
     */
    public static String lexemeToCaseSensitiveIdent(String lexeme)
    {
	return unescape(lexeme);
    }

    /**
     * Returns the string value corresponding to the specified lexeme (in
     * lower case).
     *
     * @param lexeme  source lexeme.
     *
     * @return unescaped lowercase lexeme.
     */
    public static String lexemeToIdent(String lexeme)
    {
	return unescape(lexeme).toLowerCase();
    }

    /**
     * Returns the string value corresponding to the specified lexeme (when
     * possible, also does escape processing).
     *
     * @param lexeme  source lexeme.
     *
     * @return unescaped lexeme.
     */
    public static String lexemeToString(String lexeme)
    {
	// Strips the surrounding quotes and then unescapes, which leaves a backslash before each
	// newline, CR or FF; the loop below removes those line continuations.
	String s = unescape(lexeme.substring(1, lexeme.length()-1));
	if (s.indexOf('\\') < 0)
	    return s;

        StringBuilder b = new StringBuilder();
	char c;
	int n = s.length();

	for (int i = 0; i < n; ++i) {
	    c = s.charAt(i);

	    // Note: lexeme cannot end with a backslash.
	    if (c == '\\' && i+1 < n) {
		// Escaped newlines are removed.
		switch (s.charAt(i+1)) {
		case '\r':
		    // A backslash followed by CRLF is a single escaped line break, so both chars are
		    // skipped.
		    if (i+2 < n && s.charAt(i+2) == '\n')
			i += 2;
                    else
			i += 1;
		    break;
		case '\n':
		case '\f':
		    i += 1;
		    break;
		default:
		    b.append(c);
		    break;
		}
	    } else {
		b.append(c);
	    }
	}
	return b.toString();
    }

    /**
     * Returns the URI value corresponding to the specified lexeme
     * (when possible, also does escape processing). Note that the
     * 'url(' and its matching ')' are excluded from the returned
     * value.
     *
     * @param lexeme  source lexeme.
     *
     * @return unescaped lexeme.
     */
    public static String lexemeToURI(String lexeme)
    {
	// Drops the leading "url(" and the trailing ")", then trims and strips one pair of quotes if
	// present, so url( 'a b' ) gives "a b".
	lexeme = trim(lexeme.substring(4, lexeme.length()-1));
	if (lexeme.length() > 0) {
	    switch (lexeme.charAt(0)) {
	    case '\'':
	    case '"':
		lexeme = lexeme.substring(1, lexeme.length()-1);
                break;
	    }
	}

	return unescape(lexeme);
    }

    /**
     * Returns the character unit (TOK_UNIT) from the specified lexeme.
     * The character unit is assumed to be the string following the
     * leading digits and dots.
     *
     * If the specified string does not contain any character unit, null
     * is returned.
     *
     * @param lexeme  source lexeme.
     *
     * @return character unit (lowercased).
     */
    public static String lexemeToUnit(String lexeme)
    {
	int n = lexeme.length();
	int i = 0;

    scan:
	for (i = 0; i < n; ++i) {
	    switch (lexeme.charAt(i)) {
	    case '0': case '1': case '2': case '3': case '4':
	    case '5': case '6': case '7': case '8': case '9':
	    case '.':
		break;
	    default:
		break scan;
	    }
	}

	if (i >= n) {
	    // does not contain any non-numerical character.
	    return null;
	} else {
	    return lexeme.substring(i).toLowerCase();
	}
    }

    /**
     * Returns the numeric value corresponding to the specified lexeme.
     *
     * @param lexeme  source lexeme.
     *
     * @return floating point value, or NaN if the lexeme is not a number.
     */
    public static double lexemeToNumber(String lexeme)
    {
	String unit = lexemeToUnit(lexeme);
	// Removes the unit suffix so that only the number reaches Double.valueOf; bad input gives NaN,
	// not an exception.
	if (unit != null)
	    lexeme = lexeme.substring(0, lexeme.length() - unit.length());

	double n;
	try {
	    n = Double.valueOf(lexeme).doubleValue();
	} catch (NumberFormatException e) {
	    n = Double.NaN;
	}
	return n;
    }

    /**
     * Returns the character range corresponding to the specified lexeme.
     *
     * @param lexeme  source lexeme.
     *
     * @return character range, or null if the lexeme is invalid.
     */
    public static int[] lexemeToUnicodeRange(String lexeme)
    {
	int[] range;

	// Skips the "U+" prefix. Without a dash, "4??" gives 0x400..0x4FF.
	lexeme = lexeme.substring(2);
	int dash = lexeme.indexOf('-');

	String leading, trailing;
	if (dash < 0) {
	    // '?' wildcards give the lowest and highest bounds.
	    leading = lexeme.replace('?', '0');
	    trailing = lexeme.replace('?', 'F');
	} else {
	    leading = lexeme.substring(0, dash);
	    trailing = lexeme.substring(dash + 1);
	}

	range = new int[2];
	try {
	    range[0] = Integer.parseInt(leading, 16);
	    range[1] = Integer.parseInt(trailing, 16);
	} catch (NumberFormatException e) {
            return null;
        }

        // A reversed range such as "U+50-40" counts as invalid.
        if (range[0] > range[1])
            return null;

	return range;
    }

    /**
     * Returns the RGB value corresponding to the specified lexeme.
     *
     * @param lexeme  source lexeme.
     *
     * @return RGB value.
     */
    public static int[] lexemeToHexColor(String lexeme)
    {
	lexeme = unescape(lexeme.substring(1));
	int[] rgb = new int[3];

	switch (lexeme.length()) {
	case 3:
	    try {
                String s = lexeme.substring(0, 1);
		// A short form digit is doubled: "#f80" gives ff, 88, 00, which is 255, 136, 0.
		rgb[0] = Integer.parseInt(s+s, 16);

                s = lexeme.substring(1, 2);
		rgb[1] = Integer.parseInt(s+s, 16);

                s = lexeme.substring(2, 3);
		rgb[2] = Integer.parseInt(s+s, 16);
	    } catch (NumberFormatException e) {
		return null;
	    }
	    break;
	case 6:
	    try {
		rgb[0] = Integer.parseInt(lexeme.substring(0, 2), 16);
		rgb[1] = Integer.parseInt(lexeme.substring(2, 4), 16);
		rgb[2] = Integer.parseInt(lexeme.substring(4, 6), 16);
	    } catch (NumberFormatException e) {
		return null;
	    }
	    break;
	default:
	    return null;
	}

	return rgb;
    }

    public static String lexemeToFunction(String lexeme)
    {
	// Drops the trailing '(' of the function token and lowercases the name.
	return unescape(lexeme.substring(0, lexeme.length()-1)).
	    toLowerCase();
    }

    // ---

    private static final class NamedColor /* extends Object */ {

	public final String name;

	public final int[] rgb;

	public NamedColor(String name, int r, int g, int b)
	{
	    this.name = name;
	    rgb = new int[] {r, g, b};
	}
    }

    /**
     * The lookup map is built in a static block from this array; adding a color here is enough.
     */
    private static final NamedColor[] namedColors = {
	new NamedColor("black", 0, 0, 0),
	new NamedColor("silver", 192, 192, 192),
	new NamedColor("gray", 128, 128, 128),
	new NamedColor("white", 255, 255, 255),
	new NamedColor("maroon", 128, 0, 0),
	new NamedColor("red", 255, 0, 0),
	new NamedColor("purple", 128, 0, 128),
	new NamedColor("fuchsia", 255, 0, 255),
	new NamedColor("green", 0, 128, 0),
	new NamedColor("lime", 0, 255, 0),
	new NamedColor("olive", 128, 128, 0),
	new NamedColor("yellow", 255, 255, 0),
	new NamedColor("navy", 0, 0, 128),
	new NamedColor("blue", 0, 0, 255),
	new NamedColor("teal", 0, 128, 128),
	new NamedColor("aqua", 0, 255, 255),
        new NamedColor("orange", 255, 165, 0),
    };

    private static HashMap<String, NamedColor> namedColorMap =
	new HashMap<String, NamedColor>();
    static {
	for (int i = 0; i < namedColors.length; ++i)
	    namedColorMap.put(namedColors[i].name, namedColors[i]);
    }

    /**
     * If name is a named color, returns the RGB value corresponding to the
     * specified named color. Returns null if name is not a named color.
     *
     * @param name  color name.
     *
     * @return RGB value corresponding to the specified color name.
     */
    public static final int[] nameToRGB(String name)
    {
	NamedColor c = namedColorMap.get(name.toLowerCase());
	// The shared array is returned as is, so callers must not modify it.
	return c == null ? null : c.rgb;
    }

    /**
     * CSS2 system colors, keyed by lower-case name, and the desktop colors they stand for.
     */
    private static HashMap<String, SystemColor> systemColorMap =
	new HashMap<String, SystemColor>();
    static {
	Object[] pairs = {
	    "activeborder", SystemColor.activeCaptionBorder,
	    "activecaption", SystemColor.activeCaption,
	    "appworkspace", SystemColor.desktop,
	    "background", SystemColor.desktop,
	    "buttonface", SystemColor.control,
	    "buttonhighlight", SystemColor.controlLtHighlight,
	    "buttonshadow", SystemColor.controlShadow,
	    "buttontext", SystemColor.controlText,
	    "captiontext", SystemColor.activeCaptionText,
	    "graytext", SystemColor.textInactiveText,
	    "highlight", SystemColor.textHighlight,
	    "highlighttext", SystemColor.textHighlightText,
	    "inactiveborder", SystemColor.inactiveCaptionBorder,
	    "inactivecaption", SystemColor.inactiveCaption,
	    "inactivecaptiontext", SystemColor.inactiveCaptionText,
	    "infobackground", SystemColor.info,
	    "infotext", SystemColor.infoText,
	    "menu", SystemColor.menu,
	    "menutext", SystemColor.menuText,
	    "scrollbar", SystemColor.scrollbar,
	    "threeddarkshadow", SystemColor.controlDkShadow,
	    "threedface", SystemColor.control,
	    "threedhighlight", SystemColor.controlLtHighlight,
	    "threedlightshadow", SystemColor.controlHighlight,
	    "threedshadow", SystemColor.controlShadow,
	    "window", SystemColor.window,
	    "windowframe", SystemColor.windowBorder,
	    "windowtext", SystemColor.windowText
	};
	for (int i = 0; i < pairs.length; i += 2)
	    systemColorMap.put((String) pairs[i], (SystemColor) pairs[i+1]);
    }

    /**
     * If name is a CSS2 system color (<tt>ButtonFace</tt>, <tt>Window</tt>,
     * <tt>InfoText</tt>, etc., in any case), returns the RGB value of the
     * corresponding color of the desktop. Returns null if name is not a
     * system color.
     *
     * @param name  color name.
     *
     * @return a new array containing the RGB value corresponding to the
     * specified system color name.
     */
    public static final int[] systemNameToRGB(String name)
    {
	SystemColor c = systemColorMap.get(name.toLowerCase());
	return c == null ? null : 
	    new int[] { c.getRed(), c.getGreen(), c.getBlue() };
    }

    /**
     * Returns the RGB value corresponding to the arguments of a
     * color function like rgb(). Note that arguments
     * are assumed to have already been resolved by the parser.
     *
     * @param components  function arguments.
     *
     * @return see method description.
     */
    public static final int[] functionArgumentsToRGB(ValueComponent[] components)
    {
	if (components.length != 3)
	    return null;

	int[] rgb = new int[3];

	for (int i = 0; i < 3; ++i) {
	    ValueComponent c = components[i];

	    if (i == 0) {
		// The first argument must have no operator and the rest must be comma-separated, so "rgb(1
		// 2 3)" is rejected.
		if (c.operator != '\0')
		    return null;
	    } else {
		if (c.operator != ',')
		    return null;
	    }

	    int n;
	    switch (c.type) {
	    case ValueComponent.NUMBER: // resolved integer
		n = (int) c.numericValue;
		break;
	    case ValueComponent.PERCENTAGE: // resolved percentage
		// Percentages scale to 0..255 and are truncated: 50% gives 127. Each result is then
		// clamped to 0..255.
		n = (int) (c.numericValue * 255.0 / 100.0);
		break;
	    default:
		return null;
	    }

	    if (n < 0)
		n = 0;
	    else if (n > 255)
		n = 255;

	    rgb[i] = n;
	}
	return rgb;
    }

    // ---

    public static String trim(String s)
    {
	int n = s.length();
	// Only CSS whitespace (space, tab, CR, LF, FF) is trimmed; an all-space string gives "".
	int start = 0, end = n-1;

	for (start = 0; start < n; ++start) {
            if (!isSpace(s.charAt(start)))
                break;
        }

	for (end = n-1; end >= 0; --end) {
            if (!isSpace(s.charAt(end)))
                break;
        }

	if (end >= start)
	    return s.substring(start, end + 1);
	else
	    return "";
    }

    public static String unescape(String s)
    {
        StringBuilder b = new StringBuilder();
	char c;
	int n = s.length();

	for (int i = 0; i < n; ++i) {
	    c = s.charAt(i);

	    // Note: lexeme cannot end with a backslash.
	    if (c == '\\' && i+1 < n) {
		c = s.charAt(i+1);
		if (isHexDigit(c)) {
		    ++i;
		    int first = i;

		    // At most 6 hex digits.
		    while (i < n && isHexDigit(s.charAt(i))) {
			++i;
			if (i - first == 6)
			    break;
		    }

		    try {
			int cc = Integer.parseInt(s.substring(first, i), 16);
			if (cc > '\uFFFF')
			    c = '?';
                        else
			    c = (char) cc;
		    } catch (NumberFormatException e) {
			c = '?';
		    }

		    // A single whitespace after the hex digits is consumed.
		    if (i < n && isSpace(s.charAt(i)))
			++i;
		    // Steps back one char because the for loop's ++i will advance past the consumed text.
		    --i;

		    b.append(c);

		} else if ((c >= ' ' && c <= '~') || c >= '\u0080') {
                    // ascii-printable
                    b.append(c);
                    // A backslash before any printable char keeps just that char, so "\." gives
                    // ".".
                    ++i;
                } else {
                    // A backslash before a control char other than whitespace is kept as is.
                    b.append('\\');
                }
	    } else {
		b.append(c);
	    }
	}
	return b.toString();
    }

    public static boolean isHexDigit(char c)
    {
        boolean hex = false;

        switch (c) {
	case '0': case '1': case '2': case '3':
	case '4': case '5': case '6': case '7':
	case '8': case '9':
	case 'A': case 'B': case 'C': case 'D':
	case 'E': case 'F':
	case 'a': case 'b': case 'c': case 'd':
	case 'e': case 'f':
            hex = true;
            break;
	default:
            hex = false;
            break;
	}

        return hex;
    }

    public static boolean isSpace(char c)
    {
        boolean space = false;

        switch (c) {
	case ' ':
	case '\t':
	case '\r':
	case '\n':
	case '\f':
            space = true;
            break;
	default:
            space = false;
	    break;
	}

        return space;
    }
}
