/*
 * Implements a recordable command that manages remarks, which are processing instructions with
 * target REMARK_TARGET, through the subcommands edit (the default), delete, deleteAll, previous,
 * next, first and last. prepare must run before doExecute: it checks the subcommand against the
 * document, selection and caret, and for edit it stores in instance fields where a new remark
 * would go. doExecute dispatches to the matching helper, then selects any remark returned and, for
 * navigation, scrolls it to the top. Remarks are found with XPath expressions parsed on first use
 * and cached in fields; parse and evaluation failures are printed, not thrown.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.guiutil.EditText;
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

import javax.swing.ImageIcon;

public final class Remark
    extends RecordableCommand
{
    //--------------------------------------------------------------------- 
    // Public class fields
    //--------------------------------------------------------------------- 

    public static final String REMARK_TARGET = "xxe-remark";

    //--------------------------------------------------------------------- 
    // Non-public class fields
    //--------------------------------------------------------------------- 

    // Used when executing the command.
    //
    private Element remarkParent;
    /**
     * Set by prepare when edit creates a remark: either insertTextNode and insertOffset name a
     * split point inside text, or insertBefore names the sibling to insert before, null meaning
     * after the last child of remarkParent. editRemark reads and then clears them.
     */
    private TextNode insertTextNode;
    private int insertOffset;
    private Node insertBefore;

    /**
     * Shared evaluation context for every cached expression below.
     */
    private OutermostExprContext exprContext = new OutermostExprContext();

    // "/descendant::processing-instruction('xxe-remark')"
    private NodeSetExpr allRemarksExpr;

    // "preceding::processing-instruction('xxe-remark')[1]"
    private NodeSetExpr previousRemarksExpr;

    // "following::processing-instruction('xxe-remark')[1]"
    private NodeSetExpr nextRemarksExpr;

    // "/descendant::processing-instruction('xxe-remark')[1]"
    private NodeSetExpr firstRemarkExpr;

    // "/descendant::processing-instruction('xxe-remark')[last()]"
    private NodeSetExpr lastRemarkExpr;

    /**
     * Loaded from the class's resources the first time the edit dialog opens, then kept for all
     * instances.
     */
    private static ImageIcon editRemarkIcon; // lazy initialization

    //--------------------------------------------------------------------- 
    // Non-public constructors/methods
    //--------------------------------------------------------------------- 

    public Remark()
    {
    }

    public boolean prepare(DocumentView docView, String command,
	int x, int y)
    {
	// Clear the previous insertion point so that a failed or non-edit preparation leaves nothing
	// stale for doExecute.
	remarkParent = null;
	insertTextNode = null;
	insertOffset = 0;
	insertBefore = null;

        Document doc = docView.getDocument();

	if (doc == null) {
            return false;
        }

	if (command == null) {
	    command = "edit";
	}

	if ("edit".equals(command)) {
	    ProcessingInstruction pi = getSelectedRemark(docView);

	    // Editing an existing remark only needs its parent checked for editability; the insertion
	    // fields stay unset.
	    if (pi != null) { // edit an existing remark.
		remarkParent = pi.getParentElement();
	    } else { // create a new remark.
		MarkManager markManager = docView.getMarkManager();
		if (markManager == null) {
		    return false;
		}

		NodeMark mark1 = markManager.getSelected();

		if (mark1 != null) {
		    insertBefore = mark1.getNode();

		    NodeMark mark2 = markManager.getSelected2();

		    // A selection spanning two different nodes has no single insertion point, so the
		    // command is refused.
		    if (mark2 != null && mark2.getNode() != insertBefore) {
			return false;
		    }

		    remarkParent = insertBefore.getParentElement();
		} else {
		    TextLocation tl1 = markManager.getDot();

		    if (tl1 == null) {
			return false;
		    }

		    // Ensure dot == mark.
		    TextLocation tl2 = markManager.getMark();

		    // A text selection, with dot and mark in different places, is refused; only a bare
		    // caret gives an insertion point.
		    if (tl2 != null && 
			(tl2.getTextNode() != tl1.getTextNode() ||
			 tl2.getOffset() != tl1.getOffset())) {
			return false;
		    }

		    insertTextNode = tl1.getTextNode();
		    insertOffset = tl1.getOffset();

		    // At offset 0 the remark goes before the text node; at the end of the text (offset 3
		    // in "abc") it goes before the next sibling, which is null for a last child. Only a
		    // strictly inner offset keeps the text node, which is then split there.
		    if (insertOffset == 0) {
			// Ignore textNode.
			insertBefore = insertTextNode;
			insertTextNode = null;
		    } else if (insertOffset == insertTextNode.getTextLength()) {
			// Ignore textNode.
			insertBefore = insertTextNode.getNextSibling();
			insertTextNode = null;
			insertOffset = 0;
		    } else {
			// It should already be the case, but let's check
			// anyway.
			if (insertTextNode.getType() != Node.Type.TEXT ||
			    !insertTextNode.isEditable()) {
			    insertBefore = insertTextNode;
			    insertTextNode = null;
			    insertOffset = 0;
			}
		    }

		    if (insertTextNode != null) {
			remarkParent = insertTextNode.getParentElement();
		    } else {
			if (insertBefore == null) {
			    // Before closing tag of remarkParent.
			    remarkParent = tl1.getTextNode().getParentElement();
			} else {
			    remarkParent = insertBefore.getParentElement();
			}
		    }
		}
	    }

	    // Every edit path ends here: the target parent must exist and be editable.
	    if (remarkParent == null || !remarkParent.isEditable()) {
		return false;
	    }
        } else if ("delete".equals(command)) {
	    ProcessingInstruction pi = getSelectedRemark(docView);

	    if (pi == null) {
		return false;
	    }

	    Element elem = pi.getParentElement();

	    if (elem == null || !elem.isEditable()) {
		return false;
	    }
        } else if ("deleteAll".equals(command)) {
	    Element root = doc.getRootElement();

	    // Only the root is checked here; each remark's own parent is checked again while deleting.
	    if (!root.isEditable()) {
		return false;
	    }
	} else if ("previous".equals(command) ||
	           "next".equals(command) ||
	           "first".equals(command) ||
	           "last".equals(command)) {
	    // Navigation changes nothing in the document, so it is always allowed; a missing target is
	    // reported when it runs.
	    ; // ok
	} else {
	    return false;
	}

	return true;
    }

    protected Object doExecute(DocumentView docView, String command, 
	int x, int y)
    {
	ProcessingInstruction pi = null;
	boolean scrollRemarkToTop = true;

	if ("delete".equals(command)) {
	    deleteRemark(docView);
	} else if ("deleteAll".equals(command)) {
	    try {
		deleteAllRemarks(docView);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} else if ("previous".equals(command)) {
	    try {
		pi = findRemark(docView, false);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} else if ("next".equals(command)) {
	    try {
		pi = findRemark(docView, true);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} else if ("first".equals(command)) {
	    try {
		pi = findRemark2(docView, false);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} else if ("last".equals(command)) {
	    try {
		pi = findRemark2(docView, true);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} else { // edit
	    // Editing leaves the view where it is; only navigation scrolls the remark into view.
	    pi = editRemark(docView);
	    scrollRemarkToTop = false;
	}

	// The delete subcommands return no remark, so nothing is selected after them.
	if (pi != null) {
	    docView.selectNode(pi);

	    if (scrollRemarkToTop) {
		docView.ensureViewIsExpanded(pi);

		// When no rectangle is returned, the view is not scrolled.
		Rectangle r = docView.modelToView(pi);

		if (r != null) {
		    docView.makeRectangleTopVisible(r);
		}
	    }
	}

	return null;
    }

    private ProcessingInstruction editRemark(DocumentView docView)
    {
	// Copy and clear the fields first so they do not carry over into a later execution, even when
	// the dialog is cancelled.
	Element theRemarkParent = remarkParent;
	TextNode theTextNode = insertTextNode;
	int theOffset = insertOffset;
	Node theBefore = insertBefore;

	remarkParent = null;
	insertTextNode = null;
	insertOffset = 0;
	insertBefore = null;

	ProcessingInstruction pi1 = getSelectedRemark(docView);
	ProcessingInstruction pi2 = editRemark(pi1, docView);

	if (pi2 == null) {
	    return null;
	}

	// The new remark is made read-only before it enters the document.
	pi2.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);

	// An existing remark is replaced by a new node rather than having its text changed.
	if (pi1 != null) { // replace pi1 by pi2
	    theRemarkParent.replaceChild(pi1, pi2);
	} else {
	    ElementEditor editor = docView.getElementEditor();
	    // The editor is bound to the target parent before inserting, which either splits
	    // theTextNode at theOffset or inserts before theBefore.
	    editor.editElement(theRemarkParent);

	    if (theTextNode != null) {
		editor.insert(theTextNode, theOffset, pi2);
	    } else {
		editor.insert(theBefore, pi2);
	    }
	}

	docView.describeUndo(Msg.msg("editRemark"));
	return pi2;
    }

    private static ProcessingInstruction getSelectedRemark(DocumentView docView)
    {
	Node selection = docView.getSelectedNode(true);

	if (selection != null && 
	    selection.getType() == Node.Type.PROCESSING_INSTRUCTION &&
	    REMARK_TARGET.equals(
		((ProcessingInstruction) selection).getTarget())) {
	    return (ProcessingInstruction) selection;
	} else {
	    return null;
	}
    }

    private static ProcessingInstruction
	editRemark(ProcessingInstruction pi, DocumentView docView)
    {
	RemarkInfo remarkInfo = null;

	if (pi != null) {
	    // An existing remark's text is parsed back into author, date and body; a null result is
	    // handled like a new remark.
	    remarkInfo = RemarkInfo.fromString(pi.getText());
	}

	String editor = RemarkInfo.getCurrentEditorId();

	if (remarkInfo == null) {
	    remarkInfo = new RemarkInfo(editor, new Date(), "");
	}

	// The dialog header shows the short date and time and the author of the remark being edited,
	// or the current time and user for a new one.
	String s = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, 
					DateFormat.SHORT).format(
						remarkInfo.date);

	if (editRemarkIcon == null) {
	    editRemarkIcon =
		new ImageIcon(Remark.class.getResource("editRemark.png"));
	}

	String text = EditText.editText(docView.getPanel(), 
					Msg.msg("editRemark"), 
					Msg.msg("remarkBy", s, remarkInfo.editor),
					remarkInfo.text, 
					true,
					10, 50,
					editRemarkIcon);

	if (text == null) {
	    return null;
	}

	text = text.trim();

	// Cancel, text that is blank after trimming, or unchanged text all give null, so no change and
	// no undo entry are made.
	if (text.length() == 0 || text.equals(remarkInfo.text)) {
	    return null;
	}

	ProcessingInstruction pi2 = new ProcessingInstruction(REMARK_TARGET);

	// The saved remark is always stamped with the current user and time, even when another
	// author's remark is edited.
	remarkInfo = new RemarkInfo(editor, new Date(), text);
	pi2.setText(remarkInfo.toString());

	return pi2;
    }

    private static void deleteRemark(DocumentView docView)
    {
	ProcessingInstruction pi = getSelectedRemark(docView);
	// prepare has already checked that a remark is selected and that its parent is editable.
	pi.getParentElement().removeChild(pi);

	docView.describeUndo(Msg.msg("deleteRemark"));
    }

    private void deleteAllRemarks(DocumentView docView)
	throws ParseException, EvalException
    {
	Document doc = docView.getDocument();

	if (allRemarksExpr == null) {
	    allRemarksExpr = 
		ExprParser.parseNodeSetExpr(
		    "/descendant::processing-instruction('" + REMARK_TARGET + "')", doc);
	}

	int count = 0;

	NodeIterator iter = allRemarksExpr.eval(doc, exprContext);

	while (true) {
	    XNode node = iter.next();

	    if (node == null) {
		break;
	    }

	    ProcessingInstruction pi = (ProcessingInstruction) node;
	    Element parent = pi.getParentElement();

	    if (parent != null && parent.isEditable()) {
		// beginEdit is called only when the first removable remark is found, and endEdit only if
		// one was, so all removals form a single edit under one undo label; remarks without an
		// editable parent are skipped and not counted.
		if (count == 0) {
		    doc.beginEdit();
		}

		++count;
		parent.removeChild(pi);
	    }
	}

	// The count is shown even when it is zero.
	ShowStatus.showStatus(Msg.msg("deletedRemarks", Integer.valueOf(count)));

	if (count > 0) {
	    doc.endEdit();
	    docView.describeUndo(Msg.msg("deleteAllRemarks"));
	}
    }

    private ProcessingInstruction findRemark(DocumentView docView, 
	boolean next)
	throws ParseException, EvalException
    {
	Node node = null;
	MarkManager markManager = docView.getMarkManager();

	if (markManager != null) {
	    NodeMark mark = markManager.getSelected();

	    if (mark != null) {
		// The search starts from the selected node or, when there is none, from the text node
		// holding the caret.
		node = mark.getNode();
	    } else {
		TextLocation tl = markManager.getDot();

		if (tl != null) {
		    node = tl.getTextNode();
		}
	    }
	}

	if (node == null) {
	    return null;
	}

	NodeSetExpr expr;

	if (next) {
	    if (nextRemarksExpr == null) {
		// Parsed once and reused; this relative path is evaluated with the start node as context.
		nextRemarksExpr = 
		    ExprParser.parseNodeSetExpr(
			"following::processing-instruction('" + REMARK_TARGET + "')[1]",
			docView.getDocument());
	    }

	    expr = nextRemarksExpr;
	} else {
	    if (previousRemarksExpr == null) {
		// preceding is a reverse axis in XPath, so [1] on it picks the nearest remark before the
		// start, as [1] on following picks the nearest one after.
		previousRemarksExpr = 
		    ExprParser.parseNodeSetExpr(
			"preceding::processing-instruction('" + REMARK_TARGET + "')[1]",
			docView.getDocument());
	    }

	    expr = previousRemarksExpr;
	}

	NodeIterator iter = expr.eval(node, exprContext);
	XNode found = iter.next();

	// Finding no remark is shown in the status line rather than treated as an error.
	if (found == null) {
	    ShowStatus.showStatus(next? Msg.msg("noNextRemark") : Msg.msg("noPreviousRemark"));
	    return null;
	} else {
	    return (ProcessingInstruction) found;
	}
    }

    private ProcessingInstruction findRemark2(DocumentView docView, 
	boolean last)
	throws ParseException, EvalException
    {
	Document doc = docView.getDocument();

	if (doc == null) {
	    return null;
	}

	NodeSetExpr expr;

	// These absolute paths search the whole document in document order: [1] gives the first remark
	// and [last()] the last.
	if (last) {
	    if (lastRemarkExpr == null) {
		lastRemarkExpr = 
		    ExprParser.parseNodeSetExpr(
			"/descendant::processing-instruction('" + REMARK_TARGET + "')[last()]",
			doc);
	    }

	    expr = lastRemarkExpr;
	} else {
	    if (firstRemarkExpr == null) {
		firstRemarkExpr = 
		    ExprParser.parseNodeSetExpr(
			"/descendant::processing-instruction('" + REMARK_TARGET + "')[1]",
			doc);
	    }

	    expr = firstRemarkExpr;
	}

	NodeIterator iter = expr.eval(doc, exprContext);
	XNode found = iter.next();

	if (found == null) {
	    ShowStatus.showStatus(Msg.msg("noRemarks"));
	    return null;
	} else {
	    return (ProcessingInstruction) found;
	}
    }
}
