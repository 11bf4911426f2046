/*
 * Inserts a comment, a processing instruction, a text or an element with the same name as the
 * selected element. The new node goes next to the selected node, next to the dot's text node or
 * its element, at the dot, or into a selected empty element. prepare parses the operation, works
 * out the parent element and the insertion point, opens the parent in the element editor and asks
 * whether the insertion is allowed. It keeps the chosen point, and for element copies the
 * structure field and name, in instance fields. doExecute uses those fields to insert through the
 * editor, record an undo label and select the new node, then clears them.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * Insert a new node (a comment, a processing instruction, a text or an
 * element having the same name as the selected element) before or after
 * the selected node, or at the dot.
 * </p>
 * 
 * <p>
 * After the insertion, the new node is selected and the dot is moved
 * into it.
 * </p>
 * 
 * <p>
 * A new node cannot be inserted when the element editor does not allow
 * this insertion. A text cannot be inserted next to another text.
 * </p>
 * 
 * @param  The argument format is:
 *
 * <pre><code><var>op</var> [<var>name</var>]</code></pre>
 *
 * <dl>
 * <dt><var>op</var></dt>
 * <dd>One of the following operations:
 *     <ul>
 *     <li><tt>commentBefore</tt></li>
 *     <li><tt>commentAfter</tt></li>
 *     <li><tt>piBefore</tt></li>
 *     <li><tt>piAfter</tt></li>
 *     <li><tt>textBefore</tt></li>
 *     <li><tt>textAfter</tt></li> 
 *     <li><tt>sameElementBefore</tt></li>
 *     <li><tt>sameElementAfter</tt></li>
 *     <li><tt>commentBefore[implicitNode]</tt></li>
 *     <li><tt>commentAfter[implicitNode]</tt></li>
 *     <li><tt>piBefore[implicitNode]</tt></li>
 *     <li><tt>piAfter[implicitNode]</tt></li>
 *     <li><tt>textBefore[implicitNode]</tt></li>
 *     <li><tt>textAfter[implicitNode]</tt></li>
 *     <li><tt>sameElementBefore[implicitNode]</tt></li>
 *     <li><tt>sameElementAfter[implicitNode]</tt></li>
 *     <li><tt>commentBefore[implicitElement]</tt></li>
 *     <li><tt>commentAfter[implicitElement]</tt></li>
 *     <li><tt>piBefore[implicitElement]</tt></li>
 *     <li><tt>piAfter[implicitElement]</tt></li>
 *     <li><tt>textBefore[implicitElement]</tt></li>
 *     <li><tt>textAfter[implicitElement]</tt></li> 
 *     <li><tt>sameElementBefore[implicitElement]</tt></li>
 *     <li><tt>sameElementAfter[implicitElement]</tt></li>
 *     <li><tt>commentInto</tt></li>
 *     <li><tt>piInto</tt></li> 
 *     <li><tt>textInto</tt></li>
 *     </ul>
 * </dd>
 *
 * <dt><var>name</var></dt>
 * <dd>If <var>op</var> inserts a processing instruction, then
 *     specifies the PI target of the newly inserted processing instruction.
 *     When not specified (or not a valid XML name), the last target
 *     specified using command <tt>editPITarget</tt> is used, and
 *     if there is none, <tt>target</tt> is used.
 * </dd>
 * </dl>
 */
public class InsertNode extends RecordableCommand
{
    /**
     * Operations fall into four groups. The plain before/after group needs a selected node. The
     * implicit-node group falls back to the dot's text node. The implicit-element group falls back
     * to the element that holds the dot. The into group inserts at the dot or into a selected
     * empty element. prepare and doExecute dispatch by listing constants in switch cases, and
     * prepare refuses any constant its second switch does not list.
     */
    private enum Op {
        /** before/after the selected node */
        COMMENT_BEFORE, 
        COMMENT_AFTER, 
        PI_BEFORE, 
        PI_AFTER, 
        TEXT_BEFORE,  
        TEXT_AFTER,  
        SAME_ELEMENT_BEFORE, 
        SAME_ELEMENT_AFTER,   

