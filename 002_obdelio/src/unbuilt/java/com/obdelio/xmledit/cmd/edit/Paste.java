/*
 * Implements a paste command that takes text from the command parameter, the clipboard or the
 * system selection, and places it by one of eleven named operations. prepare parses the parameter
 * and reads the node selection, dot and mark from the MarkManager. It works out the target, stores
 * it in fields, and asks the text or element editor whether the paste is allowed. doExecute must
 * follow a successful prepare: it uses those fields, pastes through the doPaste hooks, records an
 * undo label and reselects the first pasted node. whichNode picks the leftmost or rightmost end of
 * a two-node selection.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.guiutil.SystemSelection;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.HashMap;

public class Paste extends RecordableCommand
{
    /**
     * TO variants target a selected node range or the caret, INTO targets an empty element or the
     * caret, and BEFORE and AFTER compute an insertion point; the implicit variants use the
     * caret's text node or its parent element when nothing is selected.
     */
    private enum Op
    {
        TO_OR_INTO,
        TO,
        TO_IMPLICIT_NODE,
        TO_IMPLICIT_ELEMENT,
        INTO,
        BEFORE,
        BEFORE_IMPLICIT_NODE,
        BEFORE_IMPLICIT_ELEMENT,
        AFTER,
        AFTER_IMPLICIT_NODE,
        AFTER_IMPLICIT_ELEMENT;

        /**
         * These strings are the operation names accepted in the command parameter, because the
         * static ops table is keyed by them.
         */
        public String toString()
        {
            switch (this) {
            case TO_OR_INTO:
                return "toOrInto";
            case TO:
                return "to";
            case TO_IMPLICIT_NODE:
                return "to[implicitNode]";
            case TO_IMPLICIT_ELEMENT:
                return "to[implicitElement]";
            case INTO:
                return "into";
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
            default:
                return "???";
            }
        }

        /**
         * Undo label: all four TO variants share one message, and each implicit BEFORE or AFTER
         * variant shares its plain counterpart's.
         */
        public String getLabel()
        {
            switch (this) {
            case TO_OR_INTO: case TO: case TO_IMPLICIT_NODE:
            case TO_IMPLICIT_ELEMENT:
                return Msg.msg("P.to");
            case INTO:
                return Msg.msg("P.into");
            case BEFORE: case BEFORE_IMPLICIT_NODE: case BEFORE_IMPLICIT_ELEMENT:
                return Msg.msg("P.before");
            case AFTER: case AFTER_IMPLICIT_NODE: case AFTER_IMPLICIT_ELEMENT:
                return Msg.msg("P.after");
            default:
                return "???";
            }
        }
    }

    /**
     * Maps each name, e.g. "before[implicitNode]", back to its Op; an unknown first word in the
     * parameter disables the command.
     */
    private static HashMap<String, Op> ops;
    static {
        ops = new HashMap<String, Op>();
        for (Op op : Op.values()) {
            ops.put(op.toString(), op);
        }
    }

    /**
     * Cleared and refilled by prepare, read by doExecute; the route is chosen by testing child1
     * first, then textNode, else beforeChild, in the same order in both methods.
     */
    protected Op op; // <- prepare()
    protected String pastable; // <- prepare()
    protected Node child1, child2; // <- prepare()
    protected TextNode textNode; // <- prepare()
    protected int textOffset; // <- prepare()
    /**
     * May be null after prepare, e.g. AFTER on a last child, since the beforeChild route is taken
     * whenever child1 and textNode are both null.
     */
    protected Node beforeChild; // <- prepare()

    public Paste()
    {
    }

    public boolean prepare(DocumentView docView, String param, int x, int y)
    {
        // Resetting every field first stops values from an earlier call from steering the route
        // chosen at the end.
        op = null; pastable = null; 
        child1 = child2 = null;
        textNode = null; textOffset = -1; beforeChild = null;

        int index = -1;
        boolean systemSelection = false;

        if (param != null) {
            // The parameter is an op name, optionally followed by a space and literal text: "into
            // <b/>" gives name "into" and pastable "<b/>".
            index = param.indexOf(' ');

            String name;
            if (index < 0) {
                name = param;
            } else {
                name = param.substring(0, index);
            }

            // The suffix is stripped before lookup and switches the fallback source:
            // "to[implicitNode][systemSelection]" looks up "to[implicitNode]".
            if (name.endsWith("[systemSelection]")) {
                systemSelection = true;
                name = name.substring(0, name.length() -
                    "[systemSelection]".length());
            }

            op = ops.get(name);
        }

        // This also covers a null parameter, so param is non-null from here on.
        if (op == null) {
            return false;
        }

        // A space as the last character leaves pastable null, and text that trims to empty is
        // treated the same; both fall back to the clipboard or system selection.
        if (index >= 0 && index != param.length() - 1) {
            pastable = param.substring(index + 1).trim();
        } 

        if (pastable == null || pastable.length() == 0) {
            if (systemSelection) {
                pastable = SystemSelection.get(docView.getPanel());
            } else {
                pastable = Clipboard.get(docView.getPanel());
            }
        }

        // With nothing to paste from any source, the command is disabled.
        if (pastable == null || pastable.length() == 0) {
            return false;
        }

        // MarkManager defined?
        // --------------------

        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) {
            return false;
        }

        // selected1 and selected2 are the ends of a node selection, and mark and dot are the ends
        // of a text range; a mark equal to the dot counts as no range.
        NodeMark selected1 = markManager.getSelected();
        NodeMark selected2 = markManager.getSelected2();
        TextLocation dot = markManager.getDot();
        TextLocation mark = markManager.getMark();

        // Check aboutness.
        // ----------------

        switch (op) {
        case INTO:
            if (selected2 != null) {
                return false;
            }
            break;

        case BEFORE:
        case BEFORE_IMPLICIT_NODE:
        case BEFORE_IMPLICIT_ELEMENT:
        case AFTER:
        case AFTER_IMPLICIT_NODE:
        case AFTER_IMPLICIT_ELEMENT:
            if (mark != null) {
                return false;
            }
            break;

        default:
            break;
        }

        // Compute parent.
        // ---------------

        Element parent = null;

        switch (op) {
        case TO_OR_INTO:
        case TO:
        case TO_IMPLICIT_NODE:
        case TO_IMPLICIT_ELEMENT:
            // A non-empty text range takes precedence over any node selection and is checked by
            // the text editor alone; no field is set, because doExecute tests mark and dot again
            // itself.
            if (mark != null && dot != null && 
                (mark.getTextNode() != dot.getTextNode() ||
                mark.getOffset() != dot.getOffset())) {
                // Replace the text range between mark and dot.

                TextEditor textEditor = docView.getTextEditor();
                return textEditor.canPaste(
                    mark.getTextNode(), mark.getOffset(), 
                    dot.getTextNode(), dot.getOffset(), pastable);
            }

            // Without a selected node, only TO_OR_INTO, TO_IMPLICIT_NODE and TO_IMPLICIT_ELEMENT
            // can fall back to the caret; plain TO is refused by the default branch.
            if (selected1 == null) {
                if (dot == null) {
                    return false;
                }

                switch (op) {
                case TO_OR_INTO:
                    textNode = dot.getTextNode();
                    textOffset = dot.getOffset();
                    parent = textNode.getParentElement();
                    break;
                case TO_IMPLICIT_NODE:
                    child1 = child2 = dot.getTextNode();
                    parent = child1.getParentElement();
                    break;
                case TO_IMPLICIT_ELEMENT:
                    // The caret's parent element becomes the one-node range to replace, so it
                    // needs a parent element of its own.
                    child1 = child2 = dot.getTextNode().getParentElement();
                    parent = child1.getParentElement();
                    if (parent == null) {
                        return false;
                    }
                    break;
                default:
                    return false;
                }
            } else {
                // A single selected node is treated as the one-node range selected1..selected1.
                child1 = selected1.getNode();
                parent = child1.getParentElement();
                if (parent == null) {
                    return false;
                }
                if (selected2 == null) {
                    selected2 = selected1;
                }
                child2 = selected2.getNode();
            }
            break;

        case INTO:
            if (mark != null && dot != null && 
                (mark.getTextNode() != dot.getTextNode() ||
                mark.getOffset() != dot.getOffset())) {
                // Replace the text range between mark and dot.

                TextEditor textEditor = docView.getTextEditor();
                return textEditor.canPaste(
                    mark.getTextNode(), mark.getOffset(), 
                    dot.getTextNode(), dot.getOffset(), pastable);
            }

            if (selected1 == null) {
                if (dot == null) {
                    return false;
                }

                textNode = dot.getTextNode();
                textOffset = dot.getOffset();
                parent = textNode.getParentElement();
            } else {
                // A childless element receives the paste as its content, leaving child1, textNode
                // and beforeChild null; otherwise the caret must lie inside the selected node.
                Node selected = selected1.getNode();
                if (selected.getType() == Node.Type.ELEMENT && 
                    ((Element) selected).hasNoChildren()) {
                    parent = (Element) selected;
                } else if (dot != null && dot.getTextNode().isDescendantOf(selected)) {
                    textNode = dot.getTextNode();
                    textOffset = dot.getOffset();
                    parent = textNode.getParentElement();
                } else {
                    return false;
                }
            }
            break;

        case BEFORE: case AFTER: {
            if (selected1 == null) {
                return false;
            }

            boolean moveLeft = (op == Op.BEFORE);

            // With selected1 = C and selected2 = A among siblings A B C, whichNode yields A for
            // BEFORE and C for AFTER.
            Node node = whichNode(moveLeft, selected1, selected2);
            parent = node.getParentElement();
            if (parent == null) {
                return false;
            }

            if (moveLeft) {
                beforeChild = node;
            } else {
                // For a last child getNextSibling gives null, so beforeChild may be null here.
                beforeChild = node.getNextSibling();
            }
            } break;

        case BEFORE_IMPLICIT_NODE: case AFTER_IMPLICIT_NODE: {
            // This local shadows the textNode field; the implicit-node variants set only
            // beforeChild.
            Node textNode = null;

            if (selected1 == null) {
                if (dot == null) {
                    return false;
                }
                textNode = dot.getTextNode();
            } else {
                boolean moveLeft = (op == Op.BEFORE_IMPLICIT_NODE);

                Node node = whichNode(moveLeft, selected1, selected2);
                textNode = node;
            }

            parent = textNode.getParentElement();
            if (parent == null) {
                return false;
            }
            
            if (op == Op.BEFORE_IMPLICIT_NODE) {
                beforeChild = textNode;
            } else {
                beforeChild = textNode.getNextSibling();
            } 
            } break;

        case BEFORE_IMPLICIT_ELEMENT: case AFTER_IMPLICIT_ELEMENT: {
            Node element = null;

            if (selected1 == null) {
                if (dot == null) {
                    return false;
                }
                // The implicit-element variants anchor on the caret's parent element, which must
                // itself have a parent element.
                element = dot.getTextNode().getParentElement();
            } else {
                boolean moveLeft = (op == Op.BEFORE_IMPLICIT_ELEMENT);

                Node node = whichNode(moveLeft, selected1, selected2);
                element = node;
            }

            parent = element.getParentElement();
            if (parent == null) {
                return false;
            }
            
            if (op == Op.BEFORE_IMPLICIT_ELEMENT) {
                beforeChild = element;
            } else {
                beforeChild = element.getNextSibling();
            } 
            } break;

        default:
            break;
        }

        // Can paste?
        // ----------

        ElementEditor elementEditor = docView.getElementEditor();
        // The editor is pointed at the parent before any canPaste call, so each check is made
        // against that element.
        elementEditor.editElement(parent);

        if (child1 != null) {   
            return elementEditor.canPaste(child1, child2, pastable);
        } else if (textNode != null) {
            return elementEditor.canPaste(textNode, textOffset, pastable);
        } else {
            return elementEditor.canPaste(beforeChild, pastable);
        }
    }

    protected Object doExecute(DocumentView docView, String param, int x, int y)
    {
        MarkManager markManager = docView.getMarkManager();
        // All mark changes below are grouped between beginMark and endMark.
        markManager.beginMark();

        TextLocation dot = markManager.getDot();
        TextLocation mark = markManager.getMark();

        Node pasted[] = null;

        // This repeats prepare's test, so a text range again wins; this route leaves pasted null,
        // which removes SELECTED at the end.
        if (mark != null && (mark.getTextNode() != dot.getTextNode() ||
            mark.getOffset() != dot.getOffset())) {
            // Replace the text range between mark and dot.

            TextEditor textEditor = docView.getTextEditor();
            doPaste(textEditor, mark, dot, pastable);
        } else {
            ElementEditor elementEditor = docView.getElementEditor();

            if (child1 != null) {
                pasted = doPaste(elementEditor, child1, child2, pastable);
                child1 = child2 = null;
            } else if (textNode != null) {
                pasted = doPaste(elementEditor, textNode, textOffset, pastable);
                textNode = null;
                textOffset = -1;
            } else {
                pasted = doPaste(elementEditor, beforeChild, pastable);
                beforeChild = null;
            }
        }
        
        // This must run before op is cleared below.
        docView.describeUndo(op.getLabel());

        op = null; pastable = null; // Free memory.

        // The old range ends are dropped so that the new selection is a single node.
        markManager.remove("MARK");
        markManager.remove("SELECTED2");

        Node child = null;
        if (pasted != null) {
            // Select first pasted node still attached to the document.

            for (int i = 0; i < pasted.length; ++i) {
                // Pasted nodes whose getDocument() is null are skipped; the first one still
                // attached becomes SELECTED.
                if (pasted[i].getDocument() != null) {
                    child = pasted[i];
                    break;
                }
            }
        }

        // If no pasted node remains attached, nothing stays selected and the dot is not moved.
        if (child == null) {
            markManager.remove("SELECTED");
        } else {
            markManager.set("SELECTED", child);
            docView.moveDotInto(child);
        }

        markManager.endMark();
        
        return null;
    }

    /**
     * Each of the four doPaste overloads only forwards to an editor; because they are protected, a
     * subclass can override how each route pastes.
     */
    protected Node[] doPaste(TextEditor textEditor, 
        TextLocation begin, TextLocation end, String pastable)
    {
        return textEditor.paste(begin, end, pastable);
    }

    protected Node[] doPaste(ElementEditor elementEditor, 
        Node child1, Node child2, String pastable)
    {
        return elementEditor.paste(child1, child2, pastable);
    }

    protected Node[] doPaste(ElementEditor elementEditor, TextNode textNode, 
        int textOffset, String pastable)
    {
        return elementEditor.paste(textNode, textOffset, pastable);
    }

    protected Node[] doPaste(ElementEditor elementEditor, Node beforeChild, 
        String pastable)
    {
        return elementEditor.paste(beforeChild, pastable);
    }

    // ---------------------------------------------------------------------
    // static method
    // ---------------------------------------------------------------------

    public static final Node whichNode(boolean moveLeft, 
        NodeMark first, NodeMark last) 
    {
        // Scans the siblings from one node toward the other and returns the leftmost for moveLeft,
        // otherwise the rightmost; a null or identical last returns first.
        Node node = first.getNode();

        if (last == null) {
            return node;
        }

        Node lastNode = last.getNode();
        
        if (lastNode == node) {
            return node;
        }

        // If last is not a sibling of first, moveLeft returns first and the other direction
        // returns last.
        if (moveLeft) {
            for (Node cur = node.getPreviousSibling(); 
                 cur != null; 
                 cur = cur.getPreviousSibling()) {
                if (cur == lastNode) {
                    return lastNode;
                }
            }

            return node;
        } else {
            for (Node cur = lastNode.getNextSibling(); 
                 cur != null; 
                 cur = cur.getNextSibling()) {
                if (cur == node) {
                    return node;
                }
            }

            return lastNode;
        }
    }
}
