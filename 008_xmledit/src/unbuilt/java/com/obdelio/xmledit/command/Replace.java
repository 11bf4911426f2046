/*
 * Finds a contiguous run of sibling nodes (the selection, or the text node or element at dot) and
 * replaces it with a new text node or with nodes built from a field or template that the element
 * editor allows. prepareCommand sets the shared state (child1, child2, info and the element being
 * edited) that getMenuItems and executeCommand then read, so it must run first. When the parameter
 * carries no chooser suffix, executeCommand asks the user through a field chooser. The replacement
 * is recorded for undo and in the command history, and the new node becomes the selection.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.FieldChooser;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
 * Replaces a group of contiguous child nodes of the context element
 * with a text node or with a node instantiated from a field or template.
 ** 
 * The nodes being replaced are the selected nodes or, if there is no
 * selection, the node ([implicitNode]) or element ([implicitElement])
 * containing dot.
 */
public class Replace extends FieldChooserCommand {
    /**
     * First and last nodes of the range to replace; both hold the same node when only one node is
     * involved.
     */
    private Node child1 = null;
    private Node child2 = null;
    /**
     * Replacement taken from the parameter suffix or chosen by the user; null means nothing chosen
     * yet.
     */
    private FieldChooser.Info info = null;

    private static final Field[] NO_FIELDS = new Field[0];
    private static final String replaceLabel = Msg.msg("R.replace");
    /**
     * Scratch list reused across calls: canReplace fills it with the permitted fields, and
     * getMenuItems then refills it with label and parameter pairs.
     */
    private ArrayList list = new ArrayList();

    public Replace() {}

    public boolean prepareCommand(Gadget gadget, String param,
				  int button, int modifiers) {
	child1 = null;
	child2 = null;
	info = null;

	DocumentView doc = (DocumentView)gadget;	
	MarkManager markManager = doc.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	NodeMark selection = markManager.getSelected();
	if (selection != null) {
	    NodeMark lastSelected = markManager.getSelected2();
	    // With only one selection mark the range is that single node.
	    if (lastSelected == null) {
		lastSelected = selection;
	    }

	    child1 = selection.getNode();
	    child2 = lastSelected.getNode();
	} else {
	    TextLocation dot = markManager.getDot();
	    if (dot == null) {
		return false;
	    }
	    TextLocation mark = markManager.getMark();
	    if (mark != null &&
		(mark.getTextNode() != dot.getTextNode() ||
		 mark.getOffset() != dot.getOffset())) {
		return false;
	    }

	    if (isImplicitNode(param)) {
		child1 = dot.getTextNode();
		child2 = child1;
	    } else if (isImplicitElement(param)) {
		child1 = dot.getTextNode().getParentElement();
		child2 = child1;
	    } else {
		return false;
	    }
	}
	
	// The range's parent is the element whose content is edited; a node with no parent element
	// cannot be replaced.
	Element element = child1.getParentElement();	
	if (element == null) {
	    return false;
	}

	ElementEditor elementEditor = doc.getElementEditor();
	// Binds the editor to the parent element; the canReplace calls and the getEditedElement calls
	// in executeCommand and getMenuItems rely on this.
	elementEditor.editElement(element);

	if (param != null &&
	    (info = getFieldChooserInfo(param, element)) != null) {
	    // canReplace returns 0 when nothing may replace the range and 2 when a text node is also
	    // allowed, and it fills list with the permitted fields.
	    int whatCanBeReplaced =
		elementEditor.canReplace(child1, child2, list);
	    if (whatCanBeReplaced == 0) {
		return false;
	    }

	    // Resolution order is a named field, then plain text, then a template; each case succeeds
	    // only if that replacement is allowed.
	    if (info.name != null) {
		info.field = CommandUtil.findField(info.name, list);
		return (info.field != null);
	    } else if (info.text) {
		return (whatCanBeReplaced == 2);
	    } else {
		info.field = CommandUtil.findField(info.template,
						   list, element);
		return (info.field != null);
	    }
	} else {
	    // Without a chooser suffix this only checks that some replacement exists; the actual
	    // choice happens in executeCommand.
	    return elementEditor.canReplace(child1, child2);
	}
    }

    private static final boolean isImplicitNode(String param) {
	return (param != null && param.startsWith("[implicitNode]"));
    }

    private static final boolean isImplicitElement(String param) {
	return (param != null && param.startsWith("[implicitElement]"));
    }

    private static final FieldChooser.Info
    getFieldChooserInfo(String param, Element element) {
	// The suffix follows the last ']'; for example "[implicitNode] foo" gives "foo" while
	// "[implicitNode]" gives null. With no ']' pos is -1, so the whole trimmed parameter is used,
	// except an empty parameter, which gives null.
	int pos = param.lastIndexOf(']');
	if (pos == param.length() - 1) {
	    // param ends with ']'. No field chooser info provided.
	    return null;
	}

	param = param.substring(pos + 1).trim();

	return CommandUtil.toFieldChooserInfo(param, element);
    }

