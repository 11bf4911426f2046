/*
 * Inserts a node before or after a reference node taken from the selection or the caret. The
 * parameter is an operation keyword, a space and a field choice. prepare resolves the reference
 * node and parses the choice relative to its parent. It then asks the element editor for the
 * insertion target, which fills fieldList. doExecute relies on target, choice, fieldList and after
 * from a successful prepare, then resets them.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;

/**
   Inserts a node before or after the selected node, the implicitly
   selected node or the implicitly selected element.
   <p>
   Command is recordable.
*/
public class Add extends RecordableCommand {
    /**
     * Plain BEFORE/AFTER need an explicit selection; IMPLICIT_NODE falls back to the caret's text
     * node and IMPLICIT_ELEMENT to that text node's parent element.
     */
    private enum Op {
	BEFORE,
	BEFORE_IMPLICIT_NODE,
	BEFORE_IMPLICIT_ELEMENT,

	AFTER, 
	AFTER_IMPLICIT_NODE,
	AFTER_IMPLICIT_ELEMENT;

	public String toString() {
	    switch (this) {
	    case BEFORE:
		return "before";
	    case BEFORE_IMPLICIT_NODE:
		return "before[implicitNode]";
	    case BEFORE_IMPLICIT_ELEMENT:
		return "before[implicitElement]";

	    case AFTER:
		return "after";
	    case AFTER_IMPLICIT_NODE:
		return "after[implicitNode]";
	    case AFTER_IMPLICIT_ELEMENT:
		return "after[implicitElement]";
	    }
	    return "???";
	}

	public String getLabel() {
	    switch (this) {
	    case BEFORE:
	    case BEFORE_IMPLICIT_NODE:
	    case BEFORE_IMPLICIT_ELEMENT:
		return Msg.msg("A.before");
		
	    case AFTER: 
	    case AFTER_IMPLICIT_NODE: 
	    case AFTER_IMPLICIT_ELEMENT:
		return Msg.msg("A.after");
	    }

	    return "???";
	}
    }
    
    /**
     * Maps each keyword text back to its constant, so toString must stay unique and free of spaces
     * for getOperation to find it.
     */
    private static HashMap<String, Op> ops = new HashMap<String, Op>();

    static {
	for (Op op : Op.values()) {
	    ops.put(op.toString(), op);
	}
    }

    private boolean after;
    private FieldChoice choice;
    private Node target;
    private ArrayList<Field> fieldList = new ArrayList<Field>();
    
    public Add() {
    }

