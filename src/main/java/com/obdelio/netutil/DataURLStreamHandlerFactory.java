/*
 * Serves "data:" URLs by returning a handler for that protocol, matched case-insensitively, whose
 * connections read their content from the URL text itself. A connection parses its URL once, on
 * the first call to connect, and keeps the resulting content type and bytes for every later
 * getter. getContentType and getContentLength hide a parse failure by returning null or -1, while
 * getInputStream passes the IOException on.
 */
package com.obdelio.netutil;

import com.obdelio.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;

/**
 * Creates the handler of "data:" URLs (RFC 2397), whose content is the data
 * they contain: <tt>data:[<i>mediatype</i>][;base64],<i>data</i></tt>.
 */
public final class DataURLStreamHandlerFactory
    implements URLStreamHandlerFactory
{
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        if ("data".equalsIgnoreCase(protocol)) {
            return new Handler();
        }
        // Returning null for any other protocol leaves it to the other handlers available to URL.
        return null;
    }

    private static final class Handler extends URLStreamHandler
    {
        protected URLConnection openConnection(URL url)
            throws IOException
        {
            return new Connection(url);
        }
    }

    private static final class Connection extends URLConnection
    {
        private String contentType;
        private byte[] content;

        public Connection(URL url)
        {
            super(url);
        }

        public void connect()
            throws IOException
        {
            if (connected) {
                return;
            }

            // Everything after "data:", e.g. "image/png;base64,iVBORw0K".
            String spec = url.toExternalForm();
            // Drops everything up to and including the first colon, which removes the "data"
            // scheme.
            spec = spec.substring(spec.indexOf(':') + 1);

            // Only the first comma splits the header from the data, so any later commas stay part
            // of the data.
            int comma = spec.indexOf(',');
            if (comma < 0) {
                throw new IOException("'" + url + "', invalid data URL");
            }

            String header = spec.substring(0, comma);
            String data = spec.substring(comma + 1);

            boolean base64 = false;
            // A header shorter than seven characters gives a negative offset, which regionMatches
            // answers with false. For example, "image/png;BASE64" sets base64 and leaves
            // "image/png".
            if (header.regionMatches(true, header.length() - 7, ";base64", 0, 7)) {
                base64 = true;
                header = header.substring(0, header.length() - 7);
            }

            // Without a media type, the content is "text/plain;charset=US-ASCII";
            // a media type without a type ("charset=...") keeps "text/plain".
            if (header.length() == 0) {
                header = "text/plain;charset=US-ASCII";
            } else if (header.startsWith(";")) {
                header = "text/plain" + header;
            }
            contentType = new String(decodePercents(header, false),
                                     StandardCharsets.UTF_8);

            // Base64 data is percent-decoded with whitespace dropped before being decoded.
            // ISO-8859-1 maps each byte to exactly one char, so the bytes reach Base64.decode
            // unchanged.
            content = decodePercents(data, base64);
            if (base64) {
                content = Base64.decode(
                    new String(content, StandardCharsets.ISO_8859_1));
                // A null result from Base64.decode is reported as invalid base64 data.
                if (content == null) {
                    throw new IOException("'" + url + "', invalid base64 data");
                }
            }

            // Set only after parsing succeeds, so a malformed URL fails again on each later call.
            connected = true;
        }

        /**
         * Returns the bytes of <em>s</em> after replacing each "%XX" by the
         * byte it stands for; other characters give their UTF-8 bytes. With
         * <em>dropSpace</em>, the whitespace which may split long base64 data
         * is dropped.
         */
        private static byte[] decodePercents(String s, boolean dropSpace)
            throws IOException
        {
            int length = s.length();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);

            for (int i = 0; i < length; ++i) {
                char c = s.charAt(i);

                // A '%' needs two more characters after it; a '%' within the last two characters
                // is written as a plain byte.
                if (c == '%' && i + 2 < length) {
                    int value = -1;
                    try {
                        value = Integer.parseInt(s.substring(i + 1, i + 3), 16);
                    } catch (NumberFormatException ignored) {
                    }
                    if (value < 0) {
                        throw new IOException("'" + s + "', invalid escape");
                    }
                    bytes.write(value);
                    // Skips the two hex digits just consumed.
                    i += 2;
                } else if (dropSpace && Character.isWhitespace(c)) {
                    continue;
                } else if (c < 0x80) {
                    // ASCII characters are written as a single byte each.
                    bytes.write(c);
                } else {
                    // Encodes the whole code point, so a surrogate pair is handled as one unit;
                    // 'é' gives the two bytes C3 A9. Setting i to end-1 lets the loop's ++i land
                    // just past it.
                    int end = i + Character.charCount(s.codePointAt(i));
                    bytes.write(s.substring(i, end).getBytes(StandardCharsets.UTF_8));
                    i = end - 1;
                }
            }

            return bytes.toByteArray();
        }

        public String getContentType()
        {
            try {
                connect();
            } catch (IOException e) {
                // A URL that cannot be parsed reports no content type instead of throwing.
                return null;
            }
            return contentType;
        }

        public int getContentLength()
        {
            try {
                connect();
            } catch (IOException e) {
                // -1 is the URLConnection convention for an unknown length.
                return -1;
            }
            return content.length;
        }

        public InputStream getInputStream()
            throws IOException
        {
            connect();
            return new ByteArrayInputStream(content);
        }
    }
}
