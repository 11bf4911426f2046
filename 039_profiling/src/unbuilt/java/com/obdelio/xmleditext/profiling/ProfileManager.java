package com.obdelio.xmleditext.profiling;

import com.obdelio.util.Log;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.SourceViewSupport;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheet;

import java.net.URL;
import java.util.HashMap;

/**
 * Handful of static methods which handle various profiling information for
 * an opened document.
 */
public final class ProfileManager
{
    private ProfileManager()
    {
    }

    // ---------------------------------------------------------------------

    /** Document property holding the profile set class name. */
    public final static Name PROFILE_SET_CLASS_NAME_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "profileSetClassName");

    // ---------------------------------------------------------------------

    /** Used by getSelectedProfile()/setSelectedProfile(). */
    public final static Name SELECTED_PROFILE_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "selectedProfile");

    /**
     * Gets currently selected profile for the specified document.
     *
     * @param document an opened document.
     * @return profile currently selected for the specified document or null
     * when no such profile exists.
     */
    public static SelectedProfile getSelectedProfile(Document document)
    {
        return (SelectedProfile)
            document.getProperty(SELECTED_PROFILE_PROPERTY);
    }

    /**
     * Gets URL of the currently selected profiling file for the specified
     * document.
     *
     * @param document an opened document.
     * @return the URL of the profiling file for the selected profile or null when no
     * profiling file is associated with the specified document.
     */
    public static URL getProfilingURL(Document document)
    {
        SelectedProfile selected = getSelectedProfile(document);
        return (selected == null) ? null : selected.profilingURL;
    }

    /**
     * Select/deselect a profile for the specified document.
     * <p>
     * When the selected profile changes, selectedProfileChanged() is
     * invoked.
     * </p>
     *
     * @param document an opened document.
     * @param selectedProfile profile to be selected for the specified document
     * or null when no profile is to be selected for the specified document.
     */
    public static void setSelectedProfile(
        Document document, SelectedProfile selectedProfile)
    {
        SelectedProfile oldProfile = getSelectedProfile(document);

        // Equal selections do nothing, so selectedProfileChanged is not called for a no-op.
        if(!ObjectUtil.equals(selectedProfile, oldProfile)) {
            if(selectedProfile == null) {
                // The property is removed rather than set to null.
                document.removeProperty(SELECTED_PROFILE_PROPERTY);
            } else {
                document.putProperty(SELECTED_PROFILE_PROPERTY, selectedProfile);
            }

            // Called after the property has been updated, so listeners that read the selection get
            // the new value.
            selectedProfileChanged(document, oldProfile, selectedProfile);
        }
    }

    /**
     * Invoked when a new profile has been selected for the specified document.
     * <p>
     * When the new profile set has styles or when the old and new profile
     * sets differ in having styles, style defaults are reapplied to the styled
     * views of the document (except to those using the source view style
     * sheet).
     * </p>
     *
     * @param document an opened document.
     * @param oldProfile previously selected profile for the specified document.
     * @param newProfile new profile selected for the specified document.
     */
    public static void selectedProfileChanged(
        Document document, SelectedProfile oldProfile,
        SelectedProfile newProfile)
    {
        URL oldProfileURL = (oldProfile == null) ? null : oldProfile.profilingURL;
        URL newProfileURL = (newProfile == null) ? null : newProfile.profilingURL;

        boolean oldHasStyles = false;
        if(oldProfileURL != null) {
            // Loading through the cache here can cause the profile set file to be read for the
            // first time.
            ProfileSet profileSet = getProfileSet(oldProfileURL, null);
            if(profileSet != null) {
                oldHasStyles = profileSet.hasStyles;
            }
        }

        boolean newHasStyles = false;
        if(newProfileURL != null) {
            ProfileSet profileSet = getProfileSet(newProfileURL, null);
            if(profileSet != null) {
                newHasStyles = profileSet.hasStyles;
            }
        }

        // Styles are reapplied when the new set has styles, since selecting another profile may
        // change them, or when styling is being switched off.
        if(newHasStyles || newHasStyles != oldHasStyles) {
            for(DocumentListener listener :
                    document.getDocumentListeners(true)) {
                if(listener instanceof StyledDocumentView) {
                    StyledViewFactory factory =
                        ((StyledDocumentView) listener).getStyledViewFactory();
                    StyleSheet styleSheet = factory.getStyleSheet();

                    if(styleSheet != null) {
                        URL styleSheetURL = styleSheet.getURL();
                        // Views with no style sheet URL, or with the source view style sheet, are
                        // skipped. Profiling styles are not applied to them.
                        if(styleSheetURL == null ||
                           styleSheetURL.equals(SourceViewSupport.getStyleSheetURL())) {
                            continue;
                        }

                        factory.applyStyleDefaults();
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------

    private final static HashMap<URL, ProfileSet> profileSets = new HashMap<URL, ProfileSet>();

    /**
     * Same as getProfileSet(URL, String[]) applied to the URL of the profiling
     * file currently selected for the specified document.
     */
    public static ProfileSet getProfileSet(
        Document document, String selectedId[])
    {
        URL profilingURL = getProfilingURL(document);
        if(profilingURL == null) {
            return null;
        }

        return getProfileSet(profilingURL, selectedId);
    }

    /**
     * Returns the profile set referenced by the specified profiling URL.
     * Profile sets are loaded once and then cached.
     *
     * @param profileURL a profiling URL.
     * @param selectedId if not null, its first element is set to the selected
     * profile ID found in profileURL.
     * @return a profile set or null when no profile set could be obtained.
     */
    public static ProfileSet getProfileSet(
        URL profileURL, String selectedId[])
    {
        // Profiling URLs having a query are not supported.
        if(profileURL.getQuery() != null) {
            return null;
        }

        URL profileSetURL = ProfilingURLUtil.getProfileSetURL(profileURL);
        if(profileSetURL == null) {
            return null;
        }

        // The cache is a plain HashMap with no synchronization, so concurrent use from several
        // threads is not covered. It is keyed by the profile set URL, so every profiling URL that
        // points to the same set shares one loaded instance.
        ProfileSet profileSet = profileSets.get(profileSetURL);
        if(profileSet == null) {
            try {
                // Load failures are logged and not cached, so each later call tries to load again.
                profileSet = ProfileSet.load(profileSetURL);
            } catch(Exception e) {
                getLog().error(Msg.msg("cannotLoad",
                    URLUtil.toLabel(profileSetURL), ThrowableUtil.reason(e)));
            }
            if(profileSet == null) {
                return null;
            }

            profileSets.put(profileSetURL, profileSet);
        }

        if(selectedId != null) {
            // The ID is taken from profileURL, not from the cache key, so each caller gets its own
            // selection.
            selectedId[0] = ProfilingURLUtil.getSelectedProfileId(profileURL);
        }
        return profileSet;
    }

    public static Log getLog()
    {
        return Log.getLog(Msg.msg("logName"));
    }

    /**
     * Removes from the cache the profile set referenced by the specified
     * profiling URL. See also clearProfileSets().
     *
     * @param profileURL a profiling URL.
     * @return the removed profile set or null if none.
     */
    public static ProfileSet removeProfileSet(URL profileURL)
    {
        // Maps the profiling URL to the profile set URL, so any profiling URL that names the same
        // set evicts it.
        URL profileSetURL = ProfilingURLUtil.getProfileSetURL(profileURL);
        if(profileSetURL == null) {
            return null;
        }

        return profileSets.remove(profileSetURL);
    }

    /**
     * Removes all profile sets from the cache. See also removeProfileSet().
     */
    public static void clearProfileSets()
    {
        profileSets.clear();
    }
}
