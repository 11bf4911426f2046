package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

import javax.swing.LayoutFocusTraversalPolicy;

// Swing docs: WARNING: By default, LayoutFocusTraversalPolicy implicitly
// transfers the focus to the "root" container of the current 
// focus cycle if there are no "next" containers when 
// transferring the focus forward or "previous" one when 
// transferring the focus backward.

// So we have to override getFirstComponent() and getLastComponent();
// and also, by default, a container is not considered as focusable 
// (!!!!) which means that this policy never visits containers when
// traversing the focus.

/**
 * Implementation of FocusTraversalPolicy for {@link DocumentPane}.
 *
 * <p>
 * This focus traversal policy always traverses the DocumentPane as a
 * whole; i.e., as a single component. Traversal forward or backward takes
 * the caret to the next or to the previous focusable text node.
 */
public class DocumentFocusTraversalPolicy extends LayoutFocusTraversalPolicy
    implements Traversal.Handler
{
    /**
     * One instance is shared by every DocumentPane. The fields below hold per-traversal state, so
     * only one traversal may run at a time.
     */
    public static final DocumentFocusTraversalPolicy INSTANCE = 
	new DocumentFocusTraversalPolicy();

    /**
     * A value of -1 means no traversal is in progress. initTraversal sets these fields and
     * finishTraversal resets them.
     */
    private int docViewWidth = -1;
    private int docViewHeight = -1;
    private int viewIndex = -1;

    /**
     * Both objects are reused for every node tested by isFocusable. Their contents are only
     * meaningful within a single call.
     */
    private GadgetListImpl gadgetList = new GadgetListImpl();
    private Point point = new Point();

    /**
     * Constructor. 
     */
    public DocumentFocusTraversalPolicy()
    {
    }

    public Component getComponentAfter(Container container, Component c)
    {
	// Only a DocumentPane gets caret-based traversal. Any other container falls back to the layout
	// policy.
	if (container instanceof DocumentPane) {
	    return doGetComponentAfter((DocumentPane) container, c);
	} else {
	    return super.getComponentAfter(container, c);
	}
    }

    public Component getComponentBefore(Container container, Component c)
    {
	if (container instanceof DocumentPane) {
	    return doGetComponentBefore((DocumentPane) container, c);
	} else {
	    return super.getComponentBefore(container, c);
	}
    }

    public Component getFirstComponent(Container container)
    {
	if (container instanceof DocumentPane) {
	    return doGetFirstComponent((DocumentPane) container);
	} else {
	    return super.getFirstComponent(container);
	}
    }

    public Component getLastComponent(Container container)
    {
	if (container instanceof DocumentPane) {
	    return doGetLastComponent((DocumentPane) container);
	} else {
	    return super.getLastComponent(container);
	}
    }

    public Component getDefaultComponent(Container container)
    {
	if (container instanceof DocumentPane) {
	    return doGetDefaultComponent((DocumentPane) container);
	} else {
	    return super.getDefaultComponent(container);
	}
    }

    /**
     * Returns null when c is not the pane or there is no caret. Otherwise it always returns the
     * pane, so focus stays on it. The caret only moves when a visible text node follows.
     */
    private Component doGetComponentAfter(DocumentPane container, Component c)
    {
	TextNode node = getCaretNode(container, c);
	if (node == null) {
	    return null;
	}

	node = traverseAfter(container, node);
	if (node != null) {
	    moveCaret(container, node, false);
	}
	return container;
    }

    // Returns the text node containing the caret, or null if c is not the
    // DocumentPane or if there is no caret.
    private TextNode getCaretNode(DocumentPane container, Component c)
    {
	if (c != container) {
	    return null;
	}
	
	MarkManager markManager = 
	    container.getDocumentView().getMarkManager();
	if (markManager == null) {
	    return null;
	}

	TextLocation dot = markManager.getDot();
	if (dot == null) {
	    return null;
	}
	return dot.getTextNode();
    }

    /**
     * Clears the selection marks and places DOT at offset 0 of the node, even when moving
     * backwards. All changes happen inside one batch.
     */
    private void moveCaret(DocumentPane pane, TextNode node, boolean backwards)
    {
	MarkManager markManager = pane.getDocumentView().getMarkManager();
	markManager.beginBatchMarking();
	markManager.remove("SELECTED");
	markManager.remove("SELECTED2");
	markManager.remove("MARK");
	markManager.set("DOT", node, 0, true);
	markManager.endBatchMarking();
    }

    private Component doGetComponentBefore(DocumentPane container, Component c)
    {
	TextNode node = getCaretNode(container, c);
	if (node == null) {
	    return null;
	}

	node = traverseBefore(container, node);
	if (node != null) {
	    moveCaret(container, node, true);
	}
	return container;
    }

    /**
     * Returns null when no document is loaded or no text node is visible.
     */
    private Component doGetFirstComponent(DocumentPane container)
    {
	Document doc = container.getDocumentView().getDocument();
	if (doc == null) {
	    return null;
	}

	TextNode node = traverse(container, doc.getRootElement());
	if (node == null) {
	    return null;
	}

	moveCaret(container, node, false);
	return container;
    }

    private Component doGetLastComponent(DocumentPane container)
    {
	Document doc = container.getDocumentView().getDocument();
	if (doc == null) {
	    return null;
	}

	TextNode node = traverseBackwards(container, doc.getRootElement());
	if (node == null) {
	    return null;
	}

	moveCaret(container, node, true);
	return container;
    }

    /**
     * The pane is the default even without a document.
     */
    private Component doGetDefaultComponent(DocumentPane container)
    {
	return container;
    }

    // ---------------------------------------------------------------------

    private TextNode traverseAfter(DocumentPane container, Node node)
    {
	// This must run before the traversal, because isFocusable reads viewIndex and the view size
	// set here.
	initTraversal(container);
	TextNode result = (TextNode)
	    Traversal.traverseAfter(node, this);
	finishTraversal();
	return result;
    }

    private TextNode traverseBefore(DocumentPane container, Node node)
    {
	initTraversal(container);
	TextNode result = (TextNode) 
	    Traversal.traverseBefore(node, this);
	finishTraversal();
	return result;
    }

    private TextNode traverse(DocumentPane container, Node node)
    {
	initTraversal(container);
	TextNode result = (TextNode) 
	    Traversal.traverse(node, this);
	finishTraversal();
	return result;
    }

    private TextNode traverseBackwards(DocumentPane container, Node node)
    {
	initTraversal(container);
	TextNode result = (TextNode) 
	    Traversal.traverseBackwards(node, this);
	finishTraversal();
	return result;
    }

    private void initTraversal(DocumentPane container)
    {
	DocumentView docView = container.getDocumentView();
	docViewWidth = docView.width;
	docViewHeight = docView.height;
	// viewIndex is the slot under which this view keeps its per-node data. isFocusable reads each
	// node's TextNodeView from that slot.
	viewIndex = docView.getDocument().documentListenerIndex(docView);
    }

    private void finishTraversal()
    {
	docViewHeight = -1;
	docViewWidth = -1;
	viewIndex = -1;
	gadgetList.removeAll();
    }

    // ---------------------------------------------------------------------

    // Returns the node if it is focusable, null otherwise.
    public Object processText(Text node)
    {
	return processTextNode(node);
    }

    public Object processPI(ProcessingInstruction node)
    {
	return processTextNode(node);
    }

    public Object processComment(Comment node)
    {
	return processTextNode(node);
    }

    private Object processTextNode(TextNode node)
    {
	if (isFocusable(node)) {
	    return node;
	} else {
	    return null;
	}
    }

    // A text node is focusable if one of its text gadgets is at least
    // partly visible in the document view.
    private boolean isFocusable(TextNode node)
    {
	// A null value means the node has no view in this document view, so it is not focusable.
	TextNodeView v = (TextNodeView) 
	    node.getDocumentListenerData(viewIndex);
	boolean result = false;

	if (v != null) {
	    gadgetList.removeAll();
	    v.getTextGadgets(gadgetList, viewIndex);
	    for (int i = 0; i < gadgetList.size; ++i) {
		Gadget gadget = gadgetList.list[i];
		if (gadget instanceof TextNodeViewText) {
		    // The point is reset to the gadget's own origin before each conversion, because it is
		    // shared across gadgets.
		    point.y = point.x = 0;
		    gadget.gadgetToRoot(point);
		    // The gadget rectangle must overlap [0,width) x [0,height) of the view. For example, a
		    // gadget at x=-30 with width 40 ends at 10 and counts as visible. At x=-40 it ends at
		    // 0 and does not.
		    if (point.x < docViewWidth &&
			point.y < docViewHeight &&
			point.x + gadget.width > 0 &&
			point.y + gadget.height > 0) {
			result = true;
			break;
		    }
		}
	    }
	}
	return result;
    }

    public Object enterElement(Element node)
    {
	return null;
    }

    public Object leaveElement(Element node)
    {
	return null;
    }
}
