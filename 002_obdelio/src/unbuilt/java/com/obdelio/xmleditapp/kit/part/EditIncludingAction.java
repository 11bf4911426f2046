/*
 * Jumps from the active document to a document that includes it and carries the current selection
 * over to the included copy. exec scans the inclusions of every opened document for a
 * SimpleInclusion whose source URL equals the active document's location. A single match is
 * activated directly, several are offered in a sorted chooser, and none disables the action.
 * setActiveOpenedDocument then walks the including document again and maps the included document's
 * selection onto the first matching inclusion whose node range looks alike.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.InclusionTraversal;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xmledit.edit.SaveSelection;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class EditIncludingAction extends LengthyAction
{
    public EditIncludingAction()
    {}

    @Override
    protected boolean init()
    {
        // No preparation is needed; all the work, including any dialog, happens in exec.
        return true;
    }

    @Override
    protected void exec()
    {
        ArrayList<OpenedDocument> openingDocList = new ArrayList<OpenedDocument>();

        OpenedDocument doc = app.getActiveOpenedDocument();
        // The active document is the included one; a null location matches no source URL, so the
        // list stays empty.
        final URL includedDocURL = doc.getLocation();

        OpenedDocument[] allOpenedDoc = app.getOpenedDocuments();
        for (int i = 0; i < allOpenedDoc.length; ++i)
        {
            final OpenedDocument anOpenedDoc = allOpenedDoc[i];

            // A non-null handler result ends the traversal, so each document is added at most
            // once, however many times it includes the active one.
            OpenedDocument openingDoc = (OpenedDocument)
                InclusionTraversal.traverse(anOpenedDoc.getDocument(),
                    new InclusionTraversal.Handler()
                    {
                        @Override
                        public Object processInclusion(Inclusion inclusion,
                            Node node0, Node node1)
                        {
                            if (inclusion instanceof SimpleInclusion)
                            {
                                URL sourceURL = ((SimpleInclusion)
                                    inclusion).getSourceURL(node0);
                                if (sourceURL != null &&
                                    sourceURL.equals(includedDocURL))
                                {
                                    // Found it.
                                    return anOpenedDoc;
                                }
                            }

                            return null; // Keep traversing.
                        }
                    });

            if (openingDoc != null)
                openingDocList.add(openingDoc);
        }

        int n = openingDocList.size();

        switch (n)
        {
        // No including document is open, so the action is disabled until updateEnabled runs again.
        case 0:
            setEnabled(false);
            break;
        case 1:
            setActiveOpenedDocument(doc, (OpenedDocument) openingDocList.get(0));
            break;
        default:
            {
                String name = getDialogTitle();
                ItemChooserDialog chooser = new ItemChooserDialog(
                    app.getDialogParent(), name, 10, 60);
                chooser.setSingleClick(true);

                LabeledValue[] item = new LabeledValue[n];
                for (int i = 0; i < n; ++i)
                {
                    OpenedDocument openingDoc = openingDocList.get(i);

                    String label;

                    // The active document can include itself; it is labelled from its URL and
                    // wrapped in parentheses to set it apart.
                    if (openingDoc == doc)
                    {
                        label = EditInclusionAction.currentDocumentLabel(
                            includedDocURL);
                        label = '(' + label + ')';
                    }
                    else
                        label = openingDoc.getShortLabel();
                    item[i] = new LabeledValue(label, openingDoc);
                }

                // Sorts the choices by label before they are shown.
                Arrays.sort(item, LabeledValue.compareByLabel);

                LabeledValue chosen = (LabeledValue) chooser.chooseItem(item);
                // A cancelled chooser returns null and leaves the active document unchanged.
                if (chosen != null)
                    setActiveOpenedDocument(doc, (OpenedDocument) chosen.value);
            }
            break;
        }
    }

    private void setActiveOpenedDocument(OpenedDocument prevDoc,
        OpenedDocument doc)
    {
        if (doc != prevDoc)
            app.setActiveOpenedDocument(doc);

        // prevDoc is the included document; its nodes hold the selection to carry over.
        final Document includedDoc = prevDoc.getDocument();
        final URL includedDocURL = prevDoc.getLocation();

        Integer f = (Integer) InclusionTraversal.traverse(doc.getDocument(),
            new InclusionTraversal.Handler()
            {
                @Override
                public Object processInclusion(Inclusion inclusion,
                    Node node0, Node node1)
                {
                    if (inclusion instanceof SimpleInclusion)
                    {
                        URL sourceURL = ((SimpleInclusion)
                            inclusion).getSourceURL(node0);
                        if (sourceURL != null &&
                            sourceURL.equals(includedDocURL))
                        {
                            Node sourceNode0 = null;
                            Node sourceNode1 = null;

                            // Source nodes that cannot be resolved count as no match, so the
                            // traversal moves on to the next inclusion.
                            try
                            {
                                Node[] node = ((SimpleInclusion)
                                    inclusion).getSourceNodes(
                                        includedDoc, node0);
                                // The first and last source nodes span the included range, which
                                // is then compared with node0..node1 in the including document.
                                if (node != null && node.length > 0)
                                {
                                    sourceNode0 = node[0];
                                    sourceNode1 = node[node.length-1];
                                }
                            }
                            catch (InclusionException e)
                            {
                                // Unable to get source nodes.
                            }

                            // Only an included copy shaped like its source takes the selection;
                            // otherwise the next inclusion is tried.
                            if (sourceNode0 != null &&
                                SaveSelection.similarRange(sourceNode0,
                                    sourceNode1, node0, node1))
                            {
                                SaveSelection selection =
                                    SaveSelection.save(sourceNode0, sourceNode1);

                                if (selection != null)
                                {
                                    // The selection saved in the included document is replayed
                                    // onto the included copy, and the returned flags end the
                                    // traversal.
                                    int flags = selection.restore(node0, node1);
                                    return new Integer(flags);
                                }
                            }
                        }
                    }

                    return null; // Keep traversing.
                }
            });

        // Zero flags, or no matching inclusion at all, means nothing was selected, so the view is
        // left as it is.
        int flags = (f == null ? 0 : f.intValue());
        if (flags != 0)
        {
            EditInclusionAction.showSelection(app.getActiveDocumentView(),
                f);
        }
    }

    @Override
    public void updateEnabled()
    {
        // With no active document the action stays disabled; otherwise it depends on the
        // inclusion-schemes property.
        boolean enable = false;

        Document doc = app.getActiveDocument();
        if (doc != null)
        {
            enable = (doc.getProperty(
                Constants.XINCLUSION_SCHEMES_PROPERTY) != null);
        }

        setEnabled(enable);
    }
}
