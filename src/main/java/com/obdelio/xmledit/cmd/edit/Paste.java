package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.ClipboardUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Pastes clipboard or system-selection content as text or XML. prepare resolves the target into
 * fields, and doExecute consumes those fields and clears them.
 */
public class Paste extends RecordableCommand
{
    // Enum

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
        AFTER_IMPLICIT_ELEMENT,
        ADD,
        TO_OR_ADD;

        @Override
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
            case ADD:
                return "add";
            case TO_OR_ADD:
                return "toOrAdd";
            }

            return "???";
        }

        public String getLabel()
        {
            switch (this) {
            case TO_OR_INTO:
            case TO:
            case TO_IMPLICIT_NODE:
            case TO_IMPLICIT_ELEMENT:
            case TO_OR_ADD:
                return Msg.msg("P.to");
            case INTO:
                return Msg.msg("P.into");
            case BEFORE:
            case BEFORE_IMPLICIT_NODE:
            case BEFORE_IMPLICIT_ELEMENT:
                return Msg.msg("P.before");
            case AFTER:
            case AFTER_IMPLICIT_NODE:
            case AFTER_IMPLICIT_ELEMENT:
            case ADD:
                return Msg.msg("P.after");
            }

            return "???";
        }
    }

    // Instance variables

    private static HashMap<String, Op> ops = new HashMap<String, Op>();

    static {
        for (Op op : Op.values()) {
            ops.put(op.toString(), op);
        }
    }

    protected Op op;
    protected boolean pasteRoot;
    protected String pastable;

    /**
     * Range of sibling nodes to replace. child2 equals child1 when only one node is targeted.
     */
    protected Node child1;
    protected Node child2;

    protected TextNode textNode; // Text to paste into.
    protected int textOffset; // Offset in textNode.

    /**
     * Null when the anchor node has no next sibling.
     */
    protected Node beforeChild;

    /**
     * Prepare command for execution.
     *
     * <pre>
     * spec is composed of 2 fields separated by blanks: operation and pastable.
     *
     * Supported values for operation field:
     *     - toOrInto
     *     - to
     *     - to[implicitNode]
     *     - to[implicitElement]
     *     - into
     *     - before
     *     - before[implicitNode]
     *     - before[implicitElement]
     *     - after
     *     - after[implicitNode]
     *     - after[implicitElement]
     *     - add
     *     - toOrAdd
     *     - if an operation value ends with "[systemSelection]" then
     *       operation must be performed on the system selection
     *       rather than on the XML clipboard.
     *
     * If the "pastable" field is empty, the pastable is fetched from the
     * XML clipboard (or system selection).
     * </pre>
     *
     * @param spec
     *            operation and pastable fields.
     */
    @Override
    public boolean prepare(DocumentView view, String spec, int x, int y)
    {
        // Reset every target field so that a failed prepare leaves nothing from an earlier call.
        // doExecute picks its branch by which field is non-null.
        this.op = null;
        this.pasteRoot = false;
        this.pastable = null;

        this.child1 = null;
        this.child2 = null;

        this.textNode = null;
        this.textOffset = -1;

        this.beforeChild = null;

        // Stays -1 when spec is null or has only one field, so no pastable field is read.
        int n = -1;
        boolean fromSystemSelection = false;

        if (spec != null) {
            n = spec.indexOf(' ');

            String s;

            if (n < 0) {
                s = spec; // only one field.
            } else {
                s = spec.substring(0, n); // operation field.
            }

            if (s.endsWith("[systemSelection]")) {
                // strlen("[systemSelection]") -- 17 chars

                fromSystemSelection = true;
                // Example: "after[systemSelection]" becomes "after" before the lookup.
                s = s.substring(0, s.length()-17);
            }

            op = ops.get(s);
        }

        if (op == null) { // Shouldn't happen.
            return false;
        }

        // When the blank is the last character, nothing follows it and the clipboard is used.
        // Because of trim(), "into   " also ends up with an empty pastable.
        if (n >= 0 && n != spec.length()-1) {
            pastable = spec.substring(n+1).trim(); // pastable field.
        }

        if (pastable == null || pastable.length() == 0) {
            if (fromSystemSelection) {
                pastable = ClipboardUtil.getSelection();
            } else {
                pastable = XMLClipboard.getInstance().get();
            }

            if (pastable == null || pastable.length() == 0) {
                return false;
            }
        }

        MarkManager markManager = view.getMarkManager();

        if (markManager == null) { // Shouldn't happen.
            return false;
        }

        NodeMark selected = markManager.getSelected();
        NodeMark selected2 = markManager.getSelected2();
        TextLocation dot = markManager.getDot();
        TextLocation mark = markManager.getMark();

        switch (op) {
        case INTO:
            // Only the first kind of node mark is relevant for pasting
            // into the current element.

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
        case ADD:
            // No marks for pasting adjacent with another node (element, text
            // node) or adjacent with another character in the current text
            // node.

            if (mark != null) {
                return false;
            }
            break;
        default:
            // TO_OR_INTO, TO, TO_IMPLICIT_NODE, TO_IMPLICIT_ELEMENT,
            // TO_OR_ADD.
            break;
        }

        // Determined from paste op, the optional text node marks (mark, dot)
        // and the node marks (selected, selected2).

        Element parent = null;

        switch (op) {
        case TO_OR_INTO:
        case TO:
        case TO_IMPLICIT_NODE:
        case TO_IMPLICIT_ELEMENT:
        case TO_OR_ADD:
            // Mark and dot that differ in node or offset form a non-empty text range. Equal mark
            // and dot count as a plain caret.
            if (mark != null && dot != null &&
                (mark.getTextNode() != dot.getTextNode() ||
                 mark.getOffset() != dot.getOffset())) {
                // Text mark wins over node marks:
                // paste inside the current text node.
                return view.getTextEditor().canPaste(
                    mark.getTextNode(), mark.getOffset(), dot.getTextNode(),
                    dot.getOffset(), pastable);
            }

            if (selected == null) {
                if (dot == null) {
                    return false;
                }

                // Without a node selection, plain TO has no target and falls to the default case.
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
                    // Replaces the element containing the caret. This fails when that element is
                    // the root.
                    child1 = child2 = dot.getTextNode().getParentElement();
                    parent = child1.getParentElement();

                    if (parent == null) {
                        return false;
                    }
                    break;
                case TO_OR_ADD:
                    // findPasteAfter also sets beforeChild.
                    parent = findPasteAfter(view, dot.getTextNode(), pastable);

                    if (parent == null) {
                        return false;
                    }
                    break;
                default:
                    return false;
                }
            } else {
                child1 = selected.getNode();
                parent = child1.getParentElement();

                if (parent == null) {
                    // We're replacing the root element of the document.

                    pasteRoot = pasteRoot(null, child1, pastable);
                    // Cleared so that doExecute, which tests child1 first, takes the pasteRoot
                    // branch.
                    child1 = null;
                    return pasteRoot;
                }

                if (selected2 == null) {
                    // A single selection is treated as a range of one node.
                    selected2 = selected;
                }

                child2 = selected2.getNode();
            }
            break;
        case INTO:
            if (mark != null && dot != null &&
                (mark.getTextNode() != dot.getTextNode() ||
                 mark.getOffset() != dot.getOffset())) {
                // Text mark wins over node marks: paste inside the
                // current text node.
                return view.getTextEditor().canPaste(
                    mark.getTextNode(), mark.getOffset(), dot.getTextNode(),
                    dot.getOffset(), pastable);
            }

            if (selected == null) {
                if (dot == null) {
                    return false;
                }

                textNode = dot.getTextNode();
                textOffset = dot.getOffset();
                parent = textNode.getParentElement();
            } else {
                Node n1 = selected.getNode();

                // An empty selected element becomes the parent. child1 and textNode stay null, so
                // the paste uses beforeChild, which is null here.
                if (n1.getType() == Node.Type.ELEMENT &&
                    ((Element) n1).hasNoChildren()) {
                    parent = (Element) n1;
                } else {
                    // A non-empty selected element is accepted only when the caret is inside it.
                    // The paste then happens at the caret.
                    if (dot != null && dot.getTextNode().isDescendantOf(n1)) {
                        textNode = dot.getTextNode();
                        textOffset = dot.getOffset();
                        parent = textNode.getParentElement();
                    } else {
                        return false;
                    }
                }
            }
            break;
        case BEFORE:
        case AFTER:
            if (selected == null) {
                return false;
            }

            // Picks the earlier of the two selected siblings for BEFORE and the later one for
            // AFTER.
            Node n2 = whichNode(op == Op.BEFORE, selected, selected2);
            parent = n2.getParentElement();
            if (parent == null) {
                return false;
            }

            if (op == Op.BEFORE) {
                beforeChild = n2;
            } else {
                beforeChild = n2.getNextSibling();
            }
            break;
        case BEFORE_IMPLICIT_NODE:
        case AFTER_IMPLICIT_NODE:
            Node n3;

            if (selected == null) {
                if (dot == null) {
                    return false;
                }

                n3 = dot.getTextNode();
            } else {
                n3 = whichNode(op == Op.BEFORE_IMPLICIT_NODE, selected,
                               selected2);
            }

            parent = n3.getParentElement();
            if (parent == null) {
                return false;
            }

            if (op == Op.BEFORE_IMPLICIT_NODE) {
                beforeChild = n3;
            } else {
                beforeChild = n3.getNextSibling();
            }
            break;
        case BEFORE_IMPLICIT_ELEMENT:
        case AFTER_IMPLICIT_ELEMENT:
            Node n4;

            if (selected == null) {
                if (dot == null) {
                    return false;
                }

                n4 = dot.getTextNode().getParentElement();
            } else {
                n4 = whichNode(op == Op.BEFORE_IMPLICIT_ELEMENT, selected,
                               selected2);
            }

            parent = n4.getParentElement();
            if (parent == null) {
                return false;
            }

            if (op == Op.BEFORE_IMPLICIT_ELEMENT) {
                beforeChild = n4;
            } else {
                beforeChild = n4.getNextSibling();
            }
            break;
        case ADD:
            Node n5;

            if (selected == null) {
                if (dot == null) {
                    return false;
                }

                n5 = dot.getTextNode();
            } else {
                // ADD always anchors on the later of the two selected nodes.
                n5 = whichNode(false, selected, selected2);
            }

            parent = findPasteAfter(view, n5, pastable);

            if (parent == null) {
                return false;
            }
            break;
        }

        // The editor is bound to parent before any canPaste check. doExecute calls paste without
        // calling editElement again.
        ElementEditor elementEditor = view.getElementEditor();
        elementEditor.editElement(parent);

        // Same precedence as doExecute: node range, then text offset, then insertion before
        // beforeChild.
        if (child1 != null) {
            return elementEditor.canPaste(child1, child2, pastable);
        } else if (textNode != null) {
            return elementEditor.canPaste(textNode, textOffset, pastable);
        } else {
            return elementEditor.canPaste(beforeChild, pastable);
        }
    }

    /**
     * Walks up from start and returns the first ancestor that accepts the pastees just after the
     * current node. As a side effect it sets beforeChild. Example: caret text in a para inside a
     * section: try after the text in the para, then after the para in the section, and so on.
     * Returns null when the root is reached first. Each step rebinds the element editor.
     */
    private Element findPasteAfter(DocumentView view, Node start,
                                   String pastable)
    {
        Node[] pastees = XMLClipboard.getInstance().getNodes(pastable);
        ElementEditor elementEditor = view.getElementEditor();

        Element founds = null;
        Node current = start;
        Node sibling;

        // Walk up the ancestors until the pastees can be inserted just
        // after current.
        while (current != null) {
            Element parent = current.getParentElement();
            if (parent == null) {
                break;
            }

            elementEditor.editElement(parent);
            sibling = current.getNextSibling();

            if (elementEditor.canInsert(sibling, pastees, pastees.length)) {
                founds = parent;
                beforeChild = sibling;
                break;
            }

            current = parent;
        }

        return founds;
    }

    // Execute
    // -------

    /**
     * Execute the Paste command.
     */
    @Override
    protected Object doExecute(DocumentView view, String spec, int x,
                               int y)
    {
        // Uses only the fields filled by a successful prepare, which must come first.
        MarkManager markManager = view.getMarkManager();

        // Groups the following mark changes.

        markManager.beginMark();

        TextLocation dot = markManager.getDot();
        TextLocation mark = markManager.getMark();

        Node selected = null;

        // Same non-empty text range test as in prepare. A text range is replaced by text.
        if (mark != null && (mark.getTextNode() != dot.getTextNode() ||
                             mark.getOffset() != dot.getOffset())) {
            doPaste(view.getTextEditor(), mark, dot, pastable);
        } else {
            ElementEditor editElement = view.getElementEditor();

            // Maybe pasted from the system clipboard or the system
            // selection. In any case the selection and dot are
            // moved to pasted.

            Node[] pasted = null;

            if (this.child1 != null) {
                pasted = doPaste(editElement, child1, child2, pastable);

                this.child1 = this.child2 = null;
            } else if (textNode != null) {
                pasted = doPaste(editElement, textNode, textOffset, pastable);

                this.textNode = null;
                textOffset = -1;
            } else if (pasteRoot) {
                Element root = view.getDocument().getRootElement();
                pasteRoot(editElement, root, pastable);
                // The root element stays the same node. Only its attributes and children are
                // replaced.
                pasted = new Node[] { (Node) root };
            } else {
                pasted = doPaste(editElement, beforeChild, pastable);

                beforeChild = null;
            }

            // Pasted nodes outside the document cannot be selected, so the first one inside it is
            // used.
            if (pasted != null) {
                // Notice that the document reference of pasted[x] may be null.

                for (int i = 0; i < pasted.length; ++i) {
                    if (pasted[i].getDocument() != null) {
                        selected = pasted[i];
                        break;
                    }
                }
            }
        }

        // Adds this command to undo and redo stack.

        view.describeUndo(op.getLabel());
        // Tested here, before pasteRoot is cleared below.
        if (this.pasteRoot) {
            view.getUndoManager().reset(true);
        }

        op = null;
        this.pasteRoot = false;
        pastable = null;

        // Any text range or second node selection no longer applies after the paste.
        markManager.remove("MARK");
        markManager.remove("SELECTED2");

        if (selected == null) { // No pasted node is part of the document.
            markManager.remove("SELECTED");
        } else {
            // Selects the first pasted node and moves the dot into it.

            markManager.set("SELECTED", selected);
            view.moveDotInto(selected);
        }

        markManager.endMark();

        return null; // Always.
    }

    /**
     * Paste replacement text in place of the text range between the two
     * given text locations.<br>
     * Useful when overriding Paste.
     */
    protected Node[] doPaste(TextEditor textEditor, TextLocation to,
                             TextLocation from, String replacement)
    {
        // Convenience implementation just calls the paste method.

        return textEditor.paste(to, from, replacement);
    }

    /**
     * Paste replacement XML data in place of the range of sibling nodes
     * from..to.<br>
     * Useful when overriding Paste.
     */
    protected Node[] doPaste(ElementEditor elementEditor, Node from, Node to,
                             String replacement)
    {
        // Convenience implementation just calls the paste method.

        return elementEditor.paste(from, to, replacement);
    }

    /**
     * Paste replacement XML data at a given location in a text node.<br>
     * Useful when overriding Paste.
     */
    protected Node[] doPaste(ElementEditor elementEditor, TextNode into,
                             int offset, String replacement)
    {
        // Convenience implementation just calls the paste method.

        return elementEditor.paste(into, offset, replacement);
    }

    /**
     * Paste XML data before the given child node.<br>
     * Useful when overriding Paste.
     */
    protected Node[] doPaste(ElementEditor elementEditor, Node before,
                             String replacement)
    {
        // Convenience implementation just calls the paste method.

        return elementEditor.paste(before, replacement);
    }

    /**
     * Paste replacement content for the whole document root.
     * When elementEditor is null, only checks whether this is possible.
     *
     * @return true on success.
     */
    private static boolean pasteRoot(ElementEditor elementEditor,
                                     Node toRoot, String clipboard)
    {
        // Works in two modes. With a null editor it only checks, without modifying anything.
        if (toRoot == null || toRoot.getType() != Node.Type.ELEMENT ||
            !toRoot.isEditable()) {
            // Shouldn't happen...
            return false;
        }

        Element to = (Element) toRoot;

        Node[] pasted = XMLClipboard.getInstance().getNodes(clipboard);

        // Exactly one element must be pasted to stand in for the root.
        if (pasted == null || pasted.length != 1 ||
            pasted[0].getType() != Node.Type.ELEMENT) {
            // If replacement text is not an element then we can safely
            // assume that it does not contain an appropriate root
            // element for the current document.
            return false;
        }

        Element pastedRoot = (Element) pasted[0];

        if (pastedRoot.getName() != to.getName()) {
            // Element names must match (object equality).
            return false;
        }

        if (elementEditor != null) {
            Document document = to.getDocument();

            // The removals, copies and space normalization are bracketed as one edit of the
            // document.
            document.beginEdit();

            // Everything is removed first, so the root ends up with exactly the pasted attributes
            // and children.
            to.removeAllAttributes();
            to.removeAllChildren();

            Iterator attributes = pastedRoot.getAttributes(false);

            while (attributes.hasNext()) {
                Attribute attribute = (Attribute) attributes.next();

                to.putAttribute(attribute.name, attribute.value);
            }

            Node child = pastedRoot.getFirstChild();

            while (child != null) {
                // Copies are appended. The next sibling is read from the pasted node, not from the
                // copy.
                to.appendChild(child.copy());
                child = child.getNextSibling();
            }

            // Runs once, after all children are in place.
            elementEditor.getSpaceNormalizer().processSpace(to);

            document.endEdit();
        }

        return true;
    }

    /**
     * Returns the earlier (before) or later (!before) of two sibling node marks. Example with
     * siblings A, B, C: marks C and A give A for before and C for after. If the nodes are not
     * siblings, before returns the first node and after returns the second.
     */
    public static final Node whichNode(boolean before,
                                       NodeMark firstOfTwo,
                                       NodeMark second)
    {
        Node first = firstOfTwo.getNode();

        if (second == null) {
            return first;
        }

        Node e2 = second.getNode();
        if (e2 == first) {
            // Both marks select the same node.
            return first;
        }

        if (before) {
            Node e = first.getPreviousSibling();

            while (e != null) {
                if (e == e2) {
                    return e2;
                }
                e = e.getPreviousSibling();
            }

            return first;
        } else {
            Node e = e2.getNextSibling();

            while (e != null) {
                if (e == first) {
                    return first;
                }
                e = e.getNextSibling();
            }

            return e2;
        }
    }
}
