/*
 * Holds the properties a drive returned for one path and serves them as FileInfo. Each typed
 * accessor reads the matching Property and falls back to -1 or null when the value is absent or of
 * another type. Equality, hashing and ordering depend only on the path, so lists for the same path
 * are equal whatever their properties.
 */
package com.obdelio.xmleditapp.vdrive;

import java.util.Date;

public final class PropertyList implements FileInfo, Comparable<PropertyList>
{
    /**
     * Shared empty array for results with no entries.
     */
    public static final PropertyList[] NO_PROPERTY_LISTS = new PropertyList[0];

    public final String path;
    public final Property[] properties;

    public PropertyList(String path, Property[] properties)
    {
        this.path = path;
        this.properties = properties;
    }

    /**
     * Builds placeholder properties with null values, e.g. from a listing such as
     * Property.MEDIUM_LISTING; exists() is false for such a list because IS_DIRECTORY holds no
     * Boolean.
     */
    public PropertyList(String path, String[] propertyNames)
    {
        this.path = path;

        int n = propertyNames.length;
        this.properties = new Property[n];

        for (int i=0; i<n; ++i)
        {
            this.properties[i] = new Property(propertyNames[i], null);
        }
    }

    @Override
    public String getPath()
    {
        return path;
    }

    public String getName()
    {
        return PathUtil.getName(path);
    }

    public String getExtension()
    {
        return PathUtil.getExtension(path);
    }

    public String getParent()
    {
        return PathUtil.getParent(path);
    }

    /**
     * Existence is inferred from IS_DIRECTORY holding a Boolean, so a list fetched without that
     * property reports false.
     */
    @Override
    public boolean exists()
    {
        Object value = this.get(Property.IS_DIRECTORY);

        return (value!=null && value instanceof Boolean);
    }

    @Override
    public boolean isFile()
    {
        Object value = this.get(Property.IS_DIRECTORY);

        return (value!=null &&
                value instanceof Boolean &&
                !((Boolean) value));
    }

    @Override
    public boolean isDirectory()
    {
        Object value = this.get(Property.IS_DIRECTORY);

        return (value!=null &&
                value instanceof Boolean &&
                ((Boolean) value));
    }

    /**
     * -1 marks a missing length; URLConnectionImpl relies on this to omit content-length.
     */
    @Override
    public long getLength()
    {
        Object value = this.get(Property.LENGTH);

        if (value!=null && value instanceof Long)
            return (Long) value;
        else
            return -1L;
    }

    public boolean isReadOnly()
    {
        Object value = this.get(Property.IS_READ_ONLY);

        return (value!=null && value instanceof Boolean && ((Boolean) value));
    }

    @Override
    public String getContentType()
    {
        Object value = this.get(Property.CONTENT_TYPE);

        if (value!=null && value instanceof String)
            return (String) value;
        else
            return null;
    }

    /**
     * Milliseconds since the epoch taken from the Date, or -1 when absent.
     */
    @Override
    public long getLastModified()
    {
        Object value = this.get(Property.LAST_MODIFIED);

        if (value!=null && value instanceof Date)
            return ((Date) value).getTime();
        else
            return -1L;
    }

    public Date getLastModifiedDate()
    {
        Object value = this.get(Property.LAST_MODIFIED);

        if (value!=null && value instanceof Date)
            return (Date) value;
        else
            return null;
    }

    @Override
    public Lock[] getLocks()
    {
        Object value = this.get(Property.LOCKS);

        if (value!=null && value instanceof Lock[])
            return (Lock[]) value;
        else
            return null;
    }

    /**
     * Returns only the first lock; null when LOCKS is absent or empty.
     */
    public Lock getLock()
    {
        Lock[] locks = this.getLocks();
        if (locks!=null && locks.length>0)
            return locks[0];
        else
            return null;
    }

    /**
     * Linear search by name where the first match wins; a missing name and a null value both give
     * null.
     */
    public Object get(String propertyName)
    {
        int index = -1;
        for (int i=0, n=properties.length; i<n; ++i)
        {
            if (properties[i].name.equals(propertyName))
            {
                index = i;
                break;
            }
        }

        if (index < 0)
            return null;

        return properties[index].value;
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }

    /**
     * Equal when paths are equal and properties are ignored, consistent with hashCode and
     * compareTo.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other != null && other instanceof PropertyList)
        {
            PropertyList pl = (PropertyList) other;
            return this.path.equals(pl.path);
        }
        else
            return false;
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        this.toString(buf);
        return buf.toString();
    }

    public void toString(StringBuilder buf)
    {
        buf.append('"');
        buf.append(path);
        buf.append("\":");

        for (Property prop : properties)
        {
            buf.append(' ');
            prop.toString(buf);
        }
    }

    /**
     * One list per line; a null array gives "null" and an empty one an empty string.
     */
    public static String toString(PropertyList[] propertyLists)
    {
        if (propertyLists == null)
            return "null";

        StringBuilder buf = new StringBuilder();

        for (int i=0; i<propertyLists.length; ++i)
        {
            if (i > 0)
                buf.append('\n');

            propertyLists[i].toString(buf);
        }

        return buf.toString();
    }

    // ---------------------------------------------------------------------
    // Comparable
    // ---------------------------------------------------------------------

    @Override
    public int compareTo(PropertyList other)
    {
        // String.compareTo on the paths, so "/B" sorts before "/a".
        return this.path.compareTo(other.path);
    }
}
