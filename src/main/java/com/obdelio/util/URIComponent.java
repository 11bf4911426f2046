package com.obdelio.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Operations on URI components (strings): quoting, decoding, and getting or
 * setting the base name, extension, parent path and fragment of a URI or of
 * its path.
 * <p>
 * "Raw" means percent-quoted, as found in a URI; the other getters decode
 * what they return and the other setters quote what they are given.
 */
public final class URIComponent
{
    /**
     * Joins URI components to form a URI.
     *
     * The arguments path, query and fragment are assumed to be already
     * percent-quoted.
     * @param scheme one of http, https, mailto, etc. Or null if not 
     *        applicable.
     * @param userInfo userinfo component Or null if not applicable.
     * @param password Or null if not applicable.
     * @param host Internet domain name or IP address. null means no authority 
     *        component.
     * @param port non-negative number. Or -1 if not applicable.
     * @param path path component
     * @param query query component
     * @param fragment fragment component
     * @return a URI which is assumed to be already percent-quoted and 
     *         percent-encoded.
     */
    public static String joinQuotedComponents(
        String scheme, String userInfo, String password,
        String host, int port, 
        String path, String query, String fragment)
    {
        StringBuffer uri = new StringBuffer();
        
        if (scheme != null) {
            uri.append(scheme);
            uri.append(':');
        }
                
        // The authority part, including userInfo, password and port, is only written when host is
        // non-null.
        if (host != null) {
            uri.append("//");            
        
            if (userInfo !=null) {
                uri.append(userInfo);
                if (password != null) {
                    uri.append(':');
                    uri.append(password);
                }
                uri.append('@');
            }      
            
            uri.append(host);
            // A port of -1 or any other negative value means that no ":port" is written.
            if (port >= 0) {
                uri.append(':');                
                uri.append(port);
            }        
        }
        
        // Components are appended verbatim. Callers must quote them beforehand, for example with
        // the quote* methods.
        if (path != null) {
            uri.append(path);
        }
        
        if (query != null) {
            uri.append('?');
            uri.append(query);
        }
        
        if (fragment != null) {
            uri.append('#');
            uri.append(fragment);                        
        }
        
        return uri.toString();
    }
    
    /**
     * Gets the URI minus the fragment component.
     */
    public static String trimFragment(String uri)
    {
        // The last '#' is used, so everything after it is removed. With no '#' the input is
        // returned unchanged.
        int sharp = uri.lastIndexOf('#');
        return (sharp >= 0) ? uri.substring(0, sharp) : uri;
    }
    
    public static String quoteUserInfo(String str)
    {
        URI uri = null;
        
        try {
            // java.net.URI quotes each component when it builds the URI. Dummy scheme, host and
            // path values are supplied so that only the requested component is read back. If
            // building fails, the input is returned unquoted.
            uri = new URI("http", str, "localhost", 80, "/x", null, null);
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
            return str;
        }
        
        return uri.getRawUserInfo();
    }
    
    public static String quotePath(String str)
    {
        URI uri = null;
        
        try {
            // "/x" is put in front so the path is absolute, as the constructor requires when a
            // host is given. substring(2) then removes it again.
            uri = new URI("http", null, "localhost", 80, "/x"+str, null, null);
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
            return str;
        }
        
        return uri.getRawPath().substring(2);
    }
    
    public static String quoteQuery(String str)
    {
        URI uri = null;
        
        try {
            uri = new URI("http", null, "localhost", 80, "/x", str, null);
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
            return str;
        }
        
        return uri.getRawQuery();
    }
    
    public static String quoteFragment(String str)
    {
        URI uri = null;
        
        try {
            uri = new URI("http", null, "localhost", 80, "/x", null, str);
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
            return str;
        }
        
        return uri.getRawFragment();
    }
        
    /* ------------------------------------------------------------------ */
        
    /**
     * Decodes a percent-quoted and percent-encoded URI into an unencoded 
     * string.
     * The input should not contain directly characters requiring to be quoted 
     * or encoded (like <code>space</code>, <code>"</code>,
     * <code>é</code>, ...). Trying to decode such a string might ends up with 
     * data lost.
     * @param uri a percent-quoted and percent-encoded URI.
     * @return the decoded string. Or the input if the input does not contain any
     *         percent-quoted characters.
     */
    public static final String decode(String uri)
    {
        return decode(uri, "UTF-8");
    }

