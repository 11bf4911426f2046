/*
 * Skips an element's contents by counting same-named nested elements and popping itself when the
 * outermost one closes; the skipped element's own start event must reach it after it is pushed.
 */
package com.obdelio.xmleditapp.kit.gui;

import org.xml.sax.Attributes;

/*package*/ final class GUIItemSkip implements GUIItemLoad {
	private String skipped;
	private int nesting;

	public GUIItemSkip(String skipped) {
		this.skipped = skipped;
	}

	@Override
	public void startElement(String name, Attributes attributes, GUISpec spec) {
		if (this.skipped.equals(name))
			++this.nesting;
	}

	@Override
	public void endElement(String name, char[] chars, int start, GUISpec spec) {
		if (this.skipped.equals(name)) {
			--this.nesting;
			if (this.nesting == 0)
				spec.popLoader();
		}
	}
}
