/*
 * Merges an element with its previous sibling through the TextEditor, choosing the element in
 * prepareCommand and joining it in executeCommand. The element is the selected element or, for a
 * parameter ending in "[implicitElement]" with only a caret, the element holding the caret; a
 * parameter starting with "after" moves to the next sibling element instead. joinElement carries
 * the choice from prepareCommand to executeCommand and is cleared afterwards.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class Join implements Command {
    /**
     * Set by a successful prepareCommand and used by executeCommand; null between runs.
     */
    private Element joinElement = null;

    private static final String joinLabel = Msg.msg("J.join");

    public boolean prepareCommand(Gadget gadget, String param,
        int x, int y) 
    {
        DocumentView view = (DocumentView) gadget;

        joinElement = null;

        MarkManager markManager = view.getMarkManager();
        if (markManager == null ||
            markManager.getMark() != null || 
            markManager.getSelected2() != null) {
            return false;
        }
        
        NodeMark selected = markManager.getSelected();
        if (selected == null) {
            // With no selection, only the implicit-element parameter falls back to the caret.
            if (!isImplicitElement(param)) {
                return false;
            }
            
            TextLocation dot = markManager.getDot();
            if (dot == null) {
                return false;
            }

            joinElement = dot.getTextNode().getParentElement();
        } else {
            Node node = selected.getNode();
            if (! (node instanceof Element)) {
                return false;
            }

            joinElement = (Element) node;
        }

        // An "after" parameter joins the following sibling element rather than the chosen one,
        // refusing when there is no next element sibling.
        if (isAfter(param)) {
            Node node = joinElement.getNextSibling();
            if (node == null || !(node instanceof Element)) {
                return false;
            }
            joinElement = (Element) node;
        }

        // The final answer rests on the TextEditor's canJoin for the chosen element.
        return view.getTextEditor().canJoin(joinElement);
    }

    private static final boolean isImplicitElement(String param) {
        return param != null && param.endsWith("[implicitElement]");
    }

    private static final boolean isAfter(String param) {
        return param != null && param.startsWith("after");
    }
    
    public Object executeCommand(Gadget gadget, String param,
        int x, int y)
    {
        DocumentView view = (DocumentView) gadget;

        MarkManager markManager = view.getMarkManager();
        markManager.beginBatchMarking();
        
        // The node returned by join is selected and receives the caret within one batch of mark
        // changes.
        Node node = view.getTextEditor().join(joinElement);
        
        view.describeUndo(joinLabel);
        markManager.set("SELECTED", node);
        view.moveDotInto(node);
        markManager.endBatchMarking();

        joinElement = null;
        return null;
    }
}