        /** before/after the selected node or else, the text node at dot */
        COMMENT_BEFORE_IMPLICIT_NODE, 
        COMMENT_AFTER_IMPLICIT_NODE, 
        PI_BEFORE_IMPLICIT_NODE, 
        PI_AFTER_IMPLICIT_NODE, 
        TEXT_BEFORE_IMPLICIT_NODE,  
        TEXT_AFTER_IMPLICIT_NODE,  
        SAME_ELEMENT_BEFORE_IMPLICIT_NODE, 
        SAME_ELEMENT_AFTER_IMPLICIT_NODE,   

        /** before/after the selected node or else, the element containing
            the dot */
        COMMENT_BEFORE_IMPLICIT_ELEMENT, 
        COMMENT_AFTER_IMPLICIT_ELEMENT, 
        PI_BEFORE_IMPLICIT_ELEMENT, 
        PI_AFTER_IMPLICIT_ELEMENT, 
        TEXT_BEFORE_IMPLICIT_ELEMENT, 
        TEXT_AFTER_IMPLICIT_ELEMENT,
        SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT, 
        SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT,         

        /** at the dot or else, into the selected empty element */
        COMMENT_INTO, 
        PI_INTO,
        TEXT_INTO;

        /**
         * Gives the argument spelling of each constant. The ops table is built from these strings,
         * so changing one changes the accepted command argument.
         */
        public String toString()
        {
            switch (this) {
            case COMMENT_BEFORE:
                return "commentBefore";
            case COMMENT_AFTER:
                return "commentAfter";
            case PI_BEFORE:
                return "piBefore";
            case PI_AFTER:
                return "piAfter";
            case TEXT_BEFORE:
                return "textBefore";
            case TEXT_AFTER:
                return "textAfter";
            case SAME_ELEMENT_BEFORE:
                return "sameElementBefore";
            case SAME_ELEMENT_AFTER:
                return "sameElementAfter";

            case COMMENT_BEFORE_IMPLICIT_NODE:
                return "commentBefore[implicitNode]";
            case COMMENT_AFTER_IMPLICIT_NODE:
                return "commentAfter[implicitNode]";
            case PI_BEFORE_IMPLICIT_NODE:
                return "piBefore[implicitNode]";
            case PI_AFTER_IMPLICIT_NODE:
                return "piAfter[implicitNode]";
            case TEXT_BEFORE_IMPLICIT_NODE:
                return "textBefore[implicitNode]";
            case TEXT_AFTER_IMPLICIT_NODE:
                return "textAfter[implicitNode]";
            case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
                return "sameElementBefore[implicitNode]";
            case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
                return "sameElementAfter[implicitNode]";

            case COMMENT_BEFORE_IMPLICIT_ELEMENT:
                return "commentBefore[implicitElement]";
            case COMMENT_AFTER_IMPLICIT_ELEMENT:
                return "commentAfter[implicitElement]";
            case PI_BEFORE_IMPLICIT_ELEMENT:
                return "piBefore[implicitElement]";
            case PI_AFTER_IMPLICIT_ELEMENT:
                return "piAfter[implicitElement]";
            case TEXT_BEFORE_IMPLICIT_ELEMENT:
                return "textBefore[implicitElement]";
            case TEXT_AFTER_IMPLICIT_ELEMENT:
                return "textAfter[implicitElement]";
            case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
                return "sameElementBefore[implicitElement]";
            case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT:
                return "sameElementAfter[implicitElement]";

            case COMMENT_INTO:
                return "commentInto";
            case PI_INTO:
                return "piInto";
            case TEXT_INTO:
                return "textInto";
            default:
                return "???";
            }
        }

