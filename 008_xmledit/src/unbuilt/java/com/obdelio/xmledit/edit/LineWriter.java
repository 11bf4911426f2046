package com.obdelio.xmledit.edit;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A FilterWriter which intercepts all write operations in order
 * to keep track of the current line number.
 */
public final class LineWriter extends FilterWriter {

    /**
     * Zero-based; counts only '\n', so "\r\n" adds one line and '\r' alone adds none.
     */
    private int lineNumber;
    private int columnNumber = 0;

    /**
     * Creates a new LineWriter wrapping the given writer. Line number is
     * initialized to zero.
     */
    public LineWriter(Writer out)
    {
        super(out);
        lineNumber  = 0;
    }

    /**
     * Returns the current line number.
     * Line number is zero-based.
     */
    public int getLineNumber()
    {
        return lineNumber;
    }

    public int getColumnNumber()
    {
        return columnNumber;
    }

    // ----------------------------------------------------------
    // Intercept all write operations to update lineNumber
    // ----------------------------------------------------------

    public void write(int c)
        throws IOException
    {
        // Writes first, so if the underlying write throws, the counters stay unchanged.
        out.write(c);

        if (c == '\n') {
            ++lineNumber;
            // Column counts characters since the last '\n'. Example: "ab\ncd" ends at line 1,
            // column 2.
            columnNumber = 0;
        } else {
            ++columnNumber;
        }
    }

    public void write(char[] buf, int offset, int len)
        throws IOException
    {
        out.write(buf, offset, len);

        // Scans exactly the range written; offset and len are not checked here beyond the array
        // bounds.
        final int toff = offset;
        final int tlen = toff+len;
        for (int i = toff; i < tlen; ++i) {
            if (buf[i] == '\n') {
                ++lineNumber;
                columnNumber = 0;
            } else {
                ++columnNumber;
            }
        }
    }

    public void write(String str, int offset, int len)
        throws IOException
    {
	out.write(str, offset, len);

        final int toff = offset;
        final int tlen = toff+len;
        for (int i = toff; i < tlen; ++i) {
            if (str.charAt(i) == '\n') {
                ++lineNumber;
                columnNumber = 0;
            } else {
                ++columnNumber;
            }
        }
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        out.close();
    }
}
