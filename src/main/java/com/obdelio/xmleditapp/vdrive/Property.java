/*
 * Names the well-known properties a drive reports for a resource, the listings that request them,
 * and a name/value pair holding one property.
 */
package com.obdelio.xmleditapp.vdrive;

public final class Property
{
    public static final String IS_DIRECTORY = "IS_DIRECTORY"; // value type: Boolean
    public static final String LAST_MODIFIED = "LAST_MODIFIED"; // value type: java.util.Date
    public static final String LENGTH = "LENGTH"; // value type: Long
    public static final String CONTENT_TYPE = "CONTENT_TYPE"; // value type: String
    public static final String IS_READ_ONLY = "IS_READ_ONLY"; // value type: Boolean
    public static final String LOCKS = "LOCKS"; // value type: Lock[]

    public final String name;
    public final Object value;

    /**
     * Listings are the property-name sets passed to Drive.getProperties; each larger one adds
     * names to the smaller, and URLConnectionImpl uses MEDIUM_LISTING for its headers.
     */
    public static final String[] SHORT_LISTING =
        new String[] {
            IS_DIRECTORY
        };

    public static final String[] MEDIUM_LISTING =
        new String[] {
            IS_DIRECTORY,
            LAST_MODIFIED, LENGTH,
            IS_READ_ONLY,
            CONTENT_TYPE
        };

    public static final String[] LONG_LISTING =
        new String[] {
            IS_DIRECTORY,
            LAST_MODIFIED, LENGTH,
            IS_READ_ONLY,
            CONTENT_TYPE,
            LOCKS
        };

    public Property(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        this.toString(buf);
        return buf.toString();
    }

    /**
     * Writes name=value, or just "name=" when the value is null.
     */
    public void toString(StringBuilder buf)
    {
        buf.append(name);
        buf.append('=');

        if (value != null)
        {
            buf.append(value);
        }
    }
}
