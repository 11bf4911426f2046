package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet). Encoded text is split in lines of 76
 * characters separated by a line feed. When decoding, whitespace is ignored.
 */
public final class Base64
{
    private Base64() {}

    private static final char[] DIGITS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    // Value of each ASCII character as a base64 digit, or -1.
    private static final byte[] VALUES = new byte[128];
    static {
        java.util.Arrays.fill(VALUES, (byte) -1);
        for (int i = 0; i < DIGITS.length; ++i) {
            VALUES[DIGITS[i]] = (byte) i;
        }
    }

    private static final int LINE_LENGTH = 76;

    private static int digitValue(int c)
    {
        return (c >= 0 && c < 128) ? VALUES[c] : -1;
    }

    private static boolean isSpace(int c)
    {
        return (c == ' ' || c == '\n' || c == '\r' || c == '\t');
    }

    /**
     * Appends to buffer the 4 digits encoding the count (1 to 3) bytes held in the high bits of
     * the 24-bit group, padded with '='.
     */
    private static void encodeGroup(int group, int count, StringBuilder buffer)
    {
        buffer.append(DIGITS[(group >>> 18) & 63]);
        buffer.append(DIGITS[(group >>> 12) & 63]);
        buffer.append((count > 1) ? DIGITS[(group >>> 6) & 63] : '=');
        buffer.append((count > 2) ? DIGITS[group & 63] : '=');
    }

    /**
     * Encodes bytes. The result is made of lines of 76 characters (the last one may be
     * shorter) separated by "\n"; it does not end with a line feed.
     */
    public static String encode(byte[] bytes)
    {
        int n = bytes.length;
        StringBuilder buffer = new StringBuilder(((n + 2) / 3) * 4 + n / 57);

        for (int i = 0; i < n; i += 3) {
            if (i > 0 && i % (3 * LINE_LENGTH / 4) == 0) {
                buffer.append('\n');
            }

            int count = Math.min(3, n - i);
            int group = (bytes[i] & 0xFF) << 16;
            if (count > 1) {
                group |= (bytes[i + 1] & 0xFF) << 8;
            }
            if (count > 2) {
                group |= (bytes[i + 2] & 0xFF);
            }
            encodeGroup(group, count, buffer);
        }

        return buffer.toString();
    }

    /**
     * Decodes s.
     *
     * @return the decoded bytes or <code>null</code> if s is not valid base64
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
     * the decoded part of s is not valid base64
     */
    public static byte[] decode(String s, int maxBytes)
    {
        int length = s.length();
        ByteArrayOutputStream out =
            new ByteArrayOutputStream(Math.min(maxBytes, 3 * (length / 4) + 3));

        int group = 0;
        int digits = 0;  // Digits and '=' read in the current group.
        int padding = 0; // '=' read.
        boolean ended = false;

        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            if (isSpace(c)) {
                continue;
            }
            if (ended) {
                return null;
            }

            int value;
            if (c == '=') {
                // At most two '=' ending a group of four.
                if (digits < 2) {
                    return null;
                }
                ++padding;
                value = 0;
            } else {
                if (padding > 0 || (value = digitValue(c)) < 0) {
                    return null;
                }
            }

            group = (group << 6) | value;
            if (++digits == 4) {
                for (int k = 0; k < 3 - padding; ++k) {
                    if (out.size() == maxBytes) {
                        return out.toByteArray();
                    }
                    out.write((group >>> (16 - 8 * k)) & 0xFF);
                }

                group = 0;
                digits = 0;
                ended = (padding > 0);
            }
        }

