/*
 * A mutable key of family, style and size for the font maps.
 */
package com.obdelio.xmledit.styledview;

final class FontEntry
{
    public FontEntry(String family, int style, int size)
    {
	this.family = family;
	this.style = style;
	this.size = size;
    }

    public String family;
    public int style;
    public int size;

    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof FontEntry)) {
	    return false;
	}
	FontEntry e = (FontEntry) obj;
	// family must not be null. equals and hashCode both call methods on it.
	return family.equals(e.family) &&
	    style == e.style && size == e.size;
    }

    public int hashCode()
    {
	return family.hashCode() ^ style ^ size;
    }
}
