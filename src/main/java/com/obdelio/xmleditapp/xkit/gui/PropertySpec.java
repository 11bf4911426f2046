/*
 * Reads a "property" element whose text becomes a system property value. With url="true", that
 * text is resolved as a URL relative to the location of the spec being parsed. The spec is
 * registered in spec.propertySet by name, and createProperty applies it with System.setProperty,
 * replacing any earlier value under that name.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.xmleditapp.kit.App;

import java.io.PrintWriter;
import java.net.URL;

import org.xml.sax.Attributes;

final class PropertySpec extends GUIItemSpec
{
	public String name;
	public String value;

	// Non-null if value is the URL of a resource (in which case the
	// value used is the complete URL of this resource, not the relative
	// URL found in value).
	private URL baseURL;

	public void startElement(String localName, Attributes atts,
		GUISpec spec)
	{
		if ("property".equals(localName)) {
			if (systemId == null) {
				recordLocation(spec);

				name = getNMTOKEN(atts, "name", null);
				if (name == null) // Required.
					missingOrInvalidAttribute("name", spec);

				// The base URL is captured at the start tag, while the locator still points at
				// this element; the text itself only arrives in endElement.
				boolean url = getBoolean(atts, "url", false);
				if (url)
					baseURL = spec.getLocatorURL();
			} else
				unknownChildElement(localName, spec);
		} else
			unknownChildElement(localName, spec);
	}

	public void endElement(String localName, char[] text, int n,
		GUISpec spec)
	{
		spec.popLoader();

		if (name != null) {
			// Plain values keep their text exactly, whitespace included; only URL values are
			// trimmed before resolution.
			value = new String(text, 0, n);

			if (baseURL != null) {
				URL url = resolveURL(value.trim(), baseURL);
				// If resolution yields null, the raw text is kept as the value.
				if (url != null)
					value = url.toExternalForm();
			}

			spec.propertySet.put(name, this);
		}

		// Cleared so that a later element handled by this object does not resolve its text against
		// this base.
		baseURL = null;
	}

	// ---------------------------------------------------------------------
	// List
	// ---------------------------------------------------------------------

	public void list(PrintWriter out)
	{
		out.print("property ");
		out.print(name);

		out.print(" value=");
		out.println(value);
	}

	// ---------------------------------------------------------------------
	// App
	// ---------------------------------------------------------------------

	public void createProperty(GUISpec spec, App app)
	{
		System.setProperty(name, value);
	}
}
