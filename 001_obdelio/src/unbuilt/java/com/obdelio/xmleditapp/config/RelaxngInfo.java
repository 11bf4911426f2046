/*
 * Records where a RELAX NG schema is found, whether it uses compact syntax, and an optional
 * encoding, and reads or writes these as a relaxng configuration element. load validates all three
 * before assigning any field, so a rejected element leaves the previous values untouched. save
 * writes nothing while location is null, as it is after the no-argument constructor.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.List;

public final class RelaxngInfo extends Info
{
	public RelaxngInfo()
	{
		this((Location) null, false, null);
	}

	public RelaxngInfo(Location location, boolean compactSyntax, String encoding)
	{
		this.location = location;
		this.compactSyntax = compactSyntax;
		this.encoding = encoding;
	}

	public RelaxngInfo copy()
	{
		return new RelaxngInfo(getLocation(), isCompactSyntax(),
			getEncoding());
	}

	public Location getLocation()
	{
		return location;
	}

	public boolean isCompactSyntax()
	{
		return compactSyntax;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public boolean load(Element elem, LoadContext context, List<LoadError> errors)
	{
		Location location = null;

		String locstr = elem.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
		if (locstr != null && locstr.length() > 0) {
			// The two reserved keywords become Locations as they stand, without being resolved
			// against the base URL. Any other value is resolved, and a malformed one leaves
			// location null.
			if (SCHEMA_FOR_RELAXNG.equals(locstr)) {
				location = new Location(SCHEMA_FOR_RELAXNG);
			} else if (SCHEMA_FOR_SCHEMATRON.equals(locstr)) {
				location = new Location(SCHEMA_FOR_SCHEMATRON);
			} else {
				try {
					location = new Location(locstr, elem.getBaseURL());
				} catch (MalformedURLException e) {
				}
			}
		}

		if (location == null) {
			LoadError.add(errors, elem, "missingOrInvalidAttribute", "location");
			return false;
		}

		boolean compactSyntax;
		// An explicit attribute wins. Without one, the syntax is guessed from the suffix, e.g.
		// "doc.rnc" gives true and "doc.rng" gives false. locstr is non-null here because a null
		// locstr would already have failed the location check.
		if (elem.hasAttribute(COMPACT_SYNTAX_ATTRIBUTE)) {
			compactSyntax = elem.getBooleanAttribute(COMPACT_SYNTAX_ATTRIBUTE,
				false);
		} else {
			compactSyntax =
				(locstr.endsWith(".rnc") || locstr.endsWith(".RNC"));
		}

		String encoding = null;
		// Encoding is optional, but when present it must be a valid name token or the element is
		// rejected.
		if (elem.hasAttribute(ENCODING_ATTRIBUTE)) {
			encoding = elem.getNmtokenAttribute(ENCODING_ATTRIBUTE, null);
			if (encoding == null) {
				LoadError.add(errors, elem, "invalidAttribute", "encoding");
				return false;
			}
		}

		this.location = location;
		this.compactSyntax = compactSyntax;
		this.encoding = encoding;

		return true;
	}

	public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent)
	{
		if (location == null) {
			return false;
		}

		Element elem = new Element(RELAXNG_ELEMENT);
		parent.appendChild(elem);

		elem.putAttribute(LOCATION_ATTRIBUTE, location.systemId);

		// Only a true compactSyntax is written; when the attribute is absent, load infers the flag
		// from the location suffix.
		if (compactSyntax) {
			elem.putAttribute(COMPACT_SYNTAX_ATTRIBUTE,
				Boolean.toString(compactSyntax));
		}

		if (encoding != null) {
			elem.putAttribute(ENCODING_ATTRIBUTE, encoding);
		}

		return true;
	}

	private Location location;
	private boolean compactSyntax;
	private String encoding;

	public static final Name RELAXNG_ELEMENT =
		Name.get(Namespace.CONFIGURATION, "relaxng");

	public static final Name COMPACT_SYNTAX_ATTRIBUTE =
		Name.get(Namespace.NONE, "compactSyntax");

	public static final Name ENCODING_ATTRIBUTE =
		Name.get(Namespace.NONE, "encoding");

	// Special location values designating built-in schemas.
	public static final String SCHEMA_FOR_RELAXNG = "xxe-schema-for-relaxng";
	public static final String SCHEMA_FOR_SCHEMATRON = "xxe-schema-for-schematron";
}
