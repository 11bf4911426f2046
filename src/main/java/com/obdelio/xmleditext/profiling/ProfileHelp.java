package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ProfilingInfo;
import com.obdelio.xmleditapp.docset.Constants;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.net.URL;
import java.util.Map;

/**
 * Handful of static methods which provide ready-to use profiling information
 * for a document.
 */
public final class ProfileHelp
{
    private ProfileHelp()
    {
    }

    // ---------------------------------------------------------------------

    /**
     * Provides ready-to use profiling information for a document.
     */
    public final static class MasterDocumentInfo
    {
        /**
         * When the application supports split documents, this property is set
         * to the <i>opened master document</i> found in the same set of split
         * documents as the document passed to <code>getSelectedProfile()</code>,
         * <code>getProfilingURL()</code> or <code>getProfileSet()</code>. It is
         * null otherwise.
         */
        public Document masterDocument;

        /**
         * When the application supports split documents, this property is set
         * to the profile set class name of the <i>opened master document</i>
         * found in the same set of split documents as the document passed to
         * <code>getSelectedProfile()</code>, <code>getProfilingURL()</code> or
         * <code>getProfileSet()</code>. It is null otherwise.
         */
        public String profileSetClassName;

        /** Constructor. */
        public MasterDocumentInfo()
        {
        }
    }

    /**
     * Provides profiling information for the specified document.
     * <p>
     * When the profile selected for the specified document is missing or is
     * the default one and the document belongs to a set of split documents,
     * the profile selected for the opened master document is returned
     * instead, if any.
     * </p>
     *
     * @param app application or null to get profiling information solely from
     * the specified document.
     * @param document a document.
     * @param info optional object to hold profiling information related to
     * <i>master documents</i>.
     *
     * @return selected profile or null when the specified document has no
     * profiling information.
     */
    public static SelectedProfile getSelectedProfile(
        App app, Document document, MasterDocumentInfo info)
    {
        // Both fields are reset first so that a caller reusing info never sees master data left
        // over from an earlier call.
        if(info != null) {
            info.masterDocument = null;
            info.profileSetClassName = null;
        }

        SelectedProfile selected = null;

        // Without the profile set class name property the document has no profiling at all, even
        // if a selected profile is stored on it.
        if(!document.hasProperty(ProfileManager.PROFILE_SET_CLASS_NAME_PROPERTY)) {
            // No profiling for this document.
            return null;

        } else {
            selected = ProfileManager.getSelectedProfile(document);

            // Only a missing or default selection is replaced. A profile the user picked
            // explicitly always wins over the master document's.
            if(selected == null || selected.isDefaultURL) {
                if(app != null) {
                    // Split documents: look at the opened master document.

                    DocumentSet docSet = (DocumentSet)
                        document.getProperty(Constants.DOCUMENT_SET_PROPERTY);

                    if(docSet != null) {
                        URL masterURL = docSet.getSpecificationURL();

                        // Skips the lookup when the document is itself the master, since it would
                        // only find itself again.
                        if(!masterURL.equals(document.getSourceURL())) {
                            OpenedDocument opened = app.getOpenedDocument(masterURL);

                            if(opened != null) {
                                // From here on, document refers to the master document rather than
                                // the argument.
                                document = opened.getDocument();

                                String profileSetClassName = (String)
                                    document.getProperty(
                                        ProfileManager.PROFILE_SET_CLASS_NAME_PROPERTY);

                                // info is filled in as soon as the master has profiling, even if
                                // the master has no selected profile of its own.
                                if(profileSetClassName != null) {
                                    if(info != null) {
                                        info.masterDocument = document;
                                        info.profileSetClassName = profileSetClassName;
                                    }

                                    SelectedProfile masterSelected =
                                        ProfileManager.getSelectedProfile(document);
                                    if(masterSelected != null) {
                                        // If the master has no selection, the document's own
                                        // default selection, or null, is still returned.
                                        selected = masterSelected;
                                    }
                                    // else fallback to the previous definition of selected.
                                }
                            }
                        }
                    }
                }
            }
        }

        return selected;
    }

