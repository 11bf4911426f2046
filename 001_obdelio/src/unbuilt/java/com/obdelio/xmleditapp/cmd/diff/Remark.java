/*
 * Implements one recordable command that inserts, edits, deletes and navigates remark processing
 * instructions, chosen by the action string. prepare checks the action against the current
 * selection or caret and, for "edit", stores in instance fields where a new remark would go.
 * doExecute for "edit" then reads and clears that state, so it depends on the prepare that came
 * just before it. Deletion and navigation find remarks with XPath expressions that are parsed on
 * first use, cached in fields and evaluated with one shared context. A remark that is found or
 * edited is selected in the view, and a navigated one is also scrolled toward the top.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.guiutil.EditText;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.OutermostExprContext;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;
import java.text.DateFormat;
import java.util.Date;

/**
 * Command responsible for editing, deleting and navigating amongst the remarks
 * that constitute <em>annotations</em>.
 *
 * <p style="text-align: center"><code>execute(view, action)</code></p>
 * <div style="text-align: center"><table border="1"
 * style="border-collapse: collapse; border: 1px solid black;">
 * <tr><th>Parameter name</th><th>Parameter type</th><th>Parameter value</th><th>Description</th></tr>
 * <tr style="border: 1px solid black;">
 * <td><pre>action</pre></td>
 * <td><pre>String</pre></td>
 * <td><pre>"edit"</pre></td>
 * <td>If selection or dot is located in a remark process instruction, this 
 * remark is edited. Otherwise a new remark is inserted at the current 
 * position.<p>
 * Note that this command is also used to insert remarks.</td></tr>
 * <tr style="border: 1px solid black;">
 * <td></td>
 * <td></td>
 * <td><pre>"delete"</pre></td>
 * <td>If selection or dot is located in a remark process instruction, this 
 * remark is deleted.</td></tr>
 * <tr style="border: 1px solid black;">
 * <td></td>
 * <td></td>
 * <td><pre>"deleteAll"</pre></td>
 * <td>Deletes all editable remarks. Remarks located in read-only portions of 
 * the document are not deleted.</td></tr>
 * <tr style="border: 1px solid black;">
 * <td></td>
 * <td></td>
 * <td><pre>"previous"</pre></td>
 * <td>Selects and displays (at the top if possible) the remark preceding 
 * the selected or dot remark.<p>
 * Note that such a remark may not be located in an editable portion of the 
 * document.</td></tr>
 * <tr style="border: 1px solid black;">
 * <td></td>
 * <td></td>
 * <td><pre>"next"</pre></td>
 * <td>Selects and displays (at the top if possible) the remark following 
 * the selected or dot remark.<p>
 * Note that such a remark may not be located in an editable portion of the 
 * document.</td></tr>
 * <tr style="border: 1px solid black;">
 * <td></td>
 * <td></td>
 * <td><pre>"first"</pre></td>
 * <td>Selects and displays (at the top if possible) the first remark of the 
 * document.</td></tr>
 * <tr style="border: 1px solid black;">
 * <td></td>
 * <td></td>
 * <td><pre>"last"</pre></td>
 * <td>Selects and displays (at the top if possible) the last remark of the 
 * document.</td></tr>
 * </table></div>
 */
public final class Remark extends RecordableCommand
{
    /**
     * Target of remark processing instruction.
     */
    public static final String REMARK_TARGET = "xxe-remark";
    
    /**
     * Insertion state that prepare computes for the "edit" action and editRemark reads once. It
     * holds the element that receives the remark and either a text node plus an offset at which to
     * split it, or a node to insert before. A null insertBefore with no text node comes from a
     * caret at the end of a node that has no next sibling.
     */
    private Element remarkParent;
    private TextNode insertTextNode;
    private int insertOffset; 
    private Node insertBefore;

