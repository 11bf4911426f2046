/*
 * Holds a named, top-level list of preferences-sheet trees. Each child "preferencesSheet" element
 * becomes a PreferencesSheetRef loader that appends itself here. An "insert" attribute or empty
 * "insert" child marks where the list merges into an earlier list of the same name, and the end
 * tag either stores this list or merges it into the stored one. Translation, listing and sheet
 * creation then walk the list in order, creating each root sheet with no parent.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.util.ArrayUtil;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * "alloyUI/preferencesSheets" Top-level preferencesSheets.
 */
final class PreferencesSheetsSpec extends GUIItemSpec
    implements PreferencesSheetList
{
    // localName="preferencesSheets", attribute="name", mandatory.
    public String name;

    // 0..*, set by addPreferencesSheet().
    public PreferencesSheetRef[] preferencesSheets;

    // --------------------------------------------------------------------

    // localName="preferencesSheets", attribute="insert", optional.
    // Either null (means: not specified), or a String (name of a
    // preferencesSheet) or an Integer (position where the
    // preferencesSheets are to be inserted).
    private Object insertPos = null;

    // --------------------------------------------------------------------

    public void startElement(String localName, Attributes attributes,
        GUISpec spec)
    {
        if ("preferencesSheets".equals(localName)) {
            if (systemId == null) {
                recordLocation(spec);
                name = getNMTOKEN(attributes, "name", null);
                if (name == null) {
                    missingOrInvalidAttribute("name", spec);
                }

                // A string position names an existing sheet entry; the "insert" child supplies an
                // Integer instead.
                insertPos = getNonEmptyToken(attributes, "insert", null);
            } else {
                unknownChildElement(localName, spec);
            }

	} else if ("insert".equals(localName)) {
	    if (insertPos == null) {
		// The position is the count of entries seen before the child, or 0 if there are none; for
		// example, one sheet followed by insert gives 1.
		insertPos = new Integer((preferencesSheets == null) ? 0
                    : preferencesSheets.length);
	    } else {
		multipleInserts(spec);
	    }

	} else if ("preferencesSheet".equals(localName)) {
	    PreferencesSheetRef preferencesSheetRef =
                new PreferencesSheetRef();
	    spec.pushLoader(preferencesSheetRef);
	    preferencesSheetRef.startElement(localName, attributes, spec);

        } else {
            unknownChildElement(localName, spec);
        }
    }

    public void endElement(String localName, char[] ch, int start, GUISpec spec)
    {
        if ("preferencesSheets".equals(localName)) {
            spec.popLoader();

            // An element with no sheet entries is reported and never stored, so every stored spec
            // has a non-null array, which translate, list and createPreferencesSheets iterate
            // without a check.
            if (preferencesSheets == null) {
                invalidElement("preferencesSheets", spec);
            } else {
                if (name != null) {
                    PreferencesSheetsSpec basePrefSheets =
                        (PreferencesSheetsSpec) spec.preferencesSheetsSet.get(name);

                    // With an insert point, the stored base absorbs this list and stays
                    // registered; without one, this list replaces the base under the same name.
                    if (basePrefSheets != null && insertPos != null) {
                        basePrefSheets.merge(this, spec);
                    } else {
                        spec.preferencesSheetsSet.put(name, this);
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------

    private void merge(PreferencesSheetsSpec apreferencesSheets, GUISpec spec)
    {
        // The insert position comes from the incoming list, while the result is written into the
        // base; when checkIfDefined yields null, the base is left unchanged.
        Object pos = checkIfDefined(apreferencesSheets.insertPos);
        if (pos != null) {
            if (pos instanceof Integer) {
                // ArrayUtil.insert combines the incoming entries with the base entries at the
                // integer position.
                preferencesSheets = (PreferencesSheetRef[])
                    ArrayUtil.insert(apreferencesSheets.preferencesSheets,
                        ((Integer) pos).intValue(), this.preferencesSheets);

            } else {
                // For a named position, the incoming entries go in relative to the named entry in
                // the base; an unknown name is reported.
                if (!insert(this, "preferencesSheets", true, pos,
                            apreferencesSheets.preferencesSheets))
                    insertPosNotFound(pos, spec);
            }
        }
    }

    // --------------------------------------------------------------------

    public void addPreferencesSheet(PreferencesSheetRef preferencesSheet)
    {
        // Each call appends one entry by copying into an array one element longer, which keeps
        // document order.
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
        for (int i = 0; i < preferencesSheets.length; ++i) {
            preferencesSheets[i].translate(messages);
        }
    }

    // --------------------------------------------------------------------

    public void list(PrintWriter out)
    {
        out.print("preferencesSheets "); out.print(name);
        out.println(':');

        for (int i = 0; i < preferencesSheets.length; ++i) {
            out.print("* ");
            preferencesSheets[i].list(out);
        }
    }

    // --------------------------------------------------------------------

    public void createPreferencesSheets(GUISpec spec)
    {
        for (int i = 0; i < preferencesSheets.length; ++i) {
            preferencesSheets[i].createPreferencesSheet(null, spec);
        }
    }
}