    /**
     * Provides the URL of the profiling file for the specified document.
     * <p>
     * Invoking this method is equivalent to the following:
     * </p>
     * <blockquote><pre>
     * SelectedProfile profile = getSelectedProfile(app, document, info);
     * URL profilingURL = (profile == null) ? null : profile.profilingURL;</pre></blockquote>
     *
     * @param app application or null to get profiling information solely from
     * the specified document.
     * @param document a document.
     * @param info optional object to hold profiling information related to
     * <i>master documents</i>.
     *
     * @return URL of the profiling file associated with the specified
     * document.
     */
    public static URL getProfilingURL(
        App app, Document document, MasterDocumentInfo info)
    {
        SelectedProfile selected = getSelectedProfile(app, document, info);
        return (selected == null) ? null : selected.profilingURL;
    }

    /**
     * Loads profiling information for the specified document.
     * <p>
     * Invoking this method is equivalent to the following:
     * </p>
     * <blockquote><pre>
     * URL profilingURL = getProfilingURL(app, document, info);
     * return (profilingURL == null) ?
     *     null : ProfileManager.getProfileSet(profilingURL, selectedProfileId);</pre></blockquote>
     *
     * @param app application or null to get profiling information solely from
     * the specified document.
     * @param document a document.
     * @param info optional object to hold profiling information related to
     * <i>master documents</i>.
     * @param selectedProfileId if it is not null and returned value is not
     * null, first element is set to the selected profile ID found in the
     * profiling URL.
     *
     * @return profiling information or null on failure.
     */
    public static ProfileSet getProfileSet(
        App app, Document document, MasterDocumentInfo info,
        String selectedProfileId[])
    {
        URL profilingURL = getProfilingURL(app, document, info);
        return (profilingURL == null) ?
            null : ProfileManager.getProfileSet(profilingURL, selectedProfileId);
    }

    /**
     * Returns active profiling information for the specified document
     * <em>when it has been selected by the user</em>.
     * <p>
     * This method returns null if the profile URL associated with the document
     * is the default profile URL. Call getDefaultProfile() to get the default
     * profile.
     * </p>
     *
     * @param document a document.
     * @return active profiling information or null on failure.
     */
    public static SelectedProfile getUserSelectedProfile(Document document)
    {
        SelectedProfile selected = ProfileManager.getSelectedProfile(document);
        return (selected == null || selected.isDefaultURL) ? null : selected;
    }

    /**
     * Returns the default profiling information for the specified document.
     *
     * @param app application or null to get profiling information solely from
     * the specified document.
     * @param document a document.
     * @return default profiling information or null when no default profile is
     * available.
     */
    public static SelectedProfile getDefaultProfile(App app, Document document)
    {
        if(app == null) {
            return null;
        }

        OpenedDocument opened = app.getOpenedDocument(document);
        if(opened == null) {
            return null;
        }

        Configuration conf = opened.getConfiguration();
        if(conf == null) {
            return null;
        }

        // The configuration's "profiling" entry names only the profile set class: it gives no
        // default profiling URL.
        return null;
    }

    // ---------------------------------------------------------------------

    /**
     * Returns the resolved profile of the specified document as a
     * list of pairs (name value name value etc).
     *
     * @param document a document.
     *
     * @return resolved profile as a list of pairs (name value name value etc)
     * or null on failure.
     */
    public static String[] getProfilingAttributes(Document document)
    {
        App app = getApp(document);
        // A one-element output array that receives the profile ID selected in the profiling URL.
        String selectedIds[] = new String[1];
        ProfileSet profileSet = getProfileSet(app, document, null, selectedIds);
        if(profileSet == null) {
            return null;
        }

        Profile profile = null;
        String selectedId = selectedIds[0];

        if(selectedId != null) {
            profile = profileSet.getProfile(selectedId);
        }
        if(profile == null) {
            return null;
        }

        AttributeUse uses[] = profile.attributes;
        if(uses == null || uses.length == 0) {
            return null;
        }

        // The result has two slots per use, holding the name and then the joined values. For
        // example, 2 uses give 4 entries.
        String profilingAttributes[] = new String[uses.length * 2];

        for(int i = 0; i < uses.length; ++i) {
            AttributeUse use = uses[i];

            // Values are joined with a space when the attribute has no definition. If the
            // definition's separator is '\0', that character is used as the joiner.
            char separator = ' ';
            AttributeDefinition attributeDefinition =
                profileSet.getAttributeDefinition(use.name);
            if(attributeDefinition != null) {
                separator = attributeDefinition.separator;
            }

            profilingAttributes[2 * i] = use.name.toString();
            profilingAttributes[2 * i + 1] = StringUtil.join(separator, use.values);
        }

        return profilingAttributes;
    }