        /**
         * The undo description. The plain, implicit-node and implicit-element variants of one kind
         * share a single message key, so the undo label reads the same however the target was
         * found.
         */
        public String getLabel()
        {
            switch (this) {
            case COMMENT_BEFORE:
            case COMMENT_BEFORE_IMPLICIT_NODE: 
            case COMMENT_BEFORE_IMPLICIT_ELEMENT:  
                return Msg.msg("IN.commentBefore");
            case COMMENT_AFTER:
            case COMMENT_AFTER_IMPLICIT_NODE:
            case COMMENT_AFTER_IMPLICIT_ELEMENT:  
                return Msg.msg("IN.commentAfter");
            case PI_BEFORE:
            case PI_BEFORE_IMPLICIT_NODE:  
            case PI_BEFORE_IMPLICIT_ELEMENT:  
                return Msg.msg("IN.piBefore");
            case PI_AFTER:
            case PI_AFTER_IMPLICIT_NODE:
            case PI_AFTER_IMPLICIT_ELEMENT:  
                return Msg.msg("IN.piAfter");
            case TEXT_BEFORE:
            case TEXT_BEFORE_IMPLICIT_NODE: 
            case TEXT_BEFORE_IMPLICIT_ELEMENT:  
                return Msg.msg("IN.textBefore");
            case TEXT_AFTER:
            case TEXT_AFTER_IMPLICIT_NODE:
            case TEXT_AFTER_IMPLICIT_ELEMENT:  
                return Msg.msg("IN.textAfter");
            case SAME_ELEMENT_BEFORE:
            case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
            case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:  
                return Msg.msg("IN.sameElementBefore");
            case SAME_ELEMENT_AFTER:
            case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
            case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT:  
                return Msg.msg("IN.sameElementAfter");

            case COMMENT_INTO:
                return Msg.msg("IN.commentInto");
            case PI_INTO:
                return Msg.msg("IN.piInto");
            case TEXT_INTO:
                return Msg.msg("IN.textInto");
            default:
                return "???";
            }
        }
    }

    /**
     * Maps each argument spelling to its operation. It is filled once from toString, and both
     * prepare and doExecute look up the first word of the argument here.
     */
    private static HashMap<String,Op> ops;

    static {
        ops = new HashMap<String,Op>();
        for (Op op : Op.values()) {
            ops.put(op.toString(), op);
        }
    }

    // ---

