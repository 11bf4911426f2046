package com.obdelio.xml.save;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;

import java.io.IOException;
import java.util.ArrayList;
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

    /**
     * Marks the current position of the buffer: when the buffer is flushed,
     * {@link LineWriter#writingElement} is invoked just before what follows
     * this mark is written.
     */
    public void addElement(Element element)
    {
	addMark(element);
    }

    /**
     * Marks the current position of the buffer: when the buffer is flushed,
     * {@link LineWriter#writingInclusion} is invoked just before what follows
     * this mark is written.
     */
    public void addInclusion(Inclusion inclusion)
    {
	addMark(inclusion);
    }

    private void addMark(Object marked)
    {
	markOffsets.add(buffer.length());
	markedObjects.add(marked);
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

	ArrayList<Integer> offsets = markOffsets;
	ArrayList<Object> marked = markedObjects;
	markOffsets = new ArrayList<Integer>();
	markedObjects = new ArrayList<Object>();
	int mark = 0;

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
		// Marks found before or inside this string are reported just before the chars
		// following them are written. A mark on a soft space is reported after the space or
		// the new line it has become.
		int from = first;
		while (mark < offsets.size() && offsets.get(mark) <= last) {
		    int at = offsets.get(mark);
		    if (at > from) {
			out.write(chars, from, at-from);
			from = at;
		    }
		    notifyMark(marked.get(mark));
		    ++mark;
		}
		out.write(chars, from, last-from+1);
	    }

	    first = n;
	    last = nextLast;
	}

	// Marks at the end of the buffer apply to what will be added next.
	for (; mark < offsets.size(); ++mark) {
	    markOffsets.add(0);
	    markedObjects.add(marked.get(mark));
	}
    }

    private void notifyMark(Object marked)
    {
	if (marked instanceof Element) {
	    out.writingElement((Element) marked);
	} else {
	    out.writingInclusion((Inclusion) marked);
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
     * Positions in the buffer of the elements and inclusions added by
     * addElement and addInclusion, in the same order as markedObjects.
     */
    private ArrayList<Integer> markOffsets = new ArrayList<Integer>();
    private ArrayList<Object> markedObjects = new ArrayList<Object>();

    /**
     * A NUL char marks a soft break point in the buffer; real spaces added through add() are never
     * break points.
     */
    private static final char SPACE_CHAR = 0;
}
