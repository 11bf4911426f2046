/*
 * Opens, as an application document, the source that the current selection was included from, then
 * tries to reselect the same content there. updateEnabled derives inclusionURL from the active
 * view's selection through findInclusionURL and findInclusion, enables the action when it is
 * non-null and rebuilds the tooltip when it changes. init and prepareCommand both require that
 * URL, so updateEnabled must have run first. doExec, reached through exec for the action and
 * through execute for recorded steps, opens or activates the target, records the previous
 * navigation location, maps the included nodes to their source nodes and restores the saved
 * selection, scrolling to it later on the event thread.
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
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * Base class for the logic shared by the <em>Edit inclusion</em> action UI
 * command and the <em>editInclusion</em> recorded UI command.
 */
public class EditInclusionAction extends LengthyAction 
    implements Command, RecordCommandSupport.ExecutableStep {

    /**
     * The command's argument is [readOnly].
     * Default value is false.
     */
    protected boolean readOnly;

    // ---------------------------------------------------------------------
    // EditInclusionAction
    // ---------------------------------------------------------------------

    /**
     * Creates the action.
     */
    public EditInclusionAction() {
    }

    // As an Action
    // ---------------------------------------------------------------------

    /**
     * Opens the included document; read-only when shift-clicked.
     */
    public void actionPerformed(ActionEvent ev) {
        // readOnly is a field that doExec reads later, so it has to be set before doIt runs.
        readOnly = OpenAction.wasShiftClick(ev);
        doIt();
    }

    // ---------------------------------------------------------------------

    /**
     * An URL to the inclusion to edit, when the command
     * (edit an inclusion) is currently applicable, null otherwise.
     */
    protected URL inclusionURL;

    @Override
    protected boolean init() {
        // Depends on updateEnabled having run; a null URL means the selection is not inside a
        // SimpleInclusion.
        return inclusionURL != null;
    }

    @Override
    protected void exec() {
        doExec();
    }

    /**
     * Refactored logic shared by UI commands and recorded commands.
     *
     * @return the opened document; Command.EXECUTION_FAILED if an error occurred
     */
    protected Object doExec() {
        // Without an active document view there is no selection to map, so the command fails at
        // once.
        DocumentView docView = app.checkActiveDocumentView();
        if (docView == null)
            return Command.EXECUTION_FAILED;

        // Captured before any other document is opened, so the history entry points back to where
        // the user was; it is added only after the open succeeds.
        NavigationHistory.Location navLoc = 
            NavigationHistory.locationFromMarks(docView.getMarkManager());

        SimpleInclusion inclusion = null;
        Node inclusionFirstNode = null;
        Node inclusionLastNode = null;
        SaveSelection inclusionSel = null;

        // Fills the shared nodeRange with the first and last adjacent siblings that belong to the
        // same inclusion.
        inclusion = findInclusion(docView, nodeRange);

        if (inclusion != null) {
            inclusionFirstNode = nodeRange[0];
            inclusionLastNode = nodeRange[1];
    
            // nodeRange is an instance field reused by every lookup, so it is cleared as soon as
            // its two nodes have been copied out.
            nodeRange[0] = nodeRange[1] = null;

            // The selection is saved relative to the included range; a null result drops the whole
            // restore, including the inclusion, so later steps skip it.
            inclusionSel = 
                SaveSelection.save(inclusionFirstNode, inclusionLastNode);

            if (inclusionSel == null) {
                // Forget selection restoring
                inclusionFirstNode = inclusionLastNode = null;
                inclusion = null;
            }
        }

        // The fragment is removed so the lookup matches an already opened document whatever
        // fragment the inclusion points to.
        URL doc = URLUtil.setFragment(inclusionURL, null);
        OpenedDocument opened = app.getOpenedDocument(doc);

        // An already open document is only brought to the front; it is not reopened, revalidated
        // or added to the history.
        if (opened != null) {
            // Bring document already opened to front
            app.setActiveOpenedDocument(opened);
        } else {
            OpenedDocument currentOpened = app.getActiveOpenedDocument();

            opened = app.createOpenedDocument();

            // opening is a preliminary step; returning false aborts before the chooser history is
            // touched.
            if (!opened.opening(doc, currentOpened, readOnly))
                return Command.EXECUTION_FAILED;
            
            ChooseURLSupport chooseURL = ChooseURLSupport.getInstance(app);

            // A failed open beeps and removes the URL from the chooser history unless the resource
            // exists.
            if (!opened.open(doc, currentOpened, readOnly)) {
                app.getDialogParent().getToolkit().beep();
                chooseURL.removeFromHistoryUnlessExists(doc);
                return Command.EXECUTION_FAILED;
            }

            // The document is registered and remembered only after a successful open.
            app.addOpenedDocument(opened);
            chooseURL.addToHistory(doc);

            if (opened.canCheckValidity())
                opened.checkValidity(Reason.OPEN, null);
        }

        // Reached only when a document is open or activated; the failure paths return earlier
        // without adding the location.
        NavigationHistory.add(navLoc);

        Document xdoc = opened.getDocument();

        if (inclusionSel != null) {
            Node sourceFirstNode = null;
            Node sourceLastNode = null;
            try {
                // Maps the first included node to nodes in the opened document; a null or empty
                // result, or an InclusionException, leaves sourceFirstNode null and the restore is
                // skipped.
                Node[] nodes = 
                    inclusion.getSourceNodes(xdoc, inclusionFirstNode);

                if (nodes != null && nodes.length > 0) {
                    sourceFirstNode = nodes[0];
                    sourceLastNode = nodes[nodes.length-1];
                }
            } catch (InclusionException e) {
                // Ignore. Forget selection restoring. 
            }

            // The restore happens only when the source range is similar to the included range, so
            // a selection is not applied to content that differs.
            if (sourceFirstNode != null && 
                SaveSelection.similarRange(sourceFirstNode, sourceLastNode, 
                                           inclusionFirstNode, 
                                           inclusionLastNode)) {
                // restore returns bit flags; zero means nothing was restored and no scrolling is
                // scheduled.
                int r = inclusionSel.restore(sourceFirstNode, sourceLastNode);

                if (r != 0)
                    showSelection(app.getActiveDocumentView(), r);
            }
        }

        // The Document is the result handed back to callers of execute.
        return xdoc;
    }

    /**
     * Scrolling is deferred with invokeLater so it runs after the current event. A node selection
     * (flag 4) wins: if a selected node exists, the view scrolls to it and returns, so with flags
     * 5 the caret is ignored. If flag 4 is set but no node is selected, control falls through to
     * the caret check for flag 1.
     */
    final static void showSelection(final DocumentView docView, 
                                    final int flags) {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Flag 4: a node selection was restored.
                    if ((flags & 4) != 0) {
                        NodeMark markMark = docView.getMarkManager().getSelected();
                        
                        if (markMark != null) {
                            Node markNode = markMark.getNode();
                            // The view is expanded before modelToView so the node has a rectangle;
                            // a null rectangle skips scrolling.
                            docView.ensureViewIsExpanded(markNode);

                            Rectangle r = docView.modelToView(markNode);
                            
                            if (r != null)
                                docView.makeRectangleVisible(r);
                            
                            return;
                        }
                    } 
                    
                    // Flag 1: a caret position was restored.
                    if ((flags & 1) != 0) {
                        TextLocation tl = docView.getMarkManager().getDot();
                        
                        if (tl != null) {
                            TextNode textNode = tl.getTextNode();
                            int offset = tl.getOffset();
                            // Same order as for a node: expand first, then ask for the rectangle
                            // at the caret offset.
                            docView.ensureViewIsExpanded(textNode);
                            
                            Rectangle r = docView.modelToView(textNode, offset);
                            
                            if (r != null)
                                docView.makeRectangleVisible(r);
                        }
                    }
                }
            });
    }

    /**
     * May I execute this thing?
     * Consider document location.
     */
    public void updateEnabled() {
        // The previous URL is kept so the tooltip is rebuilt only when the result changes,
        // including a change to or from null.
        URL oldURL = inclusionURL;
        DocumentView currentView = app.checkActiveDocumentView();

        if (currentView != null)
            inclusionURL = findInclusionURL(currentView);
        else
            inclusionURL = null;

        setEnabled(inclusionURL != null);

        if (!ObjectUtil.equals(oldURL, inclusionURL)) {
            URL docURL = null;
            if (currentView != null)
                docURL = currentView.getDocument().getSourceURL();
            
            updateToolTip(inclusionURL, docURL);
        }
    }

    /**
     * Returns the source URL of the first node of the inclusion range, then clears the shared
     * range; null when the selection is in no SimpleInclusion.
     */
    protected URL findInclusionURL(DocumentView docView) {
        URL inclusionURL = null;
        SimpleInclusion inclusion = findInclusion(docView, nodeRange);

        if (inclusion != null)
            inclusionURL = inclusion.getSourceURL(nodeRange[0]);

        nodeRange[0] = nodeRange[1] = null;

        return inclusionURL;
    }

    /**
     * Clears nodeRange first, so every null return leaves both slots empty except when
     * lookupInclusion itself writes the second slot.
     */
    protected final static SimpleInclusion findInclusion(DocumentView docView,
                                                         Node[] nodeRange) {
        nodeRange[0] = nodeRange[1] = null;

        MarkManager markManager = docView.getMarkManager();
        if (markManager == null)
            return null;

        Node node = null; 

        // A selected node is used as is, unless a second selected node differs from it, in which
        // case the parent element covers both.
        NodeMark markMark = markManager.getSelected();
        if (markMark != null) {
            node = markMark.getNode();

            NodeMark markMark2 = markManager.getSelected2();
            if (markMark2 != null && markMark2.getNode() != node) {
                // E.g. node is table and markMark2 is within a 
                // cell of this table.
                node = node.getParentElement();
            }
        } else {
            // For a text selection, dot and mark in different text nodes resolve to their common
            // ancestor; otherwise the dot's text node is used.
            TextLocation dot = markManager.getDot();
            if (dot != null) {
                TextLocation mark = markManager.getMark();

                if (mark != null && mark.getTextNode() != dot.getTextNode())
                    node = dot.getTextNode().findCommonAncestor(mark.getTextNode());
                else
                    node = dot.getTextNode();
            }
        }
        
        if (node == null)
            return null;

        nodeRange[0] = null;
        // lookupInclusion reports the first node of the inclusion in nodeRange[0]; it is copied
        // out and the slot cleared so only the SimpleInclusion branch leaves a range behind.
        Inclusion inclusion = node.lookupInclusion(nodeRange);
        Node firstNode = nodeRange[0];
        nodeRange[0] = null;

        if (inclusion != null && inclusion instanceof SimpleInclusion) {
            nodeRange[0] = nodeRange[1] = firstNode;
            
            // Example: siblings A B C D, with B, C and D from the same inclusion and C reported
            // first. The forward loop moves the end to D and the backward loop moves the start to
            // B, giving the range [B, D].
            Node sibling = firstNode.getNextSibling();
            while (sibling != null && sibling.getInclusion() == inclusion) {
                nodeRange[1] = sibling;
                sibling = sibling.getNextSibling();
            }
            
            sibling = firstNode.getPreviousSibling();
            while (sibling != null && sibling.getInclusion() == inclusion) {
                nodeRange[0] = sibling;
                sibling = sibling.getPreviousSibling();
            }

            return (SimpleInclusion) inclusion;
        }

        return null;
    }

    /**
     * Scratch array shared by doExec, findInclusionURL and findInclusion; callers copy its nodes
     * out and then null both slots.
     */
    private Node[] nodeRange = new Node[2];

    //
    protected boolean toolTipInitialized;
    /**
     * Set once from SHORT_DESCRIPTION and shown while no inclusion URL is found.
     */
    protected String disabledToolTip;
    /**
     * Text placed before the inclusion label in the enabled tooltip.
     */
    protected String enabledToolTipStart;
    /**
     * Text after the inclusion label, taken from the last " [" onward without the space, or empty.
     */
    protected String enabledToolTipEnd;

    /**
     * @param docURL null if there is no current document
     */
    protected final void updateToolTip(URL inclusionURL, URL docURL) {
        // Done on the first call only. Example: "Edit inclusion [X]" splits at the last " [" into
        // start "Edit inclusion" and end "[X]", the +1 dropping the space.
        if (!toolTipInitialized) {
            toolTipInitialized = true;

            disabledToolTip = (String) getValue(SHORT_DESCRIPTION);

            // With no description the tooltip is never changed.
            if (disabledToolTip != null) {
                int nameStart = disabledToolTip.lastIndexOf(" [");

                if (nameStart < 0) {
                    enabledToolTipStart = disabledToolTip;
                    enabledToolTipEnd = "";
                } else {
                    enabledToolTipStart = disabledToolTip.substring(0, nameStart);

                    enabledToolTipEnd = disabledToolTip.substring(nameStart+1);
                }
            }
        }

        if (disabledToolTip != null) {
            String toolTip;

            // Builds HTML with every part escaped: the start text, then either the current
            // document's label in parentheses or a quoted short label of the URL limited by 40,
            // then the end text.
            if (inclusionURL != null) {
                StringBuilder buf = new StringBuilder();
                buf.append("<html>");

                XMLText.escapeXML(enabledToolTipStart, buf);
                // Equal URLs mean the inclusion source is the document being edited, so a
                // current-document label replaces the URL.
                if (inclusionURL.equals(docURL)) {
                    buf.append("<br>\n(");
                    XMLText.escapeXML(currentDocumentLabel(docURL), buf);
                    buf.append(")<br>\n");
                } else {
                    buf.append("<br>\n\"");
                    String shortLabel = URLUtil.toShortLabel(inclusionURL, 40);
                    XMLText.escapeXML(shortLabel, buf);
                    buf.append("\"<br>\n");
                }
                XMLText.escapeXML(enabledToolTipEnd, buf);

                toolTip = buf.toString();
            } else {
                toolTip = disabledToolTip;
            }
            
            putValue(SHORT_DESCRIPTION, toolTip);
        }
    }

    /**
     * Uses the URL's base name, or "???" when it has none, inside the "currentDocument" message.
     */
    static final String currentDocumentLabel(URL url) {
        String tag;

        String label = URLUtil.getBaseName(url);
        if (label != null)
            tag = label;
        else
            tag = "???";

        return Msg.msg("currentDocument", tag);
    }

    // As a Command
    // ---------------------------------------------------------------------

    /**
     * Returns true.
     */
    public boolean isEditingContextSensitive() {
        return true;
    }

    /**
     * Verifies that this thing may be executed. 
     * At this point, this must be an action executed in a document view, not 
     * the type/source view.
     */
    public boolean prepareCommand(Gadget gadget, String name, int modifiers, 
                                  int flags) {
        DocumentView docView = app.checkActiveDocumentView();

        // Runs only in the active document view and only when updateEnabled found an inclusion
        // URL.
        return (gadget == docView && inclusionURL != null);
    }

    /**
     * Executes this thing.
     * Called only when prepareCommand has returned true.
     */
    public Object executeCommand(Gadget gadget, String name, int modifiers, 
                                 int flags) {
        // Routed through RecordCommandSupport, this class serving as its ExecutableStep.
        return RecordCommandSupport.execute(this, gadget, name, modifiers, 
                                            flags);
    }

    /**
     * @param name "[readOnly]" to open the included document read-only
     */
    public Object execute(DocumentView docView, String name, int modifiers, 
                          int flags) {
        // Any other name, null included, opens the document writable.
        readOnly = "[readOnly]".equals(name);

        // The wait cursor is reset in finally, so a failure or exception in doExec does not leave
        // it showing.
        app.waitCursor(true);
        try {
            return doExec();
        } finally {
            app.waitCursor(false);
        }
    }
}