    /**
     * Same as {@link #decode(String)}, except that the bytes are those of
     * the specified charset.
     */
    public static final String decode(String uri, String charset)
    {
        // Fast path: with no '%' there is nothing to decode, and the same instance is returned.
        if (uri.indexOf('%') < 0) {
            return uri;
        }
        
        byte[] in = null;
        
        try {
            in = uri.getBytes(charset);
        } catch (java.io.UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return uri;
        }
            
        byte[] out = new byte[in.length];
        int len = 0;
        
        // Each valid "%XX" becomes one byte. Any other byte, including a '%' not followed by two
        // hex digits, is copied as is, so the output never grows beyond the input length.
        for (int i = 0; i < in.length; ++i) {
            int b = in[i];
            
            // The check i+2 < in.length makes sure both hex digits exist before they are read.
            if ((b == '%') && (i+2 < in.length)) {
                int hi = fromHexDigit(in[i+1]);
                if (hi >= 0) {
                    int lo = fromHexDigit(in[i+2]);
                    if (lo >= 0) {
                        b = (hi << 4) | lo;
                        i += 2;
                    }
                }
            }
            
            out[len++] = (byte) b;
        }
        
        String str = uri;
        
        try {
            str = new String(out, 0, len, charset);
        } catch (java.io.UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        
        return str;
    }
    
    private static final int[] HEX_DIGIT_VALUES = 
    {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1, -1, -1,
        -1, 10, 11, 12, 13, 14, 15, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, 10, 11, 12, 13, 14, 15
    };
    
    
    private static final int fromHexDigit(int hex)
    {
        // Lookup is indexed from '0' up to 'f'. Both 'A'-'F' and 'a'-'f' map to 10-15. Anything
        // outside that range, or a gap entry, gives -1.
        return ((hex < '0') || (hex > 'f')) ? -1 : HEX_DIGIT_VALUES[hex-'0']; 
    }
    
    /**
     * Percent-encodes the non-ASCII characters of the specified string in
     * UTF-8. ASCII characters are left as is.
     */
    public static String encode(String str)
    {
        return encode(str, "UTF-8");
    }

    /**
     * Same as {@link #encode(String)}, except that the bytes are those of
     * the specified charset.
     */
    public static String encode(String str, String charset)
    {
        StringBuffer uri = new StringBuffer();
        
        for (int i = 0, len = str.length(); i < len; ++i) {
            char c = str.charAt(i);
            
            // Only non-ASCII chars are encoded. ASCII, including space and reserved characters,
            // passes through unchanged. A surrogate pair is encoded as the one character it
            // stands for (a 4-byte sequence in UTF-8).
            if (c > 127) {
                int cp = str.codePointAt(i);
                i += Character.charCount(cp) - 1;
                byte[] b = null;
                
                try {
                    b = Character.toString(cp).getBytes(charset);
                } catch (java.io.UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                    b = new byte[0];
                }
                
                for (int k = 0, l = b.length; k < l; ++k) {
                    // Masking with 0xFF keeps a negative byte from sign-extending. The zero
                    // padding keeps every escape two digits long, for example 0x0A becomes "%0a".
                    // Hex digits come out lowercase.
                    String hex = Integer.toHexString(b[k] & 0xFF);
                    uri.append('%');
                    if (hex.length() == 1) {
                        uri.append('0');
                    }
                    uri.append(hex);
                }
            } else {
                uri.append(c);
            }
        }
        
        return uri.toString();
    }
        
    private static final int LEAD2 = 2;
    private static final int LEAD3 = 3;
    private static final int LEAD4 = 4;
    
    private static final int LEAD2_FIRST = 0xC0;
    private static final int LEAD3_FIRST = 0xE0;
    private static final int LEAD4_FIRST = 0xF0;
    private static final int LEAD4_END   = 0XF8;
    
    /**
     * @param uri a percent-quoted and percent-encoded URI, like
     *        http://localhost:8080/parking/a%20b/%C3%A8.xhtml
     * @return a percent-quoted URI, like
     *         http://localhost:8080/parking/a%20b/è.xhtml
     */
    public static String decodeFromUTF8(String uri)
    {
        if (uri.indexOf('%') < 0) {
            return uri;
        }

        StringBuffer buf = new StringBuffer();
        
        int state = 0;
        
        int leadLen = -1;        
        int start = -1;
        byte lead0 = 0;
        byte lead1 = 0;
        byte lead2 = 0; 
        
        for (int i = 0, len = uri.length(); i < len; ++i) {
            char ch = uri.charAt(i);
                
            int hi = -1;
            int lo = -1;
            
            if ((ch == '%') && (i+2 < len)) {
                hi = fromHexDigit(uri.charAt(i+1));
                if (hi >= 0) {
                    lo = fromHexDigit(uri.charAt(i+2));
                }
            }
            // else: hi == lo == -1
            
            if ((hi < 0) || (lo < 0)) {
                // A character that is not a valid "%XX" escape, read in the middle of a multi-byte
                // sequence, makes the pending bytes collapse into a single '?', and the character
                // itself is dropped. Outside a sequence it is copied as is.
                switch (state) {
                case 0:
                    buf.append(ch);
                    break;
                case 1:
                case 2:
                case 3:
                    buf.append('?');
                    state = 0;
                    break;
                default:
                    throw new RuntimeException("invalid state = "+state);
                }
                
                continue;
            }
                
            // Only reached for a valid escape; i is advanced past its two hex digits at the end of
            // the loop body.
            int c = (hi << 4) | lo;
            
            switch (state) {
            case 0:
                // ASCII escapes are kept percent-quoted, so reserved characters such as %2F or %20
                // keep their meaning in the result.
                if (c <= 127) {
                    buf.append('%');
                    buf.append(uri.charAt(i+1));
                    buf.append(uri.charAt(i+2));
                } else {
                    // The lead byte range fixes the sequence length: 0xC0-0xDF means 2 bytes,
                    // 0xE0-0xEF means 3, 0xF0-0xF7 means 4. Anything else, including a stray
                    // continuation byte 0x80-0xBF, stays escaped.
                    if ((c >= LEAD2_FIRST) && (c < LEAD3_FIRST)) {
                        leadLen = LEAD2;
                    } else if ((c >= LEAD3_FIRST) && (c < LEAD4_FIRST)) {
                        leadLen = LEAD3;
                    } else if ((c >= LEAD4_FIRST) && (c < LEAD4_END)) {
                        leadLen = LEAD4;
                    } else {
                        leadLen = -1; // invalid start of a multi-byte sequence
                    }
                    
                    switch (leadLen) {
                    case LEAD2:
                    case LEAD3:
                    case LEAD4:
                        // start records where the first escape of the sequence begins, so the raw
                        // text can be copied back if the decoded character is not wanted.
                        start = i;
                        lead0 = (byte) c;
                        state = 1;
                        break;
                    default:
                        // Invalid start of a multi-byte sequence.
                        // Keep it percent-quoted.
                        buf.append('%');
                        buf.append(uri.charAt(i+1));
                        buf.append(uri.charAt(i+2));
                        break;
                    }
                }
                
                break;
            case 1:
                lead1 = (byte) c;
                if (leadLen == LEAD2) {
                    // Two-byte sequence: 5 payload bits from the lead, 6 from the continuation.
                    // Example: %C3%A8 gives ((0xC3 & 0x1F) << 6) | (0xA8 & 0x3F) = 0xE8, so "è".
                    // Continuation bytes are not checked for the 10xxxxxx form.
                    c = ((lead0 & 0X1F) << 6) | (lead1 & 0X3F);
                    if (Character.isSpaceChar(c) || 
                        Character.isISOControl(c)) {
                        // do not decode ctrl-chars and space chars in the URI
                        buf.append(uri.substring(start, start+6));
                    } else {
                        buf.append((char) c);
                    }
                    
                    state = 0;
                } else {
                    state = 2;
                }
                break;
            case 2:
                lead2 = (byte) c;
                
                if (leadLen == LEAD3) {
                    // Three-byte sequence: 4 + 6 + 6 payload bits. Example: %E2%82%AC gives
                    // 0x20AC. The result always fits in one char, so no surrogate pair is needed.
                    c = ((lead0 & 0X0F) << 12) 
                        | ((lead1 & 0X3F) << 6) 
                        | (lead2 & 0X3F);
                    if (Character.isSpaceChar(c) || 
                        Character.isISOControl(c)) {
                        // do not decode ctrl-chars and space chars in the URI
                        buf.append(uri.substring(start, start+9));
                    } else {
                        buf.append((char) c);
                    }
                    
                    state = 0;
                } else {
                    state = 3;
                }
                break;
            case 3:
               buf.append(uri.substring(start, start+12));
               state = 0;
               break;
            default:
                throw new RuntimeException("invalid state = "+state);
            }
            
            i += 2;
        }
        
        return buf.toString();
    }

    /* ------------------------------------------------------------------ */

    /**
     * Quotes a path like {@link #quotePath}, then percent-encodes its
     * non-ASCII characters in UTF-8, so that the result is made of ASCII
     * characters only.
     */
    public static String quoteFullPath(String path)
    {
        return encode(quotePath(path));
    }

    /**
     * Returns the index where the path of the specified URI (or URI
     * reference) starts: after the scheme and the authority, if any.
     */
    private static int pathStart(String uri)
    {
        int start = 0;

        // A scheme is a letter followed by letters, digits, '+', '-' or '.'
        // and ends with ':'. "C:" is a scheme too, as for java.net.URI.
        int colon = uri.indexOf(':');
        if (colon > 0 && Character.isLetter(uri.charAt(0))) {
            boolean isScheme = true;
            for (int i = 1; i < colon; ++i) {
                char c = uri.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' &&
                    c != '.') {
                    isScheme = false;
                    break;
                }
            }
            if (isScheme) {
                start = colon + 1;
            }
        }

        if (uri.startsWith("//", start)) {
            // The authority ends at the first '/', '?' or '#'.
            int i = start + 2;
            int len = uri.length();
            while (i < len && "/?#".indexOf(uri.charAt(i)) < 0) {
                ++i;
            }
            start = i;
        }

        return start;
    }

