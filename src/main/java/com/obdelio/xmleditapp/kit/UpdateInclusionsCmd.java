/*
 * Adapts the inclusion update command to the set of documents opened in the application. prepare
 * records the App, markInclusion and getPreloadedDocuments use it during execution, and doExecute
 * drops it afterwards. A simple inclusion is not marked when its source document is open with
 * unsaved changes. Open documents without unsaved changes are offered as preloaded documents if
 * they have no configuration or the same configuration as the edited document.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xmledit.cmd.include.UpdateInclusions;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;

import java.net.URL;

public class UpdateInclusionsCmd extends UpdateInclusions
{
    /**
     * Valid only from a successful prepare until doExecute returns; markInclusion and
     * getPreloadedDocuments both rely on it.
     */
    private App app;

    public UpdateInclusionsCmd()
    {
    }

    public boolean prepare(DocumentView docView, String args,
                           int x, int y)
    {
        // Fails when the parent's prepare fails or when the view belongs to no application.
        return (super.prepare(docView, args, x, y) &&
                (app = App.getApp(docView)) != null);
    }

    protected Object doExecute(DocumentView docView, String args,
                               int x, int y)
    {
        Object result = super.doExecute(docView, args, x, y);
        app = null;

        return result;
    }

    protected boolean markInclusion(XInclusion inclusion, Node startNode,
                                    Node endNode)
    {
        // Only a SimpleInclusion can give a source URL here; other inclusion kinds, and those
        // without a source URL, return true.
        if (!(inclusion instanceof SimpleInclusion)) {
            return true;
        }

        URL docURL = ((SimpleInclusion)inclusion).getSourceURL(startNode);
        if (docURL == null) {
            return true;
        }

        // Do not update inclusions of documents having unsaved changes.
        OpenedDocument openedDoc = app.getOpenedDocument(docURL);
        if (openedDoc != null) {
            if (openedDoc.isSaveNeeded() || openedDoc.isSaveAsNeeded()) {
                return false;
            }
        }

        return true;
    }

    protected Document[] getPreloadedDocuments(Document doc)
    {
        // When only the edited document is open, there is nothing to preload.
        int n = app.getOpenedDocumentCount();
        if (n <= 1) {
            return null;
        }

        OpenedDocument openedDoc = null;

        // Find our openedDoc.

        OpenedDocument[] allOpenedDocuments = app.getOpenedDocuments();

        for (int i = 0; i < n; ++i) {
            if (allOpenedDocuments[i].getDocument() == doc) {
                openedDoc = allOpenedDocuments[i];
                break;
            }
        }

        // A document that is not opened in this application gets no preloaded documents.
        if (openedDoc == null) {
            return null;
        }

        Configuration configuration = openedDoc.getConfiguration();

        // There are at most n-1 other documents. The array is trimmed below when some are skipped,
        // and null is returned instead of an empty array.
        Document[] docArray = new Document[n-1];
        int count = 0;

        for (int i = 0; i < n; ++i) {
            OpenedDocument otherOpenedDoc = allOpenedDocuments[i];
            Document otherDoc = otherOpenedDoc.getDocument();

            if (otherDoc != doc) {
                if ((!otherOpenedDoc.isSaveNeeded() && !otherOpenedDoc.isSaveAsNeeded())) {
                    Configuration conf = otherOpenedDoc.getConfiguration();
                    // Only documents having no configuration or the same
                    // configuration as ours.
                    if ((conf == null) || (conf == configuration)) { 
                        docArray[count++] = otherDoc;
                    }
                }
            }
        }

        if (count == 0) {
            return null;
        }

        if (count != docArray.length) {
            docArray = ArrayUtil.trimToSize(docArray, count);
        }

        return docArray;
    }
}
