package com.obdelio.xml.xed;

import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * A helper class for loading the source of a document as a string,
 * detecting its encoding when it is not specified.
 */
public final class LoadSource {
    /**
     * Unused constructor.
     */
    private LoadSource() {
    }
    
    /**
     * Loads the source of a document.
     *
     * <p>Equivalent to
     * <code>loadSource(url, null)</code>.
     *
     * @param url The location of the document whose source is to be
     * loaded.
     * @exception IOException I/O failure or unsupported encoding.
     */
    public static String loadSource(URL url) throws IOException {
        return loadSource(url, null);
    }
    
    /**
     * Loads the source of a document.
     *
     * @param url The location of the document whose source is to be
     * loaded.
     * @param charset The encoding of the document; <code>null</code>
     * to detect it.
     * @exception IOException I/O failure or unsupported encoding.
     */
    public static String loadSource(URL url, String charset)
        throws IOException {
        // The stream is closed even when reading or decoding fails.
        InputStream in = URLUtil.openStreamNoCache(url);
        try {
            return loadSource(in, charset);
        } finally {
            in.close();
        }
    }
    
    /**
     * Loads the source of a document.
     *
     * @param in The byte source.
     * @param charset The encoding of the document; <code>null</code>
     * to detect it.
     * @exception IOException I/O failure or unsupported encoding.
     */
    public static String loadSource(
        InputStream in, String charset) throws IOException {

        BufferedInputStream bin = new BufferedInputStream(in);
        
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        
        // The whole stream is held in memory before any decoding.
        byte[] buffer = new byte[65535];
        while (true) {
            int n = bin.read(buffer);
            // read returns -1 only at end of stream; a count of 0 is simply written.
            if (n < 0) {
                break;
            }
            bytes.write(buffer, 0, n);
        }
        
        byte[] source = bytes.toByteArray();
        return loadSource(source, 0, source.length, charset);
    }
    
    /**
     * Loads the source of a document.
     *
     * <p>Equivalent to
     * <code>loadSource(source, offset, length, charset, "@charset")</code>.
     *
     * @param source The byte source.
     * @param offset The start offset in the source.
     * @param length Number of bytes to be used in the source.
     * @param charset The encoding of the document; <code>null</code>
     * to detect it.
     * @exception UnsupportedEncodingException Unsupported encoding.
     */
    public static String loadSource(
        byte[] source, int offset, int length, String charset) 
        throws UnsupportedEncodingException {

        return loadSource(
            source, offset, length, charset, "@charset");
    }
    
