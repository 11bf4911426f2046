/*
 * Chooses the character encoding of an HTML byte stream and wraps the stream in a Reader for
 * TagSoup. The encoding comes from the content type given to the constructor if it has a charset
 * parameter. Failing that, it comes from a byte order mark, then from a charset found in a <meta>
 * element within the first bytes read, and finally from the fallback charset. Sniffing reads a
 * prefix through a PushbackInputStream and pushes it back, so the returned reader still sees every
 * byte. The chosen name is kept in the charset field, so later calls on the same instance reuse
 * it.
 */
package com.obdelio.toxml.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.ccil.cowan.tagsoup.AutoDetector;

public final class AutoDetectorImpl implements AutoDetector {
    /**
     * Pairs of alias and canonical name; the static block lowercases both, so an alias such as
     * "mac" maps to "macroman".
     */
    private static final String[] CHARSET_ALIAS_LIST = {
        "macintosh", "MacRoman",
        "mac", "MacRoman",
        "csmacintosh", "MacRoman",
    };

    private static final HashMap<String,String> CHARSET_ALIASES;
    static {
        CHARSET_ALIASES = new HashMap<String,String>();

        for (int i = 0; i < CHARSET_ALIAS_LIST.length; i += 2) {
            CHARSET_ALIASES.put(
                CHARSET_ALIAS_LIST[i].toLowerCase(),
                CHARSET_ALIAS_LIST[i+1].toLowerCase());
        }
    }

    // Names of "known" character sets map to themselves in lowercase.
    //
    private static String knownCharset(String charset) {
        synchronized (CHARSET_ALIASES) {
            // A name not in the map comes back only lowercased, so "UTF-8" gives "utf-8".
            charset = charset.toLowerCase();

            String name = CHARSET_ALIASES.get(charset);
            return (name != null) ? name : charset;
        }
    }

    ////////////////////////////////////////////////////////////////////////

    // Determined character set. Unless set in constructor, this default
    // to null.
    //
    private String charset;

    // If determining character set through markup fails then use this.
    // Defaults to "Windows-1252".
    //
    private String fallbackCharset;

    ////////////////////////////////////////////////////////////////////////
    // Constructors
    //

    public AutoDetectorImpl() {
        this(null, null);
    }

    /**
     * A null contentType leaves charset null, so autoDetectingReader sniffs the bytes; a null
     * fallbackCharset becomes Windows-1252.
     */
    public AutoDetectorImpl(String contentType, String fallbackCharset) {
        this.charset = contentTypeToCharset(contentType);

	if (fallbackCharset == null) {
            // WinLatin1 is more probable than Latin1.
            fallbackCharset = "Windows-1252";
        }

        this.fallbackCharset = fallbackCharset;
    }

    /**
     * Extracts the charset parameter of a lowercased content type. For text/html; charset="UTF-8";
     * x=y the text after "charset=" is cut at ';' and trimmed to "utf-8" with its quotes; the
     * leading quote then removes the first and last characters, giving utf-8. Returns null for
     * null input, for no parameter, or when fewer than two characters follow "charset=".
     */
    private static String contentTypeToCharset(String contentType) {
        String charset = null;

        if (contentType != null) {
            contentType = contentType.toLowerCase();

    	    final String CHARSET = "charset=";

            int index = contentType.indexOf(CHARSET);

            if (index >= 0 &&
                index + CHARSET.length() < contentType.length() - 1) {

                charset = contentType.substring(
                    index + CHARSET.length());

                int semi = charset.indexOf(';');
                if (semi >= 0) {
                    charset = charset.substring(0, semi);
                }
                charset = charset.trim();

                int len = charset.length();

                if (len >= 2 && charset.charAt(0) == '"') {
                    // Perhaps this is in fact a charset="..." parameter!?!

                    charset = charset.substring(1, len - 1);
                }
            }
        }

        return charset;
    }

