/*
 * Selects the node whose view part lies at a point in a DocumentView, with two variants chosen by
 * the parameter. With orParent, a repeated call at the same gadget and coordinates selects the
 * parent of the current selection instead, so repeated clicks climb the tree. lastGadget, lastX
 * and lastY hold the position of the last plain orParent selection. With extend, the selection
 * becomes a sibling range from the selected node toward the node at the point.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeViewPart;

import java.awt.Point;

/**
  Selects the node displayed at the given position.
*/
public class SelectNodeAt implements Command
{
    /**
     * Kept after a climb so further calls at the same spot keep climbing; every other call clears
     * it before it may be set again.
     */
    private Gadget lastGadget;
    private int lastX;
    private int lastY;
    Point point;
    Traversal.NodeMatcher nodeMatcher;

    public SelectNodeAt()
    {
        lastGadget = null;
        // Together with a null lastGadget, these values match no earlier position.
        lastX = Integer.MIN_VALUE;
        lastY = Integer.MIN_VALUE;

        // Reused on every call for the hit test and the traversal search.
        point = new Point();
        nodeMatcher = new Traversal.NodeMatcher();
    }

    public boolean prepareCommand(Gadget gadget, String parameter, int x, int y)
    {
        DocumentView docView = (DocumentView) gadget;
        return docView.getDocument() != null;
    }

    public Object executeCommand(Gadget gadget, String parameter, int x, int y)
    {
        DocumentView docView = (DocumentView) gadget;

        MarkManager markManager = docView.getMarkManager();
        NodeMark selected = markManager.getSelected();

        // Handle orParent.

        if (selected != null && "orParent".equals(parameter) &&
            gadget == lastGadget && x == lastX && y == lastY) {
            // If the selection has no parent element, execution falls through to a normal
            // selection at the point.
            Element parent = selected.getNode().getParentElement();
            if (parent != null) {
                docView.selectNode(parent);
                return null;
            }
        }

        lastGadget = null;
        lastX = lastY = Integer.MIN_VALUE;

        // Locate the NodeViewPart at x,y.

        point.x = x;
        point.y = y;

        Gadget part = docView.findGadgetAt(point);
        // Nothing happens when the point is not over a node view part, though the remembered
        // position has already been cleared.
        if (part == null || !(part instanceof NodeViewPart)) {
            return null;
        }

        // Select that NodeViewPart.

        Node node = ((NodeViewPart) part).getView().getModel();

        // Handle extend.

        if (selected != null && "extend".equals(parameter)) {
            Node selectedNode = selected.getNode();
            Node extremity;

            // Not a sibling of the selected node: replace it with the sibling of the selected node
            // on its side.
            if (node.getParent() != selectedNode.getParent()) {
                // A node enclosing the selection is selected on its own.
                if (node.isAncestorOf(selectedNode)) {
                    docView.selectNode(node);
                    return null;
                }

                // Walk from selectedNode through its following siblings
                // to the one containing or preceding the node at x,y.

                extremity = null;
                Node c = selectedNode;

                while (c != null) {
                    if (c.isAncestorOf(node)) {
                        extremity = c;
                        break;
                    }

                    Node next = c.getNextSibling();
                    if (next == null) {
                        nodeMatcher.searchedNode = node;
                        // traverseAfter searches past the last sibling for the node; finding it
                        // means the point lies after all siblings, so the range ends at the last
                        // one.
                        Node candidate = Traversal.traverseAfter(c, nodeMatcher);
                        if (candidate != null) {
                            // node follows c, the last sibling.
                            extremity = c;
                            break;
                        }
                    }

                    c = next;
                }

                if (extremity == null) {
                    // Walk back through the preceding siblings of
                    // selectedNode to the one containing the node at x,y,
                    // or else to the first sibling.

                    c = selectedNode.getPreviousSibling();
                    // Otherwise the node lies before: end at the preceding sibling that contains
                    // it, or at the first sibling.
                    while (c != null) {
                        if (c.isAncestorOf(node)) {
                            extremity = c;
                            break;
                        }

                        Node prev = c.getPreviousSibling();
                        if (prev == null) {
                            extremity = c;
                            break;
                        }

                        c = prev;
                    }
                }

                node = extremity;
            }

            // No change when no extremity was found, when the point is on the selected node
            // itself, or when the extremity is not a sibling.
            if (node == null || node == selectedNode ||
                node.getParent() != selectedNode.getParent()) {
                return null;
            }

            docView.selectNodeRange(selectedNode, node);
        }

        // Select the node, remembering the position for orParent.

        else {
            docView.selectNode(node);
            if ("orParent".equals(parameter)) {
                lastGadget = gadget;
                lastX = x;
                lastY = y;
            }
        }

        return null;
    }
}
