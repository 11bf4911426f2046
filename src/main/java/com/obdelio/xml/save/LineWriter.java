package com.obdelio.xml.save;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A Writer which keeps track of the line and column numbers of what is
 * written. The DocumentIndenter tells it when an element or an inclusion starts
 * being written, so that a subclass can record where a node has been output.
 */
public class LineWriter extends FilterWriter {
    /**
     * Line and column counts start at 0 and count chars, not code points; a surrogate pair adds 2
     * to the column.
     */
    protected int lineNumber;
    protected int columnNumber;

    public LineWriter(Writer out) {
        super(out);
        lineNumber = 0;
        columnNumber = 0;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    /**
     * Only '\n' starts a new line; '\r' is counted as an ordinary column.
     */
    public void write(int c) throws IOException {
        out.write(c);

        if (c == '\n') {
            ++lineNumber;
            columnNumber = 0;
        } else {
            ++columnNumber;
        }
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write(cbuf, off, len);

        int max = off + len;
        for (int i = off; i < max; ++i) {
            if (cbuf[i] == '\n') {
                ++lineNumber;
                columnNumber = 0;
            } else {
                ++columnNumber;
            }
        }
    }

    public void write(String str, int off, int len) throws IOException {
        out.write(str, off, len);

        int max = off + len;
        for (int i = off; i < max; ++i) {
            if (str.charAt(i) == '\n') {
                ++lineNumber;
                columnNumber = 0;
            } else {
                ++columnNumber;
            }
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }

    /**
     * Starts a new line, then writes indent spaces; zero or a negative indent gives only the
     * newline.
     */
    public void writeIndent(int indent) throws IOException {
        write('\n');
        while (indent > 0) {
            write(' ');
            --indent;
        }
    }

    /**
     * Invoked just before the start tag of <var>element</var> is written at
     * the current line and column. Does nothing by default.
     */
    public void writingElement(Element element) {
    }

    /**
     * Invoked just before <var>inclusion</var> is written at the current
     * line and column. Does nothing by default.
     */
    public void writingInclusion(Inclusion inclusion) {
    }
}
