/*
 * Inserts a new element or text node into the document at a point found from the selection or the
 * dot. The parameter is an operation keyword, optionally followed by a space and an operand that
 * names a field choice. prepare stores the insertion point, either a text node and offset or a
 * child to insert before, points the element editor at the parent and asks it whether insertion is
 * allowed. With an operand it also parses the choice, which getPreparedFieldChoice returns.
 * getFieldChoices lists the candidates for that stored point. doExecute inserts the chosen node,
 * records undo and history, and selects the node.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;

public class Insert extends ChooseFieldCommand {
    /**
     * Each constant's toString is the keyword used in parameters, and ops is keyed by it.
     */
    private static enum Op {
        INTO,
        BEFORE,
        BEFORE_IMPLICIT_NODE, // implicit node allowed...
        BEFORE_IMPLICIT_ELEMENT, // implicit element allowed...
        AFTER,
        AFTER_IMPLICIT_NODE, // implicit node allowed...
        AFTER_IMPLICIT_ELEMENT; // implicit element allowed...

        public String toString() {
            switch (this) {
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

        public String getLabel() {
            switch (this) {
            case INTO:
                return Msg.msg("I.into");
            case BEFORE:
            case BEFORE_IMPLICIT_NODE:
            case BEFORE_IMPLICIT_ELEMENT:
                return Msg.msg("I.before");
            case AFTER:
            case AFTER_IMPLICIT_NODE:
            case AFTER_IMPLICIT_ELEMENT:
                return Msg.msg("I.after");
            default:
                return "???";
            }
        }
    }

    /**
     * Maps a keyword back to its constant, for example "after[implicitNode]" to
     * AFTER_IMPLICIT_NODE.
     */
    private static HashMap<String, Op> ops = new HashMap<String, Op>();
    static {
        for (Op op : Op.values()) {
            ops.put(op.toString(), op);
        }
    }

    // Prepare state.

    // if != null, then operation == INTO.
    private TextNode textNode;
    /**
     * Offset within textNode; -1 when no text node is in use.
     */
    private int textOffset;
    // Used when textNode is null: the child before which the new node is
    // inserted (null means at the end of the parent).
    private Node beforeChild;
    /**
     * Set only when the parameter had an operand that parsed to a choice; otherwise null.
     */
    private FieldChoice choice;
    // Filled by canInsert.
    private ArrayList<Field> list = new ArrayList<Field>();

    public Insert() {
    }

    public boolean prepare(DocumentView view, String param, int x, int y) {
        // Every prepare starts from cleared state, as resetCommand does.
        textNode = null;
        textOffset = -1;
        beforeChild = null;
        choice = null;
        list.clear();

        Op op = null;
        if (param != null) {
            op = getOperation(param);
        }
        if (op == null) {
            return false;
        }

        MarkManager markManager = view.getMarkManager();
        if (markManager == null || markManager.getMark() != null) {
            return false;
        }

        NodeMark s2;
        // A second selection blocks only INTO; for the other operations it is passed on to
        // Paste.whichNode.
        if ((s2 = markManager.getSelected2()) != null && op == Op.INTO) {
            return false;
        }
        NodeMark s1 = markManager.getSelected();
        TextLocation dot = markManager.getDot();
        Element parent = null;
        Node sibling;

        switch (op) {
        case INTO:
            // With nothing selected, INTO inserts at the dot inside its text node, under that
            // node's parent element.
            if (s1 == null) {
                if (dot == null) {
                    return false;
                }
                textNode = dot.getTextNode();
                textOffset = dot.getOffset();
                parent = textNode.getParentElement();
            } else {
                Node node = s1.getNode();
                // A selected element with no children gets the new node as a child; beforeChild
                // stays null, so it goes at the end.
                if (node.getType() == Node.Type.ELEMENT &&
                    ((Element) node).hasNoChildren()) {
                    parent = (Element) node;
                } else if (dot == null) {
                    return false;
                } else {
                    textNode = dot.getTextNode();
                    // Otherwise the dot must lie inside the selected node, and insertion happens
                    // at the dot.
                    if (!textNode.isDescendantOf(node)) {
                        return false;
                    } else {
                        textOffset = dot.getOffset();
                        parent = textNode.getParentElement();
                    }
                }
            }
            break;

        case BEFORE:
        case AFTER:
            if (s1 == null) {
                return false;
            }
            // Paste.whichNode picks the reference node from the selection, given the direction.
            sibling = Paste.whichNode(op == Op.BEFORE, s1, s2);
            parent = sibling.getParentElement();
            // A node without a parent element offers no place for a sibling.
            if (parent == null) {
                return false;
            }
            if (op == Op.BEFORE) {
                beforeChild = sibling;
            } else {
                // For after, beforeChild is the next sibling; when the reference is the last child
                // it is null, which means the end of the parent.
                beforeChild  = sibling.getNextSibling();
            }
            break;

        case BEFORE_IMPLICIT_NODE:
        case AFTER_IMPLICIT_NODE:
            if (s1 == null) {
                if (dot == null) {
                    return false;
                }
                // With no selection, the dot's text node itself is the reference node.
                sibling = dot.getTextNode();
            } else {
                sibling = Paste.whichNode(op == Op.BEFORE_IMPLICIT_NODE,
                                          s1, s2);
            }
            parent = sibling.getParentElement();
            if (parent == null) {
                return false;
            }
            if (op == Op.BEFORE_IMPLICIT_NODE) {
                beforeChild = sibling;
            } else {
                beforeChild  = sibling.getNextSibling();
            }
            break;

        case BEFORE_IMPLICIT_ELEMENT:
        case AFTER_IMPLICIT_ELEMENT:
            Node node;
            if (s1 == null) {
                if (dot == null) {
                    return false;
                }
                // With no selection, the element holding the dot is the reference, so the new node
                // goes beside that element.
                node = dot.getTextNode().getParentElement();
            } else {
                node = Paste.whichNode(op == Op.BEFORE_IMPLICIT_ELEMENT,
                                       s1, s2);
            }
            parent = node.getParentElement();
            if (parent == null) {
                return false;
            }
            if (op == Op.BEFORE_IMPLICIT_ELEMENT) {
                beforeChild = node;
            } else {
                beforeChild = node.getNextSibling();
            }
            break;
        }

        ElementEditor editor = view.getElementEditor();
        // The editor must edit the parent before the canInsert calls; getFieldChoices later reads
        // this parent back through getEditedElement.
        editor.editElement(parent);

        String operand = getOperand(param);
        // An operand that does not specify a field choice is dropped, and the parameter is treated
        // as having none.
        if (operand != null&& !FieldUtil.specifiesFieldChoice(operand)) {
            operand = null;
        }

        // Without an operand, prepare only checks that an insert is possible; choice stays null.
        if (operand == null) {
            if (textNode != null) {
                return editor.canInsert(textNode, textOffset);
            } else {
                return editor.canInsert(beforeChild);
            }
        }

        Allow allow;
        if (textNode != null) {
            // These overloads fill list with the fields allowed here.
            allow = editor.canInsert(textNode, textOffset, list);
        } else {
            allow = editor.canInsert(beforeChild, list);
        }
        if (allow == Allow.NO) {
            return false;
        }

        // YES_INCLUDING_TEXT also allows a text node as a choice; if parsing fails, choice is null
        // and prepare fails.
        choice = FieldUtil.parseFieldChoice
            (operand, list, allow == Allow.YES_INCLUDING_TEXT, true, parent);
        return (choice != null);
    }

    // ``into element'' -> <code>INTO</code>
    // ``before element'' -> <code>BEFORE</code>
    // ``after element'' -> <code>AFTER</code>
    // ``before[implicitNode]  element'' -> <code>BEFORE_IMPLICIT_NODE</code>
    // ``before[implicitElement]  element'' -> <code>BEFORE_IMPLICIT_ELEMENT</code>
    // ``after[implicitNode]  element'' -> <code>AFTER_IMPLICIT_NODE</code>
    // ``after[implicitElement]  element'' -> <code>AFTER_IMPLICIT_ELEMENT</code>
    private static final Op getOperation(String param) {
        // The keyword is everything before the last space, trimmed; a parameter with no space is
        // all keyword. An unknown keyword gives null.
        String prefix;

        int space = param.lastIndexOf(' ');
        if (space < 0) {
            prefix = param;
        } else {
            prefix = param.substring(0, space).trim();
        }

        return ops.get(prefix);
    }

    /**
     * The operand is everything after the last space, trimmed; "after" gives null, and "after "
     * also gives null because its operand is empty.
     */
    private static final String getOperand(String param) {
        int space = param.lastIndexOf(' ');
        if (space < 0) {
            return null;
        }

        String operand = param.substring(space+1).trim();
        if (operand.length() == 0) {
            operand = null;
        }

        return operand;
    }

    // subclass API
    public FieldChoice getPreparedFieldChoice() {
        // Null unless the last prepare parsed an operand.
        return choice;
    }

    // subclass API
    public FieldChoices getFieldChoices(DocumentView documentView,
                                        String param,
                                        boolean dialogFlag, boolean menu) {
        // Recomputes what is allowed and the candidate list for the insertion point stored by
        // prepare.
        ElementEditor editor = documentView.getElementEditor();
        Allow allow;
        if (textNode != null) {
            allow = editor.canInsert(textNode, textOffset, list);
        } else {
            allow = editor.canInsert(beforeChild, list);
        }

        Field[] fields = list.toArray(NO_FIELDS);
        Element parent = editor.getEditedElement();
        FieldChoice[] choices = FieldChoice.list
            (fields, allow == Allow.YES_INCLUDING_TEXT, dialogFlag, menu, parent);

        // The dialog or menu heading is the operation's label, shared by the before and after
        // variants.
        Op operation = getOperation(param);
        return new FieldChoices(operation.getLabel(), choices, parent);
    }

    // subclass API
    protected void doExecute(DocumentView documentView, String param,
                             FieldChoice fieldChoice) {
        ElementEditor editor = documentView.getElementEditor();

        Op operation = getOperation(param);

        MarkManager markManager = documentView.getMarkManager();
        markManager.beginMark();

        Node newNode;
        // A set name creates an element with that name, the text flag inserts an empty Text node,
        // and otherwise the field's template is used.
        if (textNode != null) {
            if (fieldChoice.name != null) {
                newNode = editor.insert(textNode, textOffset, fieldChoice.field,
                                        fieldChoice.name);
            } else if (fieldChoice.text) {
                newNode = new Text();
                editor.insert(textNode, textOffset, newNode);
            } else {
                newNode = editor.insert(textNode, textOffset, fieldChoice.field,
                                        fieldChoice.template);
            }
        } else {
            if (fieldChoice.name != null) {
                newNode = editor.insert(beforeChild, fieldChoice.field,
                                        fieldChoice.name);
            } else if (fieldChoice.text) {
                newNode = new Text();
                editor.insert(beforeChild, newNode);
            } else {
                newNode = editor.insert(beforeChild, fieldChoice.field,
                                        fieldChoice.template);
            }
        }

        documentView.describeUndo(operation.getLabel());
        // History gets a parameter rebuilt from the operation and the chosen field, so replaying
        // it needs no new choice.
        documentView.addToCommandHistory
            (this, makeParameter(operation, fieldChoice),
             operation.getLabel());

        // Generate selection change and move dot into new node.

        markManager.remove("MARK");
        markManager.remove("SELECTED2");
        markManager.set("SELECTED", newNode);
        documentView.moveDotInto(newNode);

        markManager.endMark();
    }

    /**
     * Builds the keyword, one space and the formatted choice, for example "into" plus a space plus
     * the formatted choice, which getOperation and getOperand split again at the last space.
     */
    private static final String makeParameter(Op op, FieldChoice fieldChoice) {
        StringBuilder buffer = new StringBuilder();

        buffer.append(op.toString());
        buffer.append(' ');
        buffer.append(FieldUtil.formatFieldChoice(fieldChoice));

        return buffer.toString();
    }

    // subclass API
    protected String makeParameter(String param,
                                   FieldChoice fieldChoice) {
        Op operation = getOperation(param);
        return makeParameter(operation, fieldChoice);
    }

    // subclass API
    public void resetCommand() {
        // Clears the same prepare state that prepare resets at its start.
        textNode = null;
        textOffset = -1;
        beforeChild = null;
        choice = null;
        list.clear();
    }
}