    /**
     * Returns the index where the path of the specified URI ends: at its
     * query or its fragment, if any.
     */
    private static int pathEnd(String uri)
    {
        int end = uri.indexOf('#');
        if (end < 0) {
            end = uri.length();
        }

        int question = uri.indexOf('?');
        if (question >= 0 && question < end) {
            end = question;
        }

        return end;
    }

    /**
     * Returns the index of the first character of the base name of the
     * path of the specified URI, which ends at <code>end</code>.
     */
    private static int baseNameStart(String uri, int end)
    {
        int start = pathStart(uri);
        int slash = uri.lastIndexOf('/', end - 1);
        return (slash >= start) ? slash + 1 : start;
    }

    /**
     * Returns the index of the '.' which starts the extension of the base
     * name found between <code>start</code> and <code>end</code>, or -1 if
     * it has no extension. A leading '.' (e.g. ".profile") starts no
     * extension.
     */
    private static int extensionDot(String uri, int start, int end)
    {
        int dot = uri.lastIndexOf('.', end - 1);
        return (dot > start) ? dot : -1;
    }

    /**
     * Returns the base name (the last path segment) of the specified URI or
     * path, still percent-quoted. The query and the fragment, if any, are
     * not part of it.
     * <pre>
     * getRawBaseName("http://h/a/b%20c.xml?q#f");  // "b%20c.xml"
     * getRawBaseName("a/b/");                      // ""
     * getRawBaseName("b.xml");                     // "b.xml"
     * </pre>
     */
    public static String getRawBaseName(String uri)
    {
        int end = pathEnd(uri);
        return uri.substring(baseNameStart(uri, end), end);
    }

