package com.obdelio.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Static helpers for parsing and loading XML files.
 */
public final class XMLUtil
{
    private XMLUtil() {}

    /**
     * Returns a new non-validating, namespace-aware SAX parser.
     */
    public static SAXParser newSAXParser()
        throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        return factory.newSAXParser();
    }

    /**
     * Loads the text contained in the resource at url.
     *
     * @param encoding the encoding of the text. When <code>null</code>, the encoding is
     * detected as for an XML file: from the byte order mark if any, else from the encoding
     * declaration if any, else UTF-8.
     * @return the text, without its byte order mark
     */
    public static String loadText(URL url, String encoding)
        throws IOException
    {
        // The whole resource is read into memory before decoding, because detection needs the
        // first bytes and the rest must then be decoded from offset 0 or past the byte order mark.
        byte[] bytes = loadBytes(url);

        if (encoding == null) {
            return decode(bytes, null);
        } else {
            // With an explicit encoding, the mark is removed only if it decodes to U+FEFF, as EF
            // BB BF does under UTF-8; bytes of a mark for another encoding stay in the text.
            String text = new String(bytes, encoding);
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            return text;
        }
    }

    /**
     * Loads the XML file at url as a string. Its encoding is detected from the byte order mark
     * if any, else from the encoding declaration if any, else it is UTF-8.
     *
     * @param encoding if not <code>null</code>, the name of the detected encoding is stored in
     * <code>encoding[0]</code>
     * @return the XML text, without its byte order mark
     */
    public static String loadXML(URL url, String[] encoding)
        throws IOException
    {
        return decode(loadBytes(url), encoding);
    }

    private static byte[] loadBytes(URL url)
        throws IOException
    {
        InputStream in = url.openStream();
        try {
            // The stream is closed even when reading fails.
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private static String decode(byte[] bytes, String[] detected)
        throws IOException
    {
        String encoding;
        int skipped = 0;
        // Bytes are signed in Java, so "& 0xFF" maps them to 0..255 before they are compared with
        // 0xEF and the like. A missing byte reads as -1, which matches no test, so input shorter
        // than the mark falls through to the declaration check.
        int b0 = (bytes.length > 0) ? (bytes[0] & 0xFF) : -1;
        int b1 = (bytes.length > 1) ? (bytes[1] & 0xFF) : -1;
        int b2 = (bytes.length > 2) ? (bytes[2] & 0xFF) : -1;

        if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
            encoding = "UTF-8";
            skipped = 3;
        } else if (b0 == 0xFE && b1 == 0xFF) {
            encoding = "UTF-16BE";
            skipped = 2;
        } else if (b0 == 0xFF && b1 == 0xFE) {
            encoding = "UTF-16LE";
            skipped = 2;
        } else if (b0 == 0 && b1 == '<') {
            encoding = "UTF-16BE";
        } else if (b0 == '<' && b1 == 0) {
            encoding = "UTF-16LE";
        } else {
            encoding = declaredEncoding(bytes);
            // An absent or unsupported declared name falls back to UTF-8, so the decoding below
            // does not fail on it.
            if (encoding == null || !Charset.isSupported(encoding)) {
                encoding = "UTF-8";
            }
        }

        if (detected != null) {
            detected[0] = encoding;
        }

        // The offset drops the byte order mark, so the result never begins with U+FEFF because of
        // it.
        return new String(bytes, skipped, bytes.length - skipped, encoding);
    }

    /**
     * Anchored at the very start: a declaration preceded by anything, even whitespace, is ignored.
     */
    private static final Pattern ENCODING_DECL =
        Pattern.compile("^<\\?xml\\s[^>]*encoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._-]*)[\"']");

    /**
     * Returns the encoding specified by the XML declaration which starts bytes, if any.
     */
    private static String declaredEncoding(byte[] bytes)
    {
        // The XML declaration is made of ASCII characters, in all the encodings not detected
        // by the caller.
        int length = Math.min(bytes.length, 200);
        // ISO-8859-1 maps each byte to one char, so any bytes decode without error and ASCII text
        // is kept as is.
        String start = new String(bytes, 0, length, StandardCharsets.ISO_8859_1);

        Matcher matcher = ENCODING_DECL.matcher(start);
        return matcher.find() ? matcher.group(1) : null;
    }
}
