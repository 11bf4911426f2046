/*
 * Opens the document referenced by the SimpleInclusion under the current selection and carries
 * that selection over into it. updateEnabled recomputes inclusionURL from the active view and
 * rebuilds the tool tip when that URL changes, and init refuses to run without it. doExec finds
 * the inclusion range again, saves the selection, opens or activates the included document, then
 * restores the selection onto the matching source nodes. findInclusion widens a selection to a
 * common parent or ancestor, looks up the enclosing inclusion and stretches the range over
 * adjacent siblings of that inclusion. EditInclusionCmd calls doExec with its own readOnly value.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.SaveSelection;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.AppFileChooser;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SetMasterDocumentEvent;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * See {@link EditInclusionCmd}.
 */
public class EditInclusionAction extends LengthyAction
{
    /**
     * Set before each run, from a shift-click or from the command argument, and passed to both
     * opening and open.
     */
    protected boolean readOnly;

    /**
     * Source URL of the inclusion at the selection as of the last updateEnabled; null keeps the
     * action disabled and makes init return false.
     */
    protected URL inclusionURL;

    /**
     * Lazily split from SHORT_DESCRIPTION on the first updateToolTip call and reused on every
     * later call.
     */
    protected boolean toolTipInitialized;
    protected String disabledToolTip;
    protected String enabledToolTipStart;
    protected String enabledToolTipEnd;

    public EditInclusionAction()
    {
    }

    // ActionListener
    //-------------------------------------------------------------------------

    public void actionPerformed(ActionEvent e)
    {
        readOnly = wasShiftClick(e);

        doIt();
    }

    protected boolean init()
    {
        return inclusionURL != null;
    }

    protected void exec()
    {
        doExec();
    }

    // Also called by EditInclusionCmd.
    protected Object doExec()
    {
        // Returns the opened Document on success, or EXECUTION_FAILED when there is no active view
        // or the document cannot be opened.
        DocumentView docView = app.checkActiveDocumentView();
        if (docView == null) { return Command.EXECUTION_FAILED; }

        // Source URL of the document being left; the opened-document hooks receive it as the
        // master at the end.
        URL masterDocURL = docView.getDocument().getSourceURL();

        NavigationHistory.Location historyLocation =
            NavigationHistory.locationFromMarks(docView.getMarkManager());

        SimpleInclusion inclusion = null;
        Node firstNode = null;
        Node lastNode  = null;
        SaveSelection inclusionSelection = null;

        // nodeRange is a scratch array, cleared right after its two nodes are copied out so it
        // keeps no reference to them.
        inclusion = findInclusion(docView, nodeRange);
        if (inclusion != null) {
            firstNode = nodeRange[0];
            lastNode  = nodeRange[1];
            nodeRange[0] = nodeRange[1] = null;

            inclusionSelection = SaveSelection.save(firstNode, lastNode);
            // If the selection cannot be saved, the range is discarded too and the restore step
            // below is skipped entirely.
            if (inclusionSelection == null) {
                inclusion = null;
                firstNode = null;
                lastNode  = null;
            }
        }

        // The fragment is dropped, so doc.xml#a and doc.xml#b both map to the opened document for
        // doc.xml.
        URL docURL = URLUtil.setFragment(inclusionURL, null);

        OpenedDocument inclusionDoc = app.getOpenedDocument(docURL);
        // An already opened document is only activated: no reload, no recent-file update and no
        // validity check.
        if (inclusionDoc != null) {
            app.setActiveOpenedDocument(inclusionDoc);
        } else {
            inclusionDoc = app.createOpenedDocument();
            // A refused opening returns quietly, while a failed open beeps and calls
            // removeLastOpenedFileUnlessExists for that URL before returning.
            if (! inclusionDoc.opening(docURL, readOnly)) {
                return Command.EXECUTION_FAILED;
            }

            if (! inclusionDoc.open(docURL, readOnly)) {
                app.getHostComponent().getToolkit().beep();
                AppFileChooser.removeLastOpenedFileUnlessExists(app, docURL);
                return Command.EXECUTION_FAILED;
            }

            app.addOpenedDocument(inclusionDoc);
            AppFileChooser.addLastOpenedURL(app, docURL);

            if (inclusionDoc.canCheckValidity()) {
                inclusionDoc.checkValidity(Reason.OPEN, null);
            }
        }

        // Added only after the target document is open and active, so failed opens leave the
        // history unchanged.
        NavigationHistory.add(app.getHostComponent(), historyLocation);

        Document openedDoc = inclusionDoc.getDocument();

        if (inclusionSelection != null) {
            Node firstSourceNode = null;
            Node lastSourceNode  = null;

            try {
                // Resolved in the newly opened document from firstNode, the start of the inclusion
                // range in the master.
                Node[] nodes = inclusion.getSourceNodes(openedDoc, firstNode);
                if (nodes != null && nodes.length > 0) {
                    firstSourceNode = nodes[0];
                    lastSourceNode  = nodes[nodes.length-1];
                }

            } catch (InclusionException ignored) {
            }

            // similarRange keeps the saved selection from being restored into source content that
            // no longer matches the included copy.
            if (firstSourceNode != null &&
                SaveSelection.similarRange(
                    firstSourceNode, lastSourceNode, firstNode, lastNode))
            {
                int flags = inclusionSelection.restore(
                    firstSourceNode, lastSourceNode);

                // Flags of 0 mean nothing was restored, so there is nothing to scroll to.
                if (flags != 0) {
                    showSelection(app.getActiveDocumentView(), flags);
                }
            }
        }

        SetMasterDocumentEvent.notifyOpenedDocumentHooks2(
            inclusionDoc, masterDocURL);

        return openedDoc;
    }

