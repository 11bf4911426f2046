/*
 * Turns a run of sibling elements into clipboard text in which each element is given an XInclude
 * of itself. prepareCommand turns the selection into an ordered sibling range held in child1 and
 * child2. It rejects ranges that contain non-elements or that sit inside another inclusion, and
 * doExecuteCommand relies on those fields being set. For each element without an inclusion mark,
 * execution builds an element() XPointer, preferring the nearest ancestor that has an ID. It
 * attaches temporary LOCATION_INFO and INCLUSION_MARK properties, formats the range through the
 * clipboard format, puts the result on the clipboard, and removes those properties again.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.LocationInfo;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.StandardInclusionMark;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.IdEntry;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XInclude;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.guiutil.Clipboard;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Copies the selected elements to the clipboard, each one marked as an
 * XInclude inclusion of itself addressed by an XPointer of the form
 * <code>element(/1)</code>, <code>element(/1/N1/…/Nk)</code> or
 * <code>element(ID/N1/…/Nk)</code>.
 * <p>When the XPointer is hierarchical, the user is asked for confirmation
 * unless he has checked the <kbd>doNotShowThisDialogAgain</kbd> checkbox
 * before.</p>
 *
 * @see InclusionConstants
 */
public class CopyAsInclusion extends RecordableCommand
    implements InclusionConstants
{
    /**
     * Bounds of the sibling range, set by prepareCommand and read by doExecuteCommand, which
     * resets both to null on each of its exits; the containment check in prepareCommand also
     * resets them when it rejects.
     */
    private Node child1, child2;
    /**
     * Static, so one answer in the confirmation dialog applies to every instance; it is cleared
     * when the user ticks the checkbox, and can also be set through the accessors below.
     */
    private static boolean warnAboutHierarchicalXPointer = true;

    public CopyAsInclusion()
    {
    }

    public static void setWarnAboutHierarchicalXPointer(boolean yes)
    {
	warnAboutHierarchicalXPointer = yes;
    }

    public static boolean getWarnAboutHierarchicalXPointer()
    {
	return warnAboutHierarchicalXPointer;
    }

    // ------------------------------------------------------------------------

    private ClipboardFormatInclusionEnabled clipboardFormat =
	new ClipboardFormatInclusionEnabled();

    public boolean prepareCommand(Gadget target, 
	String options, int column, int row)
    {
	DocumentView view = (DocumentView) target;

	Document doc = view.getDocument();
	if (doc == null) {
	    return false;
	}

	if (DocumentUtil.getInclusionProcessor(doc, "XInclude") == null) {
	    return false;
	}

	// The document must have an XInclude processor and a mark manager, and there must be either a
	// node selection or a collapsed caret used with the [implicitElement] option, in which case
	// the caret's parent element is the target.
	MarkManager mm = view.getMarkManager();
	if (mm == null) {
	    return false;
	}

	NodeMark selectedNode = mm.getSelected();
	if (selectedNode != null) {
	    NodeMark selectedNode2 = mm.getSelected2();
	    // A single selected node with no second mark gives a one-element range with child1 equal
	    // to child2.
	    if (selectedNode2 == null) {
		selectedNode2 = selectedNode;
	    }

	    child1 = selectedNode.getNode();
	    child2 = selectedNode2.getNode();
	} else {
	    TextLocation dot = mm.getDot();
	    if (dot == null) {
		return false;
	    }

	    TextLocation mark = mm.getMark();
	    // A text range that is not collapsed is refused; a null mark counts as collapsed.
	    if (mark != null) {
		if (mark.getTextNode() != dot.getTextNode() ||
		    mark.getOffset() != dot.getOffset()) {
		    return false;
		}
	    }

	    if (!isImplicitElement(options)) {
		return false;
	    }

	    child1 = child2 = dot.getTextNode().getParentElement();
	}

	// child2 is looked for among child1 and its following siblings, and if it is not found the
	// ends are swapped. Example: with siblings A, B, C, selecting C then A scans from C, misses A,
	// and swaps so the range runs A to C.
	if (child1 != child2) {
	    boolean swap = true;

	    for (Node n = child1; n != null; n = n.getNextSibling()) {		
		if (n == child2) {
		    swap = false;
		    break;
		}
	    }

	    if (swap) {
		Node tmp = child1;
		child1 = child2;
		child2 = tmp;
	    }
	}

	// Make sure that the selection does not contain an inclusion
	// except if it's the inclusion itself.

	for (Node n = child1; n != null; n = n.getNextSibling()) {
	    // Any text or comment node between the selected elements rejects the whole range.
	    if (!(n instanceof Element)) {
		child1 = child2 = null;
		return false;
	    }

	    Element e = (Element) n;

	    // An element lying inside another inclusion is refused; an element that is itself the top
	    // of an inclusion is accepted only with a StandardInclusionMark, which execution then
	    // leaves untouched.
	    Element includedAncestor = ClipboardFormatInclusionEnabled.findIncludedAncestor(e);
	    if (includedAncestor != null && includedAncestor != e) {
		child1 = child2 = null;
		return false;
	    }

	    if (includedAncestor == e) {
		Object inclusionMark = ClipboardFormatInclusionEnabled.getInclusionMark(e);
		if (!(inclusionMark instanceof StandardInclusionMark)) {
		    child1 = child2 = null;
		    return false;
		}
	    } 

	    if (n == child2) {
		break;
	    }
	}

	return true;
    }

    private static final boolean isImplicitElement(String options)
    {
	return (options != null && options.startsWith("[implicitElement]"));
    }

    protected Object doExecuteCommand(DocumentView view,
	String options, int column, int row)
    {
	// Counts the range so clones can hold every element that gets a temporary mark.
	int nclones = 0;
	{
	    for (Node n = child1; n != null; n = n.getNextSibling()) {
		++nclones;
		if (n == child2) {
		    break;
		}
	    }
	}

	Document doc = view.getDocument();

	IdentityHashMap idmap = null;
	Element[] clones = new Element[nclones];
	int nmarks = 0;

	Node n = child1;
	while (n != null) {
	    Element e = (Element) n;

	    StandardInclusionMark inclusionMark = (StandardInclusionMark)
		e.getProperty("INCLUSION_MARK");
	    // Elements that already carry a mark are skipped and not recorded in clones, so the
	    // cleanup never removes their marks.
	    if (inclusionMark == null) {
		String path;

		if (e == doc.getRootElement()) {
		    // The root is addressed as element(/1) only when the document has other top-level
		    // children; otherwise path stays null.
		    path = (doc.getChildCount() > 1) ? "element(/1)" : null;
		} else {
		    // Built lazily, once per execution; it only gets entries for a constrained document
		    // type, keyed by the first element of each IdEntry.
		    if (idmap == null) {
			idmap = new IdentityHashMap();

			DocumentType dt = (DocumentType)
			    doc.getProperty("DOCUMENT_TYPE");
			if (DocumentTypeUtil.isConstrainedDocumentType(dt)) {
			    HashMap idmap2 = new HashMap();
			    DocumentTypeUtil.collectIds(dt, doc.getRootElement(), idmap2);

			    Iterator iter = idmap2.values().iterator();
			    while (iter.hasNext()) {
				IdEntry entry = (IdEntry) iter.next();
				idmap.put(entry.elements[0], entry.id);
			    }
			}
		    }

		    StringBuffer buffer = new StringBuffer();
		    // Example: for the second element child of an element whose ID is sec1, findXPointer
		    // fills "sec1/2" and the next lines wrap it as element(sec1/2).
		    boolean hierarchical = findXPointer(e, idmap, buffer);

		    buffer.insert(0, "element(");
		    buffer.append(')');

		    path = buffer.toString();

		    if (hierarchical) {
			if (!allowHierarchicalXPointer(view, e, path)) {
			    // On refusal, the marks already put on earlier elements are removed before
			    // failing.
			    for (int i = 0; i < nmarks; ++i) {
				clones[i].removeProperty("LOCATION_INFO");
				clones[i].removeProperty("INCLUSION_MARK");
			    }
			    child1 = child2 = null;
			    return Command.EXECUTION_FAILED;
			}
		    }
		} 

		URL docLoc = doc.getLocation();
		// The document's base name becomes the inclusion href, or an empty string when none can be
		// derived.
		String relPath = URLUtil.getRawBaseName(docLoc);
		if (relPath == null) {
		    relPath = "";
		}

		e.putProperty("LOCATION_INFO",
		    new LocationInfo(relPath, false));

		Element xinclude = ClipboardFormatInclusionEnabled.xincludeElement(relPath, path);

		inclusionMark = new XInclude(relPath, path, xinclude, null);
		e.putProperty("INCLUSION_MARK", inclusionMark);

		clones[nmarks++] = e;
	    }

	    if (n == child2) {
		break;
	    }
	    n = n.getNextSibling();
	}

	// Formatting runs while the temporary marks are attached; they are taken off right after.
	String clip = clipboardFormat.formatNodes(child1, child2);
	Clipboard.put(view.getPanel(), clip);

	view.getMarkManager().notifyContextChangeListeners();

	// Remove the temporary inclusion marks.
	for (int i = 0; i < nmarks; ++i) {
	    Element e = clones[i];

	    e.removeProperty("LOCATION_INFO");
	    e.removeProperty("INCLUSION_MARK");
	}

	child1 = child2 = null;
	return null;
    }

    /**
     * Builds the pointer right to left, prepending "/index" for each ancestor until one with an ID
     * is met, and that ID becomes the first step. It returns true when at least one index step was
     * added. Example: with no IDs, for p as the 2nd element of body, body 3rd of root: p gives
     * "/2", body "/3/2", root "/1/3/2".
     */
    private static final boolean findXPointer(Element e, IdentityHashMap idmap,
	StringBuffer buffer)
    {
	boolean hierarchical = false;

	while (e != null) {
	    String id = (String) idmap.get(e);
	    if (id != null) {
		buffer.insert(0, id);
		break;
	    }

	    buffer.insert(0, indexOfElement(e));
	    buffer.insert(0, '/');
	    hierarchical = true;

	    e = e.getParentElement();
	}

	return hierarchical;
    }

    private static final int indexOfElement(Element e)
    {
	// Counts element siblings only, from 1, so text and comment nodes do not shift the index.
	int index = 1;

	Node n = e.getParent().getFirstChild();
	while (n != null) {
	    if (n instanceof Element) {
		if (n == e) {
		    return index;
		}
		++index;
	    }

	    n = n.getNextSibling();
	}

	// Should never happen!
	return -1;
    }

    private static final boolean allowHierarchicalXPointer(
	    DocumentView view, Element e, String path)
    {
	// Returns true on a Yes answer; ticking the checkbox turns off later prompts whatever the
	// answer.
	if (!warnAboutHierarchicalXPointer) {
	    return true;
	}

	URL docLoc = view.getDocument().getLocation();
	String name = e.getName().format(false, e);
	String message = Msg.msg(
	    "CAI.warnAboutHierarchicalXPointer", path, 
	    URLUtil.toShortLabel(docLoc, 40), name);

	JCheckBox checkbox = new JCheckBox(Msg.msg("doNotShowThisDialogAgain"));
	// The non-breaking space entry puts a spacing line between the message and the checkbox.
	Object[] args = {message, "\u00A0", checkbox};

	int choice = JOptionPane.showConfirmDialog(
			 AWTUtil.getDialogAnchor(view.getPanel()), args,
			 Msg.msg("confirm"), JOptionPane.YES_NO_OPTION);
	warnAboutHierarchicalXPointer = (!checkbox.isSelected());
	return (choice == JOptionPane.YES_OPTION);
    }
}
