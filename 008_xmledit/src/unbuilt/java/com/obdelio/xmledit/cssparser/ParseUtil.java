/*
 * Loads style-sheet text and converts token text into Java values for a CSS parser. The loadSource
 * overloads run from URL to stream to byte array. The byte-array form picks a charset in this
 * order: the caller's argument, a byte-order mark or byte layout reported by guessEncoding, a
 * quoted "@charset" name, then FileUtil's default; it skips any mark before decoding. The
 * lexemeTo* converters handle qualified names, identifiers, strings, url(), numbers with units,
 * unicode ranges, hex colours and function names, and pass escapes through unescape. Colour names
 * resolve through a static map filled once at class load, and functionArgumentsToRGB turns three
 * rgb() arguments into 0–255 components.
 */
package com.obdelio.xmledit.cssparser;

import com.obdelio.xmledit.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;

public class ParseUtil
{
    /////////////////////////////////////////////////////////////////////////
    // SOURCE
    /////////////////////////////////////////////////////////////////////////

    public static String loadSource(URL url)
	throws IOException
    {
	return loadSource(url, null);
    }

    public static String loadSource(URL url, String charset)
	throws IOException
    {
	InputStream in = url.openStream();
	Object cs = null;

	try {
	    return loadSource(in, charset);
	} finally {
	    // Sits in finally so the stream is closed even when decoding throws
	    // UnsupportedEncodingException.
	    in.close();
	}
    }

    /**
     * Reads the stream to its end but does not close it; the URL overload does that.
     */
    public static String loadSource(InputStream in, String charset)
	throws IOException
    {
	in = new BufferedInputStream(in);

	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	byte tmp[] = new byte[8192];
	int n;

	// read returns -1 only at end of stream, so a zero-length read keeps looping instead of ending
	// the copy.
	while ((n = in.read(tmp)) >= 0) {
	    buf.write(tmp, 0, n);
	}

	tmp = buf.toByteArray();
	int off = 0;
	int len = tmp.length;
	return loadSource(tmp, off, len, charset);
    }

    /**
     * The _BOM codes come from a byte-order mark, which loadSource skips before decoding; the
     * others come from the byte layout of the first characters alone.
     */
    public static final int UCS4_BE_BOM        =  0;
    public static final int UCS4_LE_BOM        =  1;
    public static final int UCS4_2143_BOM      =  2;
    public static final int UCS4_3412_BOM      =  3;
    public static final int UTF16_BE_BOM       =  4;
    public static final int UTF16_LE_BOM       =  5;
    public static final int UTF8_BOM           =  6;
    public static final int UCS4_BE            =  7;
    public static final int UCS4_LE            =  8;
    public static final int UCS4_2143          =  9;
    public static final int UCS4_3412          = 10;
    public static final int UTF16_BE           = 11;
    public static final int UTF16_LE           = 12;
    public static final int ASCII_COMPATIBLE   = 13;
    public static final int EBCDIC             = 14;

