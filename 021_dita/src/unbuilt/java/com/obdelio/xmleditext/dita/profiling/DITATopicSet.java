/*
 * Resolves which DITAVAL filters a DITA map's topic set and lets the user change it through
 * DITAProfileSelector. getProfilingURL and editOptions both look up the map among the documents
 * opened in the owner's application. editOptions then shows the dialog, records the choice on the
 * opened map, saves it for the map URL and reapplies set profiling for that map.
 */
package com.obdelio.xmleditext.dita.profiling;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.profiling.ProfileManager;
import com.obdelio.xmleditapp.profiling.SelectedProfile;
import com.obdelio.xmleditext.dita.FilterInfo;
import com.obdelio.xmleditext.dita.TopicSet;
import com.obdelio.xmleditext.profiling.SetProfiling;

import java.awt.Component;
import java.net.URL;

/**
 * A subclass of {@link com.obdelio.xmleditext.dita.TopicSet} which
 * uses {@link DITAProfileSelector} to set profiling attribute values.
 *
 */
public final class DITATopicSet extends TopicSet {
    public DITATopicSet(Document map, URL styleSheetURL, Component owner)
        throws Exception {
        super(map, styleSheetURL, owner);
    }

    protected URL getProfilingURL(URL mapURL, Component owner) {
        Document mapDocument = getMap(mapURL, owner);
        if (mapDocument != null) {
            // A ditaval associated to the opened map is preferred
            // to any other.

            return FilterInfo.getProfilingURL(mapDocument);
        } else {
            // As last resort, use the URL where a ditaval associated to the
            // map was previously saved.

            return FilterInfo.getProfilingURL(mapURL);
        }
    }

    /**
     * Returns null when there is no owner, no application for it, or the map is not currently
     * opened.
     */
    private static final Document getMap(URL mapURL, Component owner) {
        Document document = null;

        if (owner != null) {
            App app = App.getApp(owner);

            if (app != null) {
                OpenedDocument openedDocument = app.getOpenedDocument(mapURL);

                if (openedDocument != null) {
                    document = openedDocument.getDocument();
                }
            }
        }

        return document;
    }

    public boolean editOptions(Component owner) {
        URL profilingURL = this.getProfilingURL(this.mapURL, owner);
        URL lastCheck = this.lastUsedProfilingURL;
        // The dialog starts from the URL this set last used when there is one, otherwise from the
        // one found for the map.
        if (lastCheck == null) {
            lastCheck = profilingURL;
        }
        SelectedProfile selected = new SelectedProfile(this.mapURL, lastCheck);
        DITAProfileSelector diag = new DITAProfileSelector(owner, "DITA");

        SelectedProfile current = diag.selectProfile(
            selected, DITAProfileSet.class.getName()
        );

        // A null result means the dialog was dismissed, so nothing is recorded or applied.
        if (current == null) {
            return false;
        }
        URL newProfilingURL = current.profilingURL;
        // A choice without a ditaval clears the selected profile on the opened map, while the null
        // URL is still saved and applied below.
        if (newProfilingURL == null) {
            current = null;
        }

        Document mapDocument = getMap(this.mapURL, owner);
        if (mapDocument != null) {
            ProfileManager.setSelectedProfile(mapDocument, current);
        }

        FilterInfo.saveProfilingURL(this.mapURL, newProfilingURL);

        // Change current set profiling.
        SetProfiling.autoSetProfiling(
            App.getApp(owner), this.mapURL, newProfilingURL
        );

        // Reports true only when the chosen URL differs from lastUsedProfilingURL, which this
        // method reads but does not update.
        return !ObjectUtil.equals(newProfilingURL, lastUsedProfilingURL);
    }
}
