/*
 * Copies the current selection to the clipboard as a string built by the view's element or text
 * editor. prepareCommand enables the command when nodes are selected or when dot and mark span
 * text. With a collapsed dot, it is enabled only when the parameter ends with an implicit flag.
 * executeCommand repeats these checks in the same order to choose what to copy.
 */
package com.obdelio.xmledit.command;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Copies text or nodes to the clipboard.<br>
 * <br>
 * Copy command parameter, optionally ending with
 * "[implicitElement]" or "[implicitNode]".
 */

public class Copy implements Command
{
    public Copy()
    {
    }
    
    public boolean prepareCommand(Gadget gadget, String parameter,
        int x, int y)
    {
        DocumentView view = (DocumentView) gadget;
        MarkManager markMgr = view.getMarkManager();
        if (markMgr == null)
            return false;
        
        NodeMark selected = markMgr.getSelected();
        if (selected != null)
            return true;

        TextLocation dot = markMgr.getDot();
        if (dot == null)
            return false;

        TextLocation mark = markMgr.getMark();
        // With no mark or a collapsed one there is nothing to copy, unless an implicit flag ends
        // the parameter.
        if (mark == null || (mark.getTextNode() == dot.getTextNode() &&
            mark.getOffset() == dot.getOffset()))
            return isImplicitElement(parameter) || isImplicitNode(parameter);
        else
            return true;
    }

    private static final boolean isImplicitNode(String parameter)
    {
        return (parameter != null && parameter.endsWith("[implicitNode]"));
    }

    private static final boolean isImplicitElement(String parameter)
    {
        return (parameter != null && parameter.endsWith("[implicitElement]"));
    }
    
    public Object executeCommand(Gadget gadget, String parameter,
        int x, int y)
    {
        DocumentView view = (DocumentView) gadget;
        MarkManager markMgr = view.getMarkManager();
        ElementEditor elementEditor = view.getElementEditor();

        String s = null;
        NodeMark selected = markMgr.getSelected();
        if (selected != null)
        {
            Element parent = selected.getNode().getParentElement();

            // A node without a parent element is copied whole by editing that element itself.
            // Otherwise the parent's editor copies the range from selected to selected2, or just
            // the selected node.
            if (parent == null)
            {
                // The root element is selected.
                Element elem = (Element) selected.getNode();
                elementEditor.editElement(elem);
                s = elementEditor.copy();
            }
            else
            {
                NodeMark selected2 = markMgr.getSelected2();
                if (selected2 == null)
                    selected2 = selected;

                elementEditor.editElement(parent);
                s = elementEditor.copy(
                    selected.getNode(), selected2.getNode());
            }
        }
        else
        {
            TextLocation dot = markMgr.getDot();
            TextLocation mark = markMgr.getMark();
            if (mark != null && (mark.getTextNode() != dot.getTextNode() ||
                mark.getOffset() != dot.getOffset()))
            {
                TextEditor textEditor = view.getTextEditor();
                s = textEditor.copy(mark.getTextNode(), mark.getOffset(), 
                    dot.getTextNode(), dot.getOffset());
            }
            else if (isImplicitElement(parameter))
            {
                Element elem = dot.getTextNode().getParentElement();
                elementEditor.editElement(elem);
                s = elementEditor.copy();
            }
            else if (isImplicitNode(parameter))
            {
                TextNode text = dot.getTextNode();
                Element elem = text.getParentElement();
                elementEditor.editElement(elem);
                s = elementEditor.copy(text, text); // not (text, text.next)
            }
        }

        Clipboard.put(view.getPanel(), s);
        markMgr.notifyContextChangeListeners();
        return null;
    }
}
