/*
 * Loads and saves a DTD reference made of a required system id and an optional public id. The
 * system id is kept as a Location built against the configuration element's location.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Loading and saving of DTD configuration information.
 */
public final class DtdInfo extends Info {
    private String publicId;
    private Location systemId;

    public DtdInfo() {
	this(null, null);
    }

    public DtdInfo(String publicId, Location systemId) {
	this.publicId = publicId;
	this.systemId = systemId;
    }

    public String getPublicId() {
	return publicId;
    }

    public Location getSystemId() {
	return systemId;
    }

    public boolean load(Element root, PrefixToNamespace prefixes, 
	ArrayList errors) {

	Location systemId = null;
	// A MalformedURLException leaves systemId null, so a bad URL gets the same
	// missingOrInvalidAttribute error as an absent or empty one.
	String str = root.getAnyURIAttribute(Constants.SYSTEM_ID_ATTRIBUTE,
					     null);
	if (str != null && str.length() > 0) {
	    try {
		systemId = new Location(str, root.getLocation());
	    } catch (MalformedURLException ex) {
		// Reported below.
	    }
	}

	if (systemId == null) {
	    LoadError.add(errors, root, // missingOrInvalidAttribute
		"missingOrInvalidAttribute", "systemId");
	    return false;
	}

	// An absent public id gives null, which is allowed; a present but empty one is rejected.
	String publicId = root.getTokenAttribute(Constants.PUBLIC_ID_ATTRIBUTE,
						 null);
	if (publicId != null && publicId.length() == 0) {
	    // Optional attribute, but must not be empty when specified.
	    LoadError.add(errors, root, // invalidAttribute
		"invalidAttribute", "publicId");
	    return false;
	}

	// Both fields are set only after all checks pass, so a failed load leaves the old values in
	// place.
	this.publicId = publicId;
	this.systemId = systemId;
	return true;
    }

    public boolean save(NamespaceToPrefixes prefixes, Document doc) {
	if (systemId == null)
	    return false;

	Element out = new Element(Name.get(Constants.CONFIGURATION_NAMESPACE,
					   "dtd"));
	doc.getRootElement().appendChild(out);
	
	// systemId is written as getSystemId returns it, and publicId only when set, so an absent
	// public id stays absent on reload.
	out.putAttribute(Constants.SYSTEM_ID_ATTRIBUTE, systemId.getSystemId());
	if (publicId != null) {
	    out.putAttribute(Constants.PUBLIC_ID_ATTRIBUTE, publicId);
	}
	return true;
    }
}
