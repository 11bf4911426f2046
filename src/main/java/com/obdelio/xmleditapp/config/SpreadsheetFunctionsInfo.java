/*
 * Collects the locations of spreadsheet formula-function definitions and lazily loads them into
 * one FormulaFunctions registry. Locations are kept in a map keyed by themselves, so duplicates
 * collapse. getFormulaFunctions loads every location once. Any load or registration failure
 * discards the whole registry and records error messages instead. load adds a location and resets
 * both, so the next call tries again.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmleditapp.cmd.spreadsheet.FormulaFunction;
import com.obdelio.xmleditapp.cmd.spreadsheet.FormulaFunctions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class SpreadsheetFunctionsInfo extends Info
{
	private HashMap<Location,Location> functionsLocations;
	private FormulaFunctions formulaFunctions;
	/**
	 * Empty until a build fails; a non-empty array makes getFormulaFunctions return null without
	 * retrying.
	 */
	private String[] formulaFunctionsErrors;

	public SpreadsheetFunctionsInfo()
	{
		this(null);
	}

	public SpreadsheetFunctionsInfo(Location[] functionsLocations)
	{
		this.functionsLocations = new HashMap<Location,Location>();
		this.formulaFunctions = null;
		this.formulaFunctionsErrors = StringUtil.EMPTY_LIST;

		if (functionsLocations != null) {
			for (int i = 0; i < functionsLocations.length; ++i) {
				Location loc = functionsLocations[i];
				this.functionsLocations.put(loc, loc);
			}
		}
	}

	public Location[] getLocations()
	{
		Location[] locations = new Location[functionsLocations.size()];
		functionsLocations.values().toArray(locations);
		return locations;
	}

	public FormulaFunctions getFormulaFunctions()
	{
		if (functionsLocations.size() == 0) {
			return null;
		}

		// Builds only when neither a registry nor recorded errors exist, so a failed build is not
		// repeated until load resets this state.
		if (formulaFunctions == null && formulaFunctionsErrors.length == 0) {
			formulaFunctions = new FormulaFunctions();

			ArrayList<String> errors = new ArrayList<String>();
			Location[] locations = getLocations();

			for (int i = 0; i < locations.length; ++i) {
				URL url = locations[i].url;

				FormulaFunction[] functions;
				try {
					// A location that cannot be read is reported and skipped, and the remaining
					// ones are still tried so that all problems are collected.
					functions = FormulaFunctions.load(url);
				} catch (IOException ex) {
					errors.add(Msg.msg("cannotLoadFunctions", url, 
							ThrowableUtil.reason(ex)));
					continue;
				}

				for (int k = 0; k < functions.length; ++k) {
					try {
						formulaFunctions.register(functions[k]);
					} catch (IllegalArgumentException ex) {
						errors.add(Msg.msg("cannotRegisterFunction",
								functions[k].getName(), 
								ThrowableUtil.reason(ex)));
					}
				}
			}

			int n = errors.size();
			// Any error voids the registry, even if other functions registered without trouble.
			if (n > 0) {
				formulaFunctions = null;
				formulaFunctionsErrors = new String[n];
				errors.toArray(formulaFunctionsErrors);
			}
		}

		return formulaFunctions;
	}

	public String[] getFormulaFunctionsErrors()
	{
		return formulaFunctionsErrors;
	}

	/**
	 * The copy holds the same Location objects but starts with no cached registry or errors.
	 */
	public SpreadsheetFunctionsInfo copy()
	{
		return new SpreadsheetFunctionsInfo(getLocations());
	}

	public boolean load(Element element, LoadContext context, 
		List<LoadError> errors)
	{
		Location location = null;

		String value = element.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
		if (value != null && value.length() > 0) {
			try {
				location = new Location(value, element.getBaseURL());
			} catch (MalformedURLException ex) {
				location = null;
			}
		}

		if (location == null) {
			LoadError.add(errors, element,
				"missingOrInvalidAttribute", "location");
			return false;
		}

		functionsLocations.put(location, location);

		formulaFunctions = null;
		formulaFunctionsErrors = StringUtil.EMPTY_LIST;
		return true;
	}

	public boolean save(NamespaceToPrefixes resolver, Element parent)
	{
		if (functionsLocations.size() == 0) {
			return false;
		}

		Location[] locations = getLocations();

		// Sorting makes the output order independent of hash iteration order.
		if (locations.length > 1) {
			Arrays.sort(locations);
		}

		for (int i = 0; i < locations.length; ++i) {
			Location location = locations[i];

			Element element =
				new Element(Name.get(Namespace.CONFIGURATION,
					"spreadsheetFunctions"));
			parent.appendChild(element);

			element.putAttribute(LOCATION_ATTRIBUTE, location.systemId);
		}

		return true;
	}
}
