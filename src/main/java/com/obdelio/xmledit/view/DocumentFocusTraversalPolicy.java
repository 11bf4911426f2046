/*
 * A Swing focus traversal policy that, for a DocumentPane, keeps focus on the pane and turns
 * traversal requests into caret moves between text, comment and processing-instruction nodes; any
 * other container gets the inherited LayoutFocusTraversalPolicy behavior. A node qualifies only if
 * its view has a text gadget that overlaps the document view's visible area. Each search runs
 * initTraversal, then a Traversal walk with this object as handler, then finishTraversal, so the
 * size, index, gadget-list and point fields hold per-search state on one shared instance and
 * searches must not overlap. Caret moves clear selection marks and notify command listeners if any
 * exist.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetListImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

import javax.swing.LayoutFocusTraversalPolicy;

/**
 * The class implements Traversal.Handler, so the same object both answers AWT focus queries and
 * judges each node during a walk.
 */
public class DocumentFocusTraversalPolicy 
    extends LayoutFocusTraversalPolicy
    implements Traversal.Handler
{
    public static final DocumentFocusTraversalPolicy INSTANCE =
        new DocumentFocusTraversalPolicy();

    // ---

    private int docViewWidth = -1;
    /**
     * This and docViewWidth are -1 outside a search. initTraversal sets them from the document
     * view size, and isFocusable uses them as the right and bottom edges of its visibility test.
     */
    private int docViewHeight = -1;
    /**
     * This is the position of the document view among the document's listeners, used to fetch each
     * node's TextNodeView; it is -1 outside a search.
     */
    private int viewIndex = -1;

    /**
     * These buffers are reused so that the per-node visibility test allocates nothing; the list is
     * emptied after each search.
     */
    private GadgetListImpl gadgetList = new GadgetListImpl();
    private Point point = new Point();

    // ---

    public DocumentFocusTraversalPolicy()
    {
    }

    // AWT FocusTraversalPolicy
    // ----------------------------------------------------------------------

    // AWT FocusTraversalPolicy
    public Component getComponentAfter(Container container, 
        Component component)
    {
        Component result;
        // All five AWT queries share this pattern: a container that is not a DocumentPane falls
        // back to the inherited layout-based order.
        if (container instanceof DocumentPane == false) {
            result = super.getComponentAfter(container, component);
        } else {
            result = doGetComponentAfter((DocumentPane) container, 
                component);
        }

        return result;
    }

    // AWT FocusTraversalPolicy
    public Component getComponentBefore(Container container, 
        Component component)
    {
        Component result;
        if (container instanceof DocumentPane == false) {
            result = super.getComponentBefore(container, component);
        } else {
            result = doGetComponentBefore((DocumentPane) container, 
                component);
        }

        return result;
    }

    // AWT FocusTraversalPolicy
    public Component getFirstComponent(Container container)
    {
        Component result;
        if (container instanceof DocumentPane == false) {
            result = super.getFirstComponent(container);
        } else {
            result = doGetFirstComponent((DocumentPane) container);
        }

        return result;
    }

    // AWT FocusTraversalPolicy
    public Component getLastComponent(Container container)
    {
        Component result;
        if (container instanceof DocumentPane == false) {
            result = super.getLastComponent(container);
        } else {
            result = doGetLastComponent((DocumentPane) container);
        }

        return result;
    }

    // AWT FocusTraversalPolicy
    public Component getDefaultComponent(Container container)
    {
        Component result;
        if (container instanceof DocumentPane == false) {
            result = super.getDefaultComponent(container);
        } else {
            result = doGetDefaultComponent((DocumentPane) container);
        }

        return result;
    }

    // private
    // ----------------------------------------------------------------------

    // Return null if component is not the pane or has no caret; otherwise
    // move the caret to the next focusable TextNode, if any, and return
    // pane.
    private Component doGetComponentAfter(DocumentPane pane,
        Component component)
    {
        TextNode caretNode = getCaretNode(pane, component);
        if (caretNode == null) {
            // A null result tells AWT there is no next component. This happens when the component
            // is not the pane itself or when no DOT exists.
            return null;
        }

        TextNode newCaretNode = traverseAfter(pane, caretNode);
        // At the last qualifying node the pane is still returned, so focus stays where it is and
        // the caret does not move.
        if (newCaretNode == null) {
            return pane;
        } else {
            moveCaret(pane, newCaretNode, false);
            return pane;
        }
    }

    // Return null if component is not the pane, if pane has no
    // markManager, or if markManager has no DOT.
    private TextNode getCaretNode(DocumentPane pane, Component component)
    {
        // Only the pane itself carries a caret, so any child component passed in yields null.
        if (component != pane) {
            return null;
        }

        MarkManager markManager = pane.getDocumentView().
            getMarkManager();
        if (markManager == null) {
            return null;
        }

        TextLocation caret = markManager.getDot();
        if (caret == null) {
            return null;
        }

        return caret.getTextNode();
    }

    /**
     * This moves DOT to the start of textNode. When listeners are present, the move sits between
     * two notifications under the command name moveDotTo, with option previousTextNode or
     * nextTextNode depending on backwards.
     */
    public static final void moveCaret(DocumentPane pane, TextNode textNode,
        boolean backwards)
    {
        DocumentView view = pane.getDocumentView();

        if (view.hasCommandListeners() == false) {
            doMoveCaret(view, textNode, backwards);
        } else {
            String option = (backwards) ? "previousTextNode" : "nextTextNode";

            // The first notification carries status UNKNOWN. A false return cancels the move, so
            // the marks stay unchanged and no EXECUTED notification is sent.
            if (view.notifyCommandListeners("moveDotTo", option,
                -1, -1, CommandEvent.Status.UNKNOWN, null) == false) {
                return;
            }

            doMoveCaret(view, textNode, backwards);

            // This is sent only after doMoveCaret has run, and its return value is ignored.
            view.notifyCommandListeners("moveDotTo", option,
                -1, -1, CommandEvent.Status.EXECUTED, null);
        }
    }

    private static final void doMoveCaret(DocumentView view, TextNode textNode,
        boolean backwards)
    {
        MarkManager markManager = view.getMarkManager();

        // SELECTED, SELECTED2 and MARK are cleared before DOT is set, so traversal never extends a
        // selection. The result is a bare caret at offset 0 of the node, whichever direction was
        // traveled.
        markManager.beginMark();
        markManager.remove("SELECTED");
        markManager.remove("SELECTED2");
        markManager.remove("MARK");
        markManager.set("DOT", textNode, 0, true);
        markManager.endMark();
    }

    // Return null if component is not the pane or has no caret; otherwise
    // move the caret to the previous focusable TextNode, if any, and
    // return pane.
    private Component doGetComponentBefore(DocumentPane pane,
        Component component)
    {
        TextNode caretNode = getCaretNode(pane, component);
        if (caretNode == null) {
            return null;
        }

        TextNode newCaretNode = traverseBefore(pane, caretNode);
        if (newCaretNode == null) {
            return pane;
        } else {
            moveCaret(pane, newCaretNode, true);
            return pane;
        }
    }

    // Return pane after moving the caret to the first focusable TextNode;
    // return null if there is no document or no focusable TextNode.
    private Component doGetFirstComponent(DocumentPane pane)
    {
        // Without a document there is nothing to walk, so AWT gets no first component.
        Document document = pane.getDocumentView().getDocument();
        if (document == null) {
            return null;
        }

        // The search walks forward from the root element. Asking for the first component therefore
        // also repositions the caret.
        TextNode caretNode = traverse(pane, document.getRootElement());
        if (caretNode == null) {
            return null;
        } else {
            moveCaret(pane, caretNode, false);
            return pane;
        }
    }

    // Return pane after moving the caret to the last focusable TextNode;
    // return null if there is no document or no focusable TextNode.
    private Component doGetLastComponent(DocumentPane pane)
    {
        Document document = pane.getDocumentView().getDocument();
        if (document == null) {
            return null;
        }

        // This is the backward walk from the root element, mirroring doGetFirstComponent.
        TextNode caretNode = traverseBackwards(pane,
            document.getRootElement());
        if (caretNode == null) {
            return null;
        } else {
            moveCaret(pane, caretNode, true);
            return pane;
        }
    }

    private Component doGetDefaultComponent(DocumentPane pane)
    {
        // The pane is always the default, even with no document or no qualifying node. Unlike the
        // first and last queries, this one leaves the caret alone.
        return pane;
    }

    // ---

    private TextNode traverseAfter(DocumentPane pane, Node after)
    {
        initTraversal(pane);
        // The cast holds in all four walks, because every handler method returns either a TextNode
        // or null.
        TextNode textNode = (TextNode) Traversal.traverseAfter(after, this);
        finishTraversal();
        return textNode;
    }

    private TextNode traverseBefore(DocumentPane pane, Node before)
    {
        initTraversal(pane);
        TextNode textNode = (TextNode) Traversal.traverseBefore(before, this);
        finishTraversal();
        return textNode;
    }

    private TextNode traverse(DocumentPane pane, Node root)
    {
        initTraversal(pane);
        TextNode textNode = (TextNode) Traversal.traverse(root, this);
        finishTraversal();
        return textNode;
    }

    private TextNode traverseBackwards(DocumentPane pane, Node root)
    {
        initTraversal(pane);
        TextNode textNode = (TextNode) Traversal.traverseBackwards(root, this);
        finishTraversal();
        return textNode;
    }

    // Init.

    private void initTraversal(DocumentPane pane)
    {
        DocumentView documentView = pane.getDocumentView();

        // The bounds are captured once per search, so every node in one walk is tested against the
        // same visible area.
        docViewWidth = documentView.width;
        docViewHeight = documentView.height;
        // getDocument() is dereferenced here. The first and last queries check for a document
        // before reaching this point, while the after and before queries reach it only once a DOT
        // was found.
        viewIndex = documentView.getDocument().
            indexOfDocumentListener(documentView, true);
    }

    private void finishTraversal()
    {
        // Leave things tidy.

        docViewWidth = docViewHeight = viewIndex = -1;
        // This empties the shared list after the last node tested.
        gadgetList.removeAll();
    }

    // Traversal.Handler
    // ----------------------------------------------------------------------

    // Traversal.Handler
    public Object processText(Text text)
    {
        return processTextNode(text);
    }

    // Traversal.Handler
    public Object processPI(ProcessingInstruction pi) 
    {
        return processTextNode(pi);
    }

    // Traversal.Handler
    public Object processComment(Comment comment)
    {
        return processTextNode(comment);
    }

    /**
     * A node becomes the walk's result only if it is visible; otherwise the handler returns null
     * for it.
     */
    private Object processTextNode(TextNode textNode)
    {
        return (isFocusable(textNode)) ? textNode : null;
    }

    private boolean isFocusable(TextNode textNode)
    {
        // The listener data at viewIndex is cast to this view's TextNodeView. A null value makes
        // the node not focusable.
        TextNodeView view = (TextNodeView) 
            textNode.getDocumentListenerData(viewIndex);

        boolean isFocusable = false;

        if (view != null) {
            // The list is cleared before each node, so only this node's gadgets are checked.
            gadgetList.removeAll();
            view.getTextGadgets(gadgetList, viewIndex);

            Gadget gadget;
            for (int n = 0; n < gadgetList.size; ++n) {
                gadget = gadgetList.list[n];

                // Only TextNodeViewText gadgets count; other gadget kinds in the list are skipped.
                if (gadget instanceof TextNodeViewText) {
                    // gadgetToRoot converts point in place, so point is reset to the gadget's own
                    // origin each time.
                    point.x = point.y = 0;
                    // This tests overlap with the rectangle 0..width by 0..height. With width 400,
                    // a gadget at x = -50 that is 60 wide spans -50..10 and passes. One that is 50
                    // wide ends at 0 and fails, because its far edge must be greater than 0.
                    gadget.gadgetToRoot(point);

                    // Text whose visual bounds intersect docView.

                    if ((point.x < docViewWidth) &&
                        (point.y < docViewHeight) &&
                        ((point.x + gadget.width) > 0) &&
                        ((point.y + gadget.height) > 0)) {

                        // The first visible text gadget is enough, so the loop stops there.
                        isFocusable = true;
                        break;
                    }
                }
            }
        }

        return isFocusable;
    }

    // Traversal.Handler
    public Object enterElement(Element element) 
    {
        // Elements, both on entry and on leaving, never yield a result, so a walk can only return
        // a text, comment or PI node.
        return null;
    }

    // Traversal.Handler
    public Object leaveElement(Element element)
    {
        return null;
    }
}