    /**
     * Returns profiling parameters for the specified document.
     * <p>
     * When the implementation of the profile selected for the document is an
     * XSLT stylesheet, this method loads the profiling parameters of this
     * stylesheet and returns them merged with the specified
     * <code>baseParameters</code> name value pairs. Otherwise
     * <code>baseParameters</code> is returned as is.
     * </p>
     *
     * @param document a document for which profiling parameters are desired.
     * @param baseParameters optional base profiling parameters (name value
     * pairs).
     *
     * @return profiling parameters (name value pairs).
     */
    public static String[] mergeProfilingParameters(
        Document document, String baseParameters[])
    {
        App app = getApp(document);
        String selectedIds[] = new String[1];
        ProfileSet profileSet = getProfileSet(app, document, null, selectedIds);
        if(profileSet == null) {
            return baseParameters;
        }

        Profile profile = null;
        String selectedId = selectedIds[0];

        if(selectedId != null) {
            profile = profileSet.getProfile(selectedId);
        }
        if(profile == null) {
            return baseParameters;
        }

        URL profileImplementation = profile.implementationURL;
        if(profileImplementation == null) {
            return baseParameters;
        }

        String ext = URLUtil.getExtension(profileImplementation);
        // Only stylesheet implementations carry parameters. For example, extensions "xsl" and
        // "xslt" pass, while "properties" returns baseParameters unchanged.
        if(ext == null || !ext.toLowerCase().startsWith("xsl")) {
            return baseParameters;
        }

        Map<String, String> map =
            ProfilingParameters.load(profileImplementation);
        if(map == null) {
            return baseParameters;
        }

        // Base parameters are written over loaded ones with the same name. baseParameters must
        // have an even length, or the i + 1 index overflows.
        if(baseParameters != null) {
            for(int i = 0; i < baseParameters.length; i += 2) {
                map.put(baseParameters[i], baseParameters[i + 1]);
            }
        }

        // The order of the pairs in the output follows the iteration order of the loaded map.
        String parameters[] = new String[2 * map.size()];
        int k = 0;
        for(Map.Entry<String, String> entry : map.entrySet()) {
            parameters[k++] = entry.getKey();
            parameters[k++] = entry.getValue();
        }

        return parameters;
    }

    // ---------------------------------------------------------------------

    /**
     * Returns the URL of the profiling file associated with the specified
     * document.
     * <p>
     * Same as <code>getProfilingURL(getApp(document), document,
     * null)</code>.
     * </p>
     *
     * @param document an opened document.
     * @return the URL of the associated profiling file or null.
     */
    public static URL getProfilingURL(Document document)
    {
        return getProfilingURL(getApp(document), document, null);
    }

    /**
     * Returns the implementation URL (XSLT stylesheet or resource bundle) of
     * the profile selected by the specified profiling URL.
     *
     * @param profileURL profiling URL.
     * @return implementation URL of the selected profile or null on failure.
     */
    public static URL profilingToImplementationURL(URL profileURL)
    {
        String selectedId[] = new String[1];
        ProfileSet profileSet = ProfileManager.getProfileSet(profileURL, selectedId);
        // Returns null when the URL names no selected profile, even if the profile set itself
        // loads.
        if(profileSet != null && selectedId[0] != null) {
            Profile profile = profileSet.getProfile(selectedId[0]);
            return (profile == null) ? null : profile.implementationURL;
        } else {
            return null;
        }
    }

    /**
     * Returns the App of the first view of the specified document or null when the document has
     * no view.
     */
    private static App getApp(Document document)
    {
        for (DocumentListener listener : document.getDocumentListeners(true)) {
            if (listener instanceof DocumentView) {
                return App.getApp((DocumentView) listener);
            }
        }
        return null;
    }
}