    /**
     * Scrolls to the restored selection later, via invokeLater on the event thread. Bit 4 (node
     * selection) is checked first; bit 1 (text selection) scrolls to the caret's text node and
     * offset.
     */
    static final void showSelection(final DocumentView docView, final int restored)
    {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Node selection restored.
                    if ((restored & 4) != 0) {
                        NodeMark mark = docView.getMarkManager().getSelected();
                        if (mark != null) {
                            Node node = mark.getNode();

                            docView.ensureViewIsExpanded(node);

                            Rectangle r = docView.modelToView(node);
                            if (r != null) {
                                docView.makeRectangleVisible(r);
                            }

                            // A shown node selection ends the run: with flags 5 only the node is
                            // scrolled to, unless no node is selected, in which case the text
                            // branch still runs.
                            return;
                        }
                    }

                    // Text selection restored.
                    if ((restored & 1) != 0) {
                        TextLocation location =
                            docView.getMarkManager().getDot();
                        if (location != null) {
                            TextNode textNode = location.getTextNode();
                            int offset = location.getOffset();

                            docView.ensureViewIsExpanded(textNode);

                            Rectangle r = docView.modelToView(textNode, offset);
                            if (r != null) {
                                docView.makeRectangleVisible(r);
                            }
                        }
                    }
                }
            });
    }

    public void updateEnabled()
    {
        // Kept so the tool tip is rebuilt only when the URL changes, including changes to or from
        // null.
        URL oldURL = inclusionURL;

        DocumentView docView = app.checkActiveDocumentView();
        if (docView != null) {
            inclusionURL = findInclusionURL(docView);
        } else {
            inclusionURL = null;
        }

        setEnabled(inclusionURL != null);

        if (!ObjectUtil.equals(oldURL, inclusionURL)) {
            URL masterDocURL = null;

            if (docView != null) {
                masterDocURL = docView.getDocument().getSourceURL();
            }

            updateToolTip(inclusionURL, masterDocURL);
        }
    }

    /**
     * Returns the source URL for the start node of the inclusion range, or null when the selection
     * lies in no simple inclusion; the scratch array is cleared either way.
     */
    protected URL findInclusionURL(DocumentView docView)
    {
        URL inclusionURL = null;

        SimpleInclusion inclusion = findInclusion(docView, nodeRange);
        if (inclusion != null) {
            inclusionURL = inclusion.getSourceURL(nodeRange[0]);
        }

        nodeRange[0] = nodeRange[1] = null;
        return inclusionURL;
    }

    /**
     * Scratch array shared by doExec and findInclusionURL; both clear it after use.
     */
    private Node[] nodeRange = new Node[2];

    /**
     * Fills nodeRange with the first and last sibling nodes belonging to the inclusion found from
     * the current selection and returns that inclusion, or returns null with both slots cleared.
     */
    protected final static SimpleInclusion findInclusion(
        DocumentView docView, Node[] nodeRange)
    {
        nodeRange[0] = nodeRange[1] = null;

        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) { return null; }

        Node node = null;

        NodeMark mark = markManager.getSelected();

        if (mark != null) {
            node = mark.getNode();

            NodeMark mark2 = markManager.getSelected2();
            // Two different selected nodes: the search starts from the first one's parent element.
            if (mark2 != null && mark2.getNode() != node) {
                node = node.getParentElement();
            }

        } else {
            TextLocation location = markManager.getDot();
            if (location == null) {
                return null;
            }

            TextLocation location2 = markManager.getMark();

            // A text selection spanning two text nodes starts the search from their common
            // ancestor; otherwise the caret's text node is used.
            if (location2 != null &&
                location2.getTextNode() != location.getTextNode())
            {
                node = location.getTextNode().findCommonAncestor(
                    location2.getTextNode());
            } else {
                node = location.getTextNode();
            }
        }

        if (node == null) { return null; }

        nodeRange[0] = null;

        // lookupInclusion leaves a node in nodeRange[0], and that node, not the one found above,
        // becomes the start of the range.
        Inclusion inclusion = node.lookupInclusion(nodeRange);
        node = nodeRange[0];
        nodeRange[0] = null;

        if (inclusion == null || !(inclusion instanceof SimpleInclusion)) {
            return null;
        }

        nodeRange[0] = nodeRange[1] = node;

        // Example: siblings A B C D with B and C from the inclusion and lookup giving C; the
        // forward loop stops at D leaving end C, and the backward loop moves the start to B,
        // giving B..C.
        Node next = node.getNextSibling();
        while (next != null && next.getInclusion() == inclusion) {
            nodeRange[1] = next;
            next = next.getNextSibling();
        }

        Node previous = node.getPreviousSibling();
        while (previous != null && previous.getInclusion() == inclusion) {
            nodeRange[0] = previous;
            previous = previous.getPreviousSibling();
        }

        return (SimpleInclusion) inclusion;
    }

    /**
     * SHORT_DESCRIPTION is read once as the disabled tip and split at its last " [": "Edit
     * inclusion [F3]" becomes start "Edit inclusion" and end "[F3]", since beg+1 skips the space;
     * without a bracket the end is empty.
     */
    protected final void updateToolTip(URL includedDocURL, URL masterDocURL)
    {
        if (! toolTipInitialized) {
            toolTipInitialized = true;

            disabledToolTip = (String) getValue(SHORT_DESCRIPTION);

            if (disabledToolTip != null) {
                int beg = disabledToolTip.lastIndexOf(" [");
                if (beg < 0) {
                    enabledToolTipStart = disabledToolTip;
                    enabledToolTipEnd = "";
                } else {
                    enabledToolTipStart = disabledToolTip.substring(0, beg);
                    enabledToolTipEnd = disabledToolTip.substring(beg+1);
                }
            }
        }

        // An action with no description keeps its tool tip untouched.
        if (disabledToolTip != null) {
            String toolTip;

            if (includedDocURL != null) {
                // The enabled tip is HTML: the start text, a line naming the included document,
                // then the end text, each part escaped so URL or label characters cannot break the
                // markup.
                StringBuilder buffer = new StringBuilder("<html>");

                XMLText.escapeXML(enabledToolTipStart, buffer);

                // An inclusion of the master document itself is shown as the current-document
                // label in parentheses instead of a quoted URL.
                if (includedDocURL.equals(masterDocURL)) {
                    buffer.append("<br>\n(");

                    XMLText.escapeXML(currentDocumentLabel(masterDocURL), buffer);

                    buffer.append(")<br>\n");
                } else {
                    buffer.append("<br>\n\"");

                    XMLText.escapeXML(URLUtil.toShortLabel(includedDocURL, 40), buffer);

                    buffer.append("\"<br>\n");
                }

                XMLText.escapeXML(enabledToolTipEnd, buffer);

                toolTip = buffer.toString();
            } else {
                toolTip = disabledToolTip;
            }

            putValue(SHORT_DESCRIPTION, toolTip);
        }
    }

    final static String currentDocumentLabel(URL masterDocURL)
    {
        // A URL with no base name still yields a label, using "???" in its place.
        String label = URLUtil.getBaseName(masterDocURL);
        if (label == null) {
            label = "???";
        }

        return Msg.msg("currentDocument", label);
    }

    // AppAction
    //-------------------------------------------------------------------------

    public boolean isEditingContextSensitive()
    {
        return true;
    }
}
