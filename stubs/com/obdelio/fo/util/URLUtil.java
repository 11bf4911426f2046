/*
 * A PLAIN STAND-IN for URLUtil of the XSL-FO converter com.obdelio.fo (a whole renderer that no
 * registry serves), written from this project's callers, doing the work over java.net: locations
 * are URL strings, "data:" URLs included.
 */
package com.obdelio.fo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class URLUtil {
    private URLUtil() {
    }

    /** Opens a URL, or reads the content of a "data:" URL (base64 or percent-escaped). */
    public static InputStream openStream(String location) throws IOException {
        if (location.regionMatches(true, 0, "data:", 0, 5)) {
            int comma = location.indexOf(',');
            if (comma < 0) {
                throw new IOException("invalid data URL: no ','");
            }
            String header = location.substring(5, comma);
            String data = location.substring(comma + 1);
            if (header.endsWith(";base64")) {
                try {
                    return new ByteArrayInputStream(
                        Base64.getMimeDecoder().decode(percentDecode(data)));
                } catch (IllegalArgumentException e) {
                    throw new IOException("invalid data URL: " + e.getMessage());
                }
            }
            return new ByteArrayInputStream(percentDecode(data));
        }
        return new URL(location).openStream();
    }

    private static byte[] percentDecode(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '%') {
                if (i + 2 >= s.length()) {
                    throw new IOException("invalid data URL: truncated %-escape");
                }
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                } catch (NumberFormatException e) {
                    throw new IOException("invalid data URL: bad %-escape");
                }
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    /** The "file:" URL string of file. */
    public static String fileToLocation(File file) {
        return file.getAbsoluteFile().toURI().toString();
    }
}
