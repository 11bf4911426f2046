/*
 * Inserts a comment, processing instruction, text or copy of an element beside or into a node, as
 * chosen by a parameter name that maps to a numeric code. prepareCommand resolves the code, finds
 * the parent element and insertion point from the selection or caret, and asks the ElementEditor
 * whether the insertion is allowed. It stores its findings in instance fields that executeCommand
 * then consumes and resets, so executeCommand must only run right after a prepareCommand that
 * returned true. checkConsecutiveTexts refuses any insertion that would leave a Text directly
 * beside another Text.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class InsertNode implements Command {
    /**
     * Codes come in three groups of eight (explicit selection, implicit node, implicit element),
     * each as comment, PI, text and same-element before/after pairs, followed by three INTO codes;
     * each value is also the index into parameterNames and parameterLabels.
     */
    public static final int COMMENT_BEFORE = 0;
    public static final int COMMENT_AFTER = 1;
    public static final int PI_BEFORE = 2;
    public static final int PI_AFTER = 3;
    public static final int TEXT_BEFORE = 4;
    public static final int TEXT_AFTER = 5;
    public static final int SAME_ELEMENT_BEFORE = 6;
    public static final int SAME_ELEMENT_AFTER = 7;
    public static final int COMMENT_BEFORE_IMPLICIT_NODE = 8;
    public static final int COMMENT_AFTER_IMPLICIT_NODE = 9;
    public static final int PI_BEFORE_IMPLICIT_NODE = 10;
    public static final int PI_AFTER_IMPLICIT_NODE = 11;
    public static final int TEXT_BEFORE_IMPLICIT_NODE = 12;
    public static final int TEXT_AFTER_IMPLICIT_NODE = 13;
    public static final int SAME_ELEMENT_BEFORE_IMPLICIT_NODE = 14;
    public static final int SAME_ELEMENT_AFTER_IMPLICIT_NODE = 15;
    public static final int COMMENT_BEFORE_IMPLICIT_ELEMENT = 16;
    public static final int COMMENT_AFTER_IMPLICIT_ELEMENT = 17;
    public static final int PI_BEFORE_IMPLICIT_ELEMENT = 18;
    public static final int PI_AFTER_IMPLICIT_ELEMENT = 19;
    public static final int TEXT_BEFORE_IMPLICIT_ELEMENT = 20;
    public static final int TEXT_AFTER_IMPLICIT_ELEMENT = 21;
    public static final int SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT = 22;
    public static final int SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT = 23;
    public static final int COMMENT_INTO = 24;
    public static final int PI_INTO = 25;
    public static final int TEXT_INTO = 26;
    
    /**
     * Command parameter names, one per code, in code order; prepareCommand and executeCommand look
     * them up exactly after cutting at the first space.
     */
    private static final String[] parameterNames = {
        "commentBefore", // 0
        "commentAfter", // 1
        "piBefore", // 2
        "piAfter", // 3
        "textBefore", // 4
        "textAfter", // 5
        "sameElementBefore", // 6
        "sameElementAfter", // 7
        "commentBefore[implicitNode]", // 8
        "commentAfter[implicitNode]", // 9
        "piBefore[implicitNode]", // 10
        "piAfter[implicitNode]", // 11
        "textBefore[implicitNode]", // 12
        "textAfter[implicitNode]", // 13
        "sameElementBefore[implicitNode]", // 14
        "sameElementAfter[implicitNode]", // 15
        "commentBefore[implicitElement]", // 16
        "commentAfter[implicitElement]", // 17
        "piBefore[implicitElement]", // 18
        "piAfter[implicitElement]", // 19
        "textBefore[implicitElement]", // 20
        "textAfter[implicitElement]", // 21
        "sameElementBefore[implicitElement]", // 22
        "sameElementAfter[implicitElement]", // 23
        "commentInto", // 24
        "piInto", // 25
        "textInto", // 26
    };

    /**
     * Message-key suffixes per code; the implicit variants reuse the plain labels, so they share
     * an undo description with their explicit counterpart.
     */
    private static final String[] parameterLabels = {
        "commentBefore", // 0
        "commentAfter", // 1
        "piBefore", // 2
        "piAfter", // 3
        "textBefore", // 4
        "textAfter", // 5
        "sameElementBefore", // 6
        "sameElementAfter", // 7
        "commentBefore", // 8
        "commentAfter", // 9
        "piBefore", // 10
        "piAfter", // 11
        "textBefore", // 12
        "textAfter", // 13
        "sameElementBefore", // 14
        "sameElementAfter", // 15
        "commentBefore", // 16
        "commentAfter", // 17
        "piBefore", // 18
        "piAfter", // 19
        "textBefore", // 20
        "textAfter", // 21
        "sameElementBefore", // 22
        "sameElementAfter", // 23
        "commentInto", // 24
        "piInto", // 25
        "textInto", // 26
    };
    
    /**
     * Maps each parameter name to its ParameterInfo, built once when the class loads.
     */
    private static HashMap parameters = new HashMap();
    static {
        for (int i = 0; i < parameterNames.length; ++i) {
            String name = parameterNames[i];
            // For example, i = 8 gives name "commentBefore[implicitNode]", code 8 and the
            // description from message key "IN.commentBefore".
            ParameterInfo info = new ParameterInfo(
                name, i, Msg.msg("IN." + parameterLabels[i]));
            parameters.put(name, info);
        }
    }

    /**
     * Set only for the INTO codes when there is just a caret; executeCommand uses a non-null
     * textNode to choose the insert-at-offset path.
     */
    private TextNode textNode = null;
    private int textOffset = -1;

    /**
     * Insertion point and, for the same-element codes, the content-model field and element name to
     * insert; a null beforeChild means no following sibling.
     */
    private Node beforeChild = null;
    private Field insertedField = null;
    private Name insertedName = null;

    // Reused temporaries.

    private ArrayList list = new ArrayList();

    /**
     * Returns false unless the parameter is known, there is no mark or second selection, a parent
     * element is found and the editor allows the insertion; on true it leaves the fields set for
     * executeCommand.
     */
    public boolean prepareCommand(Gadget gadget, String param,
        int x, int y) 
    {
        DocumentView view = (DocumentView) gadget;

        // Clears the previous run's state first so that a refused preparation never leaves stale
        // targets behind.
        textNode = null;
        textOffset = -1;

        beforeChild = null;
        insertedField = null;
        insertedName = null;

        ParameterInfo info = null;
        if (param != null) {
            int index = param.indexOf(' ');
            if (index >= 0) {
                // Whatever follows the first space is not part of the 
                // parameter name.
                param = param.substring(0, index);
            }
            info = (ParameterInfo) parameters.get(param);
        }
        
        // A null or unknown parameter name disables the command.
        if (info == null) {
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

        Element parent = null;
        Node node = null;
        switch (info.code) {
        case COMMENT_BEFORE:
        case COMMENT_AFTER:
        case PI_BEFORE:
        case PI_AFTER:
        case TEXT_BEFORE:
        case TEXT_AFTER:
        case SAME_ELEMENT_BEFORE:
        case SAME_ELEMENT_AFTER:
            // The explicit group needs a selected node whose parent is an element; a root without
            // a parent element is refused.
            if (selected == null) {
                return false;
            }
            node = selected.getNode();
            parent = node.getParentElement();
            if (parent == null) {
                return false;
            }
            // BEFORE inserts ahead of the node itself; AFTER inserts ahead of its next sibling,
            // which is null when the node is the last child.
            switch (info.code) {
            case COMMENT_BEFORE:
            case PI_BEFORE:
            case TEXT_BEFORE:
            case SAME_ELEMENT_BEFORE:
                beforeChild = node;
                break;
            default:
                beforeChild = node.getNextSibling();
                break;
            }
            break;
                
        case COMMENT_BEFORE_IMPLICIT_NODE:
        case COMMENT_AFTER_IMPLICIT_NODE:
        case PI_BEFORE_IMPLICIT_NODE:
        case PI_AFTER_IMPLICIT_NODE:
        case TEXT_BEFORE_IMPLICIT_NODE:
        case TEXT_AFTER_IMPLICIT_NODE:
        case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
        case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
            // Without a selection the caret's text node stands in for the selected node.
            if (selected == null) {
                if (dot == null) {
                    return false;
                }
                node = dot.getTextNode();
            } else {
                node = selected.getNode();
            }
            parent = node.getParentElement();
            if (parent == null) {
                return false;
            }
            switch (info.code) {
            case COMMENT_BEFORE_IMPLICIT_NODE:
            case PI_BEFORE_IMPLICIT_NODE:
            case TEXT_BEFORE_IMPLICIT_NODE:
            case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
                beforeChild = node;
                break;
            default:
                beforeChild = node.getNextSibling();
                break;
            }
            break;
                
        case COMMENT_BEFORE_IMPLICIT_ELEMENT:
        case COMMENT_AFTER_IMPLICIT_ELEMENT:
        case PI_BEFORE_IMPLICIT_ELEMENT:
        case PI_AFTER_IMPLICIT_ELEMENT:
        case TEXT_BEFORE_IMPLICIT_ELEMENT:
        case TEXT_AFTER_IMPLICIT_ELEMENT:
        case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
        case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT:
            if (selected == null) {
                if (dot == null) {
                    return false;
                }
                // Without a selection the element holding the caret is used, so the new node lands
                // beside that element rather than beside the text.
                node = dot.getTextNode().getParentElement();
            } else {
                node = selected.getNode();
            }
            parent = node.getParentElement();
            if (parent == null) {
                return false;
            }
            switch (info.code) {
            case COMMENT_BEFORE_IMPLICIT_ELEMENT:
            case PI_BEFORE_IMPLICIT_ELEMENT:
            case TEXT_BEFORE_IMPLICIT_ELEMENT:
            case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
                beforeChild = node;
                break;
            default:
                beforeChild = node.getNextSibling();
                break;
            }
            break;

        case COMMENT_INTO:
        case PI_INTO:
        case TEXT_INTO:
            // With only a caret the insertion happens at the caret offset inside its text node,
            // within that node's parent element.
            if (selected == null) {
                if (dot == null) {
                    // Selection must include at least a caret.
                    return false;
                }
                textNode = dot.getTextNode();
                textOffset = dot.getOffset();
                parent = textNode.getParentElement();
            } else {
                node = selected.getNode();
                // Only an element may receive the new node.
                if (node.getNodeType() != 4) {
                    return false;
                }
                parent = (Element) node;
                // A selected element qualifies only when empty; beforeChild stays null, the
                // end-of-children position.
                if (!parent.hasNoChildren()) {
                    return false;
                }
            }
            break;
        }

        // The editor is pointed at the parent before any of the canInsert or structure queries
        // below, which all work on the edited element.
        ElementEditor editor = view.getElementEditor();
        editor.editElement(parent);
        
        switch (info.code) {
        case TEXT_BEFORE:
        case TEXT_AFTER:
        case TEXT_BEFORE_IMPLICIT_NODE:
        case TEXT_AFTER_IMPLICIT_NODE:
        case TEXT_BEFORE_IMPLICIT_ELEMENT:
        case TEXT_AFTER_IMPLICIT_ELEMENT:
            // The sample Text probes whether the content model accepts text at beforeChild; the
            // sibling check then rules out adjacent Texts.
            if (! (editor.canInsert(beforeChild, textSample) &&
                   checkConsecutiveTexts(parent, beforeChild))) {
                return false;
            }
            break;
            
        case SAME_ELEMENT_BEFORE:
        case SAME_ELEMENT_AFTER:
        case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
        case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
        case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
        case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT:
            // A copy can only be made of an element, checked with the same node type test as the
            // INTO branch.
            if (node.getNodeType() != 4) {
                return false;
            }

            // A zero result means nothing may be inserted at beforeChild.
            if (editor.canInsert(beforeChild, list) == 0) {
                return false;
            }

            // Takes the structure item at the selected element's child index, then requires that
            // the list passed to canInsert contains it, so only that same kind of element is
            // inserted.
            insertedField = (Field)
                editor.getEditedElementStructureInfo().structure.
                    childNodeItems[parent.indexOfChild(node)];
            if (! list.contains(insertedField)) {
                insertedField = null;
                return false;
            }

            // Keeps the name so the inserted element gets the same name as the selected one.
            insertedName = ((Element) node).getName();
            break;

        case TEXT_INTO:
            // Caret case: both the content-model test and the sibling test are done at the text
            // offset.
            if (textNode != null) {
                if (! (editor.canInsert(textNode, textOffset, textSample) &&
                       checkConsecutiveTexts(parent, textNode, textOffset))) {
                    return false;
                }
                break;
            }

            // Selected empty element case: beforeChild is null, so both tests concern the end of
            // its children.
            if (! (editor.canInsert(beforeChild, textSample) &&
                   checkConsecutiveTexts(parent, beforeChild))) {
                return false;
            }
            break;

        default:
            // Comments and processing instructions only need the parent to be editable.
            if (!editor.canEditElement()) {
                return false;
            }
            break;
        }
        
        return true;
    }

    /**
     * Turns a text offset into the child the new node would precede and reuses the node-based
     * check; an offset strictly inside the text returns true without a sibling check.
     */
    private static final boolean checkConsecutiveTexts(
        Element parent, TextNode textNode, int offset) 
    {
        if (textNode.getNodeType() == 0) {
            return false;
        }
        
        Node child;
        
        // Offset 0 means insertion before textNode; offset equal to the length, for example 5 of
        // 5, means before its next sibling, and when there is none the result is true.
        if (offset == 0) {
            child = textNode;
        } else if (offset == textNode.getTextLength()) {
            child = textNode.getNextSibling();
        } else {
            child = null;
        }
        
        if (child == null) {
            return true;
        }
        return checkConsecutiveTexts(parent, child);
    }
    
    /**
     * Returns false when the new node would follow or precede a Text; a null child means the new
     * node is appended after the parent's last child.
     */
    private static final boolean checkConsecutiveTexts(Element parent, 
        Node child) 
    {
        Node sibling;
        
        // Appending: only the current last child can become an adjacent Text.
        if (child == null) {
            sibling = parent.getLastChild();
            if (sibling != null && sibling instanceof Text) {
                // Attempt to create two consecutive Texts.
                return false;
            }
        } else {
            // Inserting before child: both child and its previous sibling would touch the new
            // node; for children [Text, Element] with child the Element, the previous sibling is a
            // Text, so the result is false.
            if (child instanceof Text) {
                // Same as above.
                return false;
            }
            
            sibling = child.getPreviousSibling();
            if (sibling != null && sibling instanceof Text) {
                // Same as above.
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Shared probe passed to canInsert to ask whether text is allowed; it is never inserted.
     */
    private static final Text textSample = new Text("#text");
    
    /**
     * Builds the node for the resolved code and inserts it using the fields set by prepareCommand,
     * then selects the new node and moves the caret into it.
     */
    public Object executeCommand(Gadget gadget, String param,
        int x, int y)
    {
        DocumentView view = (DocumentView) gadget;        
        Node newNode = null;

        String targetName = null;
        // For example "piAfter xsl" gives targetName "xsl" and param "piAfter"; a remainder that
        // is not an XML name is discarded.
        int index = param.indexOf(' ');
        if (index >= 0) {
            // Whatever follows the first space may be the target of a 
            // processing instruction.
            targetName = param.substring(index).trim();
            if (! XMLUtil.isName(targetName)) {
                targetName = null;
            }
            param = param.substring(0, index);
        }
        ParameterInfo info = (ParameterInfo) parameters.get(param);

        switch (info.code) {
        case COMMENT_BEFORE:
        case COMMENT_AFTER:
        case COMMENT_BEFORE_IMPLICIT_NODE:
        case COMMENT_AFTER_IMPLICIT_NODE:
        case COMMENT_BEFORE_IMPLICIT_ELEMENT:
        case COMMENT_AFTER_IMPLICIT_ELEMENT:
        case COMMENT_INTO:
            newNode = new Comment();
            break;
            
        case PI_BEFORE:
        case PI_AFTER:
        case PI_BEFORE_IMPLICIT_NODE:
        case PI_AFTER_IMPLICIT_NODE:
        case PI_BEFORE_IMPLICIT_ELEMENT:
        case PI_AFTER_IMPLICIT_ELEMENT:
        case PI_INTO:
            // Without a valid name after the space, the processing instruction gets the target
            // "target".
            newNode = new ProcessingInstruction(
                targetName == null ? "target" : targetName);
            break;
            
        case TEXT_BEFORE:
        case TEXT_AFTER:
        case TEXT_BEFORE_IMPLICIT_NODE:
        case TEXT_AFTER_IMPLICIT_NODE:
        case TEXT_BEFORE_IMPLICIT_ELEMENT:
        case TEXT_AFTER_IMPLICIT_ELEMENT:
        case TEXT_INTO:
            newNode = new Text();
            break;

        // No node is built here; the editor creates the element from insertedField and
        // insertedName further down.
        case SAME_ELEMENT_BEFORE:
        case SAME_ELEMENT_AFTER:
        case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
        case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
        case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
        case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT:
            break;
        }

        MarkManager markManager = view.getMarkManager();
        // Groups the mark changes made during the edit until endBatchMarking.
        markManager.beginBatchMarking();
        
        ElementEditor editor = view.getElementEditor();
        
        // Caret case of an INTO code; the fields are cleared after use so a later run starts from
        // prepareCommand's values.
        if (textNode != null) {
            editor.insert(textNode, textOffset, newNode);
            textNode = null;
            textOffset = -1;
        } else {
            if (newNode != null) {
                editor.insert(beforeChild, newNode);
            } else {
                // The editor returns the element it created, which becomes the node to select.
                newNode = 
                    editor.insert(beforeChild, insertedField, insertedName);
                insertedField = null;
                insertedName = null;
            }
            
            beforeChild = null;
        }

        // Labels the undo step with the parameter's description, then selects the new node and
        // moves the caret into it before closing the batch.
        view.describeUndo(info.description);
        markManager.set("SELECTED", newNode);
        view.moveDotInto(newNode);
        markManager.endBatchMarking();

        return null;
    }
}
