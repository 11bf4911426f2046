/*
 * Tracks each document's selected profile as a document property and resolves its profiling URL to
 * a ProfileSet. ProfileSets are cached in one static map keyed by profile set URL and shared
 * across all documents until removed or cleared. setSelectedProfile stores the selection and calls
 * selectedProfileChanged, which loads the old and new sets to decide whether styled views need
 * their style defaults reapplied. mergeProfilingParameters goes from the document to its set and
 * then to its selected profile. For an XSL implementation, it merges that profile's loaded
 * parameters with the caller's parameters.
 */
package com.obdelio.xmleditapp.profiling;

import com.obdelio.util.Log;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ProfileManager
{
    /**
     * Simply the name of the subclass of ProfileSet to use.
     */
    public static final Name PROFILE_SET_CLASS_NAME_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "profileSetClassName");

    /**
     * Returns null when the document has no selection stored.
     */
    public static SelectedProfile getSelectedProfile(Document document)
    {
	return (SelectedProfile)
	    document.getProperty(SELECTED_PROFILE_PROPERTY);
    }

    public static URL getProfilingURL(Document document)
    {
	SelectedProfile sp = getSelectedProfile(document);
	return (sp == null) ? null : sp.profilingURL;
    }

    public static void setSelectedProfile(Document document,
					  SelectedProfile sp)
    {
	SelectedProfile old = getSelectedProfile(document);
	// Acts only when the selection really changes, so setting an equal profile again triggers no
	// refresh. A null selection removes the property.
	if (!ObjectUtil.equals(sp, old)) {
	    if (sp == null) {
		document.removeProperty(SELECTED_PROFILE_PROPERTY);
	    } else {
		document.putProperty(SELECTED_PROFILE_PROPERTY, sp);
	    }

	    selectedProfileChanged(document, old, sp);
	}
    }

    /**
     * Refreshes style defaults in the styled views of document when the profile set of
     * sp has styles or when that flag differs from the one of old.
     */
    public static void selectedProfileChanged(Document document,
					      SelectedProfile old,
					      SelectedProfile sp)
    {
	    URL oldURL = (old == null) ? null : old.profilingURL;
	    URL newURL = (sp == null) ? null : sp.profilingURL;

	    boolean oldHasStyles = false;
	    if (oldURL != null) {
		// A null holder only loads and caches the set. A URL with a query, or a set that cannot be
		// loaded, counts as having no styles.
		ProfileSet ps = getProfileSet(oldURL, null);
		if (ps != null) {
		    oldHasStyles = ps.hasStyles;
		}
	    }

	    boolean newHasStyles = false;
	    if (newURL != null) {
		ProfileSet ps = getProfileSet(newURL, null);
		if (ps != null) {
		    newHasStyles = ps.hasStyles;
		}
	    }

	    // Refreshes when the new set has styles, or when styles disappear. For example, old true
	    // and new false refreshes, while old false and new false does nothing.
	    if (newHasStyles || newHasStyles != oldHasStyles) {
		DocumentListener[] dls =
		    document.getDocumentListeners(true);

		for (DocumentListener dl : dls) {
		    if (dl instanceof StyledDocumentView) {
			StyledDocumentView sdv = (StyledDocumentView) dl;

			StyledViewFactory svf =
			    sdv.getStyledViewFactory();

			// Only views having a style sheet.
			if (svf.getStyleSheet() != null) {
			    svf.applyStyleDefaults();
			}
		    }
		}
	    }
    }

    public static ProfileSet getProfileSet(Document document,
					   String[] selectedProfileId)
    {
	URL profilingURL = getProfilingURL(document);
	if (profilingURL == null) {
	    return null;
	}

	return getProfileSet(profilingURL, selectedProfileId);
    }

    public static ProfileSet getProfileSet(URL profilingURL,
					   String[] selectedProfileId)
    {
	// Rejected before the cache lookup, so such URLs are never cached.
	if (profilingURL.getQuery() != null) {
	    // URLs having a query are not supported.
	    return null;
	}

	URL url = ProfilingURLUtil.getProfileSetURL(profilingURL);
	if (url == null) {
	    return null;
	}

	// Profiling URLs that map to the same profile set URL share one loaded ProfileSet. A failed
	// load is logged but not cached, so it is retried on the next call.
	ProfileSet ps = profileSets.get(url);
	if (ps == null) {
	    try {
		ps = ProfileSet.load(url);
	    } catch (Exception e) {
		getLog().error(
		    Msg.msg("cannotLoad", URLUtil.toLabel(url),
			    ThrowableUtil.reason(e)));
	    }

	    if (ps == null) {
		return null;
	    }

	    profileSets.put(url, ps);
	}

	// The one-element array acts as an out-parameter that receives the profile id taken from
	// profilingURL.
	if (selectedProfileId != null) {
	    String id = ProfilingURLUtil.getSelectedProfileId(profilingURL);
	    selectedProfileId[0] = id;
	}

	return ps;
    }

    /**
     * The log name is looked up through the message key on each call.
     */
    public static Log getLog()
    {
	return Log.getLog(Msg.msg("logName"));
    }

    public static ProfileSet removeProfileSet(URL profilingURL)
    {
	// Removing the cached set makes the next getProfileSet call for that set reload it.
	URL url = ProfilingURLUtil.getProfileSetURL(profilingURL);
	if (url == null) {
	    return null;
	}

	return profileSets.remove(url);
    }

    public static void clearProfileSets()
    {
	profileSets.clear();
    }

    /**
     * @param parameters a list of name/value pairs.
     */
    public static String[] mergeProfilingParameters(Document document,
							String[] parameters)
    {
	// The holder is filled by getProfileSet with the selected profile id.
	String[] selectedProfileIdHolder = new String[1];

	ProfileSet profileSet =
	    getProfileSet(document, selectedProfileIdHolder);

	if (profileSet == null) {
	    return parameters;
	}

	Profile profile = null;
	if (selectedProfileIdHolder[0] != null) {
	    profile =
		profileSet.getProfile(selectedProfileIdHolder[0]);
	}

	if (profile == null) {
	    return parameters;
	}

	URL implementationURL = profile.implementationURL;
	if (implementationURL == null) {
	    return parameters;
	}

	String extension = URLUtil.getExtension(implementationURL);
	// Accepts only extensions starting with "xsl" in any case, such as "xsl" or "XSLT". Otherwise
	// the caller's parameters are returned unchanged.
	if (extension == null || !extension.toLowerCase().startsWith("xsl")) {
	    return parameters;
	}

	Map parametersMap = ProfilingParameters.load(implementationURL);
	if (parametersMap == null) {
	    return parameters;
	}

	// Parameters form a flat name/value array, so an odd length overruns it. Caller values replace
	// loaded ones of the same name. For example, loaded {a=1,b=2} with {"b","3"} becomes
	// {a=1,b=3}.
	if (parameters != null) {
	    // Parameters passed by the caller override the loaded
	    // profiling parameters.
	    for (int i = 0; i < parameters.length; i +=2) {
		parametersMap.put(parameters[i], parameters[i+1]);
	    }
	}

	// The map is flattened back into name/value pairs, in the order the map iterates, giving 2 ×
	// size entries.
	String[] result = new String[2 * parametersMap.size()];
	int i = 0;

	for (Map.Entry entry : (Set<Map.Entry>) parametersMap.entrySet()) {
	    result[i++] = (String) entry.getKey();
	    result[i++] = (String) entry.getValue();
	}

	return result;
    }

    // Private...

    private ProfileManager() {}

    /**
     * The document property key under which the SelectedProfile is stored.
     */
    public static final Name SELECTED_PROFILE_PROPERTY =
	Name.get(Constants.PROPERTY_NAMESPACE, "selectedProfile");

    /**
     * The cache of loaded sets, keyed by profile set URL rather than by profiling URL.
     */
    private final static HashMap<URL, ProfileSet> profileSets =
	new HashMap<URL, ProfileSet>();
}
