/*
 * Receives start and end element events while this loader is current; endElement also gets a
 * character buffer and start index.
 */
package com.obdelio.xmleditapp.kit.gui;

import org.xml.sax.Attributes;

/*package*/ interface GUIItemLoad {
	public void startElement(String name, Attributes attributes,
		GUISpec spec);
	public void endElement(String name, char[] chars, int start,
		GUISpec spec);
}
