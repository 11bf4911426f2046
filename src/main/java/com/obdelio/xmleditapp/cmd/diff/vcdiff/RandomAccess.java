package com.obdelio.xmleditapp.cmd.diff.vcdiff;

import java.io.IOException;

/**
 * The RandomAccess interface specifies how to access the bytes
 * of some "container".
 */
public interface RandomAccess {
    /**
     * @return the container's size in bytes.
     */
    public long length() throws IOException;

    /**
     * Move the read/write pointer to the specified position.
     * 
     * @param pos position of next byte to be read or written.
     */
    public void seek(long pos) throws IOException;

    /**
     * @return the current position of the read/write pointer.
     */
    public long tell() throws IOException;

    /**
     * Returns an unsigned byte, 0 to 255, or -1 past the end, as both implementations do.
     */
    public int read() throws IOException;

    public int read(byte[] b) throws IOException;

    /**
     * Returns the number of bytes read, or -1 if already at the end.
     */
    public int read(byte[] b, int offset, int length) throws IOException;

    /**
     * Only the low 8 bits of the value are written.
     */
    public void write(int b) throws IOException;

    public void write(byte[] b) throws IOException;

    public void write(byte[] b, int offset, int length) throws IOException;

    /**
     * Close this access, releasing resources.
     */
    public void close() throws IOException;
}
