/*
 * Reads a translation element's location attribute as a URL through getURL, with
 * guiSpec.getLocatorURL() passed along, and when the element closes adds itself to
 * guiSpec.translationList if a location was obtained.
 */
package com.obdelio.xmleditapp.xkit.gui;

import java.io.PrintWriter;
import java.net.URL;

import org.xml.sax.Attributes;

final class TranslationSpec extends GUIItemSpec {
    public URL location;

    public void startElement(String elementLocalName,
			     Attributes attributes, GUISpec guiSpec) {
	if ("translation".equals(elementLocalName)) {
	    if (systemId == null) {
		recordLocation(guiSpec);

		location = getURL(attributes, "location",
                                  guiSpec.getLocatorURL(), null);
		// A missing or invalid location is reported, and endElement then leaves this spec out of
		// translationList.
		if (location == null) {
		    missingOrInvalidAttribute("location", guiSpec);
		}
	    } else {
		unknownChildElement(elementLocalName, guiSpec);
	    }
	} else {
	    unknownChildElement(elementLocalName, guiSpec);
	}
    }

    public void endElement(String elementLocalName, char[] chars, int len,
			   GUISpec guiSpec) {
	guiSpec.popLoader();

	if (location != null) {
	    guiSpec.translationList.add(this);
        }
    }

    public void list(PrintWriter out) {
        out.print("translation location=");
        out.println(location);
    }
}
