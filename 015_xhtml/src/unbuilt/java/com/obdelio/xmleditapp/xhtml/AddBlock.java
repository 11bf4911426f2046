/*
 * Inserts an element with the XML name given as the command string, in block position next to the
 * caret or the selected node. prepareCommand works out the insertion point and the field, storing
 * the chosen name, the field, the sibling to insert before and the candidate field list in
 * instance fields. executeCommand then reads those fields without checking them again, so it must
 * follow a prepareCommand that returned true. Names of inline elements are computed once per
 * document and cached as a document property.
 */
package com.obdelio.xmleditapp.xhtml;

import com.obdelio.xmledit.command.CommandUtil;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Command which implements insertion of a block-level element specified by an
 * XML name. For example, the command "AddBlock article" would try to insert
 * an <code>article</code> element.
 */
public class AddBlock
    implements Command
{
    public AddBlock()
    {
        // NOP
    }

    /**
     * Succeeds only when a single node is selected or the caret sits in a text node, the command
     * names an element, and the document has a document type. If no ancestor may contain that
     * element, or its editor offers no field for that name, the command is disabled.
     */
    public boolean prepareCommand(Gadget gadget, String command, 
        int firstValue, int secondValue)
    {
        insertName = null;
        insertField = null;
        beforeNode = null;
        fieldList.clear();

        DocumentView view = (DocumentView) gadget;
        MarkManager markManager = view.getMarkManager();

        // A range (mark) or a second selected node makes the insertion point ambiguous, so the
        // command is disabled.
        if (markManager == null || markManager.getMark() != null ||
            markManager.getSelected2() != null)
            // Something is selected by mark manager.
            return false;

        Node from = null;
        NodeMark selected = markManager.getSelected();

        // With no selected node, the start is the text node holding the caret; a caret outside any
        // text node leaves from null and disables the command.
        if (selected == null)
        {
            TextLocation dot = markManager.getDot();
            if (dot != null)
                from = dot.getTextNode();
        }
        else
        {
            from = selected.getNode();
        }

        if (from == null)
            return false;

        if (command != null)
        {
            // Name of element which should be inserted.
            insertName = Name.fromString(command);
        }

        if (insertName == null)
            return false;

        Document doc = view.getDocument();
        DocumentType dt = (DocumentType) 
            doc.getProperty("DOCUMENT_TYPE");

        if (dt == null)
            return false;

        // Find an element which may contain "insertName".
        Element parent = from.getParentElement();

        // Climbs until an ancestor can contain the name, keeping from as that ancestor's child on
        // the path. For example, a caret in text inside a p inside body, inserting div: if p's
        // fields do not list div, then from becomes p and parent becomes body.
        while (parent != null && 
            !canContain(parent, insertName, dt))
        {
            from = parent;

            parent = from.getParentElement();
        }

        if (parent == null)
        {
            // No element found.
            return false;
        }

        // -----------------------------------------------------------

        // First following sibling (if any) of "from" which is *not* inline.
        Name[] inlineNames = getInlineNames(doc, 
            Name.get(insertName.getNamespace(), "p"), dt);
        // Skips following siblings that are text or inline elements (the children allowed in a p
        // of the same namespace), so the new block is not placed in the middle of a run of inline
        // content. A null result means insertion at the end of parent.
        beforeNode = from.getNextSibling();

        while (beforeNode != null)
        {
            if (beforeNode instanceof Element)
            {
                boolean isInline = false;

                Name name = ((Element) beforeNode).getName();

                for (int k = 0; k < inlineNames.length; ++k)
                {
                    // Names are compared by reference with ==, not with equals.
                    if (name == inlineNames[k])
                    {
                        isInline = true;
                        break;
                    }
                }

                if (!isInline)
                    break;
            }

            beforeNode = beforeNode.getNextSibling(); 
        }

        // "beforeNode" of "parent" is the insertion point.

        // -----------------------------------------------------------

        ElementEditor ee = view.getElementEditor();

        ee.editElement(parent);

        // canInsert also fills fieldList with the candidate fields at that position, and
        // CommandUtil.findField picks the one for insertName from it.
        if (ee.canInsert(beforeNode, fieldList) == 0)
            return false;

        insertField = CommandUtil.findField(insertName, fieldList);

        return (insertField != null);
    }

    /**
     * Returns true when the document type has no element type for parent, so the upward walk stops
     * at the first such element.
     */
    private static final boolean canContain(Element parent, Name name,
        DocumentType dt)
    {
        ElementType type = dt.getElementType(parent);
        if (type == null)
        {
            // Can't do anything: let's hope for the best.
            return true;
        }

        Field[] elementFields = type.getChildElementFields();

        for (int k = 0; k < elementFields.length; ++k)
        {
            if (name == elementFields[k].getFieldName())
                return true;
        }

        return false;
    }

    /**
     * Builds a throwaway document holding a single element of the given name with one text child,
     * so the document type can resolve its element type. The element's child field names, with
     * duplicates removed by identity, become the inline names. If no type is found, an empty array
     * is cached, and then every following sibling element counts as a block.
     */
    private static final Name[] getInlineNames(Document doc, Name name,
        DocumentType dt)
    {
        Name[] inlineNames = (Name[]) 
            doc.getProperty(INLINE_NAMES_PROPERTY);
        
        if (inlineNames == null)
        {
            Document tmp = new Document();
            Element para = new Element(name);
            Text text = new Text("#text");
            para.appendChild(text);
            tmp.appendChild(para);

            ElementType type = dt.getElementType(para);
            
            if (type != null)
            {
                // "Collect" inline names.
                IdentityHashMap names = new IdentityHashMap();
                
                Field[] elementFields = 
                    type.getChildElementFields();
                
                for (int k = 0; k < elementFields.length; ++k)
                {
                    Name fieldName = elementFields[k].getFieldName();

                    if (fieldName != null)
                        names.put(fieldName, fieldName);
                }
                
                inlineNames = new Name[names.size()];
                names.values().toArray(inlineNames);
            }
            
            if (inlineNames == null)
                inlineNames = new Name[0];

            doc.putProperty(INLINE_NAMES_PROPERTY, inlineNames);
        }

        return inlineNames;
    }

    /**
     * Inserts, records the undo label, then clears any mark and second selection, selects the new
     * element and puts the caret inside it. All of this runs inside one batch of mark changes.
     */
    public Object executeCommand(Gadget gadget, String command, 
        int firstValue, int secondValue)
    {
        DocumentView view = (DocumentView) gadget;
        ElementEditor ee = view.getElementEditor();
        MarkManager markManager = view.getMarkManager();

        markManager.beginBatchMarking();
        Element elem = ee.insert(beforeNode, insertField, insertName);

        view.describeUndo(Msg.msg("addBlock"));
        
        markManager.remove("MARK");
        markManager.remove("SELECTED2");
        markManager.set("SELECTED", elem);
        view.moveDotInto(elem);

        markManager.endBatchMarking();
        return null;
    }

    private Name insertName = null;

    /**
     * Field, insertion point and candidate list chosen by prepareCommand and consumed by
     * executeCommand.
     */
    private Field insertField = null;
    private Node beforeNode = null;
    private ArrayList fieldList = new ArrayList();

    /** Document property caching the names of inline elements. */
    private static final String INLINE_NAMES_PROPERTY =
        "com.obdelio.xmleditapp.xhtml.AddBlock.inlineNames";
}
