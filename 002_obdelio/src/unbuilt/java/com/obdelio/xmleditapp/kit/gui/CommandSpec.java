/*
 * Reads a command element naming a command and its implementing class and stores the result in
 * spec.commandSet under that name. createCommand registers the name and class name with Commands.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.xmledit.edit.Commands;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/*package*/ final class CommandSpec extends GUIItemSpec {
	public String name;
	public String className;

	// ---

	@Override
	public void startElement(String name, Attributes attributes, GUISpec spec) {
		if ("command".equals(name)) {
			if (systemId == null) {
				recordLocation(spec);

				this.name = getNMTOKEN(attributes, "name", null);
				if (this.name == null)
					missingOrInvalidAttribute("name", spec);
			} else
				unknownChildElement(name, spec);

		} else if ("class".equals(name)) {
			// Nothing.

		} else
			unknownChildElement(name, spec);
	}

	@Override
	public void endElement(String name, char[] chars, int start, GUISpec spec) {
		if ("class".equals(name)) {
			// The class name is the element's text, so it is read at the end element; the class
			// start event carries nothing needed.
			this.className = getClassName(chars, start);

		} else if ("command".equals(name)) {
			spec.popLoader();

			// A command without a class is reported; one whose name was missing or invalid is
			// dropped, that error having been reported already.
			if (this.className == null)
				invalidElement("command", spec);
			else if (this.name != null)
				spec.commandSet.put(this.name, this);
		}
	}

	// ---

	@Override
	public void list(PrintWriter out) {
		out.print("command ");
		out.print(this.name);
		out.print(" class=");
		out.println(this.className);
	}

	// ---

	public void createCommand(GUISpec spec) {
		Commands.register(this.name, this.className);
	}
}
