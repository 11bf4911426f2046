/*
 * Copies the markup of a node selection, a text range, or an implicit element or node onto the XML
 * clipboard. prepare only decides whether there is anything to copy. doExecute asks copySelection
 * for the markup, stores it on the clipboard, notifies context listeners and keeps it for
 * getLastCopiedText. copySelection chooses a source in priority order: selected nodes first, then
 * a non-empty dot-to-mark range, then the implicit element or node at the dot. Each kind is copied
 * by an overridable helper that delegates to the view's element or text editor.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Copies XML markup of selected nodes or element onto XML Clipboard.
 * <p>
 * Implements {@link RecordMacro.Copy},
 * {@link #getLastCopiedText} returning XML text of nodes actually
 * &#0034;copied&#0034; onto XML Clipboard.
 * <p>
 * Parameter: optional <code>/&#91;implicitElement&#93; &lt;copy&gt;/</code> or
 * <code>/&#91;implicitNode&#93; &lt;copy&gt;/</code> syntax.
 */
public class Copy extends RecordableCommand
    implements RecordMacro.Copy
{
    /**
     * Creates a <code>Copy</code>.
     */
    public Copy()
    {
    }

    @Override
    public boolean
    prepare(DocumentView view, String param, int x, int y)
    {
	// Cleared on every prepare, so a refused run leaves no earlier copy behind.
	lastCopied = null;

	MarkManager mgr = view.getMarkManager();
	if (mgr == null)
	    return false;

	if (mgr.getSelected() != null)
	    return true;

	TextLocation dot = mgr.getDot();
	if (dot == null)
	    return false;

	TextLocation other = mgr.getMark();
	// A mark counts as a range only if it differs from the dot in either node or offset.
	if (other != null &&
	    (other.getTextNode() != dot.getTextNode() ||
	     other.getOffset() != dot.getOffset()))
	    return true;

	// With an empty range, only an "[implicitElement]" or "[implicitNode]" prefix leaves something
	// to copy.
	return isImplicitElement(param) ||
	       isImplicitNode(param);
    }

    protected static final boolean isImplicitNode(String param)
    {
	return (param != null &&
		param.startsWith("[implicitNode]"));
    }

    protected static final boolean isImplicitElement(String param)
    {
	return (param != null &&
		param.startsWith("[implicitElement]"));
    }

    @Override
    protected Object
    doExecute(DocumentView view, String param, int x, int y)
    {
	String s = copySelection(view, param);
	XMLClipboard.getInstance().set(s);
	view.notifyContextChangeListeners();
	lastCopied = s;

	return null;
    }

    public String copySelection(DocumentView view, String param)
    {
	MarkManager mgr = view.getMarkManager();
	if (mgr == null)
	    return null;

	String s = null;

	NodeMark selected = mgr.getSelected();
	if (selected != null) {
	    Element parent = selected.getNode().getParentElement();
	    // A selected node with no parent element is cast to Element and copied whole. Otherwise
	    // the nodes from SELECTED to SELECTED2, or SELECTED alone, are copied from under their
	    // parent.
	    if (parent == null) {
		s = copyElement((Element) selected.getNode(), view, param);
	    } else {
		NodeMark selected2 = mgr.getSelected2();
		if (selected2 == null)
		    selected2 = selected;
		s = copyNodeRange(parent, selected.getNode(),
				  selected2.getNode(), view, param);
	    }
	} else {
	    TextLocation dot = mgr.getDot();
	    if (dot != null) {
		TextLocation other = mgr.getMark();
		if (other != null &&
		    (other.getTextNode() != dot.getTextNode() ||
		     other.getOffset() != dot.getOffset()))
		    s = copyTextRange(other.getTextNode(), other.getOffset(),
				      dot.getTextNode(), dot.getOffset(),
				      view, param);
		else {
		    if (isImplicitElement(param)) {
			s = copyElement(dot.getTextNode().getParentElement(),
					view, param);
		    } else if (isImplicitNode(param)) {
			// An implicit node copies only the text node at the dot, as a one-node range under its
			// parent element.
			TextNode text = dot.getTextNode();

			s = copyNodeRange(text.getParentElement(),
					  text, text, view, param);
		    }
		}
	    }
	}

	return s;
    }

    /**
     * Loads the element into the view's element editor and returns that editor's copy() result.
     * Subclasses can override this helper and the two below to change how each kind of selection
     * is copied.
     */
    protected String
    copyElement(Element element, DocumentView view, String param)
    {
	ElementEditor editor = view.getElementEditor();
	editor.editElement(element);
	return editor.copy();
    }

    /**
     * Copies the run of children from first to last inside root, again through the element editor.
     */
    protected String
    copyNodeRange(Element root, Node first, Node last,
		  DocumentView view, String param)
    {
	ElementEditor editor = view.getElementEditor();
	editor.editElement(root);
	return editor.copy(first, last);
    }

    protected String
    copyTextRange(TextNode firstText, int firstOffset,
		  TextNode lastText, int lastOffset,
		  DocumentView view, String param)
    {
	return view.getTextEditor().copy(firstText, firstOffset,
					 lastText, lastOffset);
    }

    /**
     * Returns the markup stored by the last doExecute, or null after a prepare when nothing has
     * been copied since.
     */
    @Override
    public String getLastCopiedText()
    {
	return lastCopied;
    }

    // Copy's implementation detail ........................................

    private String lastCopied;
}