    /**
     * The returned reader wraps pstream, not stream, whenever sniffing ran, so the bytes read for
     * detection are not lost. It returns null only if the fallback charset is unsupported or
     * US-ASCII decoding fails.
     */
    public Reader autoDetectingReader(InputStream stream) {
        if (charset != null) {
            // Easy case: a character set has already been found
            // in the content type.

            try {
                // An unsupported name falls through to sniffing, but charset stays set. Only a
                // byte order mark can replace it, and the meta scan is skipped.
                return new InputStreamReader(stream, charset);
            } catch (UnsupportedEncodingException ex) {
            }
        }

        // A single read may deliver fewer than 4096 bytes, and detection only looks at what that
        // first read returns.
        byte[] prefix = new byte[4096];
        int count = -1;

        PushbackInputStream pstream = new PushbackInputStream(
            stream, prefix.length);

        try {
            count = pstream.read(prefix, 0, prefix.length);

            if (count > 0) {
                // The pushback buffer has the same size as prefix, so every byte read fits back
                // and the reader starts at the first byte.
                pstream.unread(prefix, 0, count);
            }
        } catch(IOException ex) {
        }

        // On a read error count stays -1, and on an empty stream it is not positive; either way no
        // detection runs and the reader is built directly.
        if (count > 0) {
            int ch0, ch1;

            if (count >= 2) {
                // The mask turns the signed byte into 0..255. Without it, bytes FE FF would
                // combine as (-2 << 8) + (-1) = -513 and match no case.
                ch0 = prefix[0] & 0xFF; // necessary!
                ch1 = prefix[1] & 0xFF; // necessary!
                int ch = (ch0 << 8) + ch1;

                switch (ch) {
                case 0xFEFF:
                    charset = "UTF-16BE";
                    break;

                case 0xFFFE:
                    charset = "UTF-16LE";
                    break;

                // EF BB only starts the UTF-8 mark, and the third byte must be BF. Otherwise
                // charset stays null and the meta scan runs.
                case 0xEFBB:
                    if (count >= 3) {
		        ch0 = prefix[2] & 0xFF; // necessary!

                        if (ch0 == 0xBF) {
                            // Found "EF BB BF".

                            charset = "UTF-8";
                        }
                    }
                    break;
                }
            }

            if (charset == null) {
                // Look for a charset in the <meta> elements.

                String rest = null;

                try {
                    // US-ASCII decoding yields one char per byte, so string indices equal byte
                    // offsets and non-ASCII bytes cannot match any keyword.
                    rest = new String(prefix, 0, count, "US-ASCII");
                } catch (UnsupportedEncodingException ex) {
                    // Can't happen since "US-ASCII" is ALWAYS supported.

                    // This way this method doesn't throw an exception.
                    ex.printStackTrace();
                    return null;
                }

                int len = rest.length();
                int i = 0;

                // Comments and other tags are skipped whole, so "<meta" is only recognized at
                // positions reached between tags and outside comments.
                while (i < len) {
                    if (i + 3 < len &&
                        rest.regionMatches(i, "<!--", 0, 4)) {
                        // Found "<!--".

                        i = rest.indexOf("-->", i + 2);

                        if (i < 0) {
                            break;
                        } else {
                            i += 3; // skip "-->"
                            continue;
                        }
                    }

                    // The bound i + 5 < len guarantees the character after "<meta" exists.
                    // Requiring '/' or whitespace there rejects longer names such as "<metadata".
                    if (i + 5 < len &&
                        rest.regionMatches(true, i, "<meta", 0, 5)) {
                        // Found "<meta".

                        char C = rest.charAt(i + 5);

                        if (C == '/' || Character.isWhitespace(C)) {
                            i += 6; // skip "<meta"

                            int start = i;
                            i = rest.indexOf('>', i);

                            if (i < 0) {
                                break;
                            } else {
                                int end = i;

                                // Only the text between "<meta" and its first '>' is searched. A
                                // meta without a charset resumes the scan after that '>'.
                                charset = findCharset(rest, start, end);

                                if (charset != null) {
                                    break;
                                } else {
                                    ++i; // skip '>'
                                    continue;
                                }
                            }
                        }
                    }

                    // Any other tag, including a "<meta" followed by something else, is skipped up
                    // to its '>'.
                    if (rest.charAt(i) == '<') {
                        i = rest.indexOf('>', i + 1);

                        if (i < 0) {
                            break;
                        } else {
                            ++i;
                            continue;
                        }
                    }

                    ++i;
                }
            }
        }

        if (charset != null) {
	    // Convert the character set to a known (lower case) character
            // set name.

            charset = knownCharset(charset);

            // The aliased, lowercased name is tried first; if the JVM does not support it, the
            // fallback below is used.
            try {
                return new InputStreamReader(pstream, charset);
            } catch (UnsupportedEncodingException ex) {
	        // Hum... Resort to fallbackCharset.
            }
        }

        try {
            return new InputStreamReader(pstream, fallbackCharset);
        } catch (UnsupportedEncodingException ex) {
            // This would be pretty weird.

            // This way this method doesn't throw an exception.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts a charset from the attributes of one meta tag, the text from start up to end. A
     * content attribute is preferred and parsed as a content type, so content="text/html;
     * charset=ISO-8859-1" gives iso-8859-1. Otherwise a charset attribute gives its value as
     * written, so charset='utf-8' gives utf-8. Returns null when neither yields a nonempty value.
     */
    private static String findCharset(String text, int start, int end) {
        boolean contentType = false;
	String charset = null;

        // charset

        int index = findKeyword(text, "content", start, end);

        if (index >= 0 && index < end) {
            // Found 'content'.

            contentType = true;
        } else {
            index = findKeyword(text, "CONTENT", start, end);

            if (index >= 0 && index < end) {
                // Found 'CONTENT'.

                contentType = true;
            } else {
                // Unlike content, charset is found by plain search, so its first occurrence is
                // used even if no '=' follows it, and the parsing below then returns null.
                index = text.indexOf("charset", start);

                if (index >= 0 && index < end) {
                    // Found 'charset'.
                } else {
                    index = text.indexOf("CHARSET", start);

                    if (index >= 0 && index < end) {
                        // Found 'CHARSET'.
                    } else {
                        // No 'charset' or 'content' -> avoid useless work!
                        return null;
                    }
                }
            }
        }

        // [ \t\r\n]*=[ \t\r\n]*("..."|'...'|[^ \t\r\n]+)

        index += "content".length();
        // Both keywords have seven characters, so adding the length of "content" moves past either
        // one before spaces are skipped to the '='.
        index = skipSpace(text, index, end);

        if (index >= end) {
            return null;
        }

        if (text.charAt(index) != '=') {
            return null;
        }

        ++index;
        index = skipSpace(text, index, end);

        if (index >= end) {
            return null;
        }

        char C = text.charAt(index);

        switch (C) {
        case '"':
        case '\'':
            {
                // The closing quote must match the opening one; if it is missing, the result is
                // null.
                int limit = text.indexOf(C, index + 1);
                
                if (limit < 0) {
                    return null;
                }

                charset = text.substring(index + 1, limit);
            }
            break;

        default:
            {
                // An unquoted value runs to the first whitespace or to end, which is the tag's
                // '>'.
                int limit = index;

                while (limit < end &&
                       !Character.isWhitespace(text.charAt(limit))) {
                    // Anything but SP, TAB, CR, LF and '>'.
                    ++limit;
                }

                charset = text.substring(index, limit);
            }
            break;
        }

        if (charset != null) {
            charset = charset.trim();

            if (charset.length() == 0) {
                charset = null;
            }
        }

        // Only a content value is a content type; a charset attribute value is used as is.
        if (charset != null && contentType) {
            charset = contentTypeToCharset(charset);
        }

        if (charset != null) {
            // A declared UTF-16 becomes UTF-8, since the declaration was readable as single ASCII
            // bytes, which UTF-16 text would not be.
            if (charset.equalsIgnoreCase("UTF-16")) {
                charset = "UTF-8";
            }
        }

        return charset;
    }

    /**
     * Returns the first index before end where keyword is followed by optional whitespace and '=',
     * else -1. In name="content-x" content="y" the first match is passed over because '-' follows
     * it.
     */
    private static int findKeyword(String s, String keyword, int start, int end) {
        int i = s.indexOf(keyword, start);
        while (i >= 0 && i < end) {
            int j = skipSpace(s, i + keyword.length(), end);
            if (j < end && s.charAt(j) == '=') {
                return i;
            }
            i = s.indexOf(keyword, i + 1);
        }
        return -1;
    }

    /**
     * Returns end when only whitespace remains. Character.isWhitespace also accepts other
     * characters such as form feed.
     */
    private static int skipSpace(String s, int start, int end) {
        int i = start;

        while (i < end && Character.isWhitespace(s.charAt(i))) {
            // Skip SP, TAB, CR and LF.
            ++i;
        }

        return i;
    }
}
