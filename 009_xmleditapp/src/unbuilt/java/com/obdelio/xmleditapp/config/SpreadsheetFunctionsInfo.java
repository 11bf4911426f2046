/*
 * Keeps a set of locations of spreadsheet formula-function definitions, read from configuration
 * elements and written back as spreadsheetFunctions elements. load adds one location per element
 * and clears the cached result. getFormulaFunctions lazily loads and registers the functions from
 * every location into one FormulaFunctions, and getFormulaFunctionsErrors reports why that failed.
 * The two cache fields are shared by these methods: a successful build is reused, and a failed
 * build is remembered until the next load.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmleditapp.spreadsheet.FormulaFunction;
import com.obdelio.xmleditapp.spreadsheet.FormulaFunctions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class SpreadsheetFunctionsInfo extends Info
{
    public SpreadsheetFunctionsInfo()
    {	
	this(null);
    }

    public SpreadsheetFunctionsInfo(Location[] locations)
    {
	// Each location is stored as both key and value, so an equal Location given twice keeps one
	// entry; a null array leaves the set empty.
	functionsLocations = new HashMap();
	formulaFunctions = null;
	// An empty error list together with a null formulaFunctions means nothing has been built yet,
	// which is what lets getFormulaFunctions attempt the first build.
	formulaFunctionsErrors = StringUtil.EMPTY_LIST;

	if (locations != null) {
	    for (int i = 0; i < locations.length; i++) {
		Location location = locations[i];
		functionsLocations.put(location, location);
	    }
	}
    }

    public Location[] getLocations()
    {
	// The order follows the map's iteration, not insertion, so callers needing a stable order must
	// sort, as save does.
	Location[] locations = new Location[functionsLocations.size()];
	functionsLocations.values().toArray(locations);
	return locations;
    }

    public FormulaFunctions getFormulaFunctions()
    {
	// |locations| may be partially correct.  If |formulaFunctions| is
	// null but |formulaFunctionsErrors| is defined then don't retry to
	// reparse |locations|.

	if (functionsLocations.size() == 0) {
	    return null;
	}

	// Builds only when nothing is cached and no earlier attempt failed.
	if (formulaFunctions == null && 
	    formulaFunctionsErrors.length == 0) {
	    formulaFunctions = new FormulaFunctions();

	    ArrayList errors = new ArrayList();

	    Location[] locations = getLocations();
	    for (int i = 0; i < locations.length; i++) {
		URL url = locations[i].getURL();
		
		FormulaFunction[] functions;
		try {
		    functions = FormulaFunctions.load(url);
		} catch (IOException e) {
		    errors.add(Msg.msg("cannotLoadFunctions", url, 
				       e.getMessage()));
		    // A location that cannot be read is skipped so the remaining locations are still
		    // loaded and their errors collected.
		    continue;
		}

		for (int j = 0; j < functions.length; j++) {
		    try {
			// A function rejected by register is recorded and the remaining functions are still
			// tried.
			formulaFunctions.register(functions[j]);
		    } catch (IllegalArgumentException e) {
			errors.add(Msg.msg("cannotRegisterFunction",
					   functions[j].getName(), 
					   e.getMessage()));
		    }
		}
	    }

	    int n = errors.size();
	    if (n > 0) {
		// One error discards the whole partial result: with two locations, one of which fails to
		// load, this call and later ones return null and the error array holds one message, until
		// load resets both fields.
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

//---------------------------------------------------------------------
// Loading
//---------------------------------------------------------------------

    public boolean load(Element element, PrefixToNamespace prefixToNamespace,
			ArrayList loadErrors)
    {	
	Location functionsLocation = null;

	String str = element.getAnyURIAttribute(Constants.LOCATION_ATTRIBUTE, 
						null);
	// An empty attribute and a malformed URL both end in the same missing-or-invalid error below.
	if (str != null && str.length() > 0) {
	    try {
		functionsLocation = 
		    new Location(str, element.getLocation());
	    } catch (MalformedURLException e) {
		// Ignored
	    }
	}

	if (functionsLocation == null) {
	    LoadError.add(loadErrors, element, "missingOrInvalidAttribute", "location");
	    return false;
	}

	functionsLocations.put(functionsLocation, functionsLocation);

	// Adding a location invalidates the cached functions and errors, so the next
	// getFormulaFunctions rebuilds from all locations.
	formulaFunctions = null;
	formulaFunctionsErrors = StringUtil.EMPTY_LIST;
	return true;
    }

//---------------------------------------------------------------------
// Saving
//---------------------------------------------------------------------

    public boolean save(NamespaceToPrefixes prefixes, Document doc)
    {
	if (functionsLocations.size() == 0) {
	    return false;
	}

	Location[] a = getLocations();
	// Sorting gives a saved order that does not depend on hash order.
	if (a.length > 1) {
	    Arrays.sort(a);
	}

	Element topElement = doc.getRootElement();

	for (int i = 0; i < a.length; i++) {
	    Location location = (Location)a[i];

	    Element element = 
		new Element(Name.get(Constants.CONFIGURATION_NAMESPACE, 
				     "spreadsheetFunctions"));
	    topElement.appendChild(element);

	    element.putAttribute(Constants.LOCATION_ATTRIBUTE,
				 location.getSystemId());
	}

	return true;
    }

    private HashMap functionsLocations;
    private FormulaFunctions formulaFunctions;
    private String[] formulaFunctionsErrors;
}
