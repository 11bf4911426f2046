/*
 * Checks Base16 encoding to upper-case hex, and decoding that accepts either case, skips
 * whitespace, can stop after a given byte count and returns null on bad input.
 */
package com.obdelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class Base16Test
{
    @Test
    public void encodeAndDecode()
    {
        byte[] bytes = {0x7F, 0x0A, (byte) 0xFF, 0};
        assertEquals("7F0AFF00", Base16.encode(bytes));
        assertArrayEquals(bytes, Base16.decode("7f0aFF00"));
        assertArrayEquals(bytes, Base16.decode("\n 7F0A FF00\n"));
        assertArrayEquals(new byte[] {0x7F, 0x0A}, Base16.decode("7F0AFF00", 2));
        assertEquals(0, Base16.decode("").length);
    }

    @Test
    public void invalidInputGivesNull()
    {
        // An odd digit count, a non-hex letter and non-ASCII digits each give null.
        assertNull(Base16.decode("7F0"));
        assertNull(Base16.decode("7G"));
        assertNull(Base16.decode("\uff10\uff10")); // Full-width digits.
    }
}
