package com.obdelio.xml.save;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Buffers text and writes it to a LineWriter, turning each soft space into either a single space
 * or a line break indented to lineFirst so lines stay within lineEnd.
 */
final class WrappedLine {
    public WrappedLine(LineWriter out, int lineFirst, int lineEnd)
    {
	this.out = out;
	this.lineFirst = lineFirst;
	this.lineEnd = lineEnd;
	this.buffer = new StringBuilder();
    }

    public void add(char c)
    {
	buffer.append(c);
    }

    public void add(String s)
    {
	buffer.append(s);
    }

    public void addSpace()
    {
	int length = buffer.length();
	// Collapses runs of soft spaces into one.
	if (length == 0 || buffer.charAt(length-1) != SPACE_CHAR) {
	    buffer.append(SPACE_CHAR);
	}
    }

    public void addAll(String s)
    {
	// Returning delimiters lets whitespace runs become a single soft space while other text is
	// kept as is.
	StringTokenizer st = new StringTokenizer(s, " \n\r\t", true);
	while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    if (token.length() == 1) {
		switch (token.charAt(0)) {
		case '\n':
		case '\r':
		case ' ':
		case '\t':
		    addSpace();
		    break;

		default:
		    add(token);
		    break;
		}
	    } else {
		add(token);
	    }
	}
    }

    public void flush()
	throws IOException
    {
	if (buffer.length() <= 0) {
	    return;
	}

	char[] chars = buffer.toString().toCharArray();
	buffer = new StringBuilder();

	// Tokens are either one soft space or a run of chars up to the next soft space; last is the
	// inclusive end of the current token.
	for (int first = 0, last = nextOffset(chars, first);
	     first < chars.length; ) {
	    int n = last + 1;

	    int nextLast = nextOffset(chars, n);

	    // See if char at 'first' is SPACE_CHAR.
	    if (first == last && chars[first] == SPACE_CHAR) {
		if (n < chars.length) {
		    // There's another string after SPACE_CHAR.
		    int column = out.getColumnNumber();

		    if (column <= lineFirst) {
			// There's already an indentation. 
			// No need to insert one...
			out.write(' ');
		    } else if (column + 1 + (nextLast-n+1) <= lineEnd) {
			// The next string fits in this line.
			out.write(' ');
		    } else {
			// Insert a new line.
			out.writeIndent(lineFirst);
		    }
		} else {
		    // SPACE_CHAR is at the end of the current line.
		    out.write(' ');
		}
	    } else {
		out.write(chars, first, last-first+1);
	    }

	    first = n;
	    last = nextLast;
	}
    }

    /**
     * Returns the inclusive end of the token starting at offset; past the end it returns offset,
     * so the loop stops.
     */
    private static final int nextOffset(char[] chars, int offset)
    {
	if (offset >= chars.length) {
	    return offset;
	}

	if (chars[offset] == SPACE_CHAR) {
	    // SPACE_CHAR is a token of its own.
	    return offset;
	}

	while (offset+1 < chars.length) {
	    if (chars[offset+1] == SPACE_CHAR) {
		break;
	    }
	    ++offset;
	}

	return offset;
    }

    private LineWriter out;
    private int lineFirst;
    private int lineEnd;
    private StringBuilder buffer;

    /**
     * A NUL char marks a soft break point in the buffer; real spaces added through add() are never
     * break points.
     */
    private static final char SPACE_CHAR = 0;
}
