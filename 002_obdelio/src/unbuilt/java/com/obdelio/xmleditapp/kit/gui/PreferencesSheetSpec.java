/*
 * Defines a preferences sheet implemented by a named class. The start tag gives the sheet name and
 * a "class" child supplies the class; at the end tag a spec that has a class is stored by name in
 * the preferences sheet set. createPreferencesSheet instantiates the class and registers the sheet
 * under its parent, returning null when that fails.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.guiutil.PreferencesSheet;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Specification for a PreferencesSheet instance.
 */
final class PreferencesSheetSpec extends GUIItemSpec
{
    // Attributes set when startElement() is called on "preferencesSheet"
    // element.
    // --------------------------------------------------------------------

    // localName="preferencesSheet", attribute="name", mandatory.
    public String name;

    // localName="class", mandatory.
    public String className;

    // --------------------------------------------------------------------

    public void startElement(String localName, Attributes attributes,
        GUISpec spec)
    {
        if ("preferencesSheet".equals(localName)) {
            // A nested preferencesSheet start tag is rejected here; nesting is handled by
            // PreferencesSheetRef.
            if (systemId == null) {
                recordLocation(spec);
                name = getNMTOKEN(attributes, "name", null);
                if (name == null) {
                    missingOrInvalidAttribute("name", spec);
                }
            } else {
                unknownChildElement(localName, spec);
            }

        } else if ("class".equals(localName)) {
            // Yes, do nothing.
        } else {
            unknownChildElement(localName, spec);
        }
    }

    public void endElement(String localName, char[] ch, int start, GUISpec spec)
    {
        if ("class".equals(localName)) {
            className = getClassName(ch, start);

        } else if ("preferencesSheet".equals(localName)) {
            spec.popLoader();

            // A sheet without a class child is reported and not stored; a later spec with the same
            // name replaces an earlier one in the set.
            if (className == null) {
                invalidElement("preferencesSheet", spec);
            } else {
                if (name != null)
                    spec.preferencesSheetSet.put(name, this);
            }
        }
    }

    // --------------------------------------------------------------------

    public void list(PrintWriter out)
    {
        out.print("preferencesSheet "); out.print(name);
        out.print(" class="); out.println(className);
    }

    // --------------------------------------------------------------------

    public PreferencesSheet createPreferencesSheet(
        String parentPreferencesSheetName, GUISpec spec)
    {
        PreferencesSheet preferencesSheet = null;

        try {
            // Any Throwable from loading, constructing or casting is reported and leaves the
            // result null.
            preferencesSheet = (PreferencesSheet) Class.forName(className).newInstance();
        } catch (Throwable thr) {
            cannotInstantiate(className, thr, spec);
        }

        // Only a created sheet is added to the application; a null result tells
        // PreferencesSheetRef to build a plain sheet.
        if (preferencesSheet != null) {
            spec.app.addPreferencesSheet(preferencesSheet,
                parentPreferencesSheetName);
        }

        return preferencesSheet;
    }
}
