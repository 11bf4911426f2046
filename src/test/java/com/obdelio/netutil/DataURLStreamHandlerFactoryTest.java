/*
 * Checks the handler for data: URLs: the factory makes one only for the data protocol, and a
 * connection reports media type and length and streams the decoded bytes. Base64 and
 * percent-escaped forms both decode to bytes, and malformed URLs fail with IOException when read.
 */
package com.obdelio.netutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DataURLStreamHandlerFactoryTest
{
    /**
     * URLs are built with this handler directly, so no global URL stream handler factory has to be
     * installed.
     */
    private static final URLStreamHandler HANDLER =
        new DataURLStreamHandlerFactory().createURLStreamHandler("data");

    private static URLConnection open(String spec)
        throws IOException
    {
        return new URL(null, spec, HANDLER).openConnection();
    }

    private static byte[] load(String spec)
        throws IOException
    {
        try (InputStream in = open(spec).getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void decodesContentAndType()
        throws IOException
    {
        assertNull(new DataURLStreamHandlerFactory().createURLStreamHandler("http"));

        // The percent-escaped line feed inside the Base64 text adds no byte, leaving the six
        // expected ones.
        URLConnection c = open("data:image/png;base64,iVBO%0ARw0K");
        assertEquals("image/png", c.getContentType());
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n' },
                          load("data:image/png;base64,iVBO%0ARw0K"));
        assertEquals(6, c.getContentLength());

        // Percent escapes are bytes; the default media type is US-ASCII text.
        c = open("data:,a%20b%C3%A9");
        // A missing media type gets the default, and a charset parameter alone keeps text/plain.
        assertEquals("text/plain;charset=US-ASCII", c.getContentType());
        assertEquals("a b\u00e9", new String(load("data:,a%20b%C3%A9"),
                                             StandardCharsets.UTF_8));
        assertEquals("text/plain;charset=UTF-8",
                     open("data:;charset=UTF-8,x").getContentType());

        // No comma, invalid Base64, and a bad percent escape must each fail on read.
        for (String bad : new String[] { "data:text/plain", "data:;base64,a!!!",
                                         "data:,%zz" }) {
            try {
                load(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }
}
