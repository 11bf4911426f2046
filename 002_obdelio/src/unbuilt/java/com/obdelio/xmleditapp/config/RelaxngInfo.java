/*
 * Describes a single RELAX NG schema: its location, whether it uses compact syntax, and an
 * optional encoding. load checks all three before assigning any field, so a failed load leaves the
 * previous values in place. save writes a relaxng element only when a location is set, and leaves
 * out attributes that hold their default values.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.List;

/**
 * Information on a RELAX NG schema.
 */
public final class RelaxngInfo extends Info
{
    private Location location;
    private boolean compactSyntax;
    private String encoding;

    public static final Name RELAXNG_ELEMENT = 
	Name.get(Namespace.CONFIGURATION, "relaxng");

    public static final Name COMPACT_SYNTAX_ATTRIBUTE = 
	Name.get(Namespace.NONE, "compactSyntax"); 
    public static final Name ENCODING_ATTRIBUTE = 
	Name.get(Namespace.NONE, "encoding"); 

    public RelaxngInfo()
    {
	this(null, false, null);
    }

    public RelaxngInfo(Location location, boolean compactSyntax, String encoding)
    {
	this.location = location;
	this.compactSyntax = compactSyntax;
	this.encoding = encoding;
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

    public boolean load(Element element, PrefixToNamespace p2n, 
			List<LoadError> errors)
    {
	Location location = null;

	// The location attribute is required and must be non-empty. It must also form a Location
	// together with the element's base URL, or the load fails.
	String codeBase = element.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);

	if (codeBase != null && codeBase.length() > 0) {
	    try {
		location = new Location(codeBase, element.getBaseURL());
	    }
	    catch (MalformedURLException ignored) {
		location = null;
	    }
	}

	if (location == null) {
	    LoadError.add(errors, element, "missingOrInvalidAttribute", "location");
	    return false;
	}


	boolean compactSyntax;

	if (element.hasAttribute(COMPACT_SYNTAX_ATTRIBUTE)) {
	    compactSyntax = element.getBooleanAttribute(
		COMPACT_SYNTAX_ATTRIBUTE, false);	    
	}
	else {
	    // Without an explicit compactSyntax attribute, the value comes from the location's suffix.
	    // "schema.rnc" and "SCHEMA.RNC" give true, while "schema.Rnc" gives false.
	    compactSyntax = (codeBase.endsWith(".rnc") || codeBase.endsWith(".RNC"));
	}

	String encoding = null;

	if (element.hasAttribute(ENCODING_ATTRIBUTE)) {
	    // A present but invalid encoding is an error. An absent one leaves encoding null, meaning
	    // none.
	    encoding = element.getNmtokenAttribute(ENCODING_ATTRIBUTE, null);

	    if (encoding == null) {
		LoadError.add(errors, element, "invalidAttribute", "encoding");
		return false;
	    }
	}

	this.location = location;
	this.compactSyntax = compactSyntax;
	this.encoding = encoding;

	return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element element)
    {
	// Without a location nothing is written; the default constructor leaves location null.
	if (location == null) {
	    return false;
	}

	Element relaxng = new Element(RELAXNG_ELEMENT);
	element.appendChild(relaxng);

	relaxng.putAttribute(LOCATION_ATTRIBUTE, location.systemId);

	// A false value is not written. On reload its absence falls back to the suffix test, so a
	// location ending in .rnc saved with false reloads as true.
	if (compactSyntax) {
	    relaxng.putAttribute(COMPACT_SYNTAX_ATTRIBUTE, 
				 Boolean.toString(compactSyntax));
	}

	if (encoding != null) {
	    relaxng.putAttribute(ENCODING_ATTRIBUTE, encoding);
	}

	return true;
    }
}
