/*
 * Converts between bytes and base64 text. decode runs a state machine over the characters that
 * checks group and padding structure, skips whitespace only between 4-digit groups and after
 * padding, and gathers 6 bits per digit into bytes. encode writes padded 4-digit groups split into
 * 76-character lines, each ending with a newline.
 */
package com.obdelio.xml.wxs.datatype;

public final class Base64
{
    public static byte[] decode(String str)
        throws InvalidDataException
    {
        int n = str.length();
        // Upper bound on the output: each full group of 4 digits gives 3 bytes, and the 2 extra
        // slots cover a final partial group; the array is trimmed to k at the end.
        byte[] bytes = new byte[3 * (n / 4) + 2];

        int state = SPACE_OR_DIGIT1;
        int b24 = 0;
        int bits = 0;
        int k = 0;

        char c;
        byte b;
        for (int i = 0; i < n; ++i) {
            c = str.charAt(i);
            b = 0;

            switch (state) {
            case SPACE_OR_DIGIT1:
                // Initial state.

                if (Character.isWhitespace(c)) { // skip
                    continue;
                }

                // The 0xff test keeps c inside the 256-entry fromDigit table; '=' and other
                // non-digits map to -1 there and are rejected.
                if (c > 0xff || (b = fromDigit[c]) < 0) {
                    throw new InvalidDataException(
                        "cvc-datatype-valid.1.2.1",
                        Msg.msg("unexpectedBase64Char", 
                                "#x" + Integer.toHexString(c))
                    );
                }
                state = DIGIT2;
                break;

            case DIGIT1:
                // Within a block of 4 base64 digits.
                if (c > 0xff || (b = fromDigit[c]) < 0) {
                    throw new InvalidDataException(
                        "cvc-datatype-valid.1.2.1",
                        Msg.msg("unexpectedBase64Char", 
                                "#x" + Integer.toHexString(c))
                    );
                }
                state = DIGIT2;
                break;

            case DIGIT2:
                // Must be a base64 digit.

                if (c > 0xff || (b = fromDigit[c]) < 0) {
                    throw new InvalidDataException(
                        "cvc-datatype-valid.1.2.1",
                        Msg.msg("unexpectedBase64Char", 
                                "#x" + Integer.toHexString(c))
                    );
                }
                state = DIGIT3_OR_EQUAL;
                break;

            case DIGIT3_OR_EQUAL:
                // Must be a base64 digit or a '='.

                if (c == '=') {
                    // Padding after two digits must be "=="; continue skips the bit accumulation,
                    // so '=' adds no bits.
                    state = EQUAL;
                    continue;
                }

                if (c > 0xff || (b = fromDigit[c]) < 0) {
                    throw new InvalidDataException(
                        "cvc-datatype-valid.1.2.1",
                        Msg.msg("unexpectedBase64Char", 
                                "#x" + Integer.toHexString(c))
                    );
                }
                state = DIGIT4_OR_EQUAL;
                break;

            case EQUAL:
                // Must be a '='.
                if (c != '=') {
                    throw new InvalidDataException(
                        "cvc-datatype-valid.1.2.1",
                        Msg.msg("unexpectedBase64Char", 
                                "#x" + Integer.toHexString(c))
                    );
                }
                state = END_OR_SPACE;
                continue;

            case DIGIT4_OR_EQUAL:
                // Must be a base64 digit or a '='.

                if (c == '=') {
                    state = END_OR_SPACE;
                    continue;
                }

                if (c > 0xff || (b = fromDigit[c]) < 0) {
                    throw new InvalidDataException(
                        "cvc-datatype-valid.1.2.1",
                        Msg.msg("unexpectedBase64Char", 
                                "#x" + Integer.toHexString(c))
                    );
                }
                state = SPACE_OR_DIGIT1;
                break;

            case END_OR_SPACE: 
                // The end state. Anything other than a space char is an error
                if (Character.isWhitespace(c)) { // skip
                    continue;
                }

                throw new InvalidDataException(
                    "cvc-datatype-valid.1.2.1",
                    Msg.msg("unexpectedBase64Char", 
                            "#x" + Integer.toHexString(c))
                );

            default:
                throw new RuntimeException("unknown state " + state);
            }

            // Accumulate 6 input bits and emit a byte when 8 are available.

            b24 = (b24 << 6) | b;
            bits += 6;

            // Fewer than 8 bits stay pending after each emit, so bits shifted out of the top of
            // b24 are never read. For example, two digits give 12 bits, one byte is emitted, and
            // the 4 leftover bits are dropped by the padding.
            if (bits >= 8) {
                bits -= 8;
                bytes[k++] = (byte) ((b24 >> bits) & 0xff);
            }
        }

        // Input may end only between groups or after padding; an unpadded 2- or 3-digit tail is
        // reported as truncated. Empty or all-whitespace input never leaves the initial state and
        // gives an empty array.
        switch (state) {
        case SPACE_OR_DIGIT1:  // ok
        case DIGIT1: // ok
        case END_OR_SPACE: // ok
            break;

        default:
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1", 
                Msg.msg("truncatedBase64String")
            );
        }
        
