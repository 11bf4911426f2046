/*
 * Holds the DTD a configuration names: a required system ID resolved against the configuration
 * element's base URL, and an optional public ID. load assigns both fields only after every check
 * passes, so a failed load leaves the object unchanged, and save writes them back as a dtd child
 * element.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.List;

public final class DtdInfo extends Info {
    public static final Name DTD_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "dtd");

    public static final Name PUBLIC_ID_ATTRIBUTE =
	Name.get(Namespace.NONE, "publicId");

    public static final Name SYSTEM_ID_ATTRIBUTE =
	Name.get(Namespace.NONE, "systemId");

    private String publicId;
    private Location systemId;

    public DtdInfo() {
	this(null, null);
    }

    public DtdInfo(String publicId, Location systemId) {
	this.publicId = publicId;
	this.systemId = systemId;
    }

    // ----------------------------------------------------------------

    public String getPublicId() {
	return publicId;
    }

    public Location getSystemId() {
	return systemId;
    }

    // ----------------------------------------------------------------

    public boolean load(Element root, PrefixToNamespace p2n,
			List<LoadError> errors) {
	Location systemId = null;

	// An empty or malformed URI leaves systemId null, which is reported below as
	// missingOrInvalidAttribute instead of as an exception.
	String u = root.getAnyURIAttribute(SYSTEM_ID_ATTRIBUTE, null);
	if (u != null && u.length() > 0) {
	    try {
		systemId = new Location(u, root.getBaseURL());
	    } catch (MalformedURLException ignored) {
	    }
	}

	if (systemId == null) {
	    LoadError.add(errors, root,
			  "missingOrInvalidAttribute", "systemId");
	    return false;
	}

	String publicId = root.getTokenAttribute(PUBLIC_ID_ATTRIBUTE, null);
	// An absent publicId is allowed, but one present with an empty value is an error.
	if (publicId != null && publicId.length() == 0) {
	    LoadError.add(errors, root, "invalidAttribute", "publicId");
	    return false;
	}

	// ----

	this.publicId = publicId;
	this.systemId = systemId;
	return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element root) {
	if (systemId == null) {
	    return false;
	}

	Element dtd = new Element(DTD_ELEMENT);
	root.appendChild(dtd);

	// The attribute value is the Location's systemId field.
	dtd.putAttribute(SYSTEM_ID_ATTRIBUTE, systemId.systemId);

	// publicId is omitted when null, matching load, which accepts its absence.
	if (publicId != null) {
	    dtd.putAttribute(PUBLIC_ID_ATTRIBUTE, publicId);
	}

	return true;
    }
}
