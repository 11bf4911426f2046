/*
 * Copies one source to the clipboard, choosing in this order: a node selection, then a non-empty
 * mark–dot text range, then the element or text node holding the dot when the parameter starts
 * with [implicitElement] or [implicitNode]. prepare makes the same tests as copySelection and
 * returns true only when one of these sources exists. doExecute then passes copySelection's string
 * to Clipboard.put and notifies context-change listeners. The three protected helpers either load
 * a target into the view's ElementEditor or hand off to the TextEditor, so a subclass can change
 * how each kind of content is copied.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Copies the selected nodes, otherwise the text range between the mark
 * and the dot, otherwise (with parameter <code>[implicitElement]</code>
 * or <code>[implicitNode]</code>) the element or the node containing
 * the dot, to the clipboard.
 */

public class Copy extends RecordableCommand
{
    public Copy()
    {
    }

    public boolean prepare(DocumentView view, String param, int count, int index)
    {
        final MarkManager marks = view.getMarkManager();
        if (marks == null) {
            return false;
        }

        // A node selection wins over any text range, so no dot is needed in this case.
        if (marks.getSelected() != null) {
            return true;
        }

        TextLocation dot = marks.getDot();
        if (dot == null) {
            return false;
        }

        TextLocation mark = marks.getMark();
        // Mark and dot form a range only when they differ in text node or offset; equal positions
        // mean an empty range and fall through to the implicit parameters.
        if (mark != null && 
	    (mark.getTextNode() != dot.getTextNode() ||
	     mark.getOffset() != dot.getOffset())) {
            return true;
        }

        // With no selection and an empty range, only the implicit prefixes make the command
        // applicable.
        if (isImplicitElement(param) || isImplicitNode(param)) {
            return true;
        }

        return false;
    }

    /**
     * Prefix match: "[implicitNode] x" matches, but "x [implicitNode]" does not.
     */
    protected static final boolean isImplicitNode(String param)
    {
        return param != null && param.startsWith("[implicitNode]");
    }

    protected static final boolean isImplicitElement(String param)
    {
        return param != null && param.startsWith("[implicitElement]");
    }

    protected Object doExecute(DocumentView view, 
			       String param, int count, int index)
    {
        // Listeners are notified only after the clipboard has been updated.
        Clipboard.put(view.getPanel(), copySelection(view, param));
        view.notifyContextChangeListeners();

	return null;
    }

    public String copySelection(DocumentView view, String param)
    {
        // Stays null when no source applies, for example when there is no mark manager or no dot.
        String contents = null;

        final MarkManager marks = view.getMarkManager();
        if (marks == null) {
            return contents;
        }

        NodeMark selected = marks.getSelected();
        if (selected != null) {
            Element parent = selected.getNode().getParentElement();
            // A selected node without a parent element is copied whole as an element; the cast
            // assumes such a node is an Element.
            if (parent == null) {
                contents = copyElement(
		    (Element) selected.getNode(), view, param);
            } else {
                // selected2 is the other end of a multi-node selection; without it both ends are
                // the same node, so a single node is copied.
                NodeMark selected2 = marks.getSelected2();
                if (selected2 == null) {
                    selected2 = selected;
                }
                contents = copyNodeRange(parent, 
			selected.getNode(), selected2.getNode(), view, param);
            }

        } else {
            TextLocation dot = marks.getDot();
            if (dot != null) {
                TextLocation mark = marks.getMark();
                if (mark != null && 
		    (mark.getTextNode() != dot.getTextNode() ||
		     mark.getOffset() != dot.getOffset())) {
                    // No ordering is done here: the mark is always passed as the first endpoint
                    // and the dot as the second.
                    contents = copyTextRange(mark.getTextNode(), 
			mark.getOffset(), dot.getTextNode(), dot.getOffset(), 
			view, param);

                } else if (isImplicitElement(param)) {
                    // The whole element enclosing the dot's text node is copied, not just its
                    // text.
                    Element parent = dot.getTextNode().getParentElement();
                    contents = copyElement(parent, view, param);

                } else if (isImplicitNode(param)) {
                    // The text node alone is copied as a one-node range inside its parent element.
                    TextNode node = dot.getTextNode();
                    contents = copyNodeRange(node.getParentElement(),
                                             node, node, view, param);
                }
            }
        }

        return contents;
    }

    protected String copyElement(Element element, 
				 DocumentView view, String param)
    {
        // The editor is pointed at the element before copy() is called, because copy() works on
        // the element the editor currently edits.
        final ElementEditor edit = view.getElementEditor();
        edit.editElement(element);
        return edit.copy();
    }

    protected String copyNodeRange(Element element, 
				   Node node1, Node node2, 
				   DocumentView view, String param)
    {
        // The parent is loaded first; node1 and node2 are its children that bound the copied
        // range.
        final ElementEditor edit = view.getElementEditor();
        edit.editElement(element);
        return edit.copy(node1, node2);
    }

    protected String copyTextRange(TextNode node1, int offset1, 
				   TextNode node2, int offset2, 
				   DocumentView view, String param) 
    {
        // Text ranges bypass the ElementEditor entirely.
        return view.getTextEditor().copy(node1, offset1, node2, offset2);
    }
}
