/*
 * Parses a translation element: its location attribute is resolved against the current locator
 * URL, and a missing or unusable value is reported. When the element ends, the spec is queued in
 * translationList only if a location was obtained.
 */
package com.obdelio.xmleditapp.kit.gui;

import java.io.PrintWriter;
import java.net.URL;

import org.xml.sax.Attributes;

final class TranslationSpec extends GUIItemSpec 
{
    public URL location;

    public TranslationSpec() {
    }

    @Override 
    public void startElement(String elementName, 
	Attributes attrs, GUISpec spec) 
    {
	if ("translation".equals(elementName)) {
	    if (systemId == null) {
		recordLocation(spec);
		
		location = getURL(attrs, "location", spec.getLocatorURL(), null);
		if (location == null) {
		    missingOrInvalidAttribute("location", spec);
		}
	    } else {
		unknownChildElement(elementName, spec);
	    }
	} else {
	    unknownChildElement(elementName, spec);
	}
    }
    
    @Override 
    public void endElement(String localName, 
	char[] buf, int len, GUISpec spec) 
    {
	// The loader is popped on every end tag, whether or not the location was valid.
	spec.popLoader();
	if (location != null) {
	    spec.translationList.add(this);
	}
    }

    @Override 
    public void list(PrintWriter out) {
	out.print("translation location=");
	out.println(location);
    }
}