    public boolean prepare(DocumentView view, 
	String s, int x, int y) {
	after = false;
	choice = null;
	target = null;
	fieldList.clear();

	Op op = null;
	if (s != null) {
	    op = getOperation(s);
	}
	if (op == null) {
	    return false;
	}

	MarkManager markManager = view.getMarkManager();

	if (markManager == null ||
	    markManager.getMark() != null || 
	    markManager.getSelected2() != null) {
	    return false;
	}

	NodeMark selected = markManager.getSelected();
	TextLocation dot = markManager.getDot();

	Node node = null; // Node near which insertion must take place.

	// Each AFTER case sets after and falls through to share the node lookup with its BEFORE twin.
	switch (op) {
	case AFTER:
	    after = true;
	    // Fall thru.
	case BEFORE:
	    if (selected == null) {
		return false;
	    }
	    node = selected.getNode();
	    break;

	case AFTER_IMPLICIT_NODE:
	    after = true;
	    // Fall thru.
	case BEFORE_IMPLICIT_NODE:
	    if (selected == null) {
		if (dot == null) {
		    return false;
		} else {
		    node = dot.getTextNode();
		}
	    } else {
		node = selected.getNode();
	    }
	    break;

	case AFTER_IMPLICIT_ELEMENT:
	    after = true;
	    // Fall thru.
	case BEFORE_IMPLICIT_ELEMENT:
	    if (selected == null) {
		if (dot == null) {
		    return false;
		} else {
		    node = dot.getTextNode().getParentElement();
		}
	    } else {
		node = selected.getNode();
	    }
	    break;

	default:
	    break;
	}

	// The reference node needs a parent element, so a node at document level is rejected.
	Element parent = node.getParentElement();
	if (parent == null) {
	    return false;
	}

	String arg = getOperand(s);
	if (arg == null) {
	    return false;
	}

	choice = FieldUtil.parseFieldChoice(arg, null, true, true, parent);
	if (choice == null) {
	    return false;
	}

	// The element name guides the insertion search; a text choice has no name and passes null.
	Name contextName;
	if (choice.name != null) {
	    contextName = choice.name;
	} else if (choice.text) {
	    contextName = null;
	} else {
	    contextName = choice.template.getElementName();
	}

	ElementEditor elementEditor = view.getElementEditor();

	if (after) {
	    target = elementEditor.findInsertAfter(node, contextName, fieldList);
	} else {
	    target = elementEditor.findInsertBefore(node, contextName, fieldList);
	}
	if (target == null) {
	    return false;
	}

	// A template may restrict where it is allowed by a parent XPath, checked against the target's
	// actual parent.
	if (choice.template != null) {
	    XPath parentXPath = choice.template.getParentXPath();
	    if (parentXPath != null && !parentXPath.match(target.getParent())) {
		return false;
	    }
	}

	return true;
    }

    /**
     * Takes everything before the last space, or the whole string if there is none, e.g.
     * "after[implicitNode] para" gives "after[implicitNode]".
     */
    private static final Op getOperation(String s) {
	int end = s.lastIndexOf(' ');
      String op = (end < 0) ? s : s.substring(0, end).trim();
	return ops.get(op);
    }

    /**
     * Takes the text after the last space, e.g. "before" alone gives null, so prepare fails.
     */
    private static final String getOperand(String s) {
	int begin = s.lastIndexOf(' ');
	if (begin < 0) {
	    return null;
	}
	
	String arg = s.substring(begin + 1).trim();
	if (arg.length() == 0) {
	    arg = null;
	}
	return arg;
    }

    protected Object doExecute(DocumentView view, 
	String s, int x, int y) {
	ElementEditor elementEditor = view.getElementEditor();

	Element parent = target.getParentElement();
	elementEditor.editElement(parent);

	// The field is resolved here from the list that prepare's findInsertBefore or findInsertAfter
	// filled for this same choice, so a missing field is treated as impossible.
	if (choice.name != null || choice.template != null) {
	    if (choice.name != null) {
		choice.field = FieldUtil.findField(fieldList, choice.name);
	    } else {
		choice.field = FieldUtil.findField(fieldList, choice.template,
		    parent);
	    }
	    if (choice.field == null) {
		throw new RuntimeException("cannot happen");
	    }
	}

	// insert takes the node to insert before, so inserting after target uses its next sibling,
	// which is null at the end.
	Node nextSibling;
	if (after) {
	    nextSibling = target.getNextSibling();
	} else {
	    nextSibling = target;
	}

	MarkManager markManager = view.getMarkManager();
	markManager.beginMark();
	Node inserted;

	if (choice.name != null) {
	    inserted = elementEditor.insert(nextSibling, 
		choice.field, choice.name);
	} else if (choice.text) {
            // A text choice inserts a new empty Text node with no field.
            inserted = new Text();
	    elementEditor.insert(nextSibling, inserted);
	} else {
	    inserted = elementEditor.insert(nextSibling,
		choice.field, choice.template);
	}

	// The undo label is the localized "before" or "after" message for the operation.
	view.describeUndo(getOperation(s).getLabel());

	markManager.set("SELECTED", inserted);
	view.moveDotInto(inserted);

	markManager.endMark();

	after = false;
	choice = null;
	target = null;
	fieldList.clear();

	return null;
    }
}
