package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeViewPart;

import java.awt.Point;

/**
 * Select by clicking on an element or node.
 * 
 * <div class="command">
 * Parameter: <span class="param">[extend | orParent]</span>
 * </div>
 *
 * @xce.implicit none
 * @xce.explicit <code>selected</code>
 * @xce.undoable false
 * @xce.markers <code>SELECTED</code>
 * @see #extendSelection(DocumentView,Node,Node)
 */
public class SelectNodeAt extends RecordableCommand
					   implements RecordMacro.Abort {
    /** Reset in prepare(), set in doExecute(). */
    private DocumentView lastDocView;
    /** Reset in prepare(), set in doExecute(). */
    private int lastX, lastY;

    /** Reused when looking up the gadget at the clicked point. */
    Point point = new Point();

    public SelectNodeAt() {}

    public boolean prepare(DocumentView view, String param, int x, int y) {
        if (view != lastDocView) {
            // Forget the last click when it was made in another view.
            lastDocView = null;
            // Integer.MIN_VALUE stands for "no remembered click"; real coordinates are not
            // expected to match it.
            lastX = lastY = Integer.MIN_VALUE;
        }

        return view.getDocument() != null;
    }

    protected Object doExecute(DocumentView view, String param, int x, int y) {
        final NodeMark selectedMark = view.getMarkManager().getSelected();

        // Select parent only when a node is selected and the click is made
        // again at the same place in the same view with orParent.

        if (selectedMark != null &&
            "orParent".equals(param) && 
            view == lastDocView &&
            x == lastX && y == lastY) {
            Element parent = selectedMark.getNode().getParentElement();
            if (parent != null) {
                view.selectNode(parent);
                return null;
            } 
        }

        // Forgets the click before the lookup, so a click that hits no node also ends the orParent
        // chain.
        lastDocView = null;
        lastX = lastY = Integer.MIN_VALUE;

        point.x = x;
        point.y = y;

        final Gadget gadget = view.findGadgetAt(point);
        if (gadget == null || !(gadget instanceof NodeViewPart)) {
            return null;
        }

        final Node clickedNode = ((NodeViewPart) gadget).getView().getModel();

        if (selectedMark != null && "extend".equals(param)) {
            extendSelection(view, selectedMark.getNode(), clickedNode);
        } else {
            view.selectNode(clickedNode);

            // Only a plain orParent click is remembered, never an extend click.
            if ("orParent".equals(param)) {
                lastDocView = view;
                lastX = x;
                lastY = y;
            }
        }

        return null;
    }

    private static Traversal.NodeMatcher nodeMatcher =
        new Traversal.NodeMatcher();

    /**
     * Turns the clicked node into a sibling of the selected node, then selects the range between
     * them. Returns false when no such sibling is found or the two nodes are the same.
     */
    public static boolean extendSelection(DocumentView view, 
                                          Node selectedNode, 
                                          Node clickedNode) {
                
        if (clickedNode.getParent() != selectedNode.getParent()) {
            if (clickedNode.isAncestorOf(selectedNode)) {
                // The clicked node is the (grand-...) parent of the selected
                // node. Select the clicked node.

                view.selectNode(clickedNode);
                return true;
            }

            // Find the sibling of the selected node which contains the
            // clicked node or after which the clicked node is found.

            Node ancestor = null;

            // Scans forward from the selected node itself. It takes the sibling that contains the
            // clicked node, or the last sibling when the clicked node comes after it in the
            // document.
            Node node = selectedNode;
            while (node != null) {
                if (node.isAncestorOf(clickedNode)) {
                    ancestor = node;
                    break;
                }

                Node next = node.getNextSibling();
                if (next == null) {
                    // Look for clickedNode among the nodes following this
                    // last sibling.

                    nodeMatcher.searchedNode = clickedNode;
                    boolean found = Traversal.traverseAfter(node, 
                                                            nodeMatcher) != null;
                    // Cleared so the shared static matcher holds no reference to the node.
                    nodeMatcher.searchedNode = null;
                    if (found) {
                        ancestor = node;
                        break;
                    }
                }

                node = next;
            }

            // Only when the forward scan fails. If the selected node has no previous sibling,
            // ancestor stays null and the method returns false.
            if (ancestor == null) {
                node = selectedNode.getPreviousSibling();
                while (node != null) {
                    if (node.isAncestorOf(clickedNode)) {
                        ancestor = node;
                        break;
                    }

                    Node next = node.getPreviousSibling();
                    if (next == null) {
                        // Fall back to the first sibling.

                        ancestor = node;
                        break;   
                    }
                     
                    node = next;
                }
            }

            clickedNode = ancestor;
        }

        if (clickedNode != selectedNode && 
            clickedNode != null && 
            clickedNode.getParent() == selectedNode.getParent()) {
            view.selectNodeRange(selectedNode, clickedNode);
            return true;
        }

        return false;
    }
}