        if (k != bytes.length) {
            byte[] tmp = new byte[k];
            System.arraycopy(bytes, 0, tmp, 0, k);
            bytes = tmp;
        }

        return bytes;
    }

    public static String encode(byte[] bytes)
    {
        int n = bytes.length;
        int m = ((n + 2) / 3) * 4;

        // One newline is added per started 76-character line: 5 bytes give ((5 + 2) / 3) * 4 = 8
        // digits plus (8 + 75) / 76 = 1 newline, 9 characters in all.
        char[] digits = new char[m + ((m + 75) / 76)];

        int b24;
        int b0, b1, b2;

        int nb4 = 0;
        int k = 0;
        for (int i = 0; i < n; i += 3) {
            b0 = bytes[i] & 0xff;

            b1 = 0;
            if (i + 1 < n) {
                b1 = bytes[i + 1] & 0xff;
            }

            b2 = 0;
            if (i + 2 < n) {
                b2 = bytes[i + 2] & 0xff;
            }

            b24 = (b0 << 8) | b1 ; // 16 bits
            b24 = (b24 << 8) | b2; // 24 bits

            // Digits are filled from last to first, 6 low bits at a time; index 64 of toDigit is
            // '=', so one trailing byte ends in "==" and two trailing bytes end in one '='.
            digits[k + 3] = toDigit[(i + 2 < n) ? (b24 & 63) : 64];
            b24 >>>= 6;
            digits[k + 2] = toDigit[(i + 1 < n) ? (b24 & 63) : 64];
            b24 >>>= 6;
            digits[k + 1] = toDigit[b24 & 63];
            b24 >>>= 6;
            digits[k] = toDigit[b24 & 63];

            k += 4;
            nb4 += 4;

            // Break lines every 76 characters.
            if (nb4 == 76) {
                digits[k++] = '\n';
                nb4 = 0;
            }
        }

        // Ends a partial last line; a line filled exactly already got its newline in the loop.
        if (nb4 > 0) {
            digits[k] = '\n';
        }

        return new String(digits);
    }

    private static final char[] toDigit =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
        .toCharArray();

    private static byte[] fromDigit = new byte[256];
    static {
        for (int i = 0; i < 256; ++i) {
            fromDigit[i] = -1;
        }

        for (int i = 'A'; i <= 'Z'; ++i) {
            fromDigit[i] = (byte) (i - 'A');
        }

        for (int i = 'a'; i <= 'z'; ++i) {
            fromDigit[i] = (byte) (26 + i - 'a');
        }

        for (int i = '0'; i <= '9'; ++i) {
            fromDigit[i] = (byte) (52 + i - '0');
        }

        fromDigit['+'] = 62;
        fromDigit['/'] = 63;
    }

    /**
     * SPACE_OR_DIGIT1 lies between groups, DIGIT2 to DIGIT4_OR_EQUAL follow the first to third
     * digit, EQUAL needs the second '=', and END_OR_SPACE allows only whitespace.
     */
    private static final int SPACE_OR_DIGIT1 = 0;
    private static final int DIGIT1 = 1;
    private static final int DIGIT2 = 2;
    private static final int DIGIT3_OR_EQUAL = 3;
    private static final int EQUAL = 4;
    private static final int DIGIT4_OR_EQUAL = 5;
    private static final int END_OR_SPACE = 6;
}
