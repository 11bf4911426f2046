/*
 * Converts the current selection into another element or into text, or wraps it in a new element,
 * as a ChooseFieldCommand. prepare() resets the per-command state and records the operand. The
 * operand is a text range between MARK and DOT, a node range from SELECTED to SELECTED2, or, with
 * an implicit parameter, the text node at DOT or its parent element. canConvert() asks the text or
 * element editor which fields are allowed; that list feeds either a FieldChoice parsed from the
 * parameter's operand or the choices built by getFieldChoices(). doExecute() then edits inside one
 * mark batch, records undo and history, and selects the result.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

public class Convert extends ChooseFieldCommand {
    
    // ---------------------------------------------------------------------
    // ObdeLio API
    // ---------------------------------------------------------------------
    
    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
        // State from an earlier prepare() is cleared the same way resetCommand() does it.
        beginLocation = null;
        endLocation = null;
        child1 = null;
        child2 = null;
        choice = null;
        list.clear();

        MarkManager markManager = view.getMarkManager();
        if (markManager == null)
            return false;
        
        // Determine what to convert.
        
        NodeMark mark = markManager.getSelected();

        if (mark != null) {
            // A missing SELECTED2 means a single selected node, so both ends are the same node.
            NodeMark mark2 = markManager.getSelected2();
            if (mark2 == null)
                mark2 = mark;
            
            child1 = mark.getNode();
            child2 = mark2.getNode();
        } else {
            TextLocation loc = markManager.getDot();
            if (loc == null)
                return false;

            TextLocation loc2 = markManager.getMark();

            // A text range counts only when MARK and DOT differ; here the implicitNode marker is
            // tested before implicitElement.
            if (loc2 != null && 
                (loc2.getTextNode() != loc.getTextNode() || 
                 loc2.getOffset() != loc.getOffset())) {
                beginLocation = loc2;
                endLocation = loc;
            } else if (isImplicitNode(parameter)) {
                // The single text node at DOT is the operand.
                child1 = loc.getTextNode();
                child2 = child1;
            } else if (isImplicitElement(parameter)) {
                // The element containing DOT is the operand as a whole.
                child1 = loc.getTextNode().getParentElement();
                child2 = child1;
            } else {
                // An empty range with no implicit parameter leaves nothing to convert.
                return false;
            }
        }
        
        // Determine the element in which the conversion will take place.
        
        Element parent = (beginLocation != null) ?
            beginLocation.getTextNode().getParentElement() : // may be null.
            child1.getParentElement(); // may be null.

        // Both canConvert() and the parsing of a choice need this enclosing element, so without it
        // the command is disabled.
        if (parent == null)
            return false;

        // Parse the operand of parameter when it specifies a FieldChoice.
        
        String operand = null;

        if (parameter != null) {
            // Only an operand that FieldUtil recognises as a field choice is kept; anything else
            // counts as no operand.
            operand = getOperand(parameter);
            if (operand != null && !FieldUtil.specifiesFieldChoice(operand))
                operand = null;
        }
        
        if (operand == null) {
            // Without an operand only feasibility is checked, passing no list, and choice stays
            // null.
            return canConvert(view, null) != Allow.NO;
        }
        
        Allow allow = canConvert(view, list);
        if (allow == Allow.NO)
            return false;

        // The allowed fields, the text permission from canConvert() and the parent element are
        // handed to parseFieldChoice(); a null result disables the command.
        choice = FieldUtil.parseFieldChoice(
            operand, list, allow == Allow.YES_INCLUDING_TEXT, true, parent);
        return choice != null;
    }

    // ---------------------------------------------------------------------
    // Non-ObdeLio protected API
    // ---------------------------------------------------------------------
    
    protected Convert(boolean wrap)
    {
        this.wrap = wrap;
    }

    private static final boolean isImplicitNode(String parameter)
    {
        // Matches the marker anywhere in the parameter, not only at its start.
        return parameter != null && (parameter.indexOf("[implicitNode]") >= 0);
    }

    private static final boolean isImplicitElement(String parameter)
    {
        return parameter != null && 
            (parameter.indexOf("[implicitElement]") >= 0);
    }

    private static final String getOperand(String parameter)
    {
        // The operand is whatever follows the last ']'; "[implicitElement] para" gives "para", and
        // a parameter with no ']' is taken whole.
        int i = parameter.lastIndexOf(']');
        String result = (i < 0) ? parameter : parameter.substring(i + 1);
        result = result.trim();
        // A blank operand becomes null.
        if (result.length() == 0)
            result = null;
        return result;
    }

    private Allow canConvert(DocumentView view, ArrayList<Field> list)
    {
        Allow allow;
        
        if (beginLocation != null) {
            allow = view.getTextEditor().canConvert(
                beginLocation.getTextNode(), beginLocation.getOffset(),
                endLocation.getTextNode(), endLocation.getOffset(),
                list);
        } else {
            Element parent = child1.getParentElement(); // May be null.

            ElementEditor editor = view.getElementEditor();
            editor.editElement(parent); // May be null.
            
            boolean exact = false;
            
            // A lone element is converted in place unless wrap is set; any other operand,
            // including a single text node, can only be wrapped.
            if (child1 == child2 && child1 instanceof Element && !wrap) {
                exact = editor.canConvert((Element) child1, list);
            } else {
                exact = editor.canWrap(child1, child2, list);
            }
            
            // Conversion to text outranks an exact match: YES_INCLUDING_TEXT is returned even when
            // no field is allowed.
            if (editor.canConvertToText(child1, child2))
                allow = Allow.YES_INCLUDING_TEXT;
            else if (exact)
                allow = Allow.YES;
            else
                allow = Allow.NO;
        }
        
        return allow;
    }

    // ---------------------------------------------------------------------
    // Non-ObdeLio API
    // ---------------------------------------------------------------------
    
    public Convert() {
        this(false);
    }

    // ---------------------------------------------------------------------
    // ChooseFieldCommand implementation
    // ---------------------------------------------------------------------
    
    public FieldChoice getPreparedFieldChoice()
    {
        // Non-null only when prepare() parsed a valid choice from the parameter.
        return choice;
    }

    public FieldChoices getFieldChoices(
        DocumentView view, String parameter, boolean dialogFlag,
        boolean menu)
    {
        // canConvert() fills list with the fields allowed for the prepared operand.
        Allow allow = canConvert(view, list);
        Field[] fields = list.toArray(NO_FIELDS); // May be empty.
        
        Element parent = (beginLocation != null) ?
            beginLocation.getTextNode().getParentElement() : // May be null.
            child1.getParentElement(); // May be null.
        
        FieldChoice[] choices = FieldChoice.list(
            fields, allow == Allow.YES_INCLUDING_TEXT, 
            dialogFlag, true, parent);

        // The dialog title follows the wrap flag.
        return new FieldChoices(wrap ? wrapLabel : convertLabel,
                                choices, parent);
    }
 
    protected void doExecute(DocumentView view, String parameter,
                             FieldChoice choice)    
    {
        MarkManager markManager = view.getMarkManager();
        // All mark changes below form one batch, closed by endMark() at the end.
        markManager.beginMark();

        Node result;
        
        if (beginLocation != null) {
            TextEditor editor = view.getTextEditor();
            // choice.text wins; otherwise a choice with a name uses choice.name, and one without
            // uses choice.template.
            if (choice.text) {
                result = editor.convertToText(beginLocation, endLocation);
            } else if (choice.name != null) {
                result = editor.convert(beginLocation, endLocation,
                                        choice.field, choice.name);
            } else {
                result = editor.convert(beginLocation, endLocation,
                                        choice.field, choice.template);
            }
        } else {
            ElementEditor editor = view.getElementEditor();
            if (choice.text) {
                result = editor.convertToText(child1, child2);
            } else if (child1 == child2 && child1 instanceof Element && !wrap) {
                if (choice.name != null) {
                    result = editor.convert((Element) child1, 
                                            choice.field, choice.name);
                } else {
                    result = editor.convert((Element) child1, 
                                            choice.field, choice.template);
                }
            } else {
                if (choice.name != null) {
                    result = editor.wrap(child1, child2, choice.field, 
                                         choice.name);
                } else {
                    result = editor.wrap(child1, child2, choice.field, 
                                         choice.template);
                }
            }
        }
        
        String description = wrap ? wrapLabel : convertLabel;
        view.describeUndo(description);
        // makeParameter() encodes the choice, so replaying the history entry repeats the same
        // conversion.
        view.addToCommandHistory(
            this, makeParameter(parameter, choice), description);
        
        markManager.remove("MARK");
        markManager.remove("SELECTED2");

        // A result not attached to any document is treated as no result.
        if (result != null && result.getDocument() == null)
            result = null;
        
        if (result == null) {
            // Without a result the selection is cleared.
            markManager.remove("SELECTED");
        } else {
            markManager.set("SELECTED", result);
            view.ensureDotIsInside(result);
        }
        
        markManager.endMark();
    }
        
    protected String makeParameter(String parameter, FieldChoice choice)
    {
        StringBuilder buffer = new StringBuilder();

        // The implicit marker is kept so a replay picks the same operand; "[implicitNode] para"
        // yields "[implicitNode] " followed by the formatted choice.
        if (isImplicitElement(parameter))
            buffer.append("[implicitElement] ");
        else if (isImplicitNode(parameter))
            buffer.append("[implicitNode] ");
        
        buffer.append(FieldUtil.formatFieldChoice(choice));
        return buffer.toString();
    }

    // ---------------------------------------------------------------------
    // Command reset
    // ---------------------------------------------------------------------

    public void resetCommand()
    {
        // Clears the same state as the start of prepare().
        beginLocation = null;
        endLocation = null;
        child1 = null;
        child2 = null;
        choice = null;
        list.clear();
    }

    // ---------------------------------------------------------------------
    // Private stuff
    // ---------------------------------------------------------------------
    // IMPORTANT NOTE: If you add an instance variable to this class 
    // then resetCommand() should reset its value.
    
    private final boolean wrap;
    
    /**
     * Set only for a text range; child1 and child2 then stay null.
     */
    private TextLocation beginLocation;
    private TextLocation endLocation;
    /**
     * Ends of a node range, equal for a single node, and null for a text range.
     */
    private Node child1;
    private Node child2;
    /**
     * Fields allowed by the last canConvert() call, filled through its list argument.
     */
    private FieldChoice choice;
    private ArrayList<Field> list = new ArrayList<Field>();
    
    /**
     * Used as undo description, history label and dialog title.
     */
    private static final String convertLabel = Msg.msg("C.convert");
    private static final String wrapLabel = Msg.msg("C.wrap");
}
