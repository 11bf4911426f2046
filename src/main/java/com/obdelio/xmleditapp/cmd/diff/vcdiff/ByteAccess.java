package com.obdelio.xmleditapp.cmd.diff.vcdiff;

import java.io.IOException;

/**
 * A {@link RandomAccess} implementation backed by a byte array.
 *
 * @see FileAccess
 */
public final class ByteAccess implements RandomAccess {
    /**
     * true if write operations are allowed.
     */
    public final boolean writable;

    /**
     * Backing array; it may be longer than size once writes have grown it.
     */
    private byte []bytes;
    private int next; // next index.
    private int size; // == actual number of bytes.

    /**
     * Create a ByteAccess which is empty and writable.
     */
    public ByteAccess() {
	// Starts at zero capacity; the first write allocates 4096 bytes.
	this(new byte[0], true);
    }

    /**
     * Create a ByteAccess which wraps the specified bytes array.
     *
     * @param bytes a byte array.
     * @param writable true if write operations are allowed.
     */
    public ByteAccess(byte []bytes, boolean writable) {
        // The array is wrapped, not copied: writes land in the caller's array until growth
        // replaces it.
        this.bytes = bytes;
	this.writable = writable;
        next = 0;
	this.size = bytes.length;
    }

    /**
     * Get the content of this byte access as a byte array.
     * <p>
     * You may usefully call this method once you're done writing to this
     * byte access.
     *
     * @return a byte array containing as many bytes as returned by
     * {@link #length}. 
     */
    public byte[] getBytes() {
	// When no growth left spare capacity, the internal array itself is returned, not a copy.
	if( size == bytes.length ) {
	    return bytes;
	} else {
	    byte []a = new byte[size];
	    System.arraycopy(bytes, 0, a, 0, size);
	    return a;
	}
    }

    public long length() throws IOException {
        return size;
    }

    /**
     * A position past size is allowed: reads there return -1, and a write there leaves zero bytes
     * in the gap.
     */
    public void seek(long pos) throws IOException {
	if( pos < 0 ) {
	    throw new IOException(Msg.msg("invalidSeekPosition", pos));
	}
        this.next = (int) pos;
    }

    public long tell() throws IOException {
        return next;
    }

    public int read() throws IOException {
	if( next >= size ) {
            return -1;
	} else {
            return bytes[next++] & 0xFF;
        }
    }

    public int read(byte[] b) throws IOException {
	return read(b, 0, b.length);
    }

    /**
     * Returns -1 only when already at the end; otherwise the count is clipped. Example: size 10,
     * next 8, length 5 gives 2.
     */
    public int read(byte[] b, int offset, int length) throws IOException {
	if( next >= size ) {
	    return -1;
	} else {
	    length = Math.min(length, size - next);
	    for( int end = offset + length; offset < end; ++offset ) {
		b[offset] = bytes[next++];
	    }
	    return length;
	}
    }

    /**
     * Only the low 8 bits of b are stored.
     */
    public void write(int b) throws IOException {
	if( !writable ) {
	    throw new IOException(Msg.msg("notWritable", this));
	}

	checkCapacity(next + 1);
        bytes[next++] = (byte) b;
	if( next > size ) {
	    size = next;
	}
    }
    
    /**
     * Grows to the larger of minCapacity, 4096 and twice the current length. Example: a full
     * 5000-byte array grows to 10000. Only the first size bytes are carried over.
     */
    private void checkCapacity(int minCapacity) {
	if( minCapacity <= bytes.length ) {
	    return;
	}

	byte []a = new byte[Math.max(
	    minCapacity, Math.max(4096, bytes.length * 2))];
	System.arraycopy(bytes, 0, a, 0, size);
	bytes = a;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int offset, int length) throws IOException {
        if( !writable ) {
	    throw new IOException(Msg.msg("notWritable", this));
	}

	checkCapacity(next + length);
	for( int end = offset + length; offset < end; ++offset ) {
	    bytes[next++] = b[offset];
	}
	if( next > size ) {
	    size = next;
	}
    }

    public void close() throws IOException {
    }
}
