package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.LocationInfo;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A struct-like class holding information about a resource referenced
 * from an attribute or an element of a document, or from an included
 * element.
 */
public final class ResourceInfo implements Cloneable
{
    public final static int IGNORE = 0;
    public final static int REFERENCE = 1;
    public final static int COPY = 2;
    
    public Attribute attribute;
    public Element element;
    public Element includedElement;
    public boolean isXInclude;
    
    public String location;
    public String location2;

    public int action;
    public String referenceAs;
    public String copyTo;

    public String newLocation;
    public String newLocation2;

    public ResourceInfo(Attribute attribute,
			Element element,
			Element includedElement,
			boolean isXInclude,
			String location,
			String location2,
			int action,
			String referenceAs,
			String copyTo)
    {
	this.attribute = attribute;
	this.element = element;
	this.includedElement = includedElement;
	this.isXInclude = isXInclude;
	
	this.location = location;
	this.location2 = location2;

	this.action = action;
	this.referenceAs = referenceAs;
	this.copyTo = copyTo;
    }

    /**
     * @return a URL or null if no URL can be built.
     */
    public URL getLocation()
    {
	return doGetLocation(location);
    }

    /**
     * @param target the URL temporarily used as the document location
     * when resolving the new location.
     * @return a URL or null if there is no new location or no URL
     * can be built.
     */
    public URL getNewLocation(URL target)
    {
	// Returns null with no new location, before the owning element is looked up.
	if (newLocation == null) {
            return null;
	}

        // The owning element is taken from the attribute, then from the element, then from the
        // included element; one of them has to be non-null.
        Element element;
        if (this.attribute != null) {
            element = this.attribute.element;
        } else if (this.element != null) {
            element = this.element;
        } else {
            element = this.includedElement;
        }

	Document doc = element.getDocument();
	LocationInfo oldLocInfo = 
	    (LocationInfo)doc.getProperty("LOCATION_INFO");

	// Relative new locations must resolve against target, so the document's location info is
	// temporarily replaced, then put back in finally even when resolution fails.
	doc.putLocationInfo(target.toExternalForm(), false);

	try {
	    return doGetLocation(newLocation);
	} finally {
	    doc.putProperty("LOCATION_INFO", oldLocInfo);
	}
    }

    /**
     * An absolute URL is used as is. A relative one is resolved against the included element's
     * parent, using its base for XInclude and its location otherwise, or against the owning
     * element's location. Returns null when both attempts fail.
     */
    private URL doGetLocation(String location)
    {
	URL url = null;
	try {
	    url = new URL(location);
	} catch (MalformedURLException e) {
	    // SKIP
	}

	if (url == null) {
	    if (this.includedElement != null) {
		Element elem = this.includedElement;
		URL base;

		if (this.isXInclude) {
		    base = elem.getParent().getBase();
		} else {
		    base = elem.getParent().getLocation();
		}

		try {
		    url = new URL(base, location);
		} catch (MalformedURLException e) {
		    // SKIP
		}
	    } else {
                Element elem;
                if (this.attribute != null) {
                    elem = this.attribute.element;
                } else {
                    elem = this.element;
                }

		try {
		    url = new URL(elem.getLocation(), location);
		} catch (MalformedURLException e) {
		    // SKIP
		}
	    }
	}

	return url;
    }

    /**
     * Shallow copy: the attribute and element references are shared with the original. Returns
     * null only if cloning fails, which implementing Cloneable prevents.
     */
    public ResourceInfo copy()
    {
	ResourceInfo clone = null;

	try {
	    clone = (ResourceInfo)this.clone();
	} catch (CloneNotSupportedException e) {
	    e.printStackTrace();
	}

	return clone;
    }
}