    /**
     * When charset is given, no detection runs and any byte-order mark stays in the decoded text.
     */
    public static String loadSource(byte[] buf, int off, int len, String charset)
	throws UnsupportedEncodingException
    {
	if (charset == null) {
	    switch (guessEncoding(buf, off, len)) {
	    case UTF8_BOM:
		off += 3;
		len -= 3;
		charset = "UTF8";
		break;
	    // Falls through on purpose: the mark is skipped, then the unmarked case sets the same
	    // charset, since the "Unmarked" Java decoders would otherwise keep the mark as a
	    // character.
	    case UTF16_BE_BOM:
		off += 2;
		len -= 2;
	    case UTF16_BE: // Without or with a BE BOM.
		charset = "UnicodeBigUnmarked";
		break;
	    case UTF16_LE_BOM:
		off += 2;
		len -= 2;
	    case UTF16_LE: // Without or with a LE BOM.
		charset = "UnicodeLittleUnmarked";
		break;
	    // Any UCS-4 layout or EBCDIC throws rather than falling back to a default charset.
	    case UCS4_BE_BOM:
	    case UCS4_LE_BOM:
	    case UCS4_2143_BOM:
	    case UCS4_3412_BOM:
	    case UCS4_BE:
	    case UCS4_LE:
	    case UCS4_2143:
	    case UCS4_3412:
	    case EBCDIC:
		throw new UnsupportedEncodingException();
	    // Covers ASCII_COMPATIBLE and -1, leaving charset null so the "@charset" scan below runs.
	    default:
		break;
	    }

	    // Runs only when no charset was chosen yet, so text detected as UTF-16 never has its
	    // "@charset" name read; len > 8 leaves room for at least one byte after the keyword.
	    if ((charset == null) && (len > 8) &&
		(buf[off] == '@') &&
		(buf[off + 1] == 'c' || buf[off + 1] == 'C') &&
		(buf[off + 2] == 'h' || buf[off + 2] == 'H') &&
		(buf[off + 3] == 'a' || buf[off + 3] == 'A') &&
		(buf[off + 4] == 'r' || buf[off + 4] == 'R') &&
		(buf[off + 5] == 's' || buf[off + 5] == 'S') &&
		(buf[off + 6] == 'e' || buf[off + 6] == 'E') &&
		(buf[off + 7] == 't' || buf[off + 7] == 'T')) {

		// Take the encoding name quoted after "@charset".

		int i;
		byte quote = 0;

		// Finds the first quote of either kind at or after index 8 and steps past it. For
		// "@charset \"UTF-8\";" index 8 is the space, index 9 the quote, so start becomes 10.
		for (i = 8; i < len; ++i) {
		    switch (buf[off + i]) {
		    case '"':
		    case '\'':
			quote = buf[off + i];
			++i;
			break;
		    default:
			break;
		    }

		    if (quote != 0) {
			break;
		    }
		}

		final int start = i;

		// Looks for the same quote character that opened the name; in the example it is found at
		// 15, giving bytes 10 to 14.
		for (i = start; i < len; ++i) {
		    if (buf[off + i] == quote) {
			break;
		    }
		}

		// With no opening quote i equals len, and with no closing quote i reaches len; in both
		// cases charset stays null.
		if ((i > start) && (i < len)) {
		    charset = new String(buf, off + start, i - start, "ASCII");
		}
	    }
	}

	// Also reached when the "@charset" name is empty or unquoted.
	if (charset == null) {
	    charset = FileUtil.defaultEncoding();
	}

	return new String(buf, off, len, charset);
    }

    // Guesses the encoding from the first four bytes; -1 if unknown.
    public static int guessEncoding(byte[] buf, int off, int len)
    {
	// The four bytes are read without any bounds check, so fewer than four always gives -1.
	if (len < 4) {
	    return -1;
	}

	int b1 = (buf[off] & 0xFF);
	int b2 = (buf[off + 1] & 0xFF);
	int b3 = (buf[off + 2] & 0xFF);
	int b4 = (buf[off + 3] & 0xFF);

	if ((b1 == 0x00) && (b2 == 0x00) && (b3 == 0xFE) && (b4 == 0xFF)) {
	    return UCS4_BE_BOM;
	}

	if ((b1 == 0xFF) && (b2 == 0xFE) && (b3 == 0x00) && (b4 == 0x00)) {
	    return UCS4_LE_BOM;
	}

	if ((b1 == 0x00) && (b2 == 0x00) && (b3 == 0xFF) && (b4 == 0xFE)) {
	    return UCS4_2143_BOM;
	}

	if ((b1 == 0xFE) && (b2 == 0xFF) && (b3 == 0x00) && (b4 == 0x00)) {
	    return UCS4_3412_BOM;
	}

	// The last two bytes must not both be zero here, otherwise FE FF 00 00 would already have matched
	// the UCS-4 3412 BOM test above.
	if ((b1 == 0xFE) && (b2 == 0xFF) && ((b3 != 0x00) || (b4 != 0x00))) {
	    return UTF16_BE_BOM;
	}

	// Same guard as above for the little-endian mark, so FF FE 00 00 stays a UCS-4 result.
	if ((b1 == 0xFF) && (b2 == 0xFE) && ((b3 != 0x00) || (b4 != 0x00))) {
	    return UTF16_LE_BOM;
	}

	// Only three bytes are compared; the fourth is already text.
	if ((b1 == 0xEF) && (b2 == 0xBB) && (b3 == 0xBF)) {
	    return UTF8_BOM;
	}

	if ((b1 == 0x00) && (b2 == 0x00) && (b3 == 0x00) && (b4 == 0x40)) {
	    return UCS4_BE;
	}

	if ((b1 == 0x40) && (b2 == 0x00) && (b3 == 0x00) && (b4 == 0x00)) {
	    return UCS4_LE;
	}

	if ((b1 == 0x00) && (b2 == 0x00) && (b3 == 0x40) && (b4 == 0x00)) {
	    return UCS4_2143;
	}

	if ((b1 == 0x00) && (b2 == 0x40) && (b3 == 0x00) && (b4 == 0x00)) {
	    return UCS4_3412;
	}

	if ((b1 == 0x00) && (b2 == 0x40) && (b3 == 0x00) &&
	    (b4 == 'c' || b4 == 'C')) {

	    return UTF16_BE;
	}

	if ((b1 == 0x40) && (b2 == 0x00) && (b3 == 'c' || b3 == 'C') &&
	    (b4 == 0x00)) {

	    return UTF16_LE;
	}

	if ((b1 == 0x40) && (b2 == 'c' || b2 == 'C') &&
	    (b3 == 'h' || b3 == 'H') && (b4 == 'a' || b4 == 'A')) {

	    return ASCII_COMPATIBLE;
	}

	return -1;
    }

