/*
 * Parses a "preferencesSheet" element that refers to a sheet by name, builds a tree from nested
 * references, and later creates the real sheets. Each ref is the current loader while its element
 * is parsed. On its end tag it pops itself and hands itself to the loader now on top, which must
 * implement PreferencesSheetList. That makes a nested ref land in its parent's array and a
 * top-level ref land in the enclosing list. At creation time the ref looks for a sheet spec of the
 * same name, falls back to a plain sheet built from name and label, then recurses into its
 * children.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.kit.App;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

final class PreferencesSheetRef extends GUIItemSpec
		implements MergeItem, PreferencesSheetList
{
	public String name;
	public String label; // May be null.

	/**
	 * Child refs in document order; set to an empty array when the root element is read, so the
	 * loops below never see null.
	 */
	public PreferencesSheetRef[] preferencesSheets;

	public String getMergeItemName()
	{
		return name;
	}

	public void startElement(String localName, Attributes atts,
		GUISpec spec)
	{
		boolean rootElement = "preferencesSheet".equals(localName);

		if (rootElement) {
			if (systemId == null) // Not included.
				recordLocation(spec);
			else {
				// Nested preferencesSheet: handled by a new child ref.
				PreferencesSheetRef preferencesSheetRef =
					new PreferencesSheetRef();
				// The child becomes the current loader before it sees the start event, so its
				// attributes, its nested elements and its end tag all go to it. The return keeps
				// this ref from reading the child's attributes as its own.
				spec.pushLoader(preferencesSheetRef);

				preferencesSheetRef.startElement(localName, atts, spec);
				return;
			}
		}

		// Reached with rootElement true only for this ref's own element; a nested element has
		// already returned above.
		if (rootElement) {
			name = getNMTOKEN(atts, "name", null);
			// A missing name is reported but parsing goes on; endElement then drops the ref
			// instead of adding it to its parent.
			if (name == null) // Required.
				missingOrInvalidAttribute("name", spec);

			label = getNonEmptyToken(atts, "label", null);

			preferencesSheets = new PreferencesSheetRef[0];
		} else
			unknownChildElement(localName, spec);
	}

	public void endElement(String localName, char[] text, int n,
		GUISpec spec)
	{
		// Popping first makes topLoader return the parent loader (an enclosing ref or the sheets
		// list), not this ref.
		spec.popLoader();

		if (name != null)
			((PreferencesSheetList) spec.topLoader()).
				addPreferencesSheet(this);
	}

	/**
	 * Used by {@link PreferencesSheetList}.
	 */
	public void addPreferencesSheet(PreferencesSheetRef preferencesSheetRef)
	{
		preferencesSheets =
			ArrayUtil.append(preferencesSheets, preferencesSheetRef);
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
		// The array passed in must really be a PreferencesSheetRef[] at runtime, or the cast
		// throws ClassCastException.
		preferencesSheets = (PreferencesSheetRef[]) mergeItems;
	}

	public void translate(Map<String,String> catalog)
	{
		// The label is used as a key in the catalog; a label with no entry is kept unchanged, and
		// children are translated recursively.
		if (label != null) {
			String clabel = catalog.get(label);
			if (clabel != null)
				label = clabel;
		}

		for (PreferencesSheetRef preferencesSheetRef : preferencesSheets) {
			preferencesSheetRef.translate(catalog);
		}
	}

	// ---------------------------------------------------------------------
	// List
	// ---------------------------------------------------------------------

	public void list(PrintWriter out)
	{
		out.print("preferencesSheet ");
		out.print(name);

		if (label != null) {
			out.print(" label=");
			out.print(label);
		}

		out.println();

		for (PreferencesSheetRef preferencesSheetRef : preferencesSheets) {
			out.print("\t ** ");
			preferencesSheetRef.list(out);
		}
	}

	// ---------------------------------------------------------------------
	// App
	// ---------------------------------------------------------------------

	// Creates the preferences sheet (and its nested sheets) under
	// <code>parent</code>, which is <code>null</code> for a top-level sheet.
	public void createPreferencesSheet(String parent, GUISpec spec, App app)
	{
		PreferencesSheet preferencesSheet = null;

		// A sheet spec registered under the same name wins and builds the sheet through its class.
		// With no such spec, a label is required and its absence is reported, but a plain sheet is
		// still made below.
		PreferencesSheetSpec preferencesSheetSpec = (PreferencesSheetSpec)
			spec.preferencesSheetSet.get(name);
		if (preferencesSheetSpec != null)
			preferencesSheet = preferencesSheetSpec.
				createPreferencesSheet(parent, spec, app);
		else if (label == null) // Required
			componentNotDefined("preferencesSheet", name, spec);

		// Also reached when a spec exists but its class could not be instantiated. Example: name
		// "colors", no spec, label "Colors" gives new PreferencesSheet("colors", "Colors") added
		// under parent.
		if (preferencesSheet == null) {
			preferencesSheet = new PreferencesSheet(name, 
				(label == null) ? name : label);
			app.addPreferencesSheet(preferencesSheet, parent);
		}

		// Children are parented by the created sheet's own name, which for a class-based sheet
		// comes from the instance and may differ from name.
		String sheetName = preferencesSheet.getName();

		for (PreferencesSheetRef preferencesSheetRef : preferencesSheets) {
			preferencesSheetRef.createPreferencesSheet(sheetName, spec, app);
		}
	}
}
