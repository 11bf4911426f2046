/*
 * Swaps an element with its previous sibling (parameter starting with "up") or its next sibling.
 * It does this by replacing the two-node range selected1..selected2 with the same two nodes in
 * reverse order. prepare finds the element with getSelectedElement, requires an editable parent
 * and asks the element editor whether the replacement is allowed. doExecute inserts copies and
 * keeps the moved element selected.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

public class MoveElement extends RecordableCommand
{
    private boolean up; // <- prepare()
    private Node selected1; // <- prepare()
    private Node selected2; // <- prepare()
    private Node[] replacement; // <- prepare()

    public MoveElement()
    {
        // Allocated once and refilled by each prepare.
        replacement = new Node[2];
    }

    public boolean prepare(DocumentView docView, String param, int x, int y)
    {
        selected1 = selected2 = replacement[0] = replacement[1] = null;
        
        if (param == null) {
            return false;
        }

        // Any parameter not starting with "up" moves down.
        up = param.startsWith("up");
        boolean implicitElement = param.endsWith("[implicitElement]");

        Element moved = docView.getSelectedElement(implicitElement);
        if (moved == null) {
            return false;
        }

        Element parent = moved.getParentElement();
        if (parent == null || !parent.isEditable()) {
            return false;
        }

        if (up) {
            // The sibling may be any kind of node, not only an element.
            Node sibling = moved.getPreviousSibling();
            if (sibling == null) {
                return false;
            }

            selected1 = sibling;
            selected2 = moved;
        } else {
            Node sibling = moved.getNextSibling();
            if (sibling == null) {
                return false;
            }

            selected1 = moved;
            selected2 = sibling;
        }

        // Moving B up among A B C turns the range A..B into B, A.
        replacement[0] = selected2;
        replacement[1] = selected1; // <- Reversed order. 

        ElementEditor elementEditor = docView.getElementEditor();
        elementEditor.editElement(parent);
        if (!elementEditor.canReplace(selected1, selected2, replacement, 2)) {
            // Clearing on failure keeps stale nodes out of a later doExecute.
            selected2 = selected1 = replacement[0] = replacement[1] = null;
            return false;
        }

        return true;
    }

    protected Object doExecute(DocumentView docView, String param, int x, int y)
    {
        MarkManager markManager = docView.getMarkManager();
        markManager.beginMark();

        // Copies are inserted because the originals are the very nodes being replaced.
        replacement[0] = replacement[0].copy();
        replacement[1] = replacement[1].copy();
        docView.getElementEditor().replace(selected1, selected2, replacement, 2);
        
        docView.describeUndo(up ? Msg.msg("ME.moveUp") : Msg.msg("ME.moveDown"));

        markManager.remove("MARK");
        markManager.remove("SELECTED2");

        // The moved element's copy sits in slot 0 when moving up and in slot 1 when moving down,
        // so it stays selected.
        Node child = replacement[up ? 0 : 1];
        markManager.set("SELECTED", child);
        docView.moveDotInto(child);

        markManager.endMark();

        selected2 = selected1 = replacement[0] = replacement[1] = null;

        return null;
    }
}
