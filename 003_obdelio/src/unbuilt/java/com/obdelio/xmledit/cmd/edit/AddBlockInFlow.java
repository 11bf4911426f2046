/*
 * Inserts a new element, named directly or built from an element template, as a block after the
 * content that holds the caret or selection. The new element goes into the first ancestor whose
 * type accepts it. prepare checks the view state, parses the parameter, and finds the parent, the
 * insertion point and the target field, storing them in fields. doExecute inserts from that stored
 * state and then clears it, so prepare must succeed before doExecute runs. Inline element names,
 * which a new block must not split, come from the bracketed element name in the parameter and are
 * cached on the document.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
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
 Utility superclass extended by commands which add a block element within a
 "flow".
 */
public class AddBlockInFlow extends RecordableCommand {
    protected Name insertName;
    /**
     * Set only by a "#template(...)" directive and null for a plain name; doExecute inserts from
     * the template whenever it is not null.
     */
    protected ElementTemplate insertTemplate;
    protected ElementTemplates elementTemplates;

    /**
     * Null when no non-inline element follows the climbed node.
     */
    protected Node beforeNode;
    /**
     * Field of the parent's content model that prepare chose for the insertion.
     */
    protected Field insertField;
    /**
     * Filled by canInsert with the fields allowed at beforeNode; it is reused, so it is cleared at
     * the start of prepare and at the end of doExecute.
     */
    protected ArrayList<Field> list = new ArrayList<Field>();

