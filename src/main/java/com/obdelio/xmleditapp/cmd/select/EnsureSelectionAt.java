/*
 * Makes sure the node under a point is selected, selecting it only when the point is outside the
 * current selection highlight. doExecute checks the text or node highlight first. Otherwise it
 * looks up the gadget at the point and selects the model node of its NodeViewPart. It returns
 * EXECUTION_FAILED when no such node is found, and null otherwise. prepare only requires the view
 * to have a document.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;
import com.obdelio.xmledit.view.NodeViewPart;

import java.awt.Point;

/**
 * Ensures that the selection contains the selectable node (if any) found
 * at (x, y) by selecting this node if necessary.
*/
public class EnsureSelectionAt extends RecordableCommand
    implements RecordMacro.Abort
{
    /**
     * A single Point reused for every gadget lookup, so it is overwritten on each execution.
     */
    Point point = new Point();

    public EnsureSelectionAt()
    {}

    public boolean prepare(DocumentView docView, String mode, int x, int y)
    {
        return docView.getDocument() != null;
    }

    protected Object doExecute(DocumentView docView, String mode, int x, int y)
    {
        // If the point is already inside the selection, the selection is left untouched and the
        // command still succeeds.
        if (!selectionContains(docView, x, y)) {
            point.x = x;
            point.y = y;
            Gadget gadget = docView.findGadgetAt(point);

            if (gadget != null && (gadget instanceof NodeViewPart)) {
                Node node = ((NodeViewPart) gadget).getView().getModel();
                // In "selectElement" mode a text or other non-element node is replaced by its
                // parent element, so only elements get selected.
                if ("selectElement".equals(mode)) {
                    if (node != null && !(node instanceof Element)) {
                        node = node.getParentElement();
                    }
                }

                if (node != null) {
                    docView.selectNode(node);
                } else {
                    return EXECUTION_FAILED;
                }
            } else {
                return EXECUTION_FAILED;
            }
        }

        return null;
    }

    private static boolean selectionContains(DocumentView docView, int x, int y)
    {
        // A text selection highlight takes precedence; the node selection highlight is consulted
        // only when there is no text selection.
        Highlight highlight = docView.getTextSelectionHighlight();
        if (highlight == null) {
            highlight = docView.getNodeSelectionHighlight();
            if (highlight == null) {
                return false;
            }
        }

        return highlight.contains(x, y);
    }
}
