/*
 * Holds a DTD's required system ID and optional public ID, read from and written to a dtd
 * configuration element. A load that fails leaves the previous values unchanged.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.List;

/**
 * A container for (part of) the info contained by Configuration. This info can
 * be loaded from and saved to DOM element configure/dtd.
 */
public final class DtdInfo extends Info {
    private String publicId;
    /**
     * A Location resolved against the element's base URL. While it is null, save writes nothing.
     */
    private Location systemId;

    public DtdInfo() {
	this(null, null);
    }

    public DtdInfo(String publicId, Location systemId) {
	this.publicId = publicId;
	this.systemId = systemId;
    }

    public DtdInfo copy() {
	return new DtdInfo(getPublicId(), getSystemId());
    }

    public String getPublicId() {
	return publicId;
    }

    public Location getSystemId() {
	return systemId;
    }

    public boolean load(Element element, LoadContext loadContext,
	    List<LoadError> errors) {
	// See DTD.

	Location systemId = null;

	String systemIdValue = 
	    element.getAnyURIAttribute(SYSTEM_ID_ATTRIBUTE, null);

	if (systemIdValue != null && systemIdValue.length() > 0) {
	    try {
		// Resolves a relative systemId against the element's base URL.
		systemId = new Location(systemIdValue, element.getBaseURL());
	    } catch (MalformedURLException ex) { // See below.
	    }
	}

	if (systemId == null) {
	    LoadError.add(errors, element, "missingOrInvalidAttribute",
		    "systemId");
	    return false;
	}

	String publicId = 
	    element.getTokenAttribute(PUBLIC_ID_ATTRIBUTE, null);

	// publicId may be absent, but if it is present it must not be empty.
	if (publicId != null && publicId.length() == 0) {
	    LoadError.add(errors, element, "invalidAttribute", "publicId");
	    return false;
	}

	// The fields are set only after both checks pass, so a failed load keeps the earlier DTD.
	this.publicId = publicId;
	this.systemId = systemId;
	return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element element) {
	if (systemId == null) {
	    return false;
	}

	Element dtdElement = new Element(DTD_ELEMENT);
	element.appendChild(dtdElement);

	// Writes the systemId value held by the Location.
	dtdElement.putAttribute(SYSTEM_ID_ATTRIBUTE, systemId.systemId);

	if (publicId != null) {
	    dtdElement.putAttribute(PUBLIC_ID_ATTRIBUTE, publicId);
	}

	return true;
    }

    // --

    public static final Name DTD_ELEMENT = Name.get(Namespace.CONFIGURATION,
	    "dtd");

    public static final Name PUBLIC_ID_ATTRIBUTE = Name.get(Namespace.NONE,
	    "publicId");

    public static final Name SYSTEM_ID_ATTRIBUTE = Name.get(Namespace.NONE,
	    "systemId");
}
