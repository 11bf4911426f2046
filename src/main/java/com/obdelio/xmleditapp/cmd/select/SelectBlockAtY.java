/*
 * Selects the block-level element lying across a horizontal line in a styled document view.
 * doExecute collects the gadgets crossing y, reduces their elements to a common ancestor, and
 * climbs to the nearest paragraph, row, row group or table view that is not inline and not a table
 * cell. In "extend" mode the result extends the current selection. In "orParent" mode the view and
 * position of the last selection are remembered, so repeating the command at the same point
 * selects the parent element instead. prepare clears that memory whenever the view changes.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.select.SelectNodeAt;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledview.StyledView;
import com.obdelio.xmledit.styledview.ParagraphView;
import com.obdelio.xmledit.styledview.RowGroupView;
import com.obdelio.xmledit.styledview.RowView;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.TableCellView;
import com.obdelio.xmledit.styledview.TableView;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.NodeViewPart;

/**
 * Selects one of the blocks which intersect horizontal line y. This
 * might be either a paragraph, row, row group view or table view.
 */
public class SelectBlockAtY extends RecordableCommand
    implements RecordMacro.Abort
{
    private DocumentView lastDocView = null;
    private int lastX = Integer.MIN_VALUE;
    /**
     * MIN_VALUE acts as "no remembered position".
     */
    private int lastY = Integer.MIN_VALUE;

    public SelectBlockAtY()
    {
        gadgetList = new GadgetListImpl();
    }

    public boolean prepare(DocumentView docView, String mode, int x, int y)
    {
        // A different view invalidates the remembered "orParent" position.
        if (docView != lastDocView) {
            lastDocView = null;
            lastY = Integer.MIN_VALUE;
            lastX = Integer.MIN_VALUE;
        }

        return (docView instanceof StyledDocumentView) &&
                docView.getDocument() != null;
    }

    protected Object doExecute(
        DocumentView docView,
        String mode,
        int x,
        int y)
    {
        Element element;

        // Switch to the parent block.

        Element selected = docView.getSelectedElement(false);
        // For example, a first "orParent" call at (10, 50) selects a paragraph, and a second call
        // at exactly (10, 50) in the same view selects the paragraph's parent element.
        if (selected != null &&
            "orParent".equals(mode) && docView == lastDocView &&
            x == lastX && y == lastY) {
            element = selected.getParentElement();
            if (element != null) {
                docView.selectNode(element);
                return true;
            }
        }

        // Select block.

        lastDocView = null;
        // Every path that reaches here forgets the remembered position, so a later "orParent" call
        // starts again from a fresh block selection.
        lastY = Integer.MIN_VALUE;
        lastX = Integer.MIN_VALUE;

        element = null;
        StyledDocumentView view = (StyledDocumentView) docView;

        Element ancestor = null;

        try {
            // The list receives leaf gadgets crossing y, and a container only when none of its
            // children crosses it.
            findGadgetsIntersecting(view, y, gadgetList);
            for (int i = 0; i < gadgetList.size; i++) {
                Gadget gadget = gadgetList.list[i];

                if (gadget instanceof NodeViewPart) {
                    Node node = ((NodeViewPart) gadget).getView().getModel();

                    Element elem;
                    // Non-element nodes such as text stand for their parent element.
                    if (node.getType() == Node.Type.ELEMENT) {
                        elem = (Element) node;
                    } else {
                        elem = node.getParentElement();
                    }

                    if (elem != null) {
                        // Each element is folded into a running common ancestor; if
                        // findCommonAncestor gives null or a non-element, the previous ancestor is
                        // kept.
                        if (ancestor == null) {
                            ancestor = elem;
                        } else if (ancestor != elem) {
                            node = ancestor.findCommonAncestor(elem);
                            if (node != null && node.getType() == Node.Type.ELEMENT) {
                                ancestor = (Element) node;
                            }
                        }
                    }
                }
            }
        } finally {
            // Emptying the shared list in finally keeps it empty for the next call even if
            // collection throws.
            gadgetList.removeAll();
        }

        while (ancestor != null) {
            NodeView nodeView = view.getNodeView(ancestor);
            // Inline-displayed views and table cells are skipped, so the climb continues up to the
            // enclosing row or table.
            if (nodeView != null &&
                (nodeView instanceof ParagraphView ||
                    nodeView instanceof RowView ||
                    nodeView instanceof RowGroupView ||
                    nodeView instanceof TableView) &&
                !((StyledView) nodeView).isInlineDisplay() &&
                !(nodeView instanceof TableCellView)) {
                element = ancestor;
                break;
            }

            ancestor = ancestor.getParentElement();
        }

        // When no qualifying block exists, nothing changes and the command still returns null.
        if (element != null) {
            NodeMark selection = null;
            // "extend" applies only when a selection mark already exists; otherwise it falls back
            // to a plain selection.
            if ("extend".equals(mode) &&
                (selection = docView.getMarkManager().getSelected()) != null) {
                SelectNodeAt.extendSelection(docView, selection.getNode(), element);
            } else {
                docView.selectNode(element);
                // Only a plain "orParent" selection is remembered, which makes an identical repeat
                // call climb to the parent.
                if ("orParent".equals(mode)) {
                    lastDocView = docView;
                    lastX = x;
                    lastY = y;
                }
            }
        }

        return null;
    }

    // Recursively collect the leaf gadgets of the specified container that
    // intersect horizontal line defined by y; the container itself is
    // collected when none of its children does.
    private static final void findGadgetsIntersecting(
        GadgetContainer container,
        int y,
        GadgetListImpl gadgetList)
    {
        // y is relative to this container; a line outside it adds nothing, not even the container
        // itself.
        if (y < 0 || y >= container.height) {
            return;
        }

        // start records where this container's additions begin, so the container is appended only
        // when no descendant was.
        final int start = gadgetList.size;

        Gadget[] children = container.getChildren();

        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];

            if (y >= child.y && y < child.y + child.height) {
                if (child instanceof GadgetContainer) {
                    // The line is translated into the child's coordinates; for a child at y 40 and
                    // a line at 50, the recursion gets 10.
                    findGadgetsIntersecting((GadgetContainer) child, y - child.y, gadgetList);
                } else {
                    gadgetList.appendGadget(child);
                }
            }
        }

        if (gadgetList.size == start) {
            gadgetList.appendGadget(container);
        }
    }

    /**
     * Reused by every execution of this command and emptied after each use.
     */
    private GadgetListImpl gadgetList;
}