    /**
     * One context is shared by every evaluation of the cached expressions below. Each expression
     * is built from REMARK_TARGET the first time its action runs and is reused afterwards.
     */
    private OutermostExprContext exprContext = new OutermostExprContext();
    private NodeSetExpr allRemarksExpr;
    private NodeSetExpr previousRemarksExpr;
    private NodeSetExpr nextRemarksExpr;
    private NodeSetExpr firstRemarkExpr;
    private NodeSetExpr lastRemarkExpr;

    /**
     * @param view document view. 
     */
    @Override
    public boolean prepare(DocumentView view, String action, int startIndex, int stopIndex)
    {
        // The state is cleared first, so a failed or non-edit prepare leaves no insertion point
        // from an earlier call.
        remarkParent = null;
        insertTextNode = null;
        insertOffset = 0; 
        insertBefore = null;
        
        // Without a document every action is refused.
        Document doc = view.getDocument();
        if (doc == null) {
            return false;
        }
        
        // A missing action is treated as "edit", which is also the branch doExecute falls into for
        // any action it does not name.
        if (action == null) {
            action = "edit";
        }
        
        if ("edit".equals(action)) {
            // A selected remark is edited in place. Its parent is kept so that editRemark can
            // replace the remark there, and so that the editability check below applies to it.
            ProcessingInstruction pi = getSelectedRemark(view);

            if (pi != null) {
                remarkParent = pi.getParentElement();
            } else {
                MarkManager markManager = view.getMarkManager();
                if (markManager == null) {
                    return false;
                }
                
                // With a node selection the remark goes before the selected node. A second
                // selected node that differs from the first means a multi-node selection, which is
                // rejected.
                NodeMark nodeSelection = markManager.getSelected();
                if (nodeSelection != null) {
                    insertBefore = nodeSelection.getNode();
                    
                    nodeSelection = markManager.getSelected2();
                    if (nodeSelection != null && nodeSelection.getNode() != insertBefore) {
                        return false;
                    }
                    
                    remarkParent = insertBefore.getParentElement();
                } else {
                    // Without a node selection the caret decides. A non-empty text selection,
                    // where mark and dot differ in node or offset, is rejected.
                    TextLocation dot = markManager.getDot();
                    if (dot == null) {
                        return false;
                    }
            
                    TextLocation mark = markManager.getMark();
                    if (mark != null &&
                        (mark.getTextNode() != dot.getTextNode() || 
                         mark.getOffset() != dot.getOffset())) {    
                        return false;
                    }

                    insertTextNode = dot.getTextNode();
                    insertOffset = dot.getOffset();
        
                    // This chooses between splitting the text node and inserting beside it. For a
                    // 10-character node, offset 0 inserts before the node and offset 10 inserts
                    // before its next sibling. Offset 4 splits the node there only when it is an
                    // editable node of type TEXT; otherwise the remark goes before the whole node.
                    if (insertOffset == 0) {
                        insertBefore = insertTextNode;
                        insertTextNode = null;
                    } else if (insertOffset == insertTextNode.getTextLength()) {
                        insertBefore = insertTextNode.getNextSibling();
                        insertTextNode = null;
                        insertOffset = 0;
                    } else if (insertTextNode.getType() != Node.Type.TEXT ||
                               !insertTextNode.isEditable()) {
                        insertBefore = insertTextNode;
                        insertTextNode = null;
                        insertOffset = 0;
                    }

                    if (insertTextNode != null) {
                        remarkParent = insertTextNode.getParentElement();
                    } else {
                        // insertBefore is null only when the caret sat at the end of a node with
                        // no next sibling, so the parent comes from the caret's own text node.
                        if (insertBefore == null) {
                            remarkParent = dot.getTextNode().getParentElement();
                        } else {
                            remarkParent = insertBefore.getParentElement();
                        }
                    }
                }
            }

            // Both branches must end with an editable parent, because the remark is added to it or
            // replaced inside it.
            if (remarkParent == null || !remarkParent.isEditable()) {
                return false;
            }
        } else if ("delete".equals(action)) {
            ProcessingInstruction pi = getSelectedRemark(view);
            if (pi == null) {
                return false;
            }

            // Deleting removes the remark from its parent, so that parent must exist and be
            // editable.
            Element parent = pi.getParentElement();
            if (parent == null ||
                !parent.isEditable()) {
                return false;
            }
        } else if ("deleteAll".equals(action)) {
            // The command is refused unless the root element is editable. Remarks under read-only
            // parents are still skipped one by one during deletion.
            if (!doc.getRootElement().isEditable()) {
                return false;
            }
        } else if ("previous".equals(action) ||
                   "next".equals(action) ||
                   "first".equals(action) ||
                   "last".equals(action)) {
            // No more checks.
        } else {
            // Unknown actions make prepare fail.
            return false;
        }

        return true;
    }
    
