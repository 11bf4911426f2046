/*
 * Lists the kinds of a resource; toString gives each a short label, such as "anyURI", or "-" for
 * UNSPECIFIED.
 */
package com.obdelio.xmledit.form;

/**
 * Defines the type of a resource.
 */
public enum ResourceType {
	ANY_URI,
	HEX_BINARY,
	BASE64_BINARY,
	XML,
	UNSPECIFIED;
	
	@Override
	public String toString() {
		switch (this) {
		case ANY_URI:
			return "anyURI";
		
		case HEX_BINARY:
			return "hexBinary";
			
		case BASE64_BINARY:
			return "base64Binary";
			
		case XML:
			return "XML";

		case UNSPECIFIED:
			return "-";
		}
		
		return "???";
	}
}
