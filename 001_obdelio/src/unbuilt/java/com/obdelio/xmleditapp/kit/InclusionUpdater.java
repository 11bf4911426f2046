/*
 * Refreshes inclusions that point to saved documents. The add method queues saved documents. The
 * run method groups their locations by each configuration that has inclusion schemes. It then
 * traverses the opened documents of each such configuration and marks the simple inclusions whose
 * source is a saved document. For each configuration with at least one marked document, it runs an
 * XInclude update over a pool of documents, then shows all errors and warnings together. The
 * fields saveDocURLs and docMarked carry state from run into the processInclusion callback.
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

/**
 * For each configuration having an inclusion scheme, marks for update
 * the inclusions pointing to the added (saved) documents in the opened
 * documents having this configuration, then updates these opened
 * documents.
 */
public final class InclusionUpdater
    implements Runnable, InclusionTraversal.Handler
{
    private App app;
    private ArrayList<OpenedDocument> savedList;
    private IdentityHashMap<Configuration,URL[]> configToSavedDocURLs;
    private URL[] saveDocURLs;
    /**
     * A one-element flag that processInclusion sets. run clears it before traversing each
     * document.
     */
    private boolean[] docMarked;
    private ArrayList<LoadError> errorList;
    private ArrayList<LoadError> warningList;

    public InclusionUpdater(App app)
    {
	this.app = app;

	savedList = new ArrayList<OpenedDocument>();
	configToSavedDocURLs = new IdentityHashMap<Configuration,URL[]>();
	saveDocURLs = null;

	docMarked = new boolean[1];

	errorList = new ArrayList<LoadError>();
	warningList = new ArrayList<LoadError>();
    }

    /**
     * Adds the specified OpenedDocument object to the list of objects
     * to update.
     * 
     * <p>Ignored if the specified object was already added.</p>
     *
     * @return The number of objects currently added.
     */
    public int add(OpenedDocument savedDoc)
    {
	int n = savedList.size();

	boolean needToAdd = true;
	// Duplicates are found by identity. Adding the same object twice to an empty updater returns 1
	// both times.
	for (int i=0; i < n; ++i) {
	    if (savedList.get(i) == savedDoc) {
		needToAdd = false;
		break;
	    }
	}

	if (needToAdd) {
	    savedList.add(savedDoc);
	    ++n;
	}

	return n;
    }

    /**
     * Updates the previously added OpenedDocument objects.
     */
    public void run()
    {
	int n = savedList.size();
	if (n == 0) {
	    return;
	}

	configToSavedDocURLs.clear();
	for (int i=0; i < n; ++i) {
	    OpenedDocument savedDoc = savedList.get(i);
	    Configuration cfg = savedDoc.getConfiguration();

	    if (cfg != null) {
		// Only configurations with a non-empty scheme array get an entry. For example, saved A and
		// B sharing configuration C give {C: [urlA, urlB]}.
		URL[] savedDocURLs = configToSavedDocURLs.get(cfg);
		if (savedDocURLs == null) {
		    if (inclSchemes(cfg) != null) {
			savedDocURLs = new URL[] { 
			    savedDoc.getLocation() 
			};
		    }
		} else {
		    savedDocURLs = ArrayUtil.append(
			savedDocURLs, savedDoc.getLocation());
		}

		if (savedDocURLs != null) {
		    configToSavedDocURLs.put(cfg, savedDocURLs);
		}
	    }
	}

	// The queue is emptied before updating, so later add calls start a new batch.
	savedList.clear();

	if (configToSavedDocURLs.size() == 0) {
	    return;
	}

	OpenedDocument[] openedDocs = app.getOpenedDocuments();
	int nOpenedDocs = openedDocs.length;
	// Reused for every configuration. j counts pooled entries and k counts marked documents.
	Document[] docs = new Document[nOpenedDocs];

	errorList.clear();
	warningList.clear();

	for (Map.Entry<Configuration,URL[]> entry: 
		 configToSavedDocURLs.entrySet()) {
	    Configuration cfg = entry.getKey();
	    saveDocURLs = entry.getValue();

	    int j = 0;
	    int k = 0;
	    
	    for (int i=0; i < nOpenedDocs; ++i) {
		OpenedDocument openedDoc = openedDocs[i];
		Document doc = openedDoc.getDocument();

		boolean docAdded = false;

		// Pool the unmodified documents having no configuration
		// or this configuration.
		Configuration docCfg = openedDoc.getConfiguration();
		// The pool also holds unmodified documents with no configuration or this one, even if they
		// are not marked.
		if ((docCfg == null || docCfg == cfg) &&
		    !openedDoc.isSaveNeeded() && !openedDoc.isSaveAsNeeded()) {
		    docs[j++] = doc;
		    docAdded = true;
		}

		if (docCfg == cfg) {
		    docMarked[0] = false;
		    // The traversal calls processInclusion, which reads saveDocURLs for the current
		    // configuration.
		    InclusionTraversal.traverse(doc, this);
		    if (docMarked[0]) {
			++k;
			if (!docAdded) {
			    docs[j++] = doc;
			    docAdded = true;
			}
		    }
		}
	    }

	    // Trimming to j keeps unused slots and entries left from an earlier configuration out of
	    // the update.
	    if (k > 0) {
		XIncluder xincluder = new XIncluder(inclSchemes(cfg));

		Document[] pooledDocs = docs;
		if (j != pooledDocs.length) {
		    pooledDocs = ArrayUtil.trimToSize(docs, j);
		}

		// Errors and warnings build up across configurations and are shown once after the loop.
		xincluder.update(pooledDocs, null, errorList, warningList);
	    }
	}

	LoadDocument.showErrors(app.getHostComponent(), null, 
				errorList, warningList);
    }

    /**
     * Returns null both when no scheme info exists and when its array is empty, so callers test
     * only for null.
     */
    private static XInclusionScheme[] inclSchemes(Configuration cfg)
    {
	InclusionSchemeInfo inclInfo = 
	    (InclusionSchemeInfo)cfg.get("inclusionScheme");
	if (inclInfo != null) {
	    XInclusionScheme[] inclSchemes = inclInfo.getXInclusionSchemes();
	    if (inclSchemes.length > 0) {
		return inclSchemes;
	    }
	}

	return null;
    }

    // ......................................................................
    // InclusionTraversal.Handler interface
    // ......................................................................

    public Object processInclusion(Inclusion incl, Node injectionSite,
	Node parentIncl)
    {
	// Only simple inclusions whose source URL is among the saved locations are marked, and the
	// document is flagged as needing update.
	if (incl instanceof SimpleInclusion) {
	    SimpleInclusion simpleIncl = (SimpleInclusion)incl;
	    URL sourceURL = simpleIncl.getSourceURL(injectionSite);
	    if (sourceURL != null && 
		ArrayUtil.indexOf(saveDocURLs, sourceURL) >= 0) {
		simpleIncl.setMarkedForUpdate(true);
		docMarked[0] = true;
	    }
	}

	return null;
    }
}