    /////////////////////////////////////////////////////////////////////////
    // TOKEN 
    /////////////////////////////////////////////////////////////////////////

    public static String[] lexemeToCaseSensitiveQName(String lexeme)
    {
	String qname[] = new String[2];
	lexemeToCaseSensitiveQName(lexeme, qname);
	return qname;
    }

    /**
     * Fills qname as {prefix, local name}: "ns|a" gives {"ns","a"}, "|a" gives {"","a"}, "ns|"
     * gives {"ns",""} and "a" gives {null,"a"}. Only the first '|' splits; qname must have at
     * least two slots.
     */
    public static void lexemeToCaseSensitiveQName(String lexeme, String[] qname)
    {
	int i = lexeme.indexOf('|');

	if (i < 0) {
	    qname[0] = null;
	    qname[1] = unescape(lexeme);
	} else {
	    // An empty prefix is kept as "" so it stays distinct from null, which means no '|' at all.
	    if (i == 0) {
		qname[0] = "";
	    } else {
		qname[0] = unescape(lexeme.substring(0, i));
	    }

	    if (i + 1 == lexeme.length()) {
		qname[1] = "";
	    } else {
		qname[1] = unescape(lexeme.substring(i + 1));
	    }
	}
    }

    public static String[] lexemeToQName(String lexeme)
    {
	String qname[] = new String[2];
	lexemeToQName(lexeme, qname);
	return qname;
    }

    /**
     * qname[1] is never null after the call above, so only the prefix needs a null check.
     */
    public static void lexemeToQName(String lexeme, String[] qname)
    {
	lexemeToCaseSensitiveQName(lexeme, qname);

	if (qname[0] != null) {
	    qname[0] = qname[0].toLowerCase();
	}
	qname[1] = qname[1].toLowerCase();
    }

    public static String lexemeToCaseSensitiveIdent(String lexeme)
    {
	return unescape(lexeme);
    }

    public static String lexemeToIdent(String lexeme)
    {
	return unescape(lexeme).toLowerCase();
    }

