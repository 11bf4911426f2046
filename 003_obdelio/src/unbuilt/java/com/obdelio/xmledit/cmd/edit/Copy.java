/*
 * Copies the current selection of a document view as XML into the shared XMLClipboard. prepare()
 * and copySelection() inspect the view's MarkManager in the same order. A selected node comes
 * first, then a non-empty text range between MARK and DOT. Last, when the parameter starts with
 * "[implicitElement]" or "[implicitNode]", the element or text node at DOT is used.
 * copySelection() hands the chosen range to the view's ElementEditor or TextEditor, and
 * doExecute() stores the returned string on the clipboard before notifying the view's
 * context-change listeners.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;

public class Copy extends RecordableCommand {
    // ---------------------------------------------------------------------
    // ObdeLio API
    // ---------------------------------------------------------------------

    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
        // Without a mark manager there is nothing to inspect, so the command is disabled.
        MarkManager markManager = view.getMarkManager();
        if (markManager == null)
            return false;
        
        // Any selected node makes the command runnable; copySelection() later decides whether it
        // is copied as an element or as a node range.
        NodeMark mark = markManager.getSelected();
        if (mark != null)
            return true;
        
        TextLocation loc = markManager.getDot();
        if (loc == null)
            return false;
        
        // The range counts as non-empty when MARK exists and differs from DOT in text node or
        // offset; MARK and DOT both at offset 3 of the same text node is empty and falls through
        // to the implicit-parameter tests.
        TextLocation loc2 = markManager.getMark();
        if (loc2 != null && 
            (loc2.getTextNode() != loc.getTextNode() || 
             loc2.getOffset() != loc.getOffset())) {
            return true;
        } else {
            // With no range, only an implicit parameter enables the command, matching the
            // fallbacks in copySelection().
            return isImplicitElement(parameter) || isImplicitNode(parameter);
        }
    }

    // ---------------------------------------------------------------------
    // Non-ObdeLio protected API
    // ---------------------------------------------------------------------
    
    protected static final boolean isImplicitNode(String parameter)
    {
        // Only a prefix match counts: "[implicitNode] x" qualifies, while " [implicitNode]" with a
        // leading space does not.
        return (parameter != null) && 
            parameter.startsWith("[implicitNode]");
    }

    protected static final boolean isImplicitElement(String parameter)
    {
        return (parameter != null) && 
            parameter.startsWith("[implicitElement]");
    }
    
    protected Object doExecute(DocumentView view, String parameter,
                               int x, int y)
    {
        XMLClipboard clipboard = XMLClipboard.getInstance();
        // copySelection() returns null when nothing can be copied, and that value is passed to
        // set() as it is.
        clipboard.set(copySelection(view, parameter));

        // Runs after set() so listeners observe the new clipboard content.
        view.notifyContextChangeListeners();
        
        return null;
    }
    
    /***
     * Used by <code>doExecute()</code> to copy the XML from the current 
     * selection in <code>view</code>.
     * Useful for implementing your own copy command.
     * @param view the current DocumentView
     * @param parameter command parameter
     * @return copied XML or null if the current selection can't be copied
     ***/
    public String copySelection(DocumentView view, String parameter)
    {
        MarkManager markManager = view.getMarkManager();
        if (markManager == null)
            return null;
        
        String copied = null;
        
        NodeMark mark = markManager.getSelected();
        if (mark != null) {
            // A selected node with no parent element goes through copyElement(), which casts it to
            // Element; any other node is copied as a range of siblings under its parent.
            Element parent = mark.getNode().getParentElement();
            if (parent == null)
                copied = copyElement((Element) mark.getNode(), view, parameter);
            else {
                // SELECTED2 is the far end of a multi-node selection; when it is absent the range
                // is just the SELECTED node.
                NodeMark mark2 = markManager.getSelected2();
                if (mark2 == null)
                    mark2 = mark;
                copied = copyNodeRange(parent, mark.getNode(), 
                                       mark2.getNode(), view, parameter);
            }
        } else {
            TextLocation loc = markManager.getDot();

            if (loc != null) {
                TextLocation loc2 = markManager.getMark();
                if (loc2 != null && 
                    (loc2.getTextNode() != loc.getTextNode() || 
                     loc2.getOffset() != loc.getOffset())) {
                    // MARK is passed as the begin location and DOT as the end; they are not
                    // reordered here.
                    copied = copyTextRange(
                        loc2.getTextNode(), loc2.getOffset(), 
                        loc.getTextNode(), loc.getOffset(), view, parameter);
                } else if (isImplicitElement(parameter)) {
                    // Copies the whole element that contains the text node at DOT.
                    copied = copyElement(
                        loc.getTextNode().getParentElement(), view, parameter);
                } else if (isImplicitNode(parameter)) {
                    TextNode text = loc.getTextNode();
                    // Copies only the text node at DOT, as a one-node range under its parent
                    // element.
                    copied = copyNodeRange(
                        text.getParentElement(), text, text, view, parameter);
                }
            }
        }
        
        // Stays null when no branch applies, for example an empty text range with no implicit
        // parameter.
        return copied;
    }
    
    protected String copyElement(Element parent, DocumentView view, 
                                 String parameter)
    {
        ElementEditor editor = view.getElementEditor();
        editor.editElement(parent); // May be null.
        // copy() with no arguments works on the element set by editElement() just before, so these
        // two calls must stay in this order.
        return editor.copy();
    }

    protected String copyNodeRange(Element parent, Node child1, Node child2,
                                   DocumentView view, String parameter)
    {
        ElementEditor editor = view.getElementEditor();
        editor.editElement(parent); // May be null.
        // child1 and child2 bound the children of parent to copy; they are the same node for a
        // single-node copy.
        return editor.copy(child1, child2);
    }

    protected String copyTextRange(
        TextNode beginText, int beginOffset,
        TextNode endText, int endOffset,
        DocumentView view, String parameter)
    {
        return view.getTextEditor().copy(beginText, beginOffset, 
                                         endText, endOffset);
    }
}