    @Override
    public boolean prepare(DocumentView documentView,
                           String arg, int x, int y)
    {
        // Clears state left by an earlier prepare, so doExecute only sees values set by this call.
        // list is cleared because its contents are tested after editor.canInsert receives it.
        textNode = null;
        textOffset = -1;

        beforeChild = null;

        insertedField = null;
        insertedName = null;

        list.clear();

        // ---

        Op op = null;

        if (arg != null) {
            // Only the first word names the operation; text after the first space is the PI
            // target, which doExecute reads. For example, "piAfter style" looks up "piAfter".
            int sep = arg.indexOf(' ');
            if (sep >= 0) {
                arg = arg.substring(0, sep);
            }

            op = ops.get(arg);
        }

        if (op == null) {
            // Invalid argument.
            return false;
        }

        // ---  

        MarkManager markManager = documentView.getMarkManager();
        // Refused while a mark is set or a second node is selected, so the command works only from
        // a single selection or a bare dot.
        if (markManager == null || markManager.getMark() != null || 
            markManager.getSelected2() != null) {
            return false;
        }

        NodeMark mark = markManager.getSelected();
        TextLocation dotLocation = markManager.getDot();
        Element parentElement;
        Node node = null;
        Node insertBefore = null;

        // Resolves parentElement, the element that receives the new node, and insertBefore, the
        // child the new node will precede. When insertBefore stays null, the new node is appended
        // at the end of parentElement.
        switch (op) {
        case COMMENT_BEFORE: 
        case COMMENT_AFTER:
        case PI_BEFORE: 
        case PI_AFTER:
        case TEXT_BEFORE: 
        case TEXT_AFTER:
        case SAME_ELEMENT_BEFORE: 
        case SAME_ELEMENT_AFTER: {
            if (mark == null) {
                return false;
            }

            node = mark.getNode();

            // A reference node with no parent element cannot take a sibling, so the command is
            // refused.
            Element elem = node.getParentElement();
            if (elem == null) {
                return false; // no parent element
            }
            parentElement = elem;

            switch (op) {
            case COMMENT_BEFORE:
            case PI_BEFORE:
            case TEXT_BEFORE:
            case SAME_ELEMENT_BEFORE:
                insertBefore = node;
                break; 
            default:
                // "After" means before the next sibling. When the node is the last child, the next
                // sibling is null, which appends.
                insertBefore = node.getNextSibling();
                break;
            }            
        } break;

        case COMMENT_BEFORE_IMPLICIT_NODE:
        case COMMENT_AFTER_IMPLICIT_NODE:
        case PI_BEFORE_IMPLICIT_NODE:
        case PI_AFTER_IMPLICIT_NODE:
        case TEXT_BEFORE_IMPLICIT_NODE:
        case TEXT_AFTER_IMPLICIT_NODE:
        case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
        case SAME_ELEMENT_AFTER_IMPLICIT_NODE: {
            if (mark == null) {
                if (dotLocation != null) {
                    // With no selection, the text node holding the dot is used as the reference
                    // node.
                    node = dotLocation.getTextNode();
                } else {
                    return false;
                }
            } else {
                node = mark.getNode();
            }

            Element elem = node.getParentElement();
            if (elem == null) {
                return false; // no parent element
            }
            parentElement = elem;

            switch (op) {
            case COMMENT_BEFORE_IMPLICIT_NODE:
            case PI_BEFORE_IMPLICIT_NODE:
            case TEXT_BEFORE_IMPLICIT_NODE:
            case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
                insertBefore = node;
                break; 
            default:
                insertBefore = node.getNextSibling();
                break;
            }         // switch
        } break;

        case COMMENT_BEFORE_IMPLICIT_ELEMENT:
        case COMMENT_AFTER_IMPLICIT_ELEMENT:
        case PI_BEFORE_IMPLICIT_ELEMENT:
        case PI_AFTER_IMPLICIT_ELEMENT:
        case TEXT_BEFORE_IMPLICIT_ELEMENT:
        case TEXT_AFTER_IMPLICIT_ELEMENT:
        case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
        case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT: {
            if (mark == null) {
                if (dotLocation != null) {
                    // With no selection, the reference node is the element that holds the dot's
                    // text node, so the new node goes before or after that element, inside that
                    // element's own parent.
                    node = dotLocation.getTextNode().getParentElement();
                } else {
                    return false;
                }
            } else {
                node = mark.getNode();
            }

            Element elem = node.getParentElement();
            if (elem == null) {
                return false; // no parent element
            }
            parentElement = elem;

            switch (op) {
            case COMMENT_BEFORE_IMPLICIT_ELEMENT:
            case PI_BEFORE_IMPLICIT_ELEMENT:
            case TEXT_BEFORE_IMPLICIT_ELEMENT:
            case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
                insertBefore = node;
                break; 
            default:
                insertBefore = node.getNextSibling();
                break;
            }         // switch
        } break;
        
        case COMMENT_INTO:
        case PI_INTO:
        case TEXT_INTO: {
            if (mark == null) {
                if (dotLocation == null) {
                    return false;
                }
                // For an insert at the dot, the text node and offset are kept so that doExecute
                // can insert inside that text; insertBefore stays null.
                parentElement = dotLocation.getTextNode().getParentElement();

                textNode = dotLocation.getTextNode();
                textOffset = dotLocation.getOffset();
            } else {
                if (mark.getNode().getType() != Node.Type.ELEMENT) {
                    return false;
                }
                // With a selection, only an element can receive the node. It is appended, because
                // insertBefore stays null.
                parentElement = (Element) mark.getNode();

                if (!parentElement.hasNoChildren()) {
                    return false; // only an empty element can be selected
                }
            }
        } break;

        default:
            parentElement = null;
            break;
        }         // switch

        // Kept for doExecute, which inserts before this child.
        beforeChild = insertBefore;

        ElementEditor editor = documentView.getElementEditor();
        // The canInsert queries below take no parent argument, and the structure info is read from
        // the edited element. Both rely on this call having opened parentElement first.
        editor.editElement(parentElement);

        switch (op) {
        case COMMENT_BEFORE: 
        case COMMENT_AFTER:
        case PI_BEFORE: 
        case PI_AFTER:
        case COMMENT_BEFORE_IMPLICIT_NODE:
        case COMMENT_AFTER_IMPLICIT_NODE:
        case PI_BEFORE_IMPLICIT_NODE:
        case PI_AFTER_IMPLICIT_NODE:
        case COMMENT_BEFORE_IMPLICIT_ELEMENT:  
        case COMMENT_AFTER_IMPLICIT_ELEMENT:  
        case PI_BEFORE_IMPLICIT_ELEMENT:  
        case PI_AFTER_IMPLICIT_ELEMENT:  
            // Comments and processing instructions are both checked with the comment probe, so a
            // processing instruction is accepted wherever a comment is.
            if (!editor.canInsert(insertBefore, COMMENT_SAMPLE)) {
                return false;
            }
            break;

        case TEXT_BEFORE: 
        case TEXT_AFTER:
        case TEXT_BEFORE_IMPLICIT_NODE: 
        case TEXT_AFTER_IMPLICIT_NODE:
        case TEXT_BEFORE_IMPLICIT_ELEMENT:    
        case TEXT_AFTER_IMPLICIT_ELEMENT:    
            // A text must pass both the editor's rule and the local rule against touching another
            // non-included text.
            if (!editor.canInsert(insertBefore, TEXT_SAMPLE) ||
                !canInsertText(parentElement, insertBefore)) {
                return false;
            }
            break;

        case SAME_ELEMENT_BEFORE:
        case SAME_ELEMENT_AFTER: 
        case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
        case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
        case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
        case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT: {
            // Only an element has a name to copy. A text, comment or processing instruction as the
            // reference node is refused here.
            if (node.getType() != Node.Type.ELEMENT) {
                return false;
            }

            // Do not use field if Allow.NO is returned.

            if (editor.canInsert(insertBefore, list) == Allow.NO) {
                return false;
            }

            // Finds the field of the selected element by its child position: item i of
            // childNodeItems is read as the field of parentElement's i-th child. For a selected
            // element that is the third child, index 2 is used.
            int grandChildIndex = parentElement.indexOfChild(node);

            insertedField = (Field) editor.getEditedElementStructureInfo()
                .structure.childNodeItems[grandChildIndex];
            // The copied element's field must be among those the editor reported as insertable at
            // insertBefore. Otherwise the stored field is dropped and the command is refused.
            if (!list.contains(insertedField)) {
                insertedField = null;
                return false;
            }

            // The new element reuses the selected element's name, which doExecute passes to the
            // editor together with the field.
            insertedName = ((Element) node).getName();
        } break;

        case COMMENT_INTO:
        case PI_INTO: 
            // With a dot, the check is made at the text offset. With a selected empty element,
            // insertBefore is null and the check is for appending.
            if (textNode != null) {
                if (!editor.canInsert(textNode, textOffset, COMMENT_SAMPLE)) {
                    return false;
                }
            } else {
                if (!editor.canInsert(insertBefore, COMMENT_SAMPLE)) {
                    return false;
                }
            }
            break;

        case TEXT_INTO: {
            boolean canInsert;

            // A text at the dot also needs the adjacency rule, worked out from the offset.
            if (textNode != null) {
                canInsert = 
                    editor.canInsert(textNode, textOffset, TEXT_SAMPLE) &&
                    canInsertText(parentElement, textNode, textOffset);
            } else {
                canInsert = 
                    editor.canInsert(insertBefore, TEXT_SAMPLE) &&
                    canInsertText(parentElement, insertBefore);
            }

            if (!canInsert) {
                return false;
            }
        } break;

        default:
            return false;
        }         // switch

        return true;
    }

