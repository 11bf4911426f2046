package com.obdelio.xml.wxs.datatype;

import java.util.Arrays;

/**
 * A value of a binary type: a sequence of bytes. Subclasses specify the encoding used by
 * toString.
 */
public abstract class BinaryValue extends Value
{
    protected byte[] bytes;

    protected BinaryValue(byte[] bytes)
    {
        // The array is kept, not copied, so a later change by the caller changes this value and
        // its hash.
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        // Returns the stored array itself, not a copy.
        return bytes;
    }

    protected boolean sameBytes(BinaryValue other)
    {
        return Arrays.equals(bytes, other.bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }

    /**
     * The length of a binary value is its number of bytes.
     */
    public int length()
    {
        return bytes.length;
    }
}
