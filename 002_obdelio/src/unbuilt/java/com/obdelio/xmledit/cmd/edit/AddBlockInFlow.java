/*
 * Inserts a new element, given by name or by an element template, as a sibling just after the
 * caret's text node or the selected node. If that node's parent cannot hold the element, it climbs
 * to the nearest ancestor that can and inserts after that ancestor instead. prepare clears old
 * state and parses the parameter string. It then finds the parent, skips any inline siblings that
 * follow, and stores beforeNode, insertField and list for doExecute to use. prepare must therefore
 * succeed before doExecute runs, and doExecute clears those fields when it finishes.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
   Command is recordable.
*/
public class AddBlockInFlow extends RecordableCommand {
    /**
     * Set by doParseInsertName, either straight from the parameter or from the chosen template's
     * element name.
     */
    protected Name insertName;
    /**
     * Non-null only for the "#template(" form, which then routes both checking and insertion
     * through the template.
     */
    protected ElementTemplate insertTemplate;
    protected ElementTemplates elementTemplates;

    /**
     * Sibling before which the element is inserted; it is null when no non-inline sibling follows.
     */
    protected Node beforeNode;
    protected Field insertField;
    /**
     * Filled by canInsert with the fields allowed at beforeNode, then searched for insertField.
     */
    protected ArrayList<Field> list = new ArrayList<Field>();

    public AddBlockInFlow() {
    }

    /**
       Returns true if the element specified by s can be inserted
       after the selected node (or the text node containing the caret)
       or after one of its ancestors.
    */
    public boolean prepare(DocumentView view, 
	String s, int start, int length) {
	// Reset first so values from an earlier failed prepare are never reused.
	insertName = null;
	insertTemplate = null;
	elementTemplates = null;
	beforeNode = null;
	insertField = null;
	list.clear();

	// ---

	MarkManager markManager = view.getMarkManager();

	// Only works from a single selected node or a caret; a range mark or a second selection
	// rejects the command.
	if (markManager == null ||
	    markManager.getMark() != null || 
	    markManager.getSelected2() != null) {
	    return false;
	}

	// ---

	Node node = null;
	// A selected node takes precedence over the text node holding the caret.
	NodeMark selected = markManager.getSelected();

	if (selected == null) {
	    TextLocation dot = markManager.getDot();
	    if (dot != null) {
		node = dot.getTextNode();
	    }
	} else {
	    node = selected.getNode();
	}

	if (node == null) {
	    return false;
	}

	// ---

	Document document = view.getDocument();

	if (!parseInsertName(s, document)) {
	    return false;
	}

	// ---

	DocumentType docType = (DocumentType)
	    document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
	if (docType == null) {
	    return false;
	}

	// ---

	// Find the first ancestor which can contain insertName.
	Element parent = node.getParentElement();
	// Example: the caret is in text inside a p inside a section, and p cannot contain the name;
	// node becomes p and section is tested next. If no ancestor qualifies, the loop reaches the
	// root and prepare fails.
	while (parent != null) {
	    if (canContain(parent, insertName, docType)) {
		break;
	    }

	    node = parent;
	    parent = node.getParentElement();
	}
	if (parent == null) {
	    return false;
	}

	// Skip the inline elements which follow node.
	Name[] inlines = getInlineNames(document, docType, s);
	int i, count = inlines.length;

	// Non-element siblings are always skipped; the loop stops at the first element whose name is
	// not inline, and names are compared by identity.
	beforeNode = node.getNextSibling();
	while (beforeNode != null) {
	    if (beforeNode instanceof Element) {
		boolean found = false;
		Name name = ((Element) beforeNode).getName();
		for (i = 0; i < count; ++i) {
		    if (name == inlines[i]) {
			found = true;
			break;
		    }
		}
		if (!found) {
		    break;
		}
	    }

	    beforeNode = beforeNode.getNextSibling();
	}

	// ---

	ElementEditor elementEditor = view.getElementEditor();
	// doExecute calls insert without calling editElement again, so it relies on this call
	// targeting parent.
	elementEditor.editElement(parent);

	if (elementEditor.canInsert(beforeNode, list) == Allow.NO) {
	    return false;
	}

	// Template insertions are checked against parent and the template collection; plain names just
	// need a matching field in list.
	if (insertTemplate != null) {
	    insertField =  FieldUtil.checkTemplate(insertTemplate, 
		list, parent, elementTemplates);
	} else {
	    insertField = FieldUtil.findField(list, insertName);
	}

	return insertField != null;
    }

    /**
     * Needs a ']' at index 1 or later; the text after it, minus leading spaces, names what to
     * insert, e.g. "[p] section" gives "section".
     */
    protected boolean parseInsertName(String s, Document document) {
	if (s == null) {
	    return false;
	}

	int end = s.indexOf(']');
	if (end <= 0) {
	    return false;
	}

	int begin = end + 1;
	int length = s.length();

	while (begin < length && s.charAt(begin) == ' ') {
	    ++begin;
	}
	if (begin >= length) {
	    return false;
	}

	return doParseInsertName(s, begin, document);
    }

