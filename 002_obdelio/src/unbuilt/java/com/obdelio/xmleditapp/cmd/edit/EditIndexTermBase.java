/*
 * Base for commands that insert a new index term at the caret or edit an existing one. prepare
 * picks the mode: a selected element that lookupIndexTerm maps to a term means edit, otherwise
 * insertion at the dot, tested with a sample term. doExecute parses the old term, shows
 * IndexTermEditor, formats the result and replaces or inserts it, then selects the new element.
 * The indexTermElement field carries the mode from prepare to doExecute, and doExecute clears it
 * on every return. Subclasses supply the parsing, formatting and lookups for a particular
 * index-term markup.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

public abstract class EditIndexTermBase extends RecordableCommand
{
    protected EditIndexTermBase()
    {}

    public boolean prepare(DocumentView view, String param, int panelX, int panelY)
    {
	// Reset first, so an element left by an earlier prepare cannot switch doExecute into edit
	// mode.
	indexTermElement = null;

	MarkManager markManager = view.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	Element selectedElem = view.getSelectedElement(true);
	if (selectedElem != null) {
	    indexTermElement = lookupIndexTerm(selectedElem);

	    if (indexTermElement != null) {
		Element parentElem = indexTermElement.getParentElement();

		// Once an existing term is found, the command runs only if its parent is editable; there
		// is no fallback to insertion.
		return (parentElem != null && parentElem.isEditable());
	    }
	}

	TextLocation dot = markManager.getDot();
	if (dot == null) {
	    return false;
	}

	TextNode text = dot.getTextNode();
	Element parentElem = text.getParentElement();

	// The sample is built once per instance with term1 "ANY" and the first dot parent, and later
	// calls reuse it.
	if (sampleIndexTermElement == null) {
	    IndexTerm term = new IndexTerm();
	    term.term1 = "ANY";
	    sampleIndexTermElement = formatIndexTerm(term, parentElem);
	}

	ElementEditor edit = view.getElementEditor();
	edit.editElement(parentElem);
	// The check uses the sample, since the real term is not known until the user has edited it.
	return edit.canInsert(text, dot.getOffset(), sampleIndexTermElement);
    }

    protected Object doExecute(DocumentView view, String param, int panelX, int panelY)
    {
	Container panel = view.getPanel();
	IndexTerm oldTerm = null;

	if (indexTermElement != null) {
	    // One-slot out-parameter: a null result with a value in [0] is an invalid format, and with
	    // [0] still null the term is too complex.
	    String[] invalidFormatValue = new String[1];

	    oldTerm = parseIndexTerm(indexTermElement,
				     invalidFormatValue);
	    if (oldTerm == null) {
		if (invalidFormatValue[0] != null) {
		    Alert.showError(panel, Msg.msg("EITB.invalidIndexTerm", 
					       invalidFormatValue[0]));
		} else {
		    Alert.showError(panel, Msg.msg("EITB.indexTermTooComplex"));
		}

		// Clearing on every exit keeps each prepare and doExecute pair independent.
		indexTermElement = null;
		return EXECUTION_FAILED;
	    }
	}

	MarkManager markManager = view.getMarkManager();
	TextLocation dot = null;
	TextNode text = null;
	Element parentElem;

	if (indexTermElement != null) {
	    parentElem = indexTermElement.getParentElement();
	} else {
	    // In insert mode prepare has already checked that the dot is non-null.
	    dot = markManager.getDot();
	    text = dot.getTextNode();
	    parentElem = text.getParentElement();
	}

	boolean hasMlSee = hasMultiLevelSee(parentElem);
	boolean idName = rangeNameIsID(parentElem);
	IndexTermEditor indexTermEditor = 
	    createIndexTermEditor(panel, hasMlSee, idName);

	// oldTerm is null in insert mode.
	IndexTerm newTerm = indexTermEditor.edit(oldTerm, this, 
						 view.getDocument());
	if (newTerm == null) {
	    // User has clicked on "Cancel".

	    indexTermElement = null;
	    return EXECUTION_FAILED;
	}

	Element newIndexTermElem = 
	    formatIndexTerm(newTerm, parentElem);

	markManager.beginMark();
	ElementEditor edit = view.getElementEditor();	
	edit.editElement(parentElem);

	if (indexTermElement != null) {
	    // Both range ends are the existing term, so only that one element is replaced.
	    edit.replace(indexTermElement, 
			 indexTermElement,
			 newIndexTermElem);

	    view.describeUndo(Msg.msg("ITE.editIndexTerm"));
	} else {
	    edit.insert(text, dot.getOffset(), newIndexTermElem);
	    view.describeUndo(Msg.msg("ITE.insertIndexTerm"));
	}

	// The selection changes sit inside the same mark group as the edit.
	markManager.remove("SELECTED2");
	markManager.remove("MARK");
	markManager.set("SELECTED", newIndexTermElem);
	view.moveDotInto(newIndexTermElem);
	markManager.endMark();

	indexTermElement = null;
	return null;
    }

    // Overridable.

    protected IndexTermEditor createIndexTermEditor(Container panel, 
						    boolean hasMultiLevelSee,
						    boolean idName)
    {
	return new IndexTermEditor(panel, hasMultiLevelSee, idName);
    }

    // Virtual methods.

    protected abstract Element lookupIndexTerm(Element elem);

    protected abstract IndexTerm parseIndexTerm(Element elem,
						String[] invalidFormatValue);

    protected abstract boolean hasMultiLevelSee(Element elemInbetween);

    protected abstract boolean rangeNameIsID(Element elemInbetween);

    protected abstract Element formatIndexTerm(IndexTerm term, 
					       Element elemInbetween);

    protected abstract IndexTerm[] listIndexTerms(Document doc);

    /**
     * Walks from ancestor itself upward and returns the first element whose name is the same Name
     * instance (== comparison), or null.
     */
    static protected Element lookupElement(Element ancestor, Name name)
    {
	Element elem = ancestor;

	while (elem != null) {
	    if (elem.getName() == name) {
		return elem;
	    }

	    elem = elem.getParentElement();
	}

	return null;
    }

    /**
     * Gathers every parsable term in document order.
     */
    protected IndexTerm[] listIndexTerms(Document doc, Name indexTermName)
    {
	ArrayList<IndexTerm> list = new ArrayList<IndexTerm>();
	listIndexTerms(doc.getRootElement(), indexTermName, list);

	IndexTerm[] a = new IndexTerm[list.size()];
	list.toArray(a);
	return a;
    }

    private void listIndexTerms(Element elem, Name indexTermName,
				List<IndexTerm> list)
    {
	// Recursion stops at a term element, so terms nested inside it are not visited; unparsable
	// terms are skipped and no out-array is passed.
	if (elem.getName() == indexTermName) {
	    IndexTerm term = parseIndexTerm(elem, null);
	    if (term != null) {
		list.add(term);
	    }
	} else {
	    Node child = elem.getFirstChild();

	    while (child != null) {
		if (child.getType() == Node.Type.ELEMENT) {
		    listIndexTerms((Element)child, indexTermName, list);
		}

		child = child.getNextSibling();
	    }
	}
    }

///

    // if non-null then the user selected an existing index term.

    private Element indexTermElement;

    // Sample element used to ask ElementEditor#canInsert()
    // whether an index term may be inserted at the dot.

    private Element sampleIndexTermElement;
}
