/*
 * Refreshes inclusions after documents are saved. add() collects the saved documents. run() then
 * groups their URLs by the Configuration objects that define inclusion schemes and traverses every
 * opened document of each such configuration. Each SimpleInclusion whose source URL is a saved URL
 * is marked for update, and XIncluder.update then runs over a chosen set of documents. The fields
 * saveDocURLs and docMarked are set by run() before each traversal and read or written by the
 * processInclusion callback. Errors and warnings gather across all configurations and are shown
 * once.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.InclusionTraversal;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xmledit.cmd.include.LoadDocument;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

public final class InclusionUpdater
    implements Runnable, InclusionTraversal.Handler
{
    private App app;

    // ArrayList<OpenedDocument>
    private ArrayList<OpenedDocument> savedList;

    // IdentityHashMap<Configuration, URL[]>
    private IdentityHashMap<Configuration, URL[]> configToSavedDocURLs;

    // Reused by processInclusion(Inclusion, Node, Node)
    private URL[] saveDocURLs;

    // Reused by processInclusion(Inclusion, Node, Node)
    private boolean[] docMarked;

    // Reused by run()             
    private ArrayList<LoadError> errorList;

    // Reused by run()
    private ArrayList<LoadError> warningList;

    public InclusionUpdater(App app)
    {
        this.app = app;
        savedList = new ArrayList<OpenedDocument>();

        configToSavedDocURLs = new IdentityHashMap<Configuration, URL[]>();
        saveDocURLs = null;
        docMarked = new boolean[1];

        errorList = new ArrayList<LoadError>();
        warningList = new ArrayList<LoadError>();
    }

    // public
    // ---------------------------------------------------------------------

    public int add(OpenedDocument newlySaved)
    {
        // Documents are compared by identity, so adding the same one twice keeps one entry.
        // Example: with [A, B] listed, add(A) returns 2 and add(C) returns 3.
        int n = savedList.size();

        boolean newlySavedNotFound = true;
        for (int i = 0; i < n; ++i) {
            OpenedDocument alreadySaved = savedList.get(i);
            if (alreadySaved == newlySaved) {
                newlySavedNotFound = false;
                break;
            }
        }

        if (newlySavedNotFound) {
            savedList.add(newlySaved);
            ++n;
        }

        return n;
    }

    // Runnable
    // ---------------------------------------------------------------------
    
    public void run()
    {
        int n = savedList.size();
        if (n == 0) {
            return;
        }

        // For each Configuration having inclusion schemes, record the URLs
        // of all the opened XML documents belonging to that configuration
        // and that have just been saved.

        configToSavedDocURLs.clear();
        // A document with no configuration is skipped. A configuration gets an entry only if it
        // has inclusion schemes, checked when its first document is seen. IdentityHashMap keys by
        // identity, so two equal but distinct configurations stay separate.
        for (int i = 0; i < n; ++i) {
            OpenedDocument odoc = savedList.get(i);

            Configuration config = odoc.getConfiguration();
            if (config == null) {
                continue;
            }

            URL[] urls = configToSavedDocURLs.get(config);
            if (urls == null) {
                if (inclSchemes(config) != null) {
                    urls = new URL[1];
                    urls[0] = odoc.getLocation();
                }
            } else {
                urls = ArrayUtil.append(urls, odoc.getLocation());
            }

            if (urls != null) {
                configToSavedDocURLs.put(config, urls);
            }
        }
        // The list is emptied even when no configuration qualified, so the next add starts a new
        // batch.
        savedList.clear();

        int m = configToSavedDocURLs.size();
        if (m == 0) {
            return;
        }

        ////

        OpenedDocument[] odocs = app.getOpenedDocuments();
        n = odocs.length;
        // Sized for all opened documents and reused for each configuration. j restarts at 0 each
        // time, so only the first j slots hold that configuration's documents.
        Document[] docs = new Document[n];

        errorList.clear();
        warningList.clear();

        for (Map.Entry<Configuration, URL[]> e : 
                 configToSavedDocURLs.entrySet()) {

            Configuration config = e.getKey(); // non-null
            saveDocURLs = e.getValue(); // non-null

            int j = 0;
            int m2 = 0;

            for (int i = 0; i < n; ++i) {
                OpenedDocument odoc = odocs[i];
                Document doc = odoc.getDocument();
                boolean alreadyIncluded = false;

                Configuration c = odoc.getConfiguration();
                // A document with no configuration, or this one, goes in only when it has no
                // pending save or save-as.
                if ((c == null || c == config) &&
                    !odoc.isSaveNeeded() && !odoc.isSaveAsNeeded()) {

                    docs[j++] = doc;
                    alreadyIncluded = true;
                }

                // Only documents of this configuration are traversed. A document that gets marked
                // is added even if it has unsaved changes, unless it is already in the list.
                if (c == config) {
                    docMarked[0] = false;
                    InclusionTraversal.traverse(doc, this);

                    // Example: saved URL u in configuration X; D1 (X, clean, includes u), D2 (X,
                    // modified, includes u), D3 (no configuration, clean). This gives docs [D1,
                    // D3, D2] and m2 = 2.
                    if (docMarked[0]) {
                        ++m2;
                        if (!alreadyIncluded) {
                            docs[j++] = doc;
                        }
                    }
                }
            }

            //// 

            if (m2 > 0) {
                XIncluder xincl = new XIncluder(inclSchemes(config));

                Document[] updated = docs;
                if (j != updated.length) {
                    // Trimming keeps the unused tail slots out of the array passed to XIncluder.
                    updated = ArrayUtil.trimToSize(docs, j);
                }

                // Errors and warnings are appended to the shared lists, not reset per
                // configuration.
                xincl.update(updated, null, errorList, warningList);
            }
        }

        // Called once after every configuration has been processed.
        LoadDocument.showErrors(app.getDialogParent(), null,  
                                errorList, warningList);
    }

    private static XInclusionScheme[] inclSchemes(Configuration config)
    {
        XInclusionScheme[] xinclSchemes = null;

        // Returns null both when the property is missing and when it holds an empty scheme array,
        // so callers test only for null.
        Object obj = config.get("inclusionScheme");
        if (obj != null) {
            InclusionSchemeInfo inclSchemeInfo = (InclusionSchemeInfo) obj;

            xinclSchemes = inclSchemeInfo.getXInclusionSchemes();
            if (xinclSchemes.length <= 0) {
                xinclSchemes = null;
            }
        }

        return xinclSchemes;
    }

    // InclusionTraversal.Handler
    // ---------------------------------------------------------------------

    public Object processInclusion(Inclusion inclusion,
                                   Node first, 
                                   Node last)
    {
        // Only SimpleInclusion instances are considered, and the source URL comes from the first
        // included node. Setting docMarked[0] tells run() this document needs updating.
        if (inclusion instanceof SimpleInclusion) {
            SimpleInclusion inc = (SimpleInclusion) inclusion;
            URL url = inc.getSourceURL(first);
            if (url != null && ArrayUtil.indexOf(saveDocURLs, url) >= 0) {
                inc.setMarkedForUpdate(true);
                docMarked[0] = true;
            }
        }

        return null;
    }
}