    protected boolean doParseInsertName(String s, int begin, Document document) {
	if (s.charAt(begin) != '#') {
	    insertName = Name.fromString(s.substring(begin));
	    return insertName != null;
	} else if (s.indexOf("#template(") == begin) {
	    elementTemplates = (ElementTemplates) 
		document.getProperty(com.obdelio.xmledit.edit.Constants.
                    ELEMENT_TEMPLATES_PROPERTY);
	    if (elementTemplates == null) {
		return false;
	    }

	    int end = s.lastIndexOf(')');
	    // The substring call strips the 10-character "#template(" prefix and the last ')', e.g.
	    // "#template(para, note)" gives "para, note", which splits at the last comma into "para"
	    // and "note".
	    if (end <= 10) {
		return false;
	    }

	    s = s.substring(begin + 10, end);

	    end = s.lastIndexOf(',');
	    // The comma may be neither the first nor the last character, so neither part is empty.
	    if (!(end > 0 && end != s.length() - 1)) {
		return false;
	    }

	    String elementName = s.substring(0, end).trim();
	    String templateName = s.substring(end + 1).trim();
	    Name name = Name.fromString(elementName);
	    if (name == null) {
		return false;
	    }

	    insertTemplate = elementTemplates.get(name, templateName);
	    if (insertTemplate == null) {
		return false;
	    }

	    insertName = insertTemplate.getElementName();

	    return true;
	} 

	return false;
    }

    /**
     * An element with no known element type accepts anything; otherwise name must be one of its
     * child element field names, compared by identity.
     */
    protected static final boolean canContain(Element element, Name name,
	DocumentType docType) {
	ElementType elementType = docType.getElementType(element);
	if (elementType == null) {
	    return true;
	}

	Field[] fields = elementType.getChildElementFields();
	int i, count = fields.length;

	for (i = 0; i < count; ++i) {
	    if (name == fields[i].getFieldName()) {
		return true;
	    }
	}

	return false;
    }

    /**
     * The result is cached as a document property, and an empty array is stored when none is found
     * so the lookup is not repeated. The key does not depend on s, so the first list computed
     * serves every later call on that document.
     */
    protected Name[] getInlineNames(Document document, DocumentType docType, 
        String s) {
	Name[] inlines = (Name[]) 
	    document.getProperty(INLINE_ELEMENT_NAMES_PROPERTY);

	if (inlines == null) {
	    inlines = doGetInlineNames(document, docType, s);
	    if (inlines == null) {
		inlines = new Name[0];
	    }

	    document.putProperty(INLINE_ELEMENT_NAMES_PROPERTY, inlines);
	}

	return inlines;
    }

    /**
     * The inline container name is the text between a leading '[' and the first ']'; without it no
     * inline names are found.
     */
    protected Name[] doGetInlineNames(Document document, DocumentType docType, 
        String s) {
	Name inlineName = null;

	if (s != null) {
	    int end = s.indexOf(']');
	    if (end > 0 && s.charAt(0) == '[') {
		inlineName = Name.fromString(s.substring(1, end));
	    }
	}

	if (inlineName == null) {
	    return null;
	}

	return getChildElementNames(docType, inlineName);
    }

    /**
     * Builds a throwaway document holding one element of this name with a single text child, so
     * docType can resolve its element type. Distinct non-null child field names are collected
     * through an IdentityHashMap, and the method returns null when no type is found.
     */
    protected static final Name[]
        getChildElementNames(DocumentType docType, Name name) {
	Name[] names = null;

	Document doc = new Document();
	Element element = new Element(name);
	element.appendChild(new Text("#text"));
	doc.appendChild(element);

	ElementType elementType = docType.getElementType(element);
	if (elementType != null) {
	    IdentityHashMap<Name, Name> table = new IdentityHashMap<Name, Name>();

	    Field[] fields = elementType.getChildElementFields();
	    int i, count = fields.length;

	    for (i = 0; i < count; ++i) {
		Name fieldName = fields[i].getFieldName();
		if (fieldName != null) {
		    table.put(fieldName, fieldName);
		}
	    }

	    names = new Name[table.size()];
	    table.values().toArray(names);
	}

        return names;
    }

    protected static final Name INLINE_ELEMENT_NAMES_PROPERTY = 
	Name.get(Constants.PROPERTY_NAMESPACE, "inlineElementNames");

    /**
     * Everything between beginMark and endMark forms one mark update. It inserts the element,
     * labels the undo entry, drops MARK and SELECTED2, selects the new element, puts the caret
     * inside it and then clears the prepared state.
     */
    protected Object doExecute(DocumentView view, 
	String s, int start, int length) {
	ElementEditor elementEditor = view.getElementEditor();
	MarkManager markManager = view.getMarkManager();

	markManager.beginMark();
	Element inserted;

	if (insertTemplate != null) {
	    inserted = elementEditor.insert(beforeNode, 
		insertField, insertTemplate);
	} else {
	    inserted = elementEditor.insert(beforeNode, 
		insertField, insertName);
	}

	view.describeUndo(Msg.msg("ABIF.add", insertName.localPart));

	markManager.remove("MARK");
	markManager.remove("SELECTED2");
	markManager.set("SELECTED", inserted);
	view.moveDotInto(inserted);

	markManager.endMark();

	insertName = null;
	insertTemplate = null;
	elementTemplates = null;
	beforeNode = null;
	insertField = null;
	list.clear();

	return null;
    }
}
