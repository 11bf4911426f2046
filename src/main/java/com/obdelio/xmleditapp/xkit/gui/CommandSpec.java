/*
 * Turns a <command> element, with its name attribute and nested <class> text, into a spec filed in
 * GUISpec.commandSet by name. createCommand later hands both strings to Commands.register. The
 * spec is filed only when the closing tag finds a class name.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmleditapp.kit.App;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class CommandSpec extends GUIItemSpec {
    // <command>
    // --------------------------------------------------------------------

    public String name;
    public String className;

    @Override
    public void startElement(String localName, Attributes attributes,
            GUISpec guiSpec) {
        if ("command".equals(localName)) {
            // A null systemId means this is the spec's own opening tag; a second <command> nested
            // inside it is reported and skipped.
            if (systemId == null) {
                recordLocation(guiSpec);

                // A valid command spec must have a name.

                name = getNMTOKEN(attributes, "name", null);
                if (name == null)
                    missingOrInvalidAttribute("name", guiSpec);
            } else {
                unknownChildElement(localName, guiSpec);
            }
        } else if ("class".equals(localName)) {
            // Nothing to do.
        } else {
            unknownChildElement(localName, guiSpec);
        }
    }

    @Override
    public void endElement(String localName, char[] chars, int len,
            GUISpec guiSpec) {
        if ("class".equals(localName)) {
            // Each <class> end overwrites className, so the last one wins; blank text yields null.
            className = getClassName(chars, len);
        } else if ("command".equals(localName)) {
            guiSpec.popLoader();

            // A valid command spec must have a class name.

            if (className == null) {
                invalidElement("command", guiSpec);
            } else if (name != null) {
                guiSpec.commandSet.put(name, this);
            }
        }
    }

    @Override
    public void list(PrintWriter out) {
        out.print("command ");
        out.print(name);
        out.print(" class=");
        out.println(className); // +newline
    }

    public void createCommand(GUISpec guiSpec, App app) {
        Commands.register(name, className);
    }
}
