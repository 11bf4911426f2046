/*
 * Defines a preferences sheet by name and implementation class, read from a "preferencesSheet"
 * element with a "class" child. On its end tag it registers itself in spec.preferencesSheetSet,
 * the map where PreferencesSheetRef looks sheets up by name. createPreferencesSheet instantiates
 * the class reflectively and adds the instance to the app under the given parent.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.xmleditapp.kit.App;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class PreferencesSheetSpec extends GUIItemSpec
{
	public String name;
	public String className;

	public void startElement(String localName, Attributes atts,
		GUISpec spec)
	{
		if ("preferencesSheet".equals(localName)) {
			if (systemId == null) {
				recordLocation(spec);

				name = getNMTOKEN(atts, "name", null);
				if (name == null) // Required.
					missingOrInvalidAttribute("name", spec);
			} else
				unknownChildElement(localName, spec);
		} else if (!"class".equals(localName))
			unknownChildElement(localName, spec);
	}

	public void endElement(String localName, char[] text, int n,
		GUISpec spec)
	{
		if ("class".equals(localName)) {
			className = getClassName(text, n);
		} else if ("preferencesSheet".equals(localName)) {
			spec.popLoader();

			// Registration needs both a class and a name; without a class the whole element is
			// reported as invalid.
			if (className == null) // Required.
				invalidElement("preferencesSheet", spec);
			else if (name != null)
				spec.preferencesSheetSet.put(name, this);
		}
	}

	// ---------------------------------------------------------------------
	// List
	// ---------------------------------------------------------------------

	public void list(PrintWriter out)
	{
		out.print("preferencesSheet ");
		out.print(name);

		out.print(" class=");
		out.println(className);
	}

	// ---------------------------------------------------------------------
	// App
	// ---------------------------------------------------------------------

	public PreferencesSheet createPreferencesSheet(String parent, GUISpec spec,
		App app)
	{
		PreferencesSheet _preferencesSheet = null;
		try {
			_preferencesSheet = (PreferencesSheet)
				Class.forName(className).newInstance();
		} catch (Throwable e) {
			cannotInstantiate(className, e, spec);
		}

		if (_preferencesSheet != null) {
			app.addPreferencesSheet(_preferencesSheet, parent);
		}

		return _preferencesSheet;
	}
}
