package com.obdelio.xmledit.doc;

/**
 * Describes an attribute representing an URI (for example, the
 * <span class="literal">href</span> or
 * <span class="literal">src</span> attributes of the
 * <span class="literal">a</span> or <span
 * class="literal">img</span> HTML elements respectively).
 */
public final class LocationInfo
{
    /**
     * The value of this attribute.
     */
    String location;

    /**
     * Is this attribute xml:base aware.
     */
    boolean xmlBaseAware;

    /**
     * Location is stored as given, without resolving or validating it.
     */
    public LocationInfo(String location, boolean xmlBaseAware)
    {
	this.location = location;
	this.xmlBaseAware = xmlBaseAware;
    }

    public String getLocation()
    {
	return location;
    }

    public boolean isXMLBaseAware()
    {
	return xmlBaseAware;
    }

    public String toString()
    {
	// Plain location when not xml:base aware, so the string is the bare value.
	if (!xmlBaseAware) {
	    return location;
	}

	StringBuffer buf = new StringBuffer();
	buf.append(location);
	buf.append(" (xml:base aware)");

	return buf.toString();
    }
}