    /**
     * @param view document view.
     */
    @Override
    protected Object doExecute(DocumentView view, String action, int flags, int param2)
    {
        ProcessingInstruction remark = null;
        // Navigation results are scrolled into view. An edited remark is only selected, because
        // the edit branch sets this flag to false.
        boolean scrollToRemark = true;
        
        if ("delete".equals(action)) {
            deleteRemark(view);
        } else if ("deleteAll".equals(action)) {
            // A failure while parsing or evaluating an expression is printed and leaves remark
            // null, so nothing is selected.
            try {
                deleteAllRemarks(view);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if ("previous".equals(action)) {
            try {
                remark = findRemark(view, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if ("next".equals(action)) {
            try {
                remark = findRemark(view, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if ("first".equals(action)) {
            try {
                remark = findRemark2(view, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if ("last".equals(action)) {
            try {
                remark = findRemark2(view, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Any action not matched above inserts a remark or replaces the selected one; after a
            // successful prepare that action can only be "edit".
            remark = editRemark(view);
            scrollToRemark = false;
        }
        
        if (remark != null) {
            view.selectNode(remark);

            if (scrollToRemark) {
                // The view is expanded around the remark before its rectangle is requested. A null
                // rectangle skips the scroll.
                view.ensureViewIsExpanded(remark);
            
                Rectangle r = view.modelToView(remark);
                if (r != null) {
                    view.makeRectangleTopVisible(r);
                }
            }
        }

        return null;
    }

    /**
     * Returns the new remark for doExecute to select, or null when the dialog yields no change.
     */
    private ProcessingInstruction editRemark(DocumentView view)
    {
        // The insertion state is copied into locals and cleared at once, so it serves this
        // execution only.
        Element parent = this.remarkParent;
        TextNode insertTextNode = this.insertTextNode;
        int insertOffset = this.insertOffset; 
        Node insertBefore = this.insertBefore;

        this.remarkParent = null;
        this.insertTextNode = null;
        this.insertOffset = 0; 
        this.insertBefore = null;

        // --------
        
        ProcessingInstruction oldRemark = getSelectedRemark(view);
        // A null result means the dialog produced no change: nothing is modified and no undo step
        // is described.
        ProcessingInstruction newRemark = editRemark(oldRemark, view);
        if (newRemark == null) {
            return null;
        }
        // Each new remark gets the read-only property before it is placed in the document.
        newRemark.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);

        // An existing remark is swapped for the new node inside the parent that prepare recorded.
        // Otherwise the element editor inserts it at the caret's split point or before the
        // recorded node.
        if (oldRemark != null) {
            parent.replaceChild(oldRemark, newRemark);
        } else {
            ElementEditor editor = view.getElementEditor();
            editor.editElement(parent);
            
            if (insertTextNode != null) {
                editor.insert(insertTextNode, insertOffset, newRemark);
            } else {
                editor.insert(insertBefore, newRemark);
            }
        }

        view.describeUndo(Msg.msg("editRemark"));
        return newRemark;
    }

    private static ProcessingInstruction getSelectedRemark(DocumentView view)
    {
        // Returns the selected node only when it is a processing instruction whose target is
        // REMARK_TARGET. prepare and each remark action call this again, so the selection at the
        // moment of each call decides.
        Node node = view.getSelectedNode(true);

        if (node != null &&
            node.getType() == Node.Type.PROCESSING_INSTRUCTION &&
            REMARK_TARGET.equals(((ProcessingInstruction) node).getTarget())) {
            return (ProcessingInstruction) node;
        } else {
            return null;
        }
    }

    private static ProcessingInstruction editRemark(ProcessingInstruction oldRemark,
                                                    DocumentView view)
    {
        ProcessingInstruction newRemark;
        
        RemarkInfo info = null;
        if (oldRemark != null) {
            // An existing remark's text is parsed back into editor, date and text. When there is
            // no old remark, or parsing returns null, a fresh entry with the current editor, the
            // current time and empty text is shown instead.
            info = RemarkInfo.fromString(oldRemark.getText());
        }

        // The current editor id is read even when an old remark exists, because the replacement is
        // always stamped with it.
        String username = RemarkInfo.getCurrentEditorId();
        if (info == null) {
            info = new RemarkInfo(
                username,
                new Date(), 
                "");
        }
        
        // --------

        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(info.date);
    
        // The icon is loaded once and kept in a static field shared by all instances.
        if (editRemarkIcon == null) {
            editRemarkIcon = new IconResource(Remark.class, "editRemark.png");
        }

        String remarkText = EditText.editText(view.getPanel(), 
                                              Msg.msg("editRemark"),
                                              Msg.msg("remarkBy", date, info.editor),
                                              info.text, true, 10, 50, 
                                              editRemarkIcon);
        String trimmedRemarkText;
        
        // No remark is produced when the dialog returns null, when the trimmed text is empty, or
        // when it equals the old text; clearing a remark's text therefore never deletes the
        // remark. Otherwise the new remark carries the current editor and time, not the original
        // author and date.
        if (remarkText == null || 
            (trimmedRemarkText = remarkText.trim()).length() == 0 ||
            trimmedRemarkText.equals(info.text)) {
            newRemark = null;
        } else {
            newRemark = new ProcessingInstruction(REMARK_TARGET);
            newRemark.setText(new RemarkInfo(
                username, 
                new Date(), 
                trimmedRemarkText).toString());
        }
        
        return newRemark;
    }

    private static IconResource editRemarkIcon;

    private static void deleteRemark(DocumentView view)
    {
        // prepare has already checked that a remark is selected and that its parent is editable,
        // so neither is tested again here.
        ProcessingInstruction remark = getSelectedRemark(view);

        Element parent = remark.getParentElement();
        parent.removeChild(remark);

        view.describeUndo(Msg.msg("deleteRemark"));
    }

    private void deleteAllRemarks(DocumentView view)
        throws ParseException, EvalException
    {
        Document doc = view.getDocument();

        // Selects every remark processing instruction in the document, in document order.
        if (allRemarksExpr == null) {
            allRemarksExpr = ExprParser.parseNodeSetExpr(
                                    "/descendant::processing-instruction('" +
                                    REMARK_TARGET +
                                    "')",
                                    doc);
        }
        
        int deletedRemarks = 0;
        NodeIterator iter = allRemarksExpr.eval(doc, exprContext);

        while (true) {
            XNode n = iter.next();
            if (n == null) {
                break;
            }
            
            ProcessingInstruction pi = (ProcessingInstruction) n;
            Element remarkOwner = pi.getParentElement(); 

            // Remarks whose parent element is missing or not editable are left in place. The edit
            // is opened only before the first removal, so when nothing is deleted no edit is
            // begun, ended or described for undo. The status line still reports the count, zero
            // included.
            if (remarkOwner != null && remarkOwner.isEditable()) {
                if (deletedRemarks == 0) {
                    doc.beginEdit();
                }

                ++deletedRemarks;

                remarkOwner.removeChild(pi);
            }
        }
        
        ShowStatus.showStatus(view.getPanel(), 
                              Msg.msg("deletedRemarks", Integer.valueOf(deletedRemarks)));
                              
        if (deletedRemarks > 0) {
            doc.endEdit();
            view.describeUndo(Msg.msg("deleteAllRemarks"));
        }
    }

    private ProcessingInstruction findRemark(DocumentView view, boolean forward)
        throws ParseException, EvalException
    {
        // Get the reference node.
        
        Node refNode = null;

        MarkManager markManager = view.getMarkManager();

        // The reference point is the selected node, or otherwise the caret's text node. With
        // neither, nothing is found.
        if (markManager != null) {
            NodeMark nodeSelection = markManager.getSelected();
            if (nodeSelection != null) {
                refNode = nodeSelection.getNode();
            } else {
                TextLocation dot = markManager.getDot();
                if (dot != null) {
                    refNode = dot.getTextNode();
                }
            }
        }

        if (refNode == null) {
            return null;
        }
        
        // --------
        
        NodeSetExpr expr = null;

        // preceding is a reverse axis in XPath, so [1] picks the nearest remark before the
        // reference node, while on the following axis [1] picks the nearest one after it. Neither
        // axis includes the reference node's ancestors or descendants, so remarks inside a
        // selected element are skipped.
        if (forward) {
            if (nextRemarksExpr == null) {
                nextRemarksExpr = ExprParser.parseNodeSetExpr(
                                        "following::processing-instruction('" +
                                        REMARK_TARGET +
                                        "')[1]",
                                        view.getDocument());
            }
            expr = nextRemarksExpr;
        } else {
            if (previousRemarksExpr == null) {
                previousRemarksExpr = ExprParser.parseNodeSetExpr(
                                        "preceding::processing-instruction('" +
                                        REMARK_TARGET +
                                        "')[1]",
                                        view.getDocument());
            }
            expr = previousRemarksExpr;
        }

        // Only the first node of the result is used. An empty result shows a status message
        // instead.
        XNode n = expr.eval(refNode, exprContext).next();
        if (n == null) {
            ShowStatus.showStatus(view.getPanel(), 
                                  forward ? 
                                  Msg.msg("noNextRemark") : 
                                  Msg.msg("noPreviousRemark"));
            return null;
        }
        
        return (ProcessingInstruction) n;
    }
    
    private ProcessingInstruction findRemark2(DocumentView view, boolean last)
        throws ParseException, EvalException
    {
        Document doc = view.getDocument();
        if (doc == null) {
            return null;
        }
    
        NodeSetExpr expr = null;

        // Both expressions start at the root. [1] gives the first remark in document order and
        // [last()] the last, so last=true selects the final remark.
        if (last) {
            if (lastRemarkExpr == null) {
                lastRemarkExpr = ExprParser.parseNodeSetExpr(
                                        "/descendant::processing-instruction('" +
                                        REMARK_TARGET +
                                        "')[last()]",
                                        doc);
            }
            expr = lastRemarkExpr;
        } else {
            if (firstRemarkExpr == null) {
                firstRemarkExpr = ExprParser.parseNodeSetExpr(
                                        "/descendant::processing-instruction('" +
                                        REMARK_TARGET +
                                        "')[1]",
                                        doc);
            }
            expr = firstRemarkExpr;
        }
        
        // An empty result, meaning the document has no remarks, shows a status message and returns
        // null.
        XNode n = expr.eval(doc, exprContext).next();
        if (n == null) {
            ShowStatus.showStatus(view.getPanel(), Msg.msg("noRemarks"));
            return null;
        }
        
        return (ProcessingInstruction) n;
    }
}
