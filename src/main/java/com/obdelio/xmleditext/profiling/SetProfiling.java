/*
 * Command that lets the user pick the profile for a document or turn profiling off. prepare
 * enables it only for documents with a source URL and a profile set class name, and remembers that
 * name. doExecute then resolves the current selection, moves to the master document when there is
 * one, shows a selector, and stores a changed choice in the profile manager and in the
 * preferences.
 */
package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;

import java.awt.Component;
import java.net.URL;

public class SetProfiling extends RecordableCommand
{
    protected String profileSetClassName;

    @Override
    public boolean prepare(DocumentView docView, 
                           String param, int x, int y)
    {
        // Reset on every prepare so that a value from an earlier document is not reused.
        this.profileSetClassName = null;

        Document doc = docView.getDocument();
        if (doc != null && doc.getSourceURL() != null) {
            this.profileSetClassName = (String) doc.getProperty(
                ProfileManager.PROFILE_SET_CLASS_NAME_PROPERTY);
            if (profileSetClassName == null)
                return false;

            return true;
        }

        return false;
    }

    @Override
    protected Object doExecute(DocumentView docView, 
                               String param, int x, int y)
    {
        App app = App.getApp(docView);
        Document doc = docView.getDocument();

        ProfileHelp.MasterDocumentInfo masterDocumentInfo = 
            new ProfileHelp.MasterDocumentInfo();

        // Ok, we know that doc is non-null and doc.getSourceURL() is
        // non-null also.
        SelectedProfile sp = ProfileHelp.getSelectedProfile(app, doc, masterDocumentInfo);

        // When the document belongs to a master document, the selection and profile set class are
        // taken from the master.
        if (masterDocumentInfo.masterDocument != null) {
            // Use the master document and its profile set instead.
            doc = masterDocumentInfo.masterDocument;
            this.profileSetClassName = masterDocumentInfo.profileSetClassName;
        }

        return doExecute(docView, doc, sp, app);
    }

    protected Object doExecute(DocumentView docView, 
                               Document doc, SelectedProfile sp, App app)
    {
        URL documentURL = doc.getSourceURL();
        // With no current selection, profiling counts as disabled for this document.
        if (sp == null)
            sp = new SelectedProfile(documentURL, null, false);
    
        String configuration = (String)
            doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

        ProfileSelector profileSelector = 
            createProfileSelector(docView.getPanel(), configuration);

        SelectedProfile spNew = 
            profileSelector.selectProfile(sp, profileSetClassName);

        // Cleared after use so the next run gets it only from prepare.
        profileSetClassName = null;

        // Nothing is stored when the selector returned null or an equal selection; both cases
        // return EXECUTION_FAILED.
        if (spNew != null && !spNew.equals(sp)) {
            URL profilingURL = spNew.profilingURL;

            // A choice without a profiling URL is replaced by the document's default profile
            // before it is stored, while the preference below records the chosen URL, which may be
            // null.
            if (profilingURL == null) {
                // spNew is a selected profile without profiling.
                spNew = ProfileHelp.getDefaultProfile(app, doc);
            }

            ProfileManager.setSelectedProfile(doc, spNew);

            Preferences preferences = Preferences.getPreferences();
            preferences.putURLEntry("selectedProfiles",  
                                    documentURL, profilingURL, 
                                    50);
            return null;
        }

        return EXECUTION_FAILED;
    }

    /**
     * Overridable hook that creates the selector dialog, parented to the view's panel and given
     * the document's configuration name.
     */
    protected ProfileSelector createProfileSelector(Component parent, 
                                                    String configName)
    {
        return new ProfileSelector(parent, configName);
    }
}
