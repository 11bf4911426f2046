/*
 * Holds the location of help content named by a help configuration element. load needs a non-empty
 * location attribute, resolved against the element's base URL, and keeps the earlier location when
 * that fails. save writes a help element carrying the location's systemId only when a location is
 * set.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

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

	public Location getLocation() {
		return location;
	}

	@Override
	public boolean load(Element element, LoadContext context, List<LoadError> errors) {
		Location l = null;
		String s = element.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
		// An absent, empty or malformed value all leave l null and end in one
		// missingOrInvalidAttribute error.
		if (s != null && s.length() > 0) {
			try {
				l = new Location(s, element.getBaseURL());
			} catch (MalformedURLException ignored) {
			}
		}

		if (l != null) {
			location = l;
			return true;
		} else {
			LoadError.add(errors, element, "missingOrInvalidAttribute", "location");
			return false;
		}
	}

	@Override
	public boolean save(NamespaceToPrefixes prefixes, Element parent) {
		if (location == null)
			return false;
		
		Element element = new Element(Name.get(Namespace.CONFIGURATION, "help"));
		parent.appendChild(element);
		
		element.putAttribute(LOCATION_ATTRIBUTE, location.systemId);
		
		return true;
	}
}