    /**
     * Turns a dot position into an insertion point and applies the adjacency rule. Offset 0
     * inserts before the text node. An offset equal to its length inserts before its next sibling,
     * for example offset 4 in a node of length 4. An offset strictly inside splits the node, which
     * leaves its pieces on both sides of the new text. That case is refused when the node is plain
     * text and allowed for any other TextNode type.
     */
    private static final boolean canInsertText(Element parent, 
                                               TextNode textNode, int offset)
    {
	Node insertBefore = null;

        if (offset == 0) {
            insertBefore = textNode;
        } else if (offset == textNode.getTextLength()) {
            insertBefore = textNode.getNextSibling();
        } else {
            // Dot is inside textNode => We will split textNode.
            return textNode.getType() != Node.Type.TEXT;
        }

	return canInsertText(parent, insertBefore);
    }

    // A text may not be inserted next to another (non-included) text.
    private static final boolean canInsertText(Element parent, Node insertBefore)
    {
	// With no insertBefore, the new text is appended, so the parent's last child is its only
	// neighbour.
	if (insertBefore == null) {
	    insertBefore = parent.getLastChild();
            if (insertBefore != null && 
                insertBefore.getType() == Node.Type.TEXT &&
                insertBefore.getInclusion() == null) {
                return false;
            }
        } else {
            // Otherwise both the node after the insertion point and the one before it are checked.
            // A text whose getInclusion is not null does not count.
            if (insertBefore.getType() == Node.Type.TEXT &&
                insertBefore.getInclusion() == null) {
                return false;
            }
            insertBefore = insertBefore.getPreviousSibling();
            if (insertBefore != null && 
                insertBefore.getType() == Node.Type.TEXT &&
                insertBefore.getInclusion() == null) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected Object doExecute(DocumentView documentView,
                               String arg, int x, int y)
    {
        // Works from an argument that prepare has accepted, and from the state fields that prepare
        // set. The text after the first space, trimmed, becomes the PI target when it is an XML
        // name: for "piBefore  style " the target is "style".
        String piTarget = null;
        int sep = arg.indexOf(' ');
        if (sep >= 0) {
            piTarget = arg.substring(sep).trim();
            if (!XMLText.isName(piTarget)) {
                piTarget = null;
            }

            arg = arg.substring(0, sep);
        }

        Node newNode = null;

        Op op = ops.get(arg);
        // The same-element operations create no node here. newNode stays null, and the editor
        // builds the element from the stored field and name.
        switch (op) {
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
            if (piTarget == null) {
                piTarget = getLastSpecifiedTarget();

                if (piTarget == null) {
                    piTarget = "target";
                }
            }
            newNode = new ProcessingInstruction(piTarget);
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
        }

        MarkManager markManager = documentView.getMarkManager();
        // The insertion, the selection change and the dot move are all bracketed by beginMark and
        // endMark.
        markManager.beginMark();

        ElementEditor editor = documentView.getElementEditor();
        // The insertion point chosen by prepare is used once, and its fields are reset afterwards.
        if (textNode != null) {
            editor.insert(textNode, textOffset, newNode);
            textNode = null;
            textOffset = -1;
        } else {
            if (newNode != null) {
                editor.insert(beforeChild, newNode);
            } else {
                // The editor creates the element from the field and name and returns it, so
                // newNode is set for the selection below.
                newNode = editor.insert(beforeChild, insertedField, insertedName);
                insertedField = null;
                insertedName = null;
            }
            beforeChild = null;
        }

        documentView.describeUndo(op.getLabel());

        // The new node becomes the selection and the dot moves inside it.
        markManager.set("SELECTED", newNode);
        documentView.moveDotInto(newNode);
        markManager.endMark();

        return null;
    }

    /**
     * Asks the registered editPITarget command for its last target. Returns null when that command
     * is not registered or is not an EditPITarget.
     */
    private static String getLastSpecifiedTarget()
    {
        String s = null;

        Command cmd = Commands.getCommand("editPITarget");
        if (cmd != null && cmd instanceof EditPITarget) {
            s = ((EditPITarget) cmd).getLastSpecifiedTarget();
        }

        return s;
    }

    /**
     * Set only by the into operations when there is no selection: the text node and offset of the
     * dot. Otherwise textNode is null and textOffset is -1.
     */
    private TextNode textNode;
    private int textOffset;

    /**
     * The child before which doExecute inserts; null appends to the parent.
     */
    private Node beforeChild;

    /**
     * The structure field and name for the same-element operations; both are null for other kinds.
     */
    private Field insertedField;
    private Name insertedName;
    /**
     * Handed to editor.canInsert to collect the fields allowed at the insertion point. It is
     * reused and cleared by each prepare.
     */
    private ArrayList<Field> list = new ArrayList<Field>();

    /**
     * Probe nodes used only in canInsert queries, to ask whether a comment or a text may go at a
     * position.
     */
    private static final Comment COMMENT_SAMPLE = new Comment("#text");
    private static final Text TEXT_SAMPLE = new Text("#text");
}