    /**
     * Same as {@link #getRawBaseName}, but decoded.
     */
    public static String getBaseName(String uri)
    {
        return decode(getRawBaseName(uri));
    }

    /**
     * Returns the extension (without the '.') of the base name of the
     * specified URI or path, still percent-quoted, or <code>null</code> if
     * it has none.
     * <pre>
     * getRawExtension("a.b/c.tar.gz#f");  // "gz"
     * getRawExtension("a.b/c");           // null
     * getRawExtension(".profile");        // null
     * </pre>
     */
    public static String getRawExtension(String uri)
    {
        int end = pathEnd(uri);
        int dot = extensionDot(uri, baseNameStart(uri, end), end);
        return (dot < 0) ? null : uri.substring(dot + 1, end);
    }

    /**
     * Same as {@link #getRawExtension}, but decoded.
     */
    public static String getExtension(String uri)
    {
        String ext = getRawExtension(uri);
        return (ext == null) ? null : decode(ext);
    }

    /**
     * Replaces the extension of the base name of the specified URI or path
     * by <code>rawExtension</code>, which is already percent-quoted; adds it
     * if there is none. A <code>null</code> <code>rawExtension</code> removes
     * the extension and its '.'. The query and fragment are kept.
     */
    public static String setRawExtension(String uri, String rawExtension)
    {
        int end = pathEnd(uri);
        int dot = extensionDot(uri, baseNameStart(uri, end), end);
        int cut = (dot < 0) ? end : dot;

        StringBuilder buffer = new StringBuilder(uri.substring(0, cut));
        if (rawExtension != null) {
            buffer.append('.');
            buffer.append(rawExtension);
        }
        buffer.append(uri, end, uri.length());
        return buffer.toString();
    }

