/*
 * Represents one entry of a preferences-sheet tree: a name, an optional label, and nested child
 * entries that are parsed recursively through the loader stack. At its end tag each named entry
 * appends itself to the loader beneath it, so the tree is built from the bottom up.
 * createPreferencesSheet then walks the tree depth first. It uses a matching PreferencesSheetSpec
 * where one is defined and otherwise a plain PreferencesSheet, and registers each sheet under its
 * parent's name.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.guiutil.PreferencesSheet;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * "alloyUI/preferencesSheets/preferencesSheet".
 */
final class PreferencesSheetRef extends GUIItemSpec
    implements PreferencesSheetList
{
    // localName="preferencesSheet", attribute="name", mandatory.
    public String name;

    // localName="preferencesSheet", attribute="label", optional.
    public String label;

    // --------------------------------------------------------------------

    // 0..*, set by addPreferencesSheet().
    public PreferencesSheetRef[] preferencesSheets;

    // --------------------------------------------------------------------

    public void startElement(String localName, Attributes attributes,
        GUISpec spec)
    {
        if ("preferencesSheet".equals(localName)) {
            // A preferencesSheet start tag that arrives when systemId is already set belongs to a
            // nested child, which gets its own ref on the loader stack.
            if (systemId == null) {
                recordLocation(spec);
                name = getNMTOKEN(attributes, "name", null);
                if (name == null) {
                    missingOrInvalidAttribute("name", spec);
                }
                label = getNonEmptyToken(attributes, "label", null);
            } else {
                // Recursion.
                PreferencesSheetRef childPrefSheet = new PreferencesSheetRef();
                spec.pushLoader(childPrefSheet);
                childPrefSheet.startElement(localName, attributes, spec);
            }
        } else {
            unknownChildElement(localName, spec);
        }
    }

    public void endElement(String localName, char[] ch, int start, GUISpec spec)
    {
        // Popping first makes topLoader return the parent, which is a PreferencesSheetsSpec or an
        // enclosing ref; both implement PreferencesSheetList.
        spec.popLoader();
        // An entry whose name was missing is dropped here rather than added to its parent.
        if (name != null) {
            ((PreferencesSheetList) spec.topLoader()).addPreferencesSheet(this);
        }
    }

    // --------------------------------------------------------------------

    public void addPreferencesSheet(PreferencesSheetRef preferencesSheet)
    {
        if (preferencesSheets == null) {
            preferencesSheets = new PreferencesSheetRef[] {preferencesSheet};
        } else {
            final int n = preferencesSheets.length;
            PreferencesSheetRef[] newPreferencesSheets =
                new PreferencesSheetRef[n+1];
            System.arraycopy(preferencesSheets, 0, newPreferencesSheets, 0, n);
            newPreferencesSheets[n] = preferencesSheet;
            preferencesSheets = newPreferencesSheets;
        }
    }

    // --------------------------------------------------------------------

    public void translate(Map<String,String> messages)
    {
        // Translation runs over the whole subtree, replacing a label only when the map holds a
        // message for it.
        if (label != null) {
            String _label = messages.get(label);
            if (_label != null) {
                this.label = _label;
            }
        }

        if (preferencesSheets != null) {
            for (int i = 0; i < preferencesSheets.length; ++i) {
                preferencesSheets[i].translate(messages);
            }
        }
    }

    // --------------------------------------------------------------------

    public void list(PrintWriter out)
    {
        out.print("preferencesSheet "); out.print(this.name);
        if (label != null) {
            out.print(" label="); out.print(label);
        }
        out.println();

        if (preferencesSheets != null) {
            for (int i = 0; i < preferencesSheets.length; ++i) {
                out.print("\t ** ");
                preferencesSheets[i].list(out);
            }
        }
    }

    // --------------------------------------------------------------------

    public void createPreferencesSheet(String parentPreferencesSheetName,
        GUISpec spec)
    {
        PreferencesSheet preferencesSheet = null;

        PreferencesSheetSpec preferencesSheetSpec =
            (PreferencesSheetSpec) spec.preferencesSheetSet.get(this.name);
        if (preferencesSheetSpec != null) {
            preferencesSheet =
                preferencesSheetSpec.createPreferencesSheet(
                    parentPreferencesSheetName, spec);
        } else {
            // Without a spec, a label is enough to build a plain sheet, so the undefined-component
            // error is reported only when both the spec and the label are missing.
            if (this.label == null) {
                componentNotDefined("preferencesSheet", this.name, spec);
            }
        }

        // Also reached when the spec's class cannot be instantiated; a plain sheet is created
        // instead, titled by the label, or by the name when there is no label.
        if (preferencesSheet == null) {
            preferencesSheet = new PreferencesSheet(
                this.name, (label == null) ? this.name : label);

            spec.app.addPreferencesSheet(preferencesSheet,
                parentPreferencesSheetName);
        }

        if (preferencesSheets != null) {
            // Children are attached under the created sheet's own name; for example, a ref "edit"
            // with child "fonts" adds "fonts" under the name that the "edit" sheet returns.
            String preferencesSheetName = preferencesSheet.getName();
            for (int i = 0; i < preferencesSheets.length; ++i) {
                preferencesSheets[i].createPreferencesSheet(
                    preferencesSheetName, spec);
            }
        }
    }
}
