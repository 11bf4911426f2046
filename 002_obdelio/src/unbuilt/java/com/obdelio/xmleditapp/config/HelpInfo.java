/*
 * Holds the location of help content, read from the configuration element's location attribute
 * resolved against its base URL, and written back as a help element.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.List;

public final class HelpInfo extends Info {
    private Location location;

    public HelpInfo() {
	this(null);
    }

    public HelpInfo(Location location) {
	this.location = location;
    }

    // ----------------------------------------------------------------

    public Location getLocation() {
	return location;
    }

    // ----------------------------------------------------------------

    public boolean load(Element root, PrefixToNamespace p2n,
			List<LoadError> errors) {
	Location location = null;

	// An empty or malformed URI yields the same missingOrInvalidAttribute error as an absent one,
	// and the field keeps its previous value.
	String u = root.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
	if (u != null && u.length() > 0) {
	    try {
		location = new Location(u, root.getBaseURL());
	    } catch (MalformedURLException ignored) {
	    }
	}

	if (location == null) {
	    LoadError.add(errors, root,
			  "missingOrInvalidAttribute", "location");
	    return false;
	}

	this.location = location;
	return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element root) {
	// With no location, nothing is appended and false is returned.
	if (location == null) {
	    return false;
	}

	Element el = new Element(Name.get(Namespace.CONFIGURATION, "help"));
	root.appendChild(el);

	el.putAttribute(LOCATION_ATTRIBUTE, location.systemId);
	return true;
    }
}
