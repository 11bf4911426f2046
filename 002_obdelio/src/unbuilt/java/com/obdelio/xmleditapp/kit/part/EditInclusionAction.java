/*
 * Opens, or brings forward, the document that the current selection in the active view was
 * included from, then tries to reselect the same content inside it. updateEnabled inspects the
 * selection, finds the enclosing simple inclusion and stores its source URL, which both enables
 * the action and drives the tooltip; init and exec later consume that stored URL. exec records the
 * run of sibling nodes produced by the inclusion, saves the selection over them, opens the target
 * document, maps the includer back to its source nodes and restores the selection there.
 * showSelection then scrolls the restored selection into view on the event dispatch thread.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.SaveSelection;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
  Edit inclusion (document to be edited is included by the current document).
*/
public class EditInclusionAction extends LengthyAction
{
    /**
     * Set from the triggering event on each invocation and passed to both opening steps in exec.
     */
    protected boolean readOnly;
    /**
     * Source URL of the inclusion around the current selection, or null; recomputed by
     * updateEnabled and read by init and exec, so exec acts on the value from the last update.
     */
    protected URL inclusionURL;
    /**
     * Guards the one-time split of the original short description into the three strings below;
     * they stay null when that description is null, and the tooltip is then never changed.
     */
    protected boolean toolTipInitialized;
    protected String disabledToolTip;
    protected String enabledToolTipStart;
    protected String enabledToolTipEnd;

