/*
 * Checks Base64 encoding with padding and 76-character lines, decoding that skips whitespace and
 * returns null on malformed input, and the stream classes that encode and decode in pieces with
 * the same output as the one-shot methods.
 */
package com.obdelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64Test
{
    @Test
    public void encodeAndDecode()
    {
        assertEquals("", Base64.encode(new byte[0]));
        // One byte makes two digits and two pads, two bytes make three digits and one pad, and
        // three bytes make four digits and no pad.
        assertEquals("TQ==", Base64.encode("M".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TWE=", Base64.encode("Ma".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TWFu", Base64.encode("Man".getBytes(StandardCharsets.US_ASCII)));

        // Lines of 76 characters, no final line feed.
        byte[] bytes = new byte[200];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) (i * 7);
        }
        String encoded = Base64.encode(bytes);
        String[] lines = encoded.split("\n");
        // 200 bytes are 67 groups of three, the last one partial, giving 268 digits: three lines
        // of 76 and a last line of 40.
        assertEquals(4, lines.length);
        assertEquals(76, lines[0].length());
        assertEquals(40, lines[3].length());

        assertArrayEquals(bytes, Base64.decode(" " + encoded + "\n"));
        assertArrayEquals(new byte[] {bytes[0], bytes[1], bytes[2], bytes[3]},
                          Base64.decode(encoded, 4));
    }

    @Test
    public void invalidInputGivesNull()
    {
        assertNull(Base64.decode("TWF"));     // Truncated.
        assertNull(Base64.decode("TW*u"));    // Not a digit.
        assertNull(Base64.decode("T==="));    // Too much padding.
        assertNull(Base64.decode("TQ==TWFu")); // Data after the padding.
        assertNull(Base64.decode("TQ=u"));
    }

    @Test
    public void streams()
        throws IOException
    {
        byte[] bytes = new byte[1000];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) (i * 13);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64.OutputStream out64 = new Base64.OutputStream(out, 16);
        // 500 is not a multiple of 3, so the flush in between must not pad the 2 pending bytes;
        // the equality with encode checks that.
        out64.write(bytes, 0, 500);
        out64.flush();
        out64.write(bytes, 500, 500);
        out64.finish();
        String encoded = out.toString("US-ASCII");
        assertEquals(Base64.encode(bytes), encoded);

        Base64.InputStream in64 = new Base64.InputStream(
            new ByteArrayInputStream(encoded.getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(bytes, in64.readAllBytes());

        in64 = new Base64.InputStream(
            new ByteArrayInputStream("TW#u".getBytes(StandardCharsets.US_ASCII)));
        try {
            // In the stream, a bad digit surfaces as an IOException from read, not as null.
            in64.read();
            fail();
        } catch (IOException expected) {
        }
    }
}
