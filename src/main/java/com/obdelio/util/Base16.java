package com.obdelio.util;

/**
 * Base16 (hexadecimal) encoding and decoding: each byte is written as two hexadecimal digits.
 */
public final class Base16
{
    private Base16() {}

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Encodes bytes using upper-case digits: { 0x7F, 0x0A } gives "7F0A".
     */
    public static String encode(byte[] bytes)
    {
        char[] chars = new char[2 * bytes.length];

        for (int i = 0, j = 0; i < bytes.length; ++i) {
            int b = bytes[i];
            chars[j++] = DIGITS[(b >>> 4) & 0xF];
            chars[j++] = DIGITS[b & 0xF];
        }

        return new String(chars);
    }

    /**
     * Decodes s. Digits may be upper- or lower-case; whitespace is ignored.
     *
     * @return the decoded bytes or <code>null</code> if s contains a character which is not a
     * hexadecimal digit or an odd number of digits
     */
    public static byte[] decode(String s)
    {
        return decode(s, Integer.MAX_VALUE);
    }

    /**
     * Decodes the beginning of s, at most maxBytes bytes. Useful to look at the first bytes of
     * some large data. Only the decoded part of s is checked.
     *
     * @return the decoded bytes (fewer than maxBytes if s is shorter) or <code>null</code> if
     * the decoded part of s is not valid
     */
    public static byte[] decode(String s, int maxBytes)
    {
        int length = s.length();
        byte[] bytes = new byte[Math.min(maxBytes, length / 2)];
        int count = 0;
        int high = -1;

        for (int i = 0; i < length && count < maxBytes; ++i) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                continue;
            }

            int digit = Character.digit(c, 16);
            if (digit < 0 || c > 'f') {
                return null;
            }

            if (high < 0) {
                high = digit;
            } else {
                bytes[count++] = (byte) ((high << 4) | digit);
                high = -1;
            }
        }

        if (high >= 0) {
            return null;
        }

        if (count < bytes.length) {
            byte[] result = new byte[count];
            System.arraycopy(bytes, 0, result, 0, count);
            bytes = result;
        }
        return bytes;
    }
}
