/*
 * Inclusion update command that leaves an inclusion untouched when the file it references is open
 * with unsaved changes. markInclusion returns false only for a SimpleInclusion whose source URL
 * belongs to an opened document needing save or save-as. getPreloadedDocuments offers the other
 * opened, unmodified documents that are either unconfigured or share the target's configuration
 * object, so they can be used instead of being loaded again.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xmledit.cmd.include.UpdateInclusions;
import com.obdelio.xmleditapp.config.Configuration;

import java.net.URL;

/**
 * An UpdateInclusions command which does not update an inclusion
 * if the file it references has unsaved modifications.
 */

public class UpdateInclusionsCmd extends UpdateInclusions
{
    public UpdateInclusionsCmd(App app)
    {
        this.app = app;
    }

    protected boolean markInclusion(XInclusion inclusion,
                                    Node incl, Node xinc)
    {
        // Other inclusion kinds are always updated; only simple inclusions are checked against
        // opened documents.
        if (!(inclusion instanceof SimpleInclusion))
            return true;

        SimpleInclusion incl2 = (SimpleInclusion) inclusion;
        java.net.URL sourceURL = incl2.getSourceURL(incl);

        if (sourceURL == null)
            return true;

        // A referenced file that is not open has no pending edits, so it is updated.
        OpenedDocument savedDocument = app.getOpenedDocument(sourceURL);
        if (savedDocument == null)
            return true;

        if (savedDocument.isSaveNeeded() || savedDocument.isSaveAsNeeded())
            return false;
        else
            return true;
    }

    protected Document[] getPreloadedDocuments(Document document)
    {
        // Other opened documents without unsaved modifications which are
        // not configured or share the configuration of document.

        int docsCount = app.getOpenedDocumentCount();
        // With zero or one opened document there is nothing besides the document itself to offer.
        if (docsCount <= 1)
            return null;

        OpenedDocument savedDocument = null;
        OpenedDocument[] documents = app.getOpenedDocuments();
        // The OpenedDocument is found by identity of the wrapped document. A document that is not
        // open yields null.
        for (int i = 0; i < docsCount; ++i)
        {
            if (documents[i].getDocument() == document)
            {
                savedDocument = documents[i];
                break;
            }
        }

        if (savedDocument == null)
            return null;

        Configuration configuration1 = savedDocument.getConfiguration();

        // Sized docsCount-1 because the document itself is always excluded. Example: four open
        // documents, one modified, one unconfigured and one with another configuration give j = 1,
        // and the array is trimmed to one.
        Document[] result = new Document[docsCount-1]; // Max possible.
        int j = 0;

        for (int i = 0; i < docsCount; ++i)
        {
            OpenedDocument otherSavedDocument = documents[i];
            Document otherDocument = otherSavedDocument.getDocument();

            if (otherDocument == document ||
                otherSavedDocument.isSaveNeeded() ||
                otherSavedDocument.isSaveAsNeeded())
            {
                // Not this document and not a document with unsaved modifications.
                continue;
            }

            Configuration configuration2 = otherSavedDocument.getConfiguration();
            // Configurations are compared by reference, not by content.
            if (configuration2 == null || configuration2 == configuration1)
            {
                // !configured or same configuration.
                result[j++] = otherDocument;
            }
        }

        // Null rather than an empty array when no document qualifies.
        if (j == 0)
            return null;
        else if (j != result.length)
        {
            Document[] trimmedResult =
                (Document[]) ArrayUtil.trimToSize(result, j);
            result = trimmedResult;
        }

        return result;
    }

    // ----------------------------------------------------------------------
    // Data members
    // ----------------------------------------------------------------------

    private App app;
}
