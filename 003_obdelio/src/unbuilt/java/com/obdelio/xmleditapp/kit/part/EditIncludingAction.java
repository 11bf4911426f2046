/*
 * Switches from the active document to an opened document that includes it through a simple
 * inclusion, and carries the selection over to the included copy. exec scans every opened document
 * with InclusionTraversal, collecting those containing a SimpleInclusion whose source URL equals
 * the active document's location. With no match it disables itself, with one it switches directly,
 * and with several it asks through a chooser dialog. setActiveOpenedDocument then finds the
 * matching inclusion in the target and restores on it the selection saved from the included
 * document. A successful switch records the starting location in the navigation history.
 * updateEnabled enables the action only when the active document carries the inclusion-schemes
 * property.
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

/**
 * Implements the Edit Including action.
 */
public final class EditIncludingAction
    extends LengthyAction
{
    @Override
    protected boolean init() {
        // Nothing to prepare; every check happens in exec.
        return true;
    }
    
    @Override
    protected void exec() {
        final DocumentView view = app.checkActiveDocumentView();
        if (view == null) {
            return;
        }

        // Captured before any switch, so it records where the user came from.
        NavigationHistory.Location backLoc =
            NavigationHistory.locationFromMarks(view.getMarkManager());

        // -----------------------------------------------------------
        // Determine which included documents match document shown
        // in an active view.
        // -----------------------------------------------------------

        ArrayList matchingOpenedDocumentList = new ArrayList();
        final OpenedDocument activeOpenedDocument = app.getActiveOpenedDocument();
        final URL includedDocURL = activeOpenedDocument.getLocation();

        OpenedDocument[] openedDocuments   = app.getOpenedDocuments();

        for (int i = 0; i < openedDocuments.length; ++i) {
            final OpenedDocument openedDoc = openedDocuments[i];
            
            // The handler yields openedDoc for a SimpleInclusion whose source URL equals the
            // active document's location, and null otherwise; the loop treats a non-null result as
            // a match.
            OpenedDocument doc =
                (OpenedDocument) InclusionTraversal.traverse(openedDoc.getDocument(),
                    new InclusionTraversal.Handler() {
                        @Override
                        public Object processInclusion(Inclusion inclusion, 
                                                       Node start, Node end) {
                            if (inclusion instanceof SimpleInclusion) {
                                URL url = 
                                    ((SimpleInclusion) inclusion).getSourceURL(start);
                                if (url != null && url.equals(includedDocURL)) {
                                    return openedDoc;
                                }
                            }
                            return null;
                        }
                    });

            if (doc != null) {
                matchingOpenedDocumentList.add(doc);
            }
        }

        // -----------------------------------------------------------

        boolean success = false;
        int n = matchingOpenedDocumentList.size();

        switch (n) {
        case 0:
            // No opened document includes this one, so the action turns itself off.
            setEnabled(false);
            break;

        case 1:
            OpenedDocument targetDoc = 
                (OpenedDocument) matchingOpenedDocumentList.get(0);
            // A single includer needs no dialog.
            setActiveOpenedDocument(activeOpenedDocument, targetDoc);
            success = true;
            break;

        default:
            String dialogTitle = getDialogTitle();

            ItemChooserDialog dialog =
                new ItemChooserDialog(app.getDialogParent(), dialogTitle,
                                      10, 60);
            // Set so that a single click chooses an item.
            dialog.setSingleClick(true);
            
            LabeledValue values[] = new LabeledValue[n];

            for (int i = 0; i < n; ++i) {
                OpenedDocument doc = 
                    (OpenedDocument) matchingOpenedDocumentList.get(i);

                String label;
                // The active document can itself match when it includes its own location; it is
                // shown with the current-document label in parentheses.
                if (doc == activeOpenedDocument) {
                    label = "(" + 
                        EditInclusionAction.currentDocumentLabel(includedDocURL) + ")";
                } else {
                    label = doc.getShortLabel();
                }

                values[i] = new LabeledValue(label, doc);
            }
            // Sorted by label so the choices appear in alphabetical order rather than in
            // opened-document order.
            Arrays.sort(values, LabeledValue.compareByLabel);

            LabeledValue value = (LabeledValue) dialog.chooseItem(values);
            // Null means the dialog was cancelled; nothing switches, and no history entry is
            // added.
            if (value != null) {
                targetDoc = (OpenedDocument) value.value;
                setActiveOpenedDocument(activeOpenedDocument, targetDoc);
                success = true;
            }
            break;
        }

        // The back location is recorded only after an actual switch.
        if (success) {
            NavigationHistory.add(backLoc);
        }
    }
    
    private void setActiveOpenedDocument(OpenedDocument currentDoc, 
                                         OpenedDocument targetDoc)
    {
        // Switching is skipped when the target is the active document, but the selection is still
        // transferred.
        if (targetDoc != currentDoc) {
            app.setActiveOpenedDocument(targetDoc);
        }

        // Taken from the document the user started in; it is the source whose selection is copied
        // into the target.
        final Document includedDoc = currentDoc.getDocument();
        final URL includedDocURL = currentDoc.getLocation();

        Integer selection = 
            (Integer)
            InclusionTraversal.traverse(targetDoc.getDocument(),
                new InclusionTraversal.Handler() {
                    @Override
                    public Object processInclusion(Inclusion inclusion, 
                                                   Node start, Node end) {
                        // Only SimpleInclusions are handled here.

                        if (inclusion instanceof SimpleInclusion) {
                            URL url = 
                                ((SimpleInclusion) inclusion).getSourceURL(start);
                            if (url != null && url.equals(includedDocURL)) {
                                Node first = null;
                                Node last = null; 

                                try {
                                    // Gets the nodes of includedDoc that this inclusion shows; an
                                    // InclusionException leaves first null, so the inclusion is
                                    // passed over.
                                    Node[] sourceNodes = 
                                        ((SimpleInclusion) inclusion).
                                        getSourceNodes(includedDoc, start);
                                    if (sourceNodes != null && sourceNodes.length > 0) {
                                        first = sourceNodes[0];
                                        last  = sourceNodes[sourceNodes.length - 1];
                                    }
                                } catch (InclusionException e) {
                                }

                                // The selection is transferred only when the inclusion's
                                // start..end range looks like the source range.
                                if (first != null &&
                                    SaveSelection.similarRange(first, last, start, end)) {
                                    SaveSelection ss =
                                        SaveSelection.save(first, last);
                                    if (ss != null) {
                                        // The saved selection is replayed onto the included copy
                                        // in the target document; the returned int is handed to
                                        // showSelection.
                                        int selection = ss.restore(start, end);
                                        return new Integer(selection);
                                    }
                                }
                            }
                        }

                        return null;
                    }
                });

        // A result of 0 leaves the view as it is.
        if (selection != null && selection.intValue() != 0) {
            EditInclusionAction.showSelection(app.getActiveDocumentView(), 
                                              selection);
        }
    }

    @Override
    public void updateEnabled() {
        boolean b = false;
        Document doc = app.checkActiveDocument();
        if (doc != null) {
            // Enabled only when the active document has the inclusion-schemes property, set to any
            // non-null value.
            b = (doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY) != null);
        }

        setEnabled(b);
    }
}
