/*
 * Parses a named "preferencesSheets" list of top-level sheet refs, then registers it or merges it
 * into an earlier list of the same name. Each "preferencesSheet" child goes to a new
 * PreferencesSheetRef pushed as the loader, which adds itself back here through
 * addPreferencesSheet on its end tag. mergeSpec comes from the root's attributes or from an
 * "insert" marker. When an earlier list of that name is registered and mergeSpec is non-null, the
 * new refs go into that list instead of replacing it. createPreferencesSheets builds every ref as
 * a top-level sheet.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.kit.App;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

final class PreferencesSheetsSpec extends GUIItemSpec
	implements PreferencesSheetList
{
	public String name;

	public PreferencesSheetRef[] preferencesSheets;

	/**
	 * Non-null only if the root attributes or an insert element supplied one; it decides between
	 * merge and replace in endElement.
	 */
	private MergeSpec mergeSpec;

	public void startElement(String localName, Attributes atts,
		GUISpec spec)
	{
		boolean rootElement = "preferencesSheets".equals(localName);

		if (rootElement) {
			if (systemId == null) {
				recordLocation(spec);

				name = getNMTOKEN(atts, "name", null);
				if (name == null) // Required.
					missingOrInvalidAttribute("name", spec);

				mergeSpec = MergeSpec.fromAttributes(atts);

				preferencesSheets = new PreferencesSheetRef[0];
			} else
				unknownChildElement(localName, spec);
		} else if ("insert".equals(localName)) {
			// An insert element replaces any attribute-derived merge spec with one built from the
			// number of refs read so far, e.g. 2 when two preferencesSheet children precede it.
			mergeSpec = new MergeSpec(preferencesSheets.length);
		} else if ("preferencesSheet".equals(localName)) {
			PreferencesSheetRef preferencesSheetRef = new PreferencesSheetRef();
			// The new ref becomes the loader before it gets the start event, so it handles its own
			// attributes and nested sheets.
			spec.pushLoader(preferencesSheetRef);

			preferencesSheetRef.startElement(localName, atts, spec);
		} else
			unknownChildElement(localName, spec);
	}

	public void endElement(String localName, char[] text, int n,
		GUISpec spec)
	{
		if ("preferencesSheets".equals(localName)) {
			spec.popLoader();

			if (name == null) // Required.
				invalidElement("preferencesSheets", spec);
			else {
				PreferencesSheetsSpec oldPreferencesSheets =
					(PreferencesSheetsSpec) spec.preferencesSheetsSet.get(name);

				// Without a merge spec a redefinition simply replaces the earlier list under the
				// same name.
				if (oldPreferencesSheets != null && mergeSpec != null)
					oldPreferencesSheets.merge(this, spec);
				else
					spec.preferencesSheetsSet.put(name, this);
			}
		}
	}

	private void merge(PreferencesSheetsSpec newPreferencesSheets, GUISpec spec)
	{
		// If the check fails, the new list is dropped: it is neither merged nor registered,
		// because endElement stores it only in the other branch.
		if (!newPreferencesSheets.mergeSpec.checkIfDefined())
			return;

		// Merges the new refs into this already-registered list, reporting problems to
		// spec.errorList.
		newPreferencesSheets.mergeSpec.merge(
			true, this, newPreferencesSheets.preferencesSheets,
			spec.errorList, newPreferencesSheets);
	}

	// ---------------------------------------------------------------------
	// MergeList interface
	// ---------------------------------------------------------------------

	public MergeItem[] getMergeItems()
	{
		return preferencesSheets;
	}

	public void setMergeItems(MergeItem[] mergeItems)
	{
		// The array must be a PreferencesSheetRef[] at runtime or the cast throws
		// ClassCastException.
		preferencesSheets = (PreferencesSheetRef[]) mergeItems;
	}

	/**
	 * Used by {@link PreferencesSheetList}.
	 */
	public void addPreferencesSheet(PreferencesSheetRef preferencesSheetRef)
	{
		preferencesSheets =
			ArrayUtil.append(preferencesSheets, preferencesSheetRef);
	}

	public void translate(Map<String,String> catalog)
	{
		for (PreferencesSheetRef preferencesSheetRef : preferencesSheets) {
			preferencesSheetRef.translate(catalog);
		}
	}

	// ---------------------------------------------------------------------
	// List
	// ---------------------------------------------------------------------

	public void list(PrintWriter out)
	{
		out.print("preferencesSheets ");
		out.print(name);
		out.println(':');

		for (PreferencesSheetRef preferencesSheetRef : preferencesSheets) {
			out.print("* ");
			preferencesSheetRef.list(out);
		} // for
	}

	// ---------------------------------------------------------------------
	// App
	// ---------------------------------------------------------------------

	public void createPreferencesSheets(GUISpec spec, App app)
	{
		for (PreferencesSheetRef preferencesSheetRef : preferencesSheets) {
			// A null parent marks each ref as a top-level sheet; the refs create their own nested
			// sheets.
			preferencesSheetRef.createPreferencesSheet(null, spec, app);
		}
	}
}