    /**
     * Loads the source of a document.
     *
     * @param source The byte source.
     * @param offset The start offset in the source.
     * @param length Number of bytes to be used in the source.
     * @param charset The encoding of the document; <code>null</code>
     * to detect it.
     * @param keyword The keyword which, at the very start of the
     * source, may be followed by a quoted encoding name.
     * @exception UnsupportedEncodingException Unsupported encoding.
     */
    public static String loadSource(
        byte[] source, int offset, int length, String charset, String keyword)
        throws UnsupportedEncodingException {

        // A given charset is used as is, and no BOM is skipped then.
        if (charset == null) {
            Encoding e = guessEncoding(source, offset, length);
            switch (e) {
            // The BOM bytes are skipped and the unmarked UTF-16 decoders are used, so the BOM does
            // not become a character of the string.
            case UTF16_BE_BOM: 
                offset += 2;
                length -= 2;
                /* fall through */
            case UTF16_BE:
                charset = "UnicodeBigUnmarked";
                break;
                
            case UTF16_LE_BOM:
                offset += 2;
                length -= 2;
                /* fall through */
            case UTF16_LE:
                charset = "UnicodeLittleUnmarked";
                break;

            case UTF8_BOM:
                offset += 3;
                length -= 3;
                charset = "UTF8";
                break;
                
            // UCS-4 and EBCDIC are detected only to be rejected.
            case UCS4_BE_BOM:
            case UCS4_BE:
            case UCS4_LE_BOM:
            case UCS4_LE:
            case UCS4_2143_BOM:
            case UCS4_2143:
            case UCS4_3412_BOM:
            case UCS4_3412:
            case EBCDIC:
                throw new UnsupportedEncodingException();
                
            default:
                break;
            }
            
            // Reached only for ASCII_COMPATIBLE and UNKNOWN, so a keyword other than "@charset" is
            // still looked for when detection fails.
            if (charset == null) {
                // Try to read a @charset.
                
                if (matchKeyword(source, offset, length, keyword)) {
                    // Found @charset.
                    
                    int blank;
                    char quote = 0;
                    
                    // Skips any bytes, not only blanks, up to the first single or double quote.
                    // With no quote, blank reaches length and no charset is read.
                    for (blank = keyword.length(); blank < length; ++blank) {
                        char c = (char) source[offset + blank];
                        if (c == '"' || c == '\'') {
                            quote = c;
                            ++blank;
                            break;
                        }
                    }
                    
                    int end = blank;
                    while (end < length && 
                           ((char) source[offset + end]) != quote) {
                        ++end;
                    }
                    
                    // end > blank rejects an empty name, and end < length requires the closing
                    // quote. For example, @charset "UTF-8"; gives blank 10, end 15 and charset
                    // "UTF-8".
                    if (end > blank && end < length) {
                        charset = new String(
                            source, offset + blank, end - blank, "ASCII");
                    }
                }
            }
        }
        
        if (charset == null) {
            // Neither a BOM nor the keyword gave an encoding, so the default from SystemUtil is
            // used.
            charset = SystemUtil.defaultEncoding();
        }
        
        // An unknown charset name makes this constructor throw UnsupportedEncodingException.
        return new String(source, offset, length, charset);
    }
    
    private static final boolean matchKeyword(
        byte[] source,int offset, int length, String keyword) {

        // The source bytes are compared unchanged with the lowercased keyword, so "@CHARSET" in
        // the source does not match. The source must also be longer than the keyword.
        char[] kw = keyword.toLowerCase().toCharArray();
        int kwlen = kw.length;
        if (length <= kwlen) {
            return false;
        }

        for (int i = 0; i < kwlen; ++i) {
            if (source[offset + i] != kw[i]) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * A bunch of varieties of Unicode encoding schemes.
     */
    public enum Encoding {
        /**
         * UCS-4, big-endian machine (1234 order), with BOM.
         */
        UCS4_BE_BOM,

        /**
         * UCS-4, little-endian machine (4321 order), with BOM.
         */
        UCS4_LE_BOM,

        /**
         * UCS-4, in unusual octet order (2143), with BOM.
         */
        UCS4_2143_BOM,

        /**
         * UCS-4, in unusual octet order (3412), with BOM.
         */
        UCS4_3412_BOM,

        /**
         * UTF-16, big-endian machine (12 order), with BOM.
         */
        UTF16_BE_BOM,

        /**
         * UTF-16, little-endian machine (21 order), with BOM.
         */
        UTF16_LE_BOM,

        /**
         * UTF-8, with BOM.
         */
        UTF8_BOM,

        /**
         * UCS-4, big-endian machine (1234 order), without BOM.
         */
        UCS4_BE,

        /**
         * UCS-4, little-endian machine (4321 order), without BOM.
         */
        UCS4_LE,

        /**
         * UCS-4, in unusual octet order (2143), without BOM.
         */
        UCS4_2143,

        /**
         * UCS-4, in unusual octet order (3412), without BOM.
         */
        UCS4_3412,

        /**
         * UTF-16, big-endian machine, without BOM.
         */
        UTF16_BE,

        /**
         * UTF-16, little-endian machine, without BOM.
         */
        UTF16_LE,

        /**
         * ASCII or compatible.
         */
        ASCII_COMPATIBLE,

        /**
         * EBCDIC.
         */
        EBCDIC,

        /**
         * Unknown.
         */
        UNKNOWN
    }
    
    /**
     * Attempts to guess the encoding of the specified document.
     *
     * <p>Detection is based on a byte order mark or on the
     * "@cha" characters at the start of the document.
     *
     * @param buffer Document.
     * @param offset Offset in document.
     * @param length Number of bytes to be used for encoding
     * detection.
     * @return The detected encoding or UNKNOWN.
     */
    public static Encoding guessEncoding(
        byte[] buffer, int offset, int length) {

        // Fewer than 4 bytes are never classified, not even a lone 3-byte UTF-8 BOM.
        if (length < 4) {
            return Encoding.UNKNOWN;
        }
        
        // Java bytes are signed, so masking yields 0..255 and the comparisons with 0xFE or 0xFF
        // can hold.
        int b0 = buffer[offset] & 0x000000FF;// first four bytes
        int b1 = buffer[offset + 1] & 0x000000FF;
        int b2 = buffer[offset + 2] & 0x000000FF;
        int b3 = buffer[offset + 3] & 0x000000FF;
        
        if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) {
            return Encoding.UCS4_BE_BOM;   // 00 00 FE FF
        }
        if (b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00) {
            return Encoding.UCS4_LE_BOM;   // FF FE 00 00
        }
        if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFF && b3 == 0xFE) {
            return Encoding.UCS4_2143_BOM; // 00 00 FF FE
        }
        if (b0 == 0xFE && b1 == 0xFF && b2 == 0x00 && b3 == 0x00) {
            return Encoding.UCS4_3412_BOM; // FE FF 00 00
        }
        
        // UCS-4 BOMs are tested first because FF FE 00 00 also starts with the UTF-16
        // little-endian BOM. For the same reason, the UTF-16 tests exclude a following 00 00.
        if (b0 == 0xFE && b1 == 0xFF && !(b2 == 0x00 && b3 == 0x00)) {
            return Encoding.UTF16_BE_BOM;  // FE FF ...
        }
        if (b0 == 0xFF && b1 == 0xFE && !(b2 == 0x00 && b3 == 0x00)) {
            return Encoding.UTF16_LE_BOM;  // FF FE ...
        }
        
        if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
            return Encoding.UTF8_BOM;      // EF BB BF
        }
        