    public Object executeCommand(Gadget gadget, String param,
				 int button, int modifiers) {
	DocumentView doc = (DocumentView)gadget;

        // No suffix was resolved during preparation, so canReplace is rerun to refill list and the
        // user picks; text is offered only when the result is 2.
        if (info == null) {
	    ElementEditor elementEditor = doc.getElementEditor();
	    int wrappableType = elementEditor.canReplace(child1, child2, list);

	    Field[] fields = (Field[])list.toArray(NO_FIELDS);
	    Element element = elementEditor.getEditedElement();
	    info = selectField(doc, replaceLabel, fields,
			       (wrappableType == 2), true, element);
	}

	if (info == null) {
	    // Nothing was chosen.
	    return Command.EXECUTION_FAILED;
	}

	executeCommand(doc, param, info);
	return null;
    }

    protected void executeCommand(DocumentView doc,
				  String param, FieldChooser.Info info) {
	ElementEditor elementEditor = doc.getElementEditor();

	MarkManager markManager = doc.getMarkManager();
	// Batch marking groups the mark changes below until endBatchMarking.
	markManager.beginBatchMarking();

	Node lastInsertedChild = null;
        if (info.name != null) {
            // Replace content child node(s) with child node(s) instantiated
            // from a field.
            lastInsertedChild =
		elementEditor.replace(child1, child2, info.field, info.name);
        } else if (info.text) {
            // Replace content child node(s) with a text child node.
            lastInsertedChild = new Text();
            elementEditor.replace(child1, child2, lastInsertedChild);
        } else {
            // Replace content child node(s) with child node(s) instantiated
            // from a template.
            lastInsertedChild = 
		elementEditor.replace(child1, child2, info.field, info.template);
        }

	doc.describeUndo(replaceLabel);

	// The stored parameter keeps the implicit prefix plus the resolved chooser suffix, so
	// repeating it sets info in prepareCommand and skips the chooser.
	doc.addToCommandHistory(this, makeParameter(param, info),
				replaceLabel);

	// Clearing the second selection mark and the text mark leaves the new node as the only
	// selection, with dot moved inside it.
	markManager.remove("SELECTED2");
	markManager.remove("MARK");
	markManager.set("SELECTED", lastInsertedChild);
	doc.moveDotInto(lastInsertedChild);

	markManager.endBatchMarking();
    }

    private static final String makeParameter(String param,
					      FieldChooser.Info info) {
	return makeParameter(param, CommandUtil.fromFieldChooserInfo(info));
    }

    private static final String makeParameter(String param, String suffix) {
	StringBuffer buffer = new StringBuffer();

	// For example "[implicitElement] x" with suffix "#text" gives "[implicitElement] #text"; a
	// parameter without either prefix gives only the suffix.
	if (isImplicitElement(param)) {
	    buffer.append("[implicitElement] ");
	} else if (isImplicitNode(param)) {
	    buffer.append("[implicitNode] ");
	}

	buffer.append(suffix);
	return buffer.toString();
    }

    public String[] getMenuItems(DocumentView doc, String param) {
	ElementEditor elementEditor = doc.getElementEditor();

	int wrappableType = elementEditor.canReplace(child1, child2, list);
	if (wrappableType == 0) {
	    return null;
	}

	Field[] fields = (Field[])list.toArray(NO_FIELDS);
	Element element = elementEditor.getEditedElement();
	FieldChooser.LabeledItem[] items =
	    getSelectableItems(fields, true, element)[0];
	// The field items are computed before list is cleared and reused as output.
	list.clear();

	boolean isFirstItem = true;
	if (wrappableType == 2) {
	    // Add the #text item at the top of the menu.
	    list.add(Msg.msg("text"));
	    list.add(makeParameter(param, "#text"));
	    isFirstItem = false;
	}

	for (int i = 0; i < items.length; ++i) {
	    FieldChooser.LabeledItem item = items[i];
	    // isFirstItem is false only after the #text entry, so the separator pair is added once,
	    // and only if at least one field item follows.
	    if (!isFirstItem) {
		// To separate the #text item from the other items.
		isFirstItem = true;
		list.add("");
		list.add("");
	    }

	    list.add(item.label);
	    list.add(makeParameter(param, item));
	}

	String[] menuItems = new String[list.size()];
	list.toArray(menuItems);
	return menuItems;
    }

    private static final String makeParameter(String param,
					      FieldChooser.LabeledItem item) {
	return makeParameter(param, CommandUtil.fromFieldChooserItem(item));
    }
}