    /**
     * Document property key under which the inline names array is cached.
     */
    protected static final Name INLINE_ELEMENT_NAMES_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "inlineElementNames");

    public AddBlockInFlow() {
    }

    public boolean prepare(DocumentView documentView,
                           String parameter,
                           int info, int info2) {
        // Drops any state left by an earlier prepare that was not followed by doExecute.
        insertName = null;
        insertTemplate = null;
        elementTemplates = null;
        beforeNode = null;
        insertField = null;
        list.clear();

        MarkManager markMgr = documentView.getMarkManager();
        if (markMgr == null) {
            return false;
        }

        // Only a plain caret or a single selected node is handled; a range mark or a second
        // selection refuses the command.
        if (markMgr.getMark() != null || markMgr.getSelected2() != null) {
            return false;
        }

        Node node = null;
        NodeMark mark = markMgr.getSelected();

        // With no selected node, the climb starts from the text node holding the caret.
        if (mark == null) {
            TextLocation dot = markMgr.getDot();
            if (dot != null) {
                node = dot.getTextNode();
            }
        } else {
            node = mark.getNode();
        }

        if (node == null) {
            return false;
        }

        Document document = documentView.getDocument();
        if (!parseInsertName(parameter, document)) {
            return false;
        }

        DocumentType documentType =
            (DocumentType) document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        if (documentType == null) {
            return false;
        }

        // Climbs until parent is the first ancestor allowed to hold insertName, leaving node as
        // that ancestor's child on the path; e.g. caret text inside b inside p inside section,
        // inserting "p": b and p refuse, section accepts, so node is p and parent is section.
        Element parent = node.getParentElement();
        while (parent != null) {
            if (canContain(parent, insertName, documentType)) {
                break;
            }

            node = parent;
            parent = node.getParentElement();
        }

        if (parent == null) {
            return false;
        }

        Name[] inlineNames = getInlineNames(document, documentType, parameter);
        int length = inlineNames.length;

        // Insert after node, skipping the inline elements which follow it.
        beforeNode = node.getNextSibling();
        // Non-element siblings such as text are passed over too; the loop stops at the first
        // element whose name is not, by identity, in the inline list.
        while (beforeNode != null) {
            if (beforeNode instanceof Element) {
                boolean inline = false;
                Name name = ((Element) beforeNode).getName();
                for (int i = 0; i < length; ++i) {
                    if (name == inlineNames[i]) {
                        inline = true;
                        break;
                    }
                }

                if (!inline) {
                    break;
                }
            }

            beforeNode = beforeNode.getNextSibling();
        }

        ElementEditor editor = documentView.getElementEditor();
        // Binds the editor to parent before its insert positions are queried.
        editor.editElement(parent);

        if (editor.canInsert(beforeNode, list) == Allow.NO) {
            return false;
        }

        // FieldUtil.checkTemplate picks the field matching the template, otherwise the field named
        // insertName is looked up; a null from either makes prepare fail.
        if (insertTemplate != null) {
            insertField = FieldUtil.checkTemplate(insertTemplate,
                                                  list, parent,
                                                  elementTemplates);
        } else {
            insertField = FieldUtil.findField(list, insertName);
        }

        return insertField != null;
    }

    /**
     * Expects "[name] spec": the ']' must sit at index 1 or later with text after it, and spaces
     * after it are skipped; e.g. "[para] note" has ']' at 5, and start moves from the space at 6
     * to 7, giving the spec "note".
     */
    protected boolean parseInsertName(String parameter, Document document) {
        if (parameter == null) {
            return false;
        }

        int end = parameter.indexOf(']');
        int start = end + 1;
        if (end <= 0 || start >= parameter.length()) {
            return false;
        }

        // Skip spaces.
        int length = parameter.length();
        while (start < length && parameter.charAt(start) == ' ') {
            ++start;
        }
        if (start >= length) {
            return false;
        }

        return doParseInsertName(parameter, start, document);
    }

    protected boolean doParseInsertName(String parameter, int start,
                                        Document document) {
        // A spec not starting with '#' is taken whole, to the end of the parameter, as the element
        // name.
        if (parameter.charAt(start) != '#') {
            insertName = Name.fromString(parameter.substring(start));
            return insertName != null;
        }

        // The "#template(" directive must begin exactly at start; any other '#' spec is refused.
        int pos = parameter.indexOf("#template(");

        if (pos != start) {
            // Unknown directive.
            return false;
        }

        // E.g. #template(elementName, title)
        elementTemplates = (ElementTemplates) document.getProperty(com.obdelio.xmledit.edit.Constants.ELEMENT_TEMPLATES_PROPERTY);
        if (elementTemplates == null) {
            return false;
        }

        int end = parameter.lastIndexOf(')');
        if (end <= 10) {
            return false;
        }

        // "elementName, title"
        parameter = parameter.substring(start + 10, end);
        // Example "[para] #template(section, Intro)": start is 7, so the text from index 17 up to
        // the last ')' is "section, Intro"; the last comma splits name from title, so a title
        // cannot contain a comma, and a missing, leading or trailing comma fails.
        pos = parameter.lastIndexOf(',');
        if (pos <= 0 || pos == parameter.length() - 1) {
            return false;
        }

        String name = parameter.substring(0, pos).trim();
        String title = parameter.substring(pos+1).trim();
        Name elementName = Name.fromString(name);
        if (elementName == null) {
            return false;
        }

        // The template is looked up by both name and title, and insertName is then taken from the
        // template rather than from the parsed name.
        insertTemplate = elementTemplates.get(elementName, title);
        if (insertTemplate == null) {
            return false;
        }

        insertName = insertTemplate.getElementName();
        return true;
    }

    /**
     * Names are compared with field names by identity; an element with no known type counts as
     * accepting anything, which stops the climb there.
     */
    protected static final boolean canContain(Element element, Name name,
                                              DocumentType documentType) {
        ElementType elementType = documentType.getElementType(element);
        if (elementType == null) {
            return true;
        }

        Field[] fields = elementType.getChildElementFields();
        for (int i = 0; i < fields.length; ++i) {
            if (name == fields[i].getFieldName()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Computed once per document and afterwards read back from the property whatever the later
     * parameter is; a null result is stored as an empty array so the computation is not repeated.
     */
    protected Name[] getInlineNames(Document document, DocumentType documentType,
                                    String parameter) {
        Name[] names = (Name[]) document.getProperty(INLINE_ELEMENT_NAMES_PROPERTY);
        if (names == null) {
            names = doGetInlineNames(document, documentType, parameter);
            if (names == null) {
                names = new Name[0];
            }

            document.putProperty(INLINE_ELEMENT_NAMES_PROPERTY, names);
        }

        return names;
    }

    /**
     If "parameter" starts with an element name (surrounded by square
     brackets) then all elements which can occur as children of this
     element are considered as inline elements.

     @return an array of Name/null if none
     */
    protected Name[] doGetInlineNames(Document document, DocumentType documentType,
                                      String parameter) {
        // The parameter must start with '[' and have ']' after at least one character; e.g.
        // "[para] x" yields "para".
        Name parentName = null;

        if (parameter != null) {
            int end = parameter.indexOf(']');
            if (end > 0 && parameter.charAt(0) == '[') {
                parentName = Name.fromString(parameter.substring(1, end));
            }
        }

        if (parentName == null) {
            return null;
        }

        return getChildElementNames(documentType, parentName);
    }

    /**
     * Unions the child element field names of every element type registered under parentName,
     * removing duplicates by identity; returns null when no type is registered, and the order
     * follows the map.
     */
    public static final Name[] getChildElementNames(DocumentType documentType,
                                                    Name parentName) {
        Name[] names = null;

        ElementType[] elementTypes = documentType.getElementType(parentName);
        if (elementTypes != null) {
            IdentityHashMap<Name, Name> map =
                new IdentityHashMap<Name, Name>();

            for (ElementType elementType : elementTypes) {
                for (Field field : elementType.getChildElementFields()) {
                    Name name = field.getFieldName();
                    if (name != null) {
                        map.put(name, name);
                    }
                }
            }

            names = new Name[map.size()];
            map.values().toArray(names);
        }

        return names;
    }

    protected Object doExecute(DocumentView documentView,
                               String parameter,
                               int info, int info2) {
        ElementEditor editor =  documentView.getElementEditor();

        MarkManager markMgr = documentView.getMarkManager();
        markMgr.beginMark();

        Element insertedElement;
        if (insertTemplate != null) {
            insertedElement = editor.insert(beforeNode, insertField,
                                            insertTemplate);
        } else {
            insertedElement = editor.insert(beforeNode, insertField,
                                            insertName);
        }

        documentView.describeUndo(Msg.msg("ABIF.add", insertName.localPart));

        // After insertion the range mark and second selection are dropped, the new element becomes
        // the selection and the caret moves inside it.
        markMgr.remove("MARK");
        markMgr.remove("SELECTED2");
        markMgr.set("SELECTED", insertedElement);
        documentView.moveDotInto(insertedElement);

        markMgr.endMark();

        // Clears what prepare set, so the command keeps no document nodes between runs.
        insertName = null;
        insertTemplate = null;
        elementTemplates = null;
        beforeNode = null;
        insertField = null;
        list.clear();

        return null;
    }
}