        // Without a BOM, detection relies on the source starting with '@'; "00 '@' 00 'c'", for
        // example, means UTF-16 big-endian. Letters match in either case here, and the keyword
        // passed to loadSource is not used.
        if (b0 == 0x00 && b1 == 0x00 && b2 == 0x00 && b3 == 0x40) {
            return Encoding.UCS4_BE;       // 00 00 00 40('@')
        }
        if (b0 == 0x40 && b1 == 0x00 && b2 == 0x00 && b3 == 0x00) {
            return Encoding.UCS4_LE;       // 40('@') 00 00 00
        }
        if (b0 == 0x00 && b1 == 0x00 && b2 == 0x40 && b3 == 0x00) {
            return Encoding.UCS4_2143;     // 00 00 40('@') 00
        }
        if (b0 == 0x00 && b1 == 0x40 && b2 == 0x00 && b3 == 0x00) {
            return Encoding.UCS4_3412;     // 00 40('@') 00 00
        }
        if (b0 == 0x00 && b1 == 0x40 && b2 == 0x00 &&
            (b3 == 0x63 || b3 == 0x43)) {
            return Encoding.UTF16_BE;      // 00 '@' 00 'c'
        }
        if (b0 == 0x40 && b1 == 0x00 &&
            (b2 == 0x63 || b2 == 0x43) && b3 == 0x00) {
            return Encoding.UTF16_LE;      // '@' 00 'c' 00
        }
        if (b0 == 0x40 &&
            (b1 == 0x63 || b1 == 0x43) &&
            (b2 == 0x68 || b2 == 0x48) &&
            (b3 == 0x61 || b3 == 0x41)) {
            return Encoding.ASCII_COMPATIBLE; // ASCII or compatible ("@cha")
        }
        
        return Encoding.UNKNOWN;
    }
}