    /**
     * Expects the lexeme to include its quotes; it must be at least two characters long.
     */
    public static String lexemeToString(String lexeme)
    {
	// Remove initial and final quotes + unescape escaped chars.
	lexeme = lexeme.substring(1, lexeme.length() - 1);
	// unescape keeps a backslash that precedes a control character, so escaped line breaks are
	// still visible as backslash pairs for the pass below.
	lexeme = unescape(lexeme);
	// With no backslash left there is no escaped line break to drop.
	if (lexeme.indexOf('\\') < 0) return lexeme;

	// Remove escaped newlines.
	StringBuffer buf = new StringBuffer();
	int len = lexeme.length();

	for (int i = 0; i < len; ++i) {
	    char c = lexeme.charAt(i);

	    if ((c == '\\') && (i + 1 < len)) {
		switch (lexeme.charAt(i + 1)) {
		case '\n':
		    ++i;
		    break;
		case '\f': // FF
		    ++i;
		    break;
		// CR LF counts as one line break: "a\\\r\nb" becomes "ab".
		case '\r':
		    if ((i + 2 < len) && (lexeme.charAt(i + 2) == '\n')) {
			i += 2;
		    } else {
			++i;
		    }
		    break;
		// Only the backslash is appended here; the character after it is copied on the next pass.
		default:
		    buf.append(c);
		    break;
		}
	    } else {
		buf.append(c);
	    }
	}

	return buf.toString();
    }

    /**
     * Expects at least "url(" plus ")". For "url( 'a b' )" the trimmed middle is "'a b'" and the
     * result is "a b".
     */
    public static String lexemeToURI(String lexeme)
    {
	// Remove initial "url(" and final ")" + trim whitespace
	// (nl, tab, space).
	lexeme = trim(lexeme.substring(4, lexeme.length() - 1));

	// The closing quote is assumed present; the last character is dropped without checking it.
	if (lexeme.length() > 0) {
	    switch (lexeme.charAt(0)) {
	    case '"':
	    case '\'':
		// Remove initial and final quotes.
		lexeme = lexeme.substring(1, lexeme.length() - 1);
		break;
	    default:
		break;
	    }
	}

	return unescape(lexeme);
    }

    /**
     * Skips the leading run of digits and dots and lowercases the rest: "12.5EM" gives "em", "50%"
     * gives "%", and "12" gives null.
     */
    public static String lexemeToUnit(String lexeme)
    {
	int i = 0;
	int len = lexeme.length();

	for (; i < len; ++i) {
	    switch (lexeme.charAt(i)) {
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
	    case '.':
		continue;
	    default:
		break;
	    }

	    break;
	}

	return i < len ? lexeme.substring(i).toLowerCase() : null;
    }

    /**
     * "1.5em" loses its two-character unit and parses as 1.5; text that Double cannot parse gives
     * NaN instead of an exception.
     */
    public static double lexemeToNumber(String lexeme)
    {
	String unit = lexemeToUnit(lexeme);
	if (unit != null) {
	    // Remove final unit
	    lexeme = lexeme.substring(0, lexeme.length() - unit.length());
	}

	double number;
	try {
	    // accept ".5em" and "5.em"
	    number = Double.valueOf(lexeme).doubleValue();
	} catch (NumberFormatException e) {
	    number = Double.NaN;
	}

	return number;
    }

    /**
     * Without '-', each '?' becomes 0 for the start and F for the end: "U+4??" gives {0x400,
     * 0x4FF}. With '-' the two sides are parsed as given, so "U+0-7F" gives {0, 127}.
     */
    public static int[] lexemeToUnicodeRange(String lexeme)
    {
	String s = lexeme.substring(2); // Remove the U+

	int i = s.indexOf('-');
	String s1, s2;

	if (i < 0) {
	    s1 = s.replace('?', '0');
	    s2 = s.replace('?', 'F');
	} else {
	    s1 = s.substring(0, i);
	    s2 = s.substring(i + 1);
	}

	int ucode[] = new int[2];

	try {
	    ucode[0] = Integer.parseInt(s1, 16);
	    ucode[1] = Integer.parseInt(s2, 16);
	} catch (NumberFormatException e) {
	    return null;
	}

	// A reversed range, or non-hex text caught above, gives null.
	return ucode[0] > ucode[1] ? null : ucode;
    }

