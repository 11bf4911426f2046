/*
 * Holds hexBinary data in the byte array inherited from BinaryValue. Text becomes bytes through
 * Base16.decode, and bytes become text again through Base16.encode.
 */
package com.obdelio.xml.wxs.datatype;

/**
 * A {@link Value hexBinary value}.
 */
public class HexBinaryValue extends BinaryValue
{
    public static HexBinaryValue parseHexBinary(String s) 
	throws InvalidDataException
    {
	// Any decoding failure comes out of Base16.decode, since nothing else in this method inspects
	// the text.
	return new HexBinaryValue(Base16.decode(s));
    }

// Constructors ----------------------------------------------------

    public HexBinaryValue(byte[] bytes)
    {
	super(bytes);
    }

// BinaryValue ------------------------------------------------------------

    public String toString()
    {
	return Base16.encode(bytes);
    }

// Object ----------------------------------------------------------------

    public boolean equals(Object other)
    {
	// Requires another HexBinaryValue: a different BinaryValue subclass holding the same bytes is
	// not equal.
	if (other != null && other instanceof HexBinaryValue) {
	    HexBinaryValue binary2 = (HexBinaryValue) other;
	    return sameBytes(binary2);
	} else {
	    return false;
	}
    }
}