    /**
     * Same as {@link #setRawExtension}, but <code>extension</code> is
     * quoted first.
     */
    public static String setExtension(String uri, String extension)
    {
        return setRawExtension(uri,
                               (extension == null) ? null : quotePath(extension));
    }

    /**
     * Returns the parent of the specified path (which may also be a URI
     * reference; its query and fragment are then ignored), still
     * percent-quoted, or <code>null</code> if it has no parent.
     * A trailing '/' is not a separator: the parent of "/a/b/" is "/a".
     * <pre>
     * getRawParentPath("a/b/c.xml", true);   // "a/b/"
     * getRawParentPath("a/b/c.xml", false);  // "a/b"
     * getRawParentPath("/a", false);         // "/"
     * getRawParentPath("/", true);           // null
     * getRawParentPath("c.xml", true);       // null
     * </pre>
     *
     * @param path a percent-quoted path.
     * @param trailingSlash if <code>true</code>, the result ends with a
     * '/'.
     */
    public static String getRawParentPath(String path, boolean trailingSlash)
    {
        int start = pathStart(path);
        int end = pathEnd(path);
        if (end - start > 1 && path.charAt(end - 1) == '/') {
            --end;
        }

        int slash = path.lastIndexOf('/', end - 1);
        if (slash < start || (slash == start && end - start == 1)) {
            // No '/' or the path is "/".
            return null;
        }

        if (trailingSlash || slash == start) {
            return path.substring(0, slash + 1);
        } else {
            return path.substring(0, slash);
        }
    }

    /**
     * Same as {@link #getRawParentPath(String, boolean)
     * getRawParentPath(path, true)}.
     */
    public static String getRawParentPath(String path)
    {
        return getRawParentPath(path, true);
    }

    /**
     * Returns the fragment of the specified URI, still percent-quoted, or
     * <code>null</code> if it has none.
     */
    public static String getRawFragment(String uri)
    {
        int sharp = uri.indexOf('#');
        return (sharp < 0) ? null : uri.substring(sharp + 1);
    }

    /**
     * Same as {@link #getRawFragment}, but decoded.
     */
    public static String getFragment(String uri)
    {
        String fragment = getRawFragment(uri);
        return (fragment == null) ? null : decode(fragment);
    }

    /**
     * Replaces the fragment of the specified URI by
     * <code>rawFragment</code>, which is already percent-quoted; adds it if
     * there is none. A <code>null</code> <code>rawFragment</code> removes
     * the fragment and its '#'.
     */
    public static String setRawFragment(String uri, String rawFragment)
    {
        int sharp = uri.indexOf('#');
        if (sharp >= 0) {
            uri = uri.substring(0, sharp);
        }
        return (rawFragment == null) ? uri : uri + '#' + rawFragment;
    }

    /**
     * Same as {@link #setRawFragment}, but <code>fragment</code> is quoted
     * first.
     */
    public static String setFragment(String uri, String fragment)
    {
        return setRawFragment(uri,
                              (fragment == null) ? null : quoteFragment(fragment));
    }
}