    // Temporary.
    private Node[] nodeRange = new Node[2];

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        // If shift was pressed.
        readOnly = OpenAction.wasShiftClick(ev);
        doIt();
    }

    @Override
    protected boolean init()
    {
        // Nothing to open unless the last updateEnabled found an inclusion URL.
        return (inclusionURL != null);
    }

    @Override
    protected void exec()
    {
        // inclusion and saved stay null unless a selection inside an inclusion could be saved;
        // restoration is attempted only when saved is non-null.
        SimpleInclusion inclusion = null;
        SaveSelection saved = null;
        Node includer = null, includerEnd = null;

        // Remember an [Inclusion,includer node] pair so that later, we may
        // display the equivalent content containing the includer node in
        // the editing document...

        OpenedDocument openedDocument = app.getActiveOpenedDocument();

        if (openedDocument != null) {
            DocumentView docView = app.getActiveDocumentView();
            // findInclusion fills the shared nodeRange with the first and last sibling produced by
            // the inclusion; they are copied out and the array cleared at once.
            inclusion = findInclusion(docView, nodeRange);

            if (inclusion != null) {
                includer = nodeRange[0];
                includerEnd = nodeRange[1];
                nodeRange[0] = nodeRange[1] = null;

                saved = SaveSelection.save(includer, includerEnd);
                // Without a saved selection there is nothing to restore, so the inclusion and
                // range are dropped and only the open step runs.
                if (saved == null) {
                    inclusion = null;
                    includerEnd = includer = null;
                }
            }
        }

        // ---

        // The document which includes the document to be edited.
        OpenedDocument linking = openedDocument;
        // Strips the fragment so the lookup among opened documents and the open both use the whole
        // document.
        URL url = URLUtil.setFragment(inclusionURL, null);

        // If the document to be edited is already opened,
        // simply make it the active one.

        openedDocument = app.getOpenedDocument(url);
        if (openedDocument != null) {
            app.setActiveOpenedDocument(openedDocument);

        } else {
            openedDocument = app.createOpenedDocument();
            // A false result from this first step ends the action without a beep or history
            // change, unlike a failed open below.
            if (!openedDocument.opening(url, linking, readOnly)) {
                return;
            }

            ChooseURLSupport chooseURL =
                ChooseURLSupport.getInstance(app);

            if (openedDocument.open(url, linking, readOnly)) {
                app.addOpenedDocument(openedDocument);
                chooseURL.addToHistory(url);

                if (openedDocument.canCheckValidity()) {
                    openedDocument.checkValidity(Reason.OPEN, null);
                }
            } else {
                // A failed open is signalled only by a beep; no document is added and no selection
                // is restored.
                app.getDialogParent().getToolkit().beep();

                chooseURL.removeFromHistoryUnlessExists(url);
                return;
            }
        }

        // ---

        Document document = openedDocument.getDocument();

        if (saved != null) {
            // Try to find a set of Nodes in document corresponding to the
            // Nodes designated by [inclusion,includer].

            Node firstIncluded = null, lastIncluded = null;

            try {
                // Maps the includer node of the linking document to the nodes it came from in the
                // opened document; an InclusionException, a null or an empty result leaves
                // firstIncluded null and skips restoration.
                Node[] included = inclusion.getSourceNodes(document, includer);

                if (included != null && included.length > 0) {
                    firstIncluded = included[0];
                    lastIncluded = included[included.length - 1];
                }
            } catch (InclusionException ex) {
                // Ignored.
            }

            // The saved selection is applied only when the found source nodes form a range similar
            // to the includer range.
            if (firstIncluded != null &&
                    SaveSelection.similarRange(firstIncluded, lastIncluded,
                                               includer, includerEnd)) {
                int restored = saved.restore(firstIncluded, lastIncluded);

                // restored is a bit set; zero means nothing was restored, so there is nothing to
                // scroll to.
                if (restored != 0) {
                    showSelection(app.getActiveDocumentView(), restored);
                }
            }
        }
    }

    /**
     * Scrolls the restored selection into view, preferring a selected node over the caret
     * location, after the current event has been handled. For example restored = 5 has both bits:
     * the node branch wins and returns, and the text branch is used only if no node is selected.
     */
    static final void showSelection(final DocumentView docView, final int restored)
    {
        // Done later, on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    // Bit 4: a node selection was restored.
                    if ((restored & 4) != 0) {
                        NodeMark selected = docView.getMarkManager().getSelected();

                        if (selected != null) {
                            Node node = selected.getNode();
                            // The node is expanded before its bounds are asked for; a null bounds
                            // rectangle skips the scroll.
                            docView.ensureViewIsExpanded(node);

                            Rectangle b = docView.modelToView(node);
                            if (b != null) {
                                docView.makeRectangleVisible(b);
                            }

                            // Returning here keeps the text fallback from overriding the node
                            // scroll.
                            return;
                        }
                    }

                    // Fallback: simply scroll to text location (if any).

                    // Bit 1: a text location was restored.
                    if ((restored & 1) != 0) {
                        TextLocation dot = docView.getMarkManager().getDot();

                        if (dot != null) {
                            TextNode textNode = dot.getTextNode();
                            int offset = dot.getOffset();

                            docView.ensureViewIsExpanded(textNode);

                            Rectangle b = docView.modelToView(textNode, offset);
                            if (b != null) {
                                docView.makeRectangleVisible(b);
                            }
                        }
                    }
                }
            });
    }

    @Override
    public void updateEnabled()
    {
        // Previous URL, kept to detect a change; the tooltip is rebuilt only when the URL changes,
        // so repeated updates with the same selection leave it alone.
        URL url = inclusionURL;
        DocumentView docView = app.getActiveDocumentView();

        if (docView != null) {
            inclusionURL = findInclusionURL(docView);
        } else {
            inclusionURL = null;
        }

        setEnabled(inclusionURL != null);

        if (!ObjectUtil.equals(url, inclusionURL)) {
            url = null;

            if (docView != null) {
                Document document = docView.getDocument();
                // The active document's own URL lets updateToolTip label an inclusion of the
                // current document differently.
                url = document.getSourceURL();
            }

            updateToolTip(inclusionURL, url);
        }
    }

    /**
     * Asks the inclusion for the source URL of the first node of the run, or returns null when no
     * simple inclusion is found, then clears the shared nodeRange.
     */
    protected URL findInclusionURL(DocumentView docView)
    {
        URL url = null;
        SimpleInclusion inclusion = findInclusion(docView, nodeRange);

        if (inclusion != null) {
            url = inclusion.getSourceURL(nodeRange[0]);
        }

        nodeRange[0] = nodeRange[1] = null;

        return url;
    }

    /**
     * Picks the node the selection stands for and returns the simple inclusion that produced it,
     * with range set to the first and last of the contiguous siblings produced by that same
     * inclusion. Range is cleared on entry and left null on the early null returns. Two node marks
     * on different nodes give the parent element of the first; a caret with a mark in another text
     * node gives their common ancestor.
     */
    protected static final SimpleInclusion findInclusion(DocumentView docView,
                                                         Node[] range)
    {
        range[0] = range[1] = null;

        MarkManager mm = docView.getMarkManager();
        if (mm == null) {
            return null;
        }

        Node node = null;
        NodeMark selected = mm.getSelected();

        if (selected != null) {
            node = selected.getNode();

            NodeMark selected2 = mm.getSelected2();
            if (selected2 != null && selected2.getNode() != node) {
                node = node.getParentElement();
            }
        } else {
            TextLocation dot = mm.getDot();
            if (dot != null) {
                TextLocation mark = mm.getMark();
                if (mark != null && mark.getTextNode() != dot.getTextNode()) {
                    node =
                        dot.getTextNode().findCommonAncestor(mark.getTextNode());
                } else {
                    node = dot.getTextNode();
                }
            }
        }

        if (node == null) {
            return null;
        }

        // ---

        range[0] = null;
        // lookupInclusion reports through range[0] the node the inclusion is found on; it is read
        // into node and the slot cleared before the range is built.
        Inclusion inclusion = node.lookupInclusion(range);
        node = range[0];
        range[0] = null;

        // Other Inclusion kinds give null, so the action stays disabled for them.
        if (inclusion != null && inclusion instanceof SimpleInclusion) {
            range[1] = range[0] = node;

            // Walks forward, then backward, over adjacent siblings carrying the identical
            // inclusion object, widening range; the walk stops at the first sibling that differs,
            // so a gap splits the run.
            Node p = node.getNextSibling();
            while (p != null) {
                if (p.getInclusion() == inclusion) {
                    range[1] = p;
                    p = p.getNextSibling();
                } else {
                    break;
                }
            }

            p = node.getPreviousSibling();
            while (p != null) {
                if (p.getInclusion() == inclusion) {
                    range[0] = p;
                    p = p.getPreviousSibling();
                } else {
                    break;
                }
            }

            return (SimpleInclusion) inclusion;
        }

        return null;
    }

    /**
     * The first call splits the original short description at its last " [": "Edit Inclusion
     * [Ctrl+E]" gives start "Edit Inclusion" and end "[Ctrl+E]", and with no " [" the end is
     * empty. With a URL the tooltip becomes start, then the short label of the URL in quotes or,
     * for the document's own URL, the current-document label in parentheses, then end; without a
     * URL the original text is put back.
     */
    protected final void updateToolTip(URL inclusionURL, URL documentURL)
    {
        String tooltip;

        if (!toolTipInitialized) {
            toolTipInitialized = true;

            disabledToolTip = (String) getValue(Action.SHORT_DESCRIPTION);

            if (disabledToolTip != null) {
                int i = disabledToolTip.lastIndexOf(" [");

                if (i < 0) {
                    enabledToolTipStart = disabledToolTip;
                    enabledToolTipEnd = "";
                } else {
                    enabledToolTipStart = disabledToolTip.substring(0, i);
                    // i + 1 skips only the space, so the end keeps its leading "[".
                    enabledToolTipEnd = disabledToolTip.substring(i + 1);
                }
            }
        }

        if (disabledToolTip != null) {
            if (inclusionURL != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(enabledToolTipStart);

                if (inclusionURL.equals(documentURL)) {
                    sb.append(" (");
                    sb.append(currentDocumentLabel(documentURL));
                    sb.append(") ");
                } else {
                    sb.append(" \"");
                    sb.append(URLUtil.toShortLabel(inclusionURL, 40));
                    sb.append("\" ");
                }

                sb.append(enabledToolTipEnd);
                tooltip = sb.toString();
            } else {
                tooltip = disabledToolTip;
            }

            putValue(Action.SHORT_DESCRIPTION, tooltip);
        }
    }

    /**
     * Falls back to "???" when no base name is found, then formats the "currentDocument" message
     * with the name.
     */
    static final String currentDocumentLabel(URL documentURL)
    {
        String name = URLUtil.getBaseName(documentURL);
        if (name == null) {
            name = "???";
        }

        return Msg.msg("currentDocument", name);
    }

    /**
     * Returns true because the enabled state and tooltip follow the selection read by
     * findInclusion.
     */
    public boolean isEditingContextSensitive()
    {
        return true;
    }
}