        return (digits == 0) ? out.toByteArray() : null;
    }

    // -----------------------------------------------------------------------

    /**
     * An output stream which encodes in base64 the bytes written to it and writes the digits
     * (as ASCII bytes) to the underlying stream. As with {@link Base64#encode}, the digits are
     * split in lines of 76 characters. The last, incomplete, group of bytes is encoded by
     * {@link #finish} or {@link #close} only.
     */
    public static final class OutputStream extends java.io.OutputStream
    {
        private final java.io.OutputStream out;
        private final byte[] buffer;
        private int bufferCount;
        private int group;
        private int groupCount;
        private int lineLength;
        private final StringBuilder digits = new StringBuilder(4);
        private boolean finished;

        /**
         * Equivalent to <code>OutputStream(out, 8192)</code>.
         */
        public OutputStream(java.io.OutputStream out)
        {
            this(out, 8192);
        }

        /**
         * @param out the stream receiving the base64 digits
         * @param bufferSize number of digits buffered before being written to out
         */
        public OutputStream(java.io.OutputStream out, int bufferSize)
        {
            this.out = out;
            buffer = new byte[Math.max(bufferSize, 8)];
        }

        @Override
        public void write(int b)
            throws IOException
        {
            group = (group << 8) | (b & 0xFF);
            if (++groupCount == 3) {
                writeGroup();
            }
        }

        private void writeGroup()
            throws IOException
        {
            int count = groupCount;
            group <<= 8 * (3 - count);

            digits.setLength(0);
            encodeGroup(group, count, digits);
            group = 0;
            groupCount = 0;

            if (lineLength == LINE_LENGTH) {
                put('\n');
                lineLength = 0;
            }
            for (int i = 0; i < 4; ++i) {
                put(digits.charAt(i));
            }
            lineLength += 4;
        }

        private void put(char c)
            throws IOException
        {
            if (bufferCount == buffer.length) {
                flushBuffer();
            }
            buffer[bufferCount++] = (byte) c;
        }

        private void flushBuffer()
            throws IOException
        {
            out.write(buffer, 0, bufferCount);
            bufferCount = 0;
        }

        /**
         * Writes the buffered digits to the underlying stream and flushes it. The last,
         * incomplete, group of bytes is not encoded.
         */
        @Override
        public void flush()
            throws IOException
        {
            flushBuffer();
            out.flush();
        }

        /**
         * Encodes the last group of bytes, padded as needed, then flushes this stream. The
         * underlying stream is not closed. Nothing may be written after this.
         */
        public void finish()
            throws IOException
        {
            if (!finished) {
                finished = true;
                if (groupCount > 0) {
                    writeGroup();
                }
                flush();
            }
        }

        /**
         * Invokes {@link #finish}, then closes the underlying stream.
         */
        @Override
        public void close()
            throws IOException
        {
            try {
                finish();
            } finally {
                out.close();
            }
        }
    }

    /**
     * An input stream which decodes the base64 digits read from the underlying stream.
     * Whitespace is ignored. Reading data which is not valid base64 throws an
     * <code>IOException</code>.
     */
    public static final class InputStream extends java.io.InputStream
    {
        private final java.io.InputStream in;
        private final byte[] decoded = new byte[3];
        private int decodedCount;
        private int decodedIndex;
        private boolean ended;

        public InputStream(java.io.InputStream in)
        {
            this.in = in;
        }

        @Override
        public int read()
            throws IOException
        {
            if (decodedIndex == decodedCount && !decodeGroup()) {
                return -1;
            }
            return decoded[decodedIndex++] & 0xFF;
        }

        // Returns false at the end of the data.
        private boolean decodeGroup()
            throws IOException
        {
            int group = 0;
            int digits = 0;
            int padding = 0;

            while (digits < 4) {
                int c = in.read();
                if (c < 0) {
                    if (digits == 0) {
                        ended = true;
                        return false;
                    }
                    throw new IOException("truncated base64 data");
                }
                if (isSpace(c)) {
                    continue;
                }
                if (ended) {
                    throw new IOException("base64 data found after padding");
                }

                int value;
                if (c == '=' && digits >= 2) {
                    ++padding;
                    value = 0;
                } else {
                    if (padding > 0 || (value = digitValue(c)) < 0) {
                        throw new IOException("invalid base64 character #x" +
                                              Integer.toHexString(c));
                    }
                }

                group = (group << 6) | value;
                ++digits;
            }

            decodedCount = 3 - padding;
            for (int k = 0; k < decodedCount; ++k) {
                decoded[k] = (byte) (group >>> (16 - 8 * k));
            }
            decodedIndex = 0;
            ended = (padding > 0);
            return true;
        }

        @Override
        public void close()
            throws IOException
        {
            in.close();
        }
    }
}
