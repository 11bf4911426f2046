/*
 * Joins an element through the text editor. prepare picks a single selected element, or the
 * caret's parent element when the parameter ends in [implicitElement]. For parameters starting
 * with "after" it moves to the next sibling element, then asks canJoin. doExecute performs the
 * join, records an undo label and selects the node join returns.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public class Join extends RecordableCommand
{
    /**
     * Set by prepare, then used and cleared by doExecute.
     */
    private Element joinElement;    

    public boolean prepare(DocumentView docView, String param, int x, int y)
    {
        joinElement = null;

        MarkManager markManager = docView.getMarkManager();
        // A text range or a two-node selection makes the target ambiguous, so the command is
        // refused.
        if (markManager == null ||
            (markManager.getMark() != null || 
            markManager.getSelected2() != null)) {
            return false;
        }

        NodeMark selected = markManager.getSelected();
        if (selected == null) {
            if (!isImplicitElement(param)) {
                return false;
            }

            TextLocation dot = markManager.getDot();
            if (dot == null) {
                return false;
            }
            joinElement = dot.getTextNode().getParentElement();
        } else {
            Node joined = selected.getNode();
            if (!(joined instanceof Element)) {
                return false;
            }
            joinElement = (Element) joined;
        }

        // With "after[implicitElement]" and the caret in a paragraph, the target is the element
        // after that paragraph; a following non-element or no sibling refuses.
        if (isAfter(param)) {
            Node next = joinElement.getNextSibling();
            if (next == null || !(next instanceof Element)) {
                return false;
            }
            joinElement = (Element) next;
        }

        TextEditor textEditor = docView.getTextEditor();
        return textEditor.canJoin(joinElement);
    }

    private static final boolean isImplicitElement(String param)
    {
        return (param != null && param.endsWith("[implicitElement]"));
    }

    private static final boolean isAfter(String param)
    {
        return (param != null && param.startsWith("after"));
    }

    protected Object doExecute(DocumentView docView, String param, int x, int y)
    {
        MarkManager markManager = docView.getMarkManager();
        
        markManager.beginMark();

        // The node returned by join becomes SELECTED and receives the dot.
        Node child = docView.getTextEditor().join(joinElement);

        docView.describeUndo(joinLabel);
        
        markManager.set("SELECTED", child);
        docView.moveDotInto(child);

        markManager.endMark();

        joinElement = null;

        return null;
    }

    private static final String joinLabel = Msg.msg("J.join");
}
