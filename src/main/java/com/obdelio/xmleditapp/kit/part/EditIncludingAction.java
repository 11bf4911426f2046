/*
 * Switches from the active document to an opened document that includes it, then tries to carry
 * the current selection over to the included copy in that document. exec scans every opened
 * document with InclusionTraversal for a SimpleInclusion whose source URL equals the active
 * document's location. With no match the action disables itself, with one it jumps directly, and
 * with several it offers a chooser sorted by label. setActiveOpenedDocument makes the switch and
 * runs a second traversal that maps the selection onto the included nodes. The navigation history
 * gets the pre-jump location only when a target was actually chosen.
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
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.SaveSelection;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public final class EditIncludingAction extends LengthyAction
{
    public EditIncludingAction()
    {
    }

    protected boolean init()
    {
        return true;
    }

    protected void exec()
    {
        DocumentView docView = app.checkActiveDocumentView();
        if (docView == null) { return; }

        // Captured before any switch, so the history entry added at the end points back to where
        // the user was.
        NavigationHistory.Location historyLocation =
            NavigationHistory.locationFromMarks(docView.getMarkManager());

        final ArrayList openedDocumentList = new ArrayList();

        final OpenedDocument activeOpenedDoc = app.getActiveOpenedDocument();
        final URL includedDocURL = activeOpenedDoc.getLocation();

        OpenedDocument[] openedDocs = app.getOpenedDocuments();

        // Collect the opened documents which include the active document.
        for (int i = 0; i < openedDocs.length; ++i) {
            final OpenedDocument openedDoc = openedDocs[i];

            // The handler returns openedDoc itself when one of its simple inclusions points at the
            // active document's URL, so a non-null result marks openedDoc as an includer; the
            // active document can match too if it includes itself.
            OpenedDocument includedBy = (OpenedDocument)
                InclusionTraversal.traverse(
                    openedDoc.getDocument(),
                    new InclusionTraversal.Handler() {
                        public Object processInclusion(
                            Inclusion inclusion, Node startNode, Node endNode)
                        {
                            if (inclusion instanceof SimpleInclusion) {
                                URL url = ((SimpleInclusion) inclusion).getSourceURL(startNode);
                                // Both sides are full URLs, so a reference that carries a
                                // different fragment or form does not match.
                                if (url != null && url.equals(includedDocURL)) {
                                    return openedDoc;
                                }
                            }

                            return null;
                        }
                    });

            if (includedBy != null) {
                openedDocumentList.add(includedBy);
            }
        }

        boolean changed = false;
        int n = openedDocumentList.size();

        switch (n) {
        // No includer found: the action is disabled and, since changed stays false, nothing is
        // added to history.
        case 0:
            setEnabled(false);
            break;

        // A single includer needs no dialog and is jumped to directly.
        case 1:
        {
            OpenedDocument openedDoc = (OpenedDocument) openedDocumentList.get(0);
            setActiveOpenedDocument(activeOpenedDoc, openedDoc);
            changed = true;
            break;
        }

        default:
        {
            String dialogTitle = getDialogTitle();

            ItemChooserDialog dialog = new ItemChooserDialog(
                app.getHostComponent(), dialogTitle, 10, 60);
            dialog.setSingleClick(true);

            LabeledValue[] items = new LabeledValue[n];

            for (int i = 0; i < n; ++i) {
                OpenedDocument openedDoc = (OpenedDocument) openedDocumentList.get(i);

                String label;
                // The active document lands in the list only when it includes itself; it is
                // labelled with the current-document message in parentheses instead of its short
                // label.
                if (openedDoc == activeOpenedDoc) {
                    label = EditInclusionAction.currentDocumentLabel(
                        includedDocURL);
                    label = "(" + label + ")";
                } else {
                    label = openedDoc.getShortLabel();
                }

                items[i] = new LabeledValue(label, openedDoc);
            }

            // Sorted after labelling so the dialog order follows the displayed text, not the order
            // of app.getOpenedDocuments.
            Arrays.sort(items, LabeledValue.compareByLabel);

            LabeledValue selected = (LabeledValue) dialog.chooseItem(items);
            // A cancelled dialog yields null: no switch and no history entry.
            if (selected != null) {
                setActiveOpenedDocument(
                    activeOpenedDoc, (OpenedDocument) selected.value);
                changed = true;
            }

            break;
        }
        } // switch

        if (changed) {
            NavigationHistory.add(app.getHostComponent(), historyLocation);
        }
    }

    /**
     * Makes targetDoc active, then looks inside it for the inclusion of activeDoc whose included
     * nodes resemble their source nodes; the selection saved over that source range is restored
     * onto the included range and, if anything was restored, scrolled into view.
     */
    private void setActiveOpenedDocument(
        OpenedDocument activeDoc, OpenedDocument targetDoc)
    {
        // When the active document includes itself, it is already active and only the selection
        // step runs.
        if (targetDoc != activeDoc) {
            app.setActiveOpenedDocument(targetDoc);
        }

        // Taken from the activeDoc argument rather than from app, so they still describe the
        // included document after the switch above.
        final Document includedDoc = activeDoc.getDocument();
        final URL includedDocURL = activeDoc.getLocation();

        Integer restored = (Integer)
            InclusionTraversal.traverse(
                targetDoc.getDocument(),
                new InclusionTraversal.Handler() {
                    public Object processInclusion(
                        Inclusion inclusion, Node startNode, Node endNode)
                    {
                        if (inclusion instanceof SimpleInclusion) {
                            URL url = ((SimpleInclusion) inclusion).getSourceURL(startNode);
                            if (url != null && url.equals(includedDocURL)) {
                                Node firstNode = null;
                                Node lastNode = null;

                                try {
                                    // Source nodes are resolved in the included document from the
                                    // inclusion's start node; the first and last elements bound
                                    // the source range.
                                    Node[] nodes =
                                        ((SimpleInclusion) inclusion).getSourceNodes(
                                            includedDoc, startNode);

                                    if (nodes != null && nodes.length > 0) {
                                        firstNode = nodes[0];
                                        lastNode  = nodes[nodes.length-1];
                                    }

                                } catch (InclusionException ignored) {
                                }

                                // A failed or empty resolution leaves firstNode null and skips
                                // restoration; similarRange also rejects ranges whose content has
                                // diverged from the source.
                                if (firstNode != null &&
                                    SaveSelection.similarRange(
                                        firstNode, lastNode, startNode, endNode))
                                {
                                    SaveSelection selection =
                                        SaveSelection.save(firstNode, lastNode);
                                    if (selection != null) {
                                        int flags = selection.restore(
                                            startNode, endNode);
                                        // Wrapped in an Integer so the flags can travel out as the
                                        // traversal result; 0 means nothing was restored.
                                        return Integer.valueOf(flags);
                                    }
                                }
                            }
                        }

                        return null;
                    }
                });

        // Nonzero flags are handed to showSelection, whose bit 4 means a node selection and bit 1
        // a text selection.
        if (restored != null && restored.intValue() != 0) {
            EditInclusionAction.showSelection(app.getActiveDocumentView(), restored);
        }
    }

    /**
     * Enables this Action if the active document has the XInclusion schemes
     * property.
     */
    public void updateEnabled()
    {
        boolean enabled = false;

        Document doc = app.checkActiveDocument();
        if (doc != null) {
            // Only the presence of the property counts; an enabled action may still find no
            // includer in exec, which then disables it.
            enabled = doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY) != null;
        }

        setEnabled(enabled);
    }
}
