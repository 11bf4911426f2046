/*
 * Marks a document's XInclusions for update, asks an XIncluder to refresh them, and reports the
 * result in the status bar. doExecute resets markCount and calls beginMarkInclusions. It then
 * walks the document's inclusions with this object as the InclusionTraversal handler and calls
 * endMarkInclusions. processInclusion asks markInclusion about each XInclusion and counts the ones
 * it marks. Subclasses can override the protected hooks to limit which inclusions are marked, or
 * to supply preloaded documents that are passed to the includer after the edited document.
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

import java.net.URL;
import java.util.ArrayList;

public class UpdateInclusions
    extends RecordableCommand
    implements InclusionTraversal.Handler
{
    /**
     * Number of inclusions marked during the current doExecute; it is reset to zero before each
     * traversal and only processInclusion increments it.
     */
    protected int markCount;

    @Override
    public boolean prepare(DocumentView view, String argument,
        int flags, int modifiers)
    {
        Document doc = view.getDocument();
        // doExecute needs both a source URL and the inclusion schemes property, so the command is
        // unavailable without them.
        if (doc == null || doc.getSourceURL() == null)
            return false;
        
        XInclusionScheme[] xinclSchemes = (XInclusionScheme[])
            doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

        return xinclSchemes != null;
    }

    @Override
    protected Object doExecute(DocumentView view, String argument,
        int flags, int modifiers)
    {
        Document doc = view.getDocument();
        URL docURL = doc.getSourceURL();

        markCount = 0;

        beginMarkInclusions(doc);
        InclusionTraversal.traverse(doc, this);
        endMarkInclusions();

        // If nothing was marked, the includer has nothing to refresh, so no XIncluder is built and
        // no error dialog can appear.
        if (markCount == 0)
        {
            ShowStatus.showStatus(Msg.msg("UP.foundNoInclusions",
                    URLUtil.toShortLabel(docURL, 40)));
            return null;
        }

        XInclusionScheme[] xinclSchemes = (XInclusionScheme[])
            doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
        XIncluder xincluder = new XIncluder(xinclSchemes);

        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        ArrayList<LoadError> warnings = new ArrayList<LoadError>();

        Document[] inputs = { doc };

        Document[] preloaded = getPreloadedDocuments(doc);
        // The preloaded documents are inserted at index 1, after the edited document; with two
        // preloaded documents p1 and p2, inputs becomes {doc, p1, p2}.
        if (preloaded != null && preloaded.length > 0)
            inputs = ArrayUtil.insert(inputs, 1, preloaded);

        boolean result = xincluder.update(inputs, null, errors, warnings);
        // Errors and warnings are shown whether or not the update succeeded; the status message
        // then reflects the boolean result.
        LoadDocument.showErrors(view.getPanel(), null, errors, warnings);

        if (result)
            ShowStatus.showStatus(Msg.msg("UP.inclusionsUpdated",
                    URLUtil.toShortLabel(docURL, 40)));
        else
            ShowStatus.showStatus(Msg.msg("UP.inclusionsNotUpdated",
                    URLUtil.toShortLabel(docURL, 40)));

        return null;
    }

    //--

    protected void beginMarkInclusions(Document doc)
    {
        // Do nothing.
    }

    /**
     * Overrides return false to leave an inclusion unmarked; first and last are the bounds passed
     * in by the traversal.
     */
    protected boolean markInclusion(XInclusion xincl, Node first, Node last)
    {
        // By default, always mark inclusions.
        return true;
    }

    protected void endMarkInclusions()
    {
        // Do nothing.
    }

    protected Document[] getPreloadedDocuments(Document doc)
    {
        return null;
    }

    //--

    @Override
    public Object processInclusion(Inclusion incl, Node first, Node last)
    {
        // Inclusions that are not XInclusions are neither marked nor counted.
        if (incl instanceof XInclusion)
        {
            XInclusion xincl = (XInclusion) incl;

            if (markInclusion(xincl, first, last))
            {
                xincl.setMarkedForUpdate(true);
                ++markCount;
            }
        }

        return null;
    }
}
