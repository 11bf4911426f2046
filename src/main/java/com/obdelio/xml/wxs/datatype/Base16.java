/*
 * Converts between bytes and hexadecimal text, two digits per byte with the high nibble first.
 * decode checks the length and every character and throws InvalidDataException at the first fault,
 * while encode always writes upper-case digits.
 */
package com.obdelio.xml.wxs.datatype;

public final class Base16
{
    public static byte[] decode(String str)
        throws InvalidDataException
    {
        int n = str.length();
        // Each byte needs exactly two digits, so an odd length cannot decode; an empty string
        // passes and yields an empty array.
        if (n % 2 != 0) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1", 
                Msg.msg("oddHexStringLength")
            );
        }

        byte[] bytes = new byte[n / 2];

        char c0, c1;
        int d0, d1;
        for (int i = 0, j = 0; i < n; ) {
            c0 = str.charAt(i);
            c1 = str.charAt(i + 1);

            d0 = -1;
            // The range test keeps the index inside fromDigit, which covers only '0' to 'f';
            // characters outside that range and table entries of -1 both reach the error below.
            if (c0 >= 0x30 && c0 <= 0x66) {
                d0 = fromDigit[c0 - 0x30];
            }

            if (d0 < 0) {
                throw new InvalidDataException(
                    "cvc-datatype-valid.1.2.1",
                    Msg.msg("invalidHexChar", "#x" + Integer.toHexString(c0))
                );
            }

            d1 = -1;
            if (c1 >= 0x30 && c1 <= 0x66) {
                d1 = fromDigit[c1 - 0x30];
            }

            if (d1 < 0) {
                throw new InvalidDataException(
                    "cvc-datatype-valid.1.2.1",
                    Msg.msg("invalidHexChar", "#x" + Integer.toHexString(c1))
                );
            }        

            // The first digit becomes the high nibble, e.g. "12" gives (1 << 4) | 2 = 0x12.
            bytes[j++] = (byte) ((((d0 & 0xf) << 4) | (d1 & 0xf)));

            i += 2;
        }

        return bytes;
    }

    public static String encode(byte[] bytes)
    {
        int n = bytes.length;

        char[] digits = new char[2 * n];
        byte b;
        for (int i = 0, j = 0; i < n; ++i) {
            b = bytes[i];
            // The byte is sign-extended to an int before the shift, and the mask drops the extra
            // bits: (byte) 0xA5 becomes 0x0FFFFFFA after >>> 4, then 0xA.
            digits[j++] = toDigit[(b >>> 4) & 0xf];
            digits[j++] = toDigit[b & 0xf];
        }

        return new String(digits);
    }

    private static final char[] toDigit =
        "0123456789ABCDEF".toCharArray();

    // Indexed by (char - '0'), from '0' to 'f'.
    private static final int[] fromDigit =
    {
        0x00, 0x01, 0x02, 0x03, 
        0x04, 0x05, 0x06, 0x07, 
        0x08, 0x09, -1, -1, -1, -1, -1, -1, 

        -1, 0x0a, 0x0b, 0x0c, 
        0x0d, 0x0e, 0x0f, -1, 
        -1, -1, -1, -1, -1, -1, -1, -1, 

        -1, -1, -1, -1, 
        -1, -1, -1, -1, 
        -1, -1, -1, -1, 
        -1, -1, -1, -1, 

        -1, 0x0a, 0x0b, 0x0c,
        0x0d, 0x0e, 0x0f
    };
}
