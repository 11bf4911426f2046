/*
 * Wraps decoded bytes as a base64Binary value: parseBase64Binary decodes the text, and toString
 * re-encodes the same bytes.
 */
package com.obdelio.xml.wxs.datatype;

public class Base64BinaryValue extends BinaryValue
{
    public static Base64BinaryValue parseBase64Binary(String els)
        throws InvalidDataException
    {
        return new Base64BinaryValue(Base64.decode(els));
    }

    public Base64BinaryValue(byte[] bytes) {
        super(bytes);
    }

    public String toString() {
        return Base64.encode(bytes);
    }

    public boolean equals(Object obj)
    {
        // Only another Base64BinaryValue can be equal, so a hexBinary value holding identical
        // bytes compares unequal.
        if (obj != null && obj instanceof Base64BinaryValue) {
            Base64BinaryValue other = (Base64BinaryValue) obj;

            return sameBytes(other);
        } else {
            return false;
        }
    }
}
