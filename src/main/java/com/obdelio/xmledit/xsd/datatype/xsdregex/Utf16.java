/*
 * Static helpers for UTF-16 surrogates that test code units and convert between a surrogate pair
 * and a supplementary scalar value.
 */
package com.obdelio.xmledit.xsd.datatype.xsdregex;

public final class Utf16
{
    public static boolean isSurrogate(char c)
    {
        // The mask 0xF800 keeps the range bits only, so it matches both high and low surrogates
        // (D800 to DFFF).
        return (c & 0xF800) == 0xD800;
    }

    public static boolean isSurrogate1(char c)
    {
        return (c & 0xFC00) == 0xD800;
    }

    public static boolean isSurrogate2(char c)
    {
        return (c & 0xFC00) == 0xDC00;
    }

    public static int scalarValue(char s1, char s2)
    {
        // Example: D83D and DE00 give 0x10000 + (0x3D << 10 | 0x200) = 0x1F600.
        return (0x10000 + (((s1 & 0x03FF) << 10) | (s2 & 0x03FF)));
    }

    public static char surrogate1(int scalarValue)
    {
        // Expects a value from 0x10000 to 0x10FFFF, so the shifted offset fits in 10 bits.
        return (char) (0xD800 | ((scalarValue - 0x10000) >> 10));
    }

    public static char surrogate2(int scalarValue)
    {
        return (char) (0xDC00 | ((scalarValue - 0x10000) & 0x03FF));
    }
}
