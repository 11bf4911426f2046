/*
 * Re-runs the XInclusions of a document that has a source URL and inclusion schemes. doExecute
 * first marks inclusions: it resets markCount, calls beginMarkInclusions, walks the document with
 * this object as the traversal handler so processInclusion runs per inclusion, then calls
 * endMarkInclusions. When something was marked, an XIncluder built from the document's schemes
 * updates the main document together with any preloaded documents; errors appear in a dialog and
 * the outcome in the status bar. Subclasses narrow the update through these hooks.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.InclusionTraversal;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Container;
import java.net.URL;
import java.util.ArrayList;

/**
 * Updates the XInclusions of a document. Serves as a base class for commands
 * which update only some of these inclusions.
 */
public class UpdateInclusions extends RecordableCommand
			      implements InclusionTraversal.Handler
{
    /**
     * Count of XInclusions marked in the current run, reset by doExecute and incremented by
     * processInclusion.
     */
    protected int markCount;

    public boolean prepare(
	DocumentView view, String args, int x, int y) 
    {
	Document document = view.getDocument();
	if (document != null && document.getSourceURL() != null) {
	    Object obj =
		document.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
	    XInclusionScheme[] schemes = (XInclusionScheme[]) obj;
	    return schemes != null;
	}
	return false;
    }

    protected Object doExecute(
	DocumentView view, String args, int x, int y)
    {
	Container panel = view.getPanel();
	Document document = view.getDocument();
	URL url = document.getSourceURL();

	markCount = 0;
	// Mark the inclusions to be updated.
	beginMarkInclusions(document);
	InclusionTraversal.traverse(document, this);
	endMarkInclusions();

	// With nothing marked no includer is built; only a status message is shown.
	if (markCount == 0) {
	    ShowStatus.showStatus(
		panel, Msg.msg("UP.foundNoInclusions",
			       URLUtil.toShortLabel(url, 40)));
	    return null;
	}

	Object obj =
	    document.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
	XInclusionScheme[] schemes = (XInclusionScheme[]) obj;

	XIncluder includer = new XIncluder(schemes);

	ArrayList<LoadError> errors = new ArrayList<LoadError>();
	ArrayList<LoadError> warnings = new ArrayList<LoadError>();
	Document[] documents = { document };

	// This method allows subclasses to pass a list of already loaded
	// docs.
	Document[] docs = getPreloadedDocuments(document);
	// Preloaded documents go in at index 1, so the main document stays first.
	if (docs != null && docs.length > 0)
	    documents = ArrayUtil.insert(documents, 1, docs);

	boolean updated = includer.update(
	    documents,
	    null, // logger
	    errors, warnings);

	LoadDocument.showErrors(panel, null, errors, warnings);

	if (updated) {
	    ShowStatus.showStatus(panel, Msg.msg(
		"UP.inclusionsUpdated", URLUtil.toShortLabel(url, 40)));
	} else {
	    ShowStatus.showStatus(panel, Msg.msg(
		"UP.inclusionsNotUpdated", URLUtil.toShortLabel(url, 40)));
	}

	return null;
    }

    // Hooks allowing subclasses to take part in marking the inclusions to be
    // updated.
    protected void beginMarkInclusions(Document doc) {}

    protected boolean markInclusion(
	XInclusion incl, Node startNode, Node endNode)
    {
	// By default, every inclusion is updated.
	return true;
    }

    protected void endMarkInclusions() {}

    protected Document[] getPreloadedDocuments(Document doc) {
	return null;
    }

    /**
     * Only XInclusion instances are offered to markInclusion; other inclusion kinds are neither
     * marked nor counted.
     */
    public Object processInclusion(
	Inclusion incl, Node startNode, Node endNode)
    {
	if (incl instanceof XInclusion) {
	    XInclusion xinclusion = (XInclusion) incl;
	    if (markInclusion(xinclusion, startNode, endNode)) {
		xinclusion.setMarkedForUpdate(true);
		++markCount;
	    }
	}
	return null;
    }
}
