/*
 * Replaces a run of sibling nodes, or the text node or element at a collapsed caret, with a new
 * element, an empty text node or a field template. Prepare finds the first and last nodes, loads
 * their parent into the element editor and asks it whether a replacement is allowed. If the
 * parameter already names a field choice, prepare parses that choice and stores it.
 * getFieldChoices builds the list of alternatives for a menu or dialog. doExecute performs the
 * replacement, labels the undo step, records the command in the history and selects the new node.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

public class Replace extends ChooseFieldCommand
{
    /**
     * First and last nodes of the range to replace. Both are the same node when a single node is
     * selected or the caret picks the node.
     */
    private Node child1;
    private Node child2;
    private FieldChoice choice;
    /**
     * Filled by canReplace with the fields allowed in place of the range. Prepare and
     * getFieldChoices reuse it, and each of them clears or refills it first.
     */
    private ArrayList<Field> list = new ArrayList<Field>();

    private static final String replaceLabel = Msg.msg("R.replace");

    public Replace() 
    {}

    public boolean prepare(DocumentView view, 
                           String param, int x, int y)
    {
        child1 = null;
        child2 = null;
        choice = null;
        list.clear();

        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return false;
        }

        NodeMark ss = mm.getSelected();
        if (ss != null) {
            NodeMark ss2 = mm.getSelected2();
            // A single selection is treated as a range of one node.
            if (ss2 == null) {
                ss2 = ss;
            }
            child1 = ss.getNode();
            child2 = ss2.getNode();
        } else {
            TextLocation dot = mm.getDot();
            if (dot == null) {
                return false;
            }

            TextLocation mark = mm.getMark();
            if (mark != null) {
                // The caret can pick an implicit node only when it is collapsed. A mark at a
                // different text node or offset means a text range, and the command fails.
                if (mark.getTextNode() != dot.getTextNode() || 
                    mark.getOffset() != dot.getOffset()) {
                    return false;
                }
            }

            if (isImplicitNode(param)) {
                child1 = child2 = dot.getTextNode();
            } else if (isImplicitElement(param)) {
                child1 = child2 = dot.getTextNode().getParentElement();
            } else {
                return false;
            }
        }

        // The range must have a parent element, because the element editor works on that parent.
        Element parent = child1.getParentElement();
        if (parent == null) {
            return false;
        }

        ElementEditor ee = view.getElementEditor();
        ee.editElement(parent);

        String operand = null;
        if (param != null) {
            operand = getOperand(param);
            if (operand != null) {
                // An operand that does not name a field choice is dropped. The command then only
                // checks whether a replacement is possible and leaves the choice to be made later.
                if (!FieldUtil.specifiesFieldChoice(operand)) {
                    operand = null;
                }
            }
        }

        if (operand == null) {
            return ee.canReplace(child1, child2);
        } else {
            Allow allow = ee.canReplace(child1, child2, list);
            if (allow == Allow.NO) {
                return false;
            }

            // Text is offered as a choice only when canReplace answers YES_INCLUDING_TEXT.
            boolean textAllowed = (allow == Allow.YES_INCLUDING_TEXT);
            choice = FieldUtil.parseFieldChoice(operand, list, textAllowed,
                                                true, parent);
            return choice != null;
        }
    }

    private static final boolean isImplicitNode(String param)
    {
        return param != null && param.startsWith("[implicitNode]");
    }

    private static final boolean isImplicitElement(String param)
    {
        return param != null && param.startsWith("[implicitElement]");
    }

    /**
     * Returns what follows the last closing bracket, trimmed. For "[implicitNode] para" this is
     * "para", and a blank remainder gives null. A parameter with no bracket is used whole.
     */
    private static final String getOperand(String param)
    {
        int rbrack = param.lastIndexOf(']');
        String operand =
            (rbrack < 0 ? param : param.substring(rbrack+1)).trim();
        if (operand.length() == 0) {
            operand = null;
        }

        return operand;
    }

    public FieldChoice getPreparedFieldChoice()
    {
        return choice;
    }

    public FieldChoices getFieldChoices(DocumentView view,
                                        String param, 
                                        boolean dialogFlag,
                                        boolean menu)
    {
        ElementEditor ee = view.getElementEditor();

        // Recomputes the allowed fields for child1 and child2, which a successful prepare has set.
        Allow allow = ee.canReplace(child1, child2, list);
        if (allow == Allow.NO) {
            return null;
        }

        Field[] fields = list.toArray(NO_FIELDS);
        Element context = ee.getEditedElement();

        boolean textAllowed = (allow == Allow.YES_INCLUDING_TEXT);
        FieldChoice[] choices = FieldChoice.list(fields, textAllowed,
                                                 dialogFlag,
                                                 menu,
                                                 context);

        return new FieldChoices(replaceLabel, choices, context);
    }

    protected void doExecute(DocumentView view, 
                             String param, FieldChoice choice)
    {
        ElementEditor ee = view.getElementEditor();
        MarkManager mm = view.getMarkManager();

        mm.beginMark();

        Node node; 

        // A named choice inserts a new element, a text choice inserts an empty Text node, and any
        // other choice inserts the field's template.
        if (choice.name != null) {
            node = ee.replace(child1, child2, choice.field, choice.name);
        } else if (choice.text) {
            node = new Text();
            ee.replace(child1, child2, node);
        } else {
            node = ee.replace(child1, child2, choice.field, choice.template);
        }

        view.describeUndo(replaceLabel);
        // The history parameter keeps the implicit prefix of the original parameter and adds the
        // concrete choice, formatted by FieldUtil.
        view.addToCommandHistory(this, makeParameter(param, choice),
                                 replaceLabel);

        // The old second selection and the text mark are cleared, the new node is selected and the
        // caret is moved inside it.
        mm.remove("SELECTED2");
        mm.remove("MARK");
        mm.set("SELECTED", node);
        view.moveDotInto(node);

        mm.endMark();
    }

    protected String makeParameter(String param, FieldChoice choice)
    {
        StringBuilder b = new StringBuilder();

        // Only the implicit flag is carried over from the original parameter. Any operand it held
        // is replaced by the formatted choice.
        if (isImplicitElement(param)) {
            b.append("[implicitElement] ");
        } else if (isImplicitNode(param)) {
            b.append("[implicitNode] ");
        }

        b.append(FieldUtil.formatFieldChoice(choice));
        return b.toString();
    }

    /**
     * Clears the same state that prepare resets, so no nodes from an earlier use are kept.
     */
    public void resetCommand()
    {
        child1 = null;
        child2 = null;
        choice = null;
        list.clear();
    }
}