    public static int[] lexemeToHexColor(String lexeme)
    {
	String s = lexeme.substring(1); // Remove #
	// The length test below counts the unescaped characters, not the raw lexeme.
	s = unescape(s);

	int rgb[] = new int[3];
	String s1;

	switch (s.length()) {
	case 6:
	    try {
		rgb[0] = Integer.parseInt(s.substring(0, 2), 16);
		rgb[1] = Integer.parseInt(s.substring(2, 4), 16);
		rgb[2] = Integer.parseInt(s.substring(4, 6), 16);
	    } catch (NumberFormatException e) {
		return null;
	    }
	    break;
	// For "#f80" the digits double to "ff", "88" and "00", giving {255, 136, 0}.
	case 3:
	    // "The three-digit RGB notation (#rgb) is converted into
	    // six-digit form (#rrggbb) by replicating digits"
	    try {
		s1 = s.substring(0, 1);
		rgb[0] = Integer.parseInt(s1 + s1, 16);
		s1 = s.substring(1, 2);
		rgb[1] = Integer.parseInt(s1 + s1, 16);
		s1 = s.substring(2, 3);
		rgb[2] = Integer.parseInt(s1 + s1, 16);
	    } catch (NumberFormatException e) {
		return null;
	    }
	    break;
	default:
	    return null;
	}

	return rgb;
    }

    /**
     * Drops the final character, the "(", so "RGB(" gives "rgb".
     */
    public static String lexemeToFunction(String lexeme)
    {
	return unescape(lexeme.substring(0, lexeme.length() - 1)).toLowerCase();
    }

    /////////////////////////////////////////////////////////////////////////
    // NAMED COLOR
    /////////////////////////////////////////////////////////////////////////

    private static class NamedColor
    {
	public String name;
	public int rgb[] = new int[3];

	public NamedColor(String name, int r, int g, int b)
	{
	    this.name = name;
	    rgb[0] = r;
	    rgb[1] = g;
	    rgb[2] = b;
	}
    }

    private static final NamedColor black   = new NamedColor("black",     0,   0,   0);
    private static final NamedColor silver  = new NamedColor("silver",  192, 192, 192);
    private static final NamedColor gray    = new NamedColor("gray",    128, 128, 128);
    private static final NamedColor white   = new NamedColor("white",   255, 255, 255);
    private static final NamedColor maroon  = new NamedColor("maroon",  128,   0,   0);
    private static final NamedColor red     = new NamedColor("red",     255,   0,   0);
    private static final NamedColor purple  = new NamedColor("purple",  128,   0, 128);
    private static final NamedColor fuchsia = new NamedColor("fuchsia", 255,   0, 255);
    private static final NamedColor green   = new NamedColor("green",     0, 128,   0);
    private static final NamedColor lime    = new NamedColor("lime",      0, 255,   0);
    private static final NamedColor olive   = new NamedColor("olive",   128, 128,   0);
    private static final NamedColor yellow  = new NamedColor("yellow",  255, 255,   0);
    private static final NamedColor navy    = new NamedColor("navy",      0,   0, 128);
    private static final NamedColor blue    = new NamedColor("blue",      0,   0, 255);
    private static final NamedColor teal    = new NamedColor("teal",      0, 128, 128);
    private static final NamedColor aqua    = new NamedColor("aqua",      0, 255, 255);

    private static final NamedColor namedColors[] = {
	black, silver, gray, white,
	maroon, red, purple, fuchsia,
	green, lime, olive, yellow,
	navy, blue, teal, aqua
    };

    /**
     * Keys are the lowercase names from namedColors; nameToRGB lowercases its argument, so "Navy"
     * also matches.
     */
    private static HashMap namedColorMap = new HashMap();

    static {
	for (int i = 0; i < namedColors.length; ++i) {
	    namedColorMap.put(namedColors[i].name, namedColors[i]);
	}
    }

    public static final int[] nameToRGB(String name)
    {
	NamedColor c = (NamedColor) namedColorMap.get(name.toLowerCase());
	// Returns the entry's own array, shared by every caller; writing to it changes later lookups.
	return c == null ? null : c.rgb;
    }

