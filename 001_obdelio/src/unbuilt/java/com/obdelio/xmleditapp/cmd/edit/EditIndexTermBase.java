package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public abstract class EditIndexTermBase extends RecordableCommand {
    /**
     * Index term currently selected in the document. Set in prepare(), used
     * and reset in execute(). A cached index term which was present in
     * prepare() may have disappeared before execute() is called.
     */
    private Element indexTermElement;

    /**
     * A sample index term element. Created the first time method prepare() is
     * called.
     */
    private Element sampleIndexTermElement;

    /**
     * Returns true if current element selection, text selection or insert dot
     * is inside an index term whose parent is editable, or if a new index
     * term can be inserted at the dot or text selection. Otherwise returns
     * false.
     */
    @Override
    public boolean prepare(DocumentView view,
			   String param, int x, int y) {
	// Cleared first so that every early return leaves no stale term for execute().
	indexTermElement = null;

	MarkManager markManager = view.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	Element anchor = null;

	/*
	  Try using an element selection.
	 */
	NodeMark selected = markManager.getSelected();
	// An element selection takes priority over the dot and the text selection.
	if (selected != null) {
	    Node selectedNode = selected.getNode();
	    NodeMark selected2 = markManager.getSelected2();

	    // A range of several nodes is refused. A single node, or a range whose two ends are the
	    // same node, is accepted.
	    if (selected2 == null || selected2.getNode() == selectedNode) {
		if (selectedNode.getType() == Node.Type.ELEMENT) {
		    anchor = (Element) selectedNode;
		} else {
		    // For a non-element node such as text, the enclosing element is the anchor.
		    anchor = selectedNode.getParentElement();
		}
	    } else {
		return false;
	    }
	}

	// With an element selection, only an existing index term can be edited. Nothing is inserted.
	if (anchor != null) {
	    indexTermElement = lookupIndexTerm(anchor);
	    if (indexTermElement != null) {
		// An index term is currently selected.
		Element parent = indexTermElement.getParentElement();
		// The term is replaced within its parent, so the parent must exist and be editable.
		return (parent != null && parent.isEditable());
	    } else {
		// Do not attempt to insert a new index term in an element
		// selection.
		return false;
	    }
	}

	/*
	  Otherwise, use dot or text selection.
	 */

	TextLocation start = getInsertLocation(view, markManager, null);
	if (start == null) {
	    return false;
	}

	// The insertion point's parent is searched, so a dot inside an existing term edits that term.
	TextNode startNode = start.getTextNode();
	Element parent = startNode.getParentElement();

	indexTermElement = lookupIndexTerm(parent);
	if (indexTermElement != null) {
	    // An index term is currently selected.
	    Element parent2 = indexTermElement.getParentElement();
	    return (parent2 != null && parent2.isEditable());
	}

	/*
	  Try inserting a new index term.
	 */

	if (sampleIndexTermElement == null) {
	    // Built once and cached. Only its element type matters, for the canInsert test below.
	    IndexTerm sample = new IndexTerm();
	    sample.term1 = "ANY";
	    // The content of sampleIndexTermElement is not important. What's
	    // important is that sampleIndexTermElement's type be the same as
	    // that of the index terms created when executing
	    // EditIndexTerm.

	    sampleIndexTermElement = formatIndexTerm(sample, parent);
	}

	// canInsert is asked for the parent element, which editElement selects first.
	ElementEditor editor = view.getElementEditor();
	editor.editElement(parent);

	return editor.canInsert(startNode, start.getOffset(),
				sampleIndexTermElement);
    }

    /**
     * Used locally by method prepare() and execute(). Determines the
     * location where a new index term is to be inserted in the document.
     *
     * @param view the viewer.
     * @param markManager a convenient alias for parameter view's MarkManager.
     * @param term1 [OUT] may be null. Otherwise, its first slot receives the
     * collapsed text of the text selection, if any, or null.
     *
     * @return TextLocation where an index term must be inserted. Returns null
     * if there is no dot.
     */
    private static final TextLocation getInsertLocation(
						DocumentView view,
						MarkManager markManager,
						String[] term1) {
	// Cleared first so callers see null when there is no text selection.
	if (term1 != null) {
	    term1[0] = null;
	}

	TextLocation dot = markManager.getDot();
	if (dot == null) {
	    // No dot inside this document view. Ignore.
	    return null;
	}

	// The mark is the other end of a text selection. When it is null there is no selection.
	TextLocation start = markManager.getMark();
	if (start == null) {
	    // Simple dot. Nothing more for us to do.
	    return dot;
	}

	TextNode markNode = start.getTextNode();
	int markOffset = start.getOffset();
	TextNode dotNode = dot.getTextNode();
	int dotOffset = dot.getOffset();

	// Avoid useless calculations.
	if (markNode == dotNode && markOffset == dotOffset) {
	    return dot;
	}

	/*
	  Selection used. Try to get the term from it.
	 */
	if (term1 != null) {
	    String selection = view.getTextEditor().copyChars(markNode,
							      markOffset,
							      dotNode,
							      dotOffset);
	    // The selected text may span several nodes and contain runs of white space. It is
	    // collapsed so it can be used as a term.
	    if (selection != null) {
		// Warning: Text selection may contain white space.
		term1[0] = XMLText.collapseWhiteSpace(selection);
	    }
	}

	// Inserts after the selection, whichever end comes later in the document, so the selected text
	// stays in front of the new term.
	return start.isAfter(dot) ? start : dot;
    }

    /**
     * Returns null, or EXECUTION_FAILED if the user canceled editing.
     */
    protected Object doExecute(DocumentView view,
			       String param, int x, int y) {
	IndexTerm indexTerm = null;

	if (indexTermElement != null) {
	    // Parse the XML index term selected when prepare() was executed.
	    String[] errbuf = new String[1];
	    // A parse error is reported but editing goes on. A null result is replaced by an empty
	    // term.
	    indexTerm = parseIndexTerm(indexTermElement, errbuf);

	    if (errbuf[0] != null) {
		Alert.showWarning(
		    view.getPanel(),
		    Msg.msg("EITB.invalidIndexTerm", errbuf[0]));
	    }

	    if (indexTerm == null) {
		indexTerm = new IndexTerm();
	    }
	}

	MarkManager markManager = view.getMarkManager();

	// Used when indexTermElement is null.
	TextLocation start = null; // location where an index term will
				   // be inserted.
	TextNode startNode = null; // node where an index term will be
				   // inserted.

	// Determine parentElement and startNode.
	Element parentElement;
	if (indexTermElement != null) {
	    parentElement = indexTermElement.getParentElement();
	} else {
	    // When no term is selected, the selected text, if any, pre-fills the first level of a new
	    // term.
	    String[] term1 = new String[1];
	    start = getInsertLocation(view, markManager, term1);

	    indexTerm = new IndexTerm();
	    indexTerm.term1 = term1[0];

	    startNode = start.getTextNode();
	    parentElement = startNode.getParentElement();
	}

	// Edit or create an index term.
	IndexTermEditor editor =
	    createIndexTermEditor(view.getPanel(), getIndexTermEditorFeatures());

	// The second argument is true when a new term is being created rather than an existing one
	// edited.
	IndexTerm newIndexTerm =
	    editor.edit(indexTerm, (indexTermElement == null),
			this, view.getDocument());
	if (newIndexTerm == null) {
	    // User has canceled index term editing.
	    indexTermElement = null;
	    return EXECUTION_FAILED;
	}

	Element newIndexTermElement = formatIndexTerm(newIndexTerm,
						      parentElement);

	// The edit and the mark changes between beginMark and endMark are grouped together.
	markManager.beginMark();

	ElementEditor elementEditor = view.getElementEditor();
	elementEditor.editElement(parentElement);

	if (indexTermElement != null) {
	    // Replaces the old term with the new one, keeping its position in the parent.
	    elementEditor.replace(indexTermElement,
				  indexTermElement,
				  newIndexTermElement);
	    view.describeUndo(Msg.msg("ITE.editIndexTerm"));
	} else {
	    elementEditor.insert(startNode, start.getOffset(),
				 newIndexTermElement);
	    view.describeUndo(Msg.msg("ITE.insertIndexTerm"));
	}

	// Remove mark and select "index term".
	markManager.remove("SELECTED2");
	markManager.remove("MARK");
	markManager.set("SELECTED", newIndexTermElement);

	view.moveDotInto(newIndexTermElement);

	markManager.endMark();

	// Consumed. The next prepare() must look up the index term again.
	indexTermElement = null;
	return null;
    }

    /**
     * Creates an IndexTermEditor. Method doExecute() invokes this methods
     * in order to get an IndexTermEditor.
     */
    protected IndexTermEditor createIndexTermEditor(Component parent,
						    int options) {
	return new IndexTermEditor(parent, options);
    }

    /**
     * Looks up the index term containing (or being) the specified element.
     *
     * @param element element to start from.
     * @return the index term element, or null if there is none.
     */
    protected abstract Element lookupIndexTerm(Element element);

    /**
     * Parses the (hopeful) XML representation of an index term.
     *
     * @param indexTermElement should be a valid index term element.
     * @param error [OUT] one (empty) element array or null. If
     * indexTermElement is an invalid index term, then an error message
     * explaining what is invalid in indexTermElement may be stored in this
     * array.
     * @return new parsed index term, or null if indexTermElement is an
     * invalid index term.
     */
    protected abstract IndexTerm parseIndexTerm(Element indexTermElement,
						String[] error);

    /**
     * Formats an index term, creating the corresponding index term element.
     *
     * @param indexTerm index term to format.
     * @return new index term element whose type must be the same as that of
     * indexTermElement or of sampleIndexTermElement.
     */
    protected abstract Element formatIndexTerm(IndexTerm indexTerm,
					       Element parentElement);

    /**
     * Returns the features passed to the IndexTermEditor.
     */
    protected abstract int getIndexTermEditorFeatures();

    protected abstract IndexTerm[] listIndexTerms(Document document);

    /*-------------------------------------------------------------------
     * Utility
     *-----------------------------------------------------------------*/

    protected static Element lookupElement(Element e, Name elementName) {
	// Walks from e up through its ancestors, e included. Names are compared by identity.
	Element parent = e;

	while (parent != null) {
	    if (parent.getName() == elementName) {
		return parent;
	    }

	    parent = parent.getParentElement();
	}

	return null;
    }

    protected IndexTerm[] listIndexTerms(Document document,
					 Name indexTermName) {
	ArrayList<IndexTerm> a = new ArrayList<IndexTerm>();
	// Terms are collected in document order.
	listIndexTerms(document.getRootElement(), indexTermName, a);

	IndexTerm[] b = new IndexTerm[a.size()];
	a.toArray(b);
	return b;
    }

    protected void listIndexTerms(Element parent,
				  Name indexTermName,
				  List<IndexTerm> a) {
	// Nested terms are not searched. Terms that fail to parse are skipped silently.
	if (parent.getName() == indexTermName) {
	    IndexTerm indexTerm = parseIndexTerm(parent, null);
	    if (indexTerm != null) {
		a.add(indexTerm);
	    }
	} else {
	    Node child = parent.getFirstChild();

	    while (child != null) {
		if (child.getType() == Node.Type.ELEMENT) {
		    listIndexTerms((Element) child, indexTermName, a);
		}

		child = child.getNextSibling();
	    }
	}
    }
}
