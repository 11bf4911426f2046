/*
 * Reads and writes a dtd configuration element that pairs a required system identifier with an
 * optional public identifier. The system identifier is kept as a Location resolved against the
 * element's base URL. load checks both attributes before it assigns any field, so a failed load
 * keeps the earlier values. save writes the element only when a system identifier is set, and adds
 * publicId only when it is non-null.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.List;

public final class DtdInfo extends Info {
	private String publicId;
	private Location systemId;

	public static final Name DTD_ELEMENT =
		Name.get(Namespace.CONFIGURATION, "dtd");

	public static final Name PUBLIC_ID_ATTRIBUTE =
		Name.get(Namespace.NONE, "publicId");

	public static final Name SYSTEM_ID_ATTRIBUTE =
		Name.get(Namespace.NONE, "systemId");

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

	@Override
	public boolean load(Element element, LoadContext context, List<LoadError> errors) {
		// systemId="..." required.

		Location l = null;
		String s = element.getAnyURIAttribute(SYSTEM_ID_ATTRIBUTE, null);
		// An absent or empty systemId leaves l null. So does a malformed URL, because the
		// exception is swallowed. All three cases end in the same missingOrInvalidAttribute error.
		if (s != null && s.length() > 0) {
			try {
				l = new Location(s, element.getBaseURL());
			} catch (MalformedURLException ignored) {
			}
		}

		if (l != null) {
			// publicId="..." optional.

			String publicId = element.getTokenAttribute(PUBLIC_ID_ATTRIBUTE, null);
			// An absent publicId (null) is accepted, but an attribute that is present and empty
			// fails the whole load.
			if (publicId != null && publicId.length() == 0) {
				LoadError.add(errors, element, "invalidAttribute", "publicId");
				return false;
			}

			systemId = l;
			this.publicId = publicId;
			return true;
		} else {
			LoadError.add(errors, element, "missingOrInvalidAttribute", "systemId");
			return false;
		}
	}

	@Override
	public boolean save(NamespaceToPrefixes prefixes, Element parent) {
		if (systemId == null)
			return false;

		Element element = new Element(DTD_ELEMENT);
		parent.appendChild(element);

		element.putAttribute(SYSTEM_ID_ATTRIBUTE, systemId.systemId);
		if (publicId != null)
			element.putAttribute(PUBLIC_ID_ATTRIBUTE, publicId);

		return true;
	}
}
