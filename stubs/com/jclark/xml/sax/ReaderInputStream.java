/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.sax;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The characters of a Reader as UTF-16 bytes, big-endian, after a byte order mark.
 */
public class ReaderInputStream
    extends InputStream
{
    private final Reader reader;
    private final char[] chars = new char[1024];
    private final byte[] bytes = new byte[2 * (chars.length + 1)];
    private int pos;
    private int end;
    private boolean eof;

    public ReaderInputStream(Reader reader)
    {
        this.reader = reader;
        // Byte order mark.
        bytes[0] = (byte) 0xFE;
        bytes[1] = (byte) 0xFF;
        end = 2;
    }

    // Refills bytes; false at the end of the reader.
    private boolean fill()
        throws IOException
    {
        if (eof) {
            return false;
        }

        int n = reader.read(chars, 0, chars.length);
        if (n < 0) {
            eof = true;
            return false;
        }

        for (int i = 0; i < n; ++i) {
            bytes[2 * i] = (byte) (chars[i] >> 8);
            bytes[2 * i + 1] = (byte) chars[i];
        }
        pos = 0;
        end = 2 * n;
        return true;
    }

    @Override
    public int read()
        throws IOException
    {
        while (pos == end) {
            if (!fill()) {
                return -1;
            }
        }
        return bytes[pos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len)
        throws IOException
    {
        if (len == 0) {
            return 0;
        }

        while (pos == end) {
            if (!fill()) {
                return -1;
            }
        }

        int n = Math.min(len, end - pos);
        System.arraycopy(bytes, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public void close()
        throws IOException
    {
        reader.close();
    }
}