    public static final int[] functionArgumentsToRGB(ValueComponent[] args)
    {
	if (args.length != 3) {
	    return null;
	}

	int rgb[] = new int[3];
	ValueComponent c;

	for (int i = 0; i < 3; ++i) {
	    c = args[i];
	    // The first argument must carry no operator and the next two must be comma-separated;
	    // anything else, such as a space-separated list, gives null.
	    if ((i == 0 && c.operator != '\0') ||
		(i > 0 && c.operator != ',')) {
		return null;
	    }

	    int v;
	    switch (c.type) {
	    case -25: // integer
		v = (int)c.numericValue;
		break;
	    case -24: // percentage
		// The cast truncates toward zero: 50% gives 127.5, then 127.
		v = (int)((c.numericValue * 255.0) / 100.0);
		break;
	    default:
		return null;
	    }

	    // Out-of-range values are clamped rather than rejected: 300 becomes 255 and -10 becomes 0.
	    if (v < 0) {
		v = 0;
	    } else if (v > 255) {
		v = 255;
	    }
	    rgb[i] = v;
	}

	return rgb;
    }

    /////////////////////////////////////////////////////////////////////////
    // HELPERS
    /////////////////////////////////////////////////////////////////////////

    public static String trim(String s)
    {
	int len = s.length();
	int i;
	int start;
	int end;

	for (i = 0; i < len; ++i) {
	    if (!isSpace(s.charAt(i))) {
		break;
	    }
	}
	start = i;

	for (i = len - 1; i >= 0; --i) {
	    if (!isSpace(s.charAt(i))) {
		break;
	    }
	}
	end = i;

	// For an all-space or empty string end ends at -1, below start, so the result is "".
	return end >= start ? s.substring(start, end + 1) : "";
    }

    /**
     * Resolves backslash escapes. Up to six hex digits give one char, and a single whitespace
     * after them is consumed. A printable or non-ASCII char after the backslash is taken
     * literally. A backslash before a control char, or at the very end, is kept as is.
     */
    public static String unescape(String s)
    {
	StringBuffer buf = new StringBuffer();
	int len = s.length();

	for (int i = 0; i < len; ++i) {
	    char c = s.charAt(i);

	    if ((c == '\\') && (i + 1 < len)) {
		c = s.charAt(i + 1);

		if (isHexDigit(c)) {
		    // start points at the first hex digit; i then walks forward through the digits.
		    int start = ++i;

		    // At most 6 hex digits.
		    for ( ; i < len; ++i) {
			if (!isHexDigit(s.charAt(i))) {
			    break;
			}

			// On the sixth digit i steps past it and the scan stops, so a seventh hex digit stays
			// as ordinary text.
			if (i - start == 5) {
			    ++i;
			    break;
			}
		    }

		    try {
			int n = Integer.parseInt(s.substring(start, i), 16);
			// Code points above 0xFFFF do not fit in one char and become '?'.
			c = n > Character.MAX_VALUE ? '?' : (char)n;
		    } catch (NumberFormatException e) {
			c = '?';
		    }

		    // For "\\41 b" the digits "41" give 'A', the space is consumed, and the result is
		    // "Ab".
		    if (i < len && isSpace(s.charAt(i))) {
			++i;
		    }

		    // Backs up one because the outer loop's ++i will step to the next unread character.
		    --i;
		} else if (c >= ' ' && c <= '~' || c >= 0x80) {
		    ++i;
		} else {
		    // The backslash itself is appended and i is not advanced, so the control character is
		    // copied on the next pass.
		    c = s.charAt(i);
		}
	    }

	    buf.append(c);
	}

	return buf.toString();
    }

    public static boolean isHexDigit(char c)
    {
	switch (c) {
	case 'a':
	case 'A':
	case 'b':
	case 'B':
	case 'c':
	case 'C':
	case 'd':
	case 'D':
	case 'e':
	case 'E':
	case 'f':
	case 'F':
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
	    return true;
	default:
	    return false;
	}
    }

    /**
     * Only these five characters count as space, so trim and unescape leave other whitespace such
     * as a non-breaking space in place.
     */
    public static boolean isSpace(char c)
    {
	switch (c) {
	case ' ':
	case '\t':
	case '\n':
	case '\r': // CR
	case 0x0C: // FF
	    return true;
	default:
	    return false;
	}
    }
}
