package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.LocationInfo;

import java.net.MalformedURLException;
import java.net.URL;

public final class ResourceInfo implements Cloneable
{
    // The attribute referencing the resource, if any.
    public Attribute attribute;
    // The element referencing the resource, if any.
    public Element element;
    // If not null, relative locations are resolved against the parent of
    // this element.
    public Element includedElement;
    // If true, relative locations are resolved against the base of the
    // parent of includedElement rather than against its location.
    public boolean isXMLBaseAware;

    // The location of the resource, possibly relative.
    public String location;
    public String location2;

    public static final int IGNORE = 0;
    public static final int REFERENCE = 1;
    public static final int COPY = 2;

    public int action;
    public String referenceAs;
    public String copyTo;

    public String newLocation;
    public String newLocation2;

    public ResourceInfo(Attribute attribute, Element element,
	Element includedElement, boolean isXMLBaseAware,
	String location, String location2,
	int action, String referenceAs, String copyTo)
    {
	this.attribute = attribute;
	this.element = element;
	this.includedElement = includedElement;
	this.isXMLBaseAware = isXMLBaseAware;
	this.location = location;
	this.location2 = location2;
	this.action = action;
	this.referenceAs = referenceAs;
	this.copyTo = copyTo;
    }

    public URL getLocation()
    {
	return doGetLocation(location);
    }

    /**
     * An absolute spec is used as is; otherwise it is resolved against the included element's
     * parent, or else the referencing element. Returns null if it cannot be resolved.
     */
    private URL doGetLocation(String spec)
    {
	URL copyURL = null;
	try
	{
	    copyURL = new URL(spec);
	}
	catch (MalformedURLException ignored)
	{}
	if (copyURL != null)
	    return copyURL;

	if (includedElement != null)
	{
	    URL base = isXMLBaseAware ?
		includedElement.getParent().getBase() :
		includedElement.getParent().getLocation();
	    try
	    {
		copyURL = new URL(base, spec);
	    }
	    catch (MalformedURLException ignored)
	    {}
	}
	else
	{
	    Element e = (attribute != null) ?
		attribute.element : element;

	    try
	    {
		copyURL = new URL(e.getLocation(), spec);
	    }
	    catch (MalformedURLException ignored)
	    {}
	}

	return copyURL;
    }

    /**
     * Resolves newLocation as if the document were stored at ref, and returns null when no new
     * location was set.
     */
    public URL getNewLocation(URL ref)
    {
	if (newLocation == null)
	    return null;

	// Resolution is anchored to the attribute's element first, then element, then includedElement;
	// one of them must be non-null.
	Element e = null;
	if (attribute != null)
	    e = attribute.element;
	else if (element != null)
	    e = element;
	else
	    e = includedElement;

	Document doc = e.getDocument();
	// Temporarily make ref the location of the document so that
	// newLocation is resolved against it.

	LocationInfo oldLocationInfo = (LocationInfo)
	    doc.getProperty("LOCATION_INFO");

	// The finally block puts the previous location info back, even when resolution fails, so the
	// document's real location is left unchanged.
	doc.putLocationInfo(ref.toExternalForm(), false);
	try
	{
	    return doGetLocation(newLocation);
	}
	finally
	{
	    doc.putProperty("LOCATION_INFO", oldLocationInfo);
	}
    }

    /**
     * A shallow clone: the copy shares the same Attribute and Element objects. Because the class
     * implements Cloneable, the catch branch is not reached in practice.
     */
    public ResourceInfo copy()
    {
	try
	{
	    return (ResourceInfo)clone();
	}
	catch (CloneNotSupportedException e)
	{
	    e.printStackTrace();
	}

	return null;
    }
}
