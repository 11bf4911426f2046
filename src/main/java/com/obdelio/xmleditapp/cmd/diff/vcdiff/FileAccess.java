package com.obdelio.xmleditapp.cmd.diff.vcdiff;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A {@link RandomAccess} implementation for File.
 *
 * @see ByteAccess
 */
public final class FileAccess implements RandomAccess {
    /**
     * File represented by this file access.
     */
    public final File file;

    /**
     * true if write operations are allowed.
     */
    public final boolean writable;

    /**
     * Mode "r" fails if the file is missing; "rw" creates it.
     */
    private RandomAccessFile raf;

    /**
     * Create a FileAccess which wraps the specified
     * file.
     *
     * @param file a file.
     * @param writable true if write operations are allowed.
     */
    public FileAccess(File file, boolean writable)
	throws IOException
    {
	this.file = file;
	this.writable = writable;
        // When not writable, the write methods fail with the IOException thrown by
        // RandomAccessFile.
        this.raf = new RandomAccessFile(file, writable ? "rw" : "r");
    }

    public long length() throws IOException {
	return raf.length();
    }

    public void seek(long pos) throws IOException {
        raf.seek(pos);
    }

    public long tell() throws IOException {
	return raf.getFilePointer();
    }

    public int read() throws IOException {
        // Returns 0 to 255, or -1 at end of file.
        return raf.read();
    }

    public int read(byte[] b) throws IOException {
	return raf.read(b);
    }

    public int read(byte[] b, int offset, int length) throws IOException {
	return raf.read(b, offset, length);
    }

    public void write(int b) throws IOException {
        raf.write(b);
    }

    public void write(byte[] b) throws IOException {
	raf.write(b);
    }

    public void write(byte[] b, int offset, int length) throws IOException {
	raf.write(b, offset, length);
    }

    public void close() throws IOException {
	raf.close();
    }
}
