/*
 * Turns a selected node range, or a text range between mark and dot, into another element or into
 * plain text, or wraps it in a new element. prepareCommand stores the range in instance fields and
 * asks the view's text or element editor whether this is possible. When the parameter names a
 * target, it resolves it to a Field there; otherwise executeCommand asks the user through
 * selectField. getMenuItems reads the same fields to list every target. The execution performs the
 * edit, records undo and history with a rebuilt parameter, selects the result and clears the state
 * with cleanUp.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.FieldChooser;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
 * Convert command.<br>
 * <br>
 * Convert command parameter. ("[implicitNode]"|"[implicitElement]")?
 * (<name>|#text)?
 */

public class Convert extends FieldChooserCommand
{
    public Convert()
    {
        this(false); // wrap is false
    }

    /**
     * With wrap true, a single selected element is wrapped rather than converted, and the wrap
     * label is used.
     */
    protected Convert(boolean wrap)
    {
        this.wrap = wrap;
    }
    
    public boolean prepareCommand(Gadget gadget, String parameter,
        int x, int y)
    {
        // Drops earlier state, so that below only one of the node range (child1, child2) or the
        // text range (beginLocation, endLocation) gets set.
        cleanUp();

        DocumentView view = (DocumentView) gadget;
        MarkManager markMgr = view.getMarkManager();
        if (markMgr == null)
            return false;

        NodeMark selected = markMgr.getSelected();
        if (selected != null)
        {
            NodeMark selected2 = markMgr.getSelected2();
            if (selected2 == null)
                selected2 = selected;

            child1 = selected.getNode();
            child2 = selected2.getNode();
        }
        else
        {
            TextLocation dot = markMgr.getDot();
            if (dot == null)
                return false;

            TextLocation mark = markMgr.getMark();
            // A missing mark, or one at the dot's position, gives no text range. Only the implicit
            // flags then let the command act on the dot's text node or on its parent element.
            if (mark == null || (mark.getTextNode() == dot.getTextNode() &&
                mark.getOffset() == dot.getOffset()))
            {
                if (isImplicitNode(parameter))
                    child1 = child2 = dot.getTextNode();
                else if (isImplicitElement(parameter))
                    child1 = child2 = dot.getTextNode().getParentElement();
                else
                    return false;
            }
            else
            {
                // The mark becomes the begin and the dot the end, whatever their document order.
                beginLocation = mark;
                endLocation = dot;
            }
        }

        Element parent = (beginLocation != null) ?
            beginLocation.getTextNode().getParentElement() : 
            child1.getParentElement();
        if (parent == null)
            return false;

        // Candidates are gathered only when the parameter names a target. With a null list,
        // canConvert reports feasibility alone and the field is chosen later.
        ArrayList candidates = null;
        if (parameter != null)
            info = getFieldChooserInfo(parameter, parent);
        if (info != null)
            candidates = list;
        
        int status = canConvert(view, parameter, candidates);
        if (candidates == null)
            // Fields will be selected later by executeCommand().
            return (status != NOT_CONVERTIBLE);
        else if (status == NOT_CONVERTIBLE)
            return false;

        // A #text target succeeds only for CONVERTIBLE_TO_TEXT. A named target needs a candidate
        // with that same Name object, which becomes info.field.
        if (info.text)
            return (status == CONVERTIBLE_TO_TEXT);
        else
        {
            final int len = candidates.size();
            for (int i = 0; i < len; i++)
            {
                Field f = (Field) candidates.get(i);
                if (info.name == f.getFieldName())
                {
                    info.field = f;
                    break;
                }
            }

            return (info.field != null);
        }
    }

    private void cleanUp()
    {
        beginLocation = endLocation = null;
        child1 = child2 = null;
        info = null;

        list.clear();
    }

    /**
     * For a text range, the text editor's status is returned as is. For a node range, the element
     * editor is first pointed at the common parent. Conversion to text outranks element conversion
     * when both are possible.
     */
    private int canConvert(DocumentView view, String parameter,
        ArrayList candidates)
    {
        if (beginLocation != null)
        {
            TextEditor textEditor = view.getTextEditor();
        
            return textEditor.canConvert(
                beginLocation.getTextNode(), beginLocation.getOffset(),
                endLocation.getTextNode(), endLocation.getOffset(),
                candidates);
        }
        else
        {
            Element parent = child1.getParentElement();
            ElementEditor elementEditor = view.getElementEditor();

            elementEditor.editElement(parent);
            boolean convertible;
            // A lone element with wrap off is tested for conversion. Any other range (several
            // nodes, a text node, or wrap on) is tested for wrapping.
            if (child1 == child2 && child1 instanceof Element && 
                wrap == false)
                convertible = elementEditor.canConvert(
                    (Element) child1, candidates);
            else
                convertible = elementEditor.canWrap(
                    child1, child2, candidates);

            if (elementEditor.canConvertToText(child1, child2))
                return CONVERTIBLE_TO_TEXT;
            else if (convertible)
                return CONVERTIBLE;
            else
                return NOT_CONVERTIBLE;
        }
    }

    private static final boolean isImplicitNode(String parameter)
    {
        return (parameter != null && 
            parameter.indexOf("[implicitNode]") >= 0);
    }

    private static final boolean isImplicitElement(String parameter)
    {
        return (parameter != null && 
            parameter.indexOf("[implicitElement]") >= 0);
    }

    /**
     * Takes what follows the last ']' and trims it, so "[implicitNode] #text" gives "#text"; with
     * no ']' the whole parameter is used. Returns null when ']' ends the string or when the target
     * is a template.
     */
    private static final FieldChooser.Info getFieldChooserInfo(
        String parameter, Element context)
    {
        int rbracket = parameter.lastIndexOf(']');
        if (rbracket == parameter.length() - 1)
            return null;

        parameter = parameter.substring(rbracket + 1).trim();
        FieldChooser.Info fi = CommandUtil.toFieldChooserInfo(
            parameter, context);
        
        if (fi != null && fi.template != null)
            fi = null;
        
        return fi;
    }
    
    /**
     * Relies on the range stored by prepareCommand. Without a target, it recomputes the candidates
     * and offers them through selectField, enabling the text option only for CONVERTIBLE_TO_TEXT.
     * A cancelled choice clears the state and returns EXECUTION_FAILED.
     */
    public Object executeCommand(Gadget gadget, String parameter,
        int x, int y)
    {
        DocumentView view = (DocumentView) gadget;

        FieldChooser.Info fieldInfo = null;

        if (info == null)
        {
            int status = canConvert(view, parameter, list);
            Field[] fields = (Field[]) list.toArray(NO_FIELDS);

            Element context = (beginLocation != null) ?
                beginLocation.getTextNode().getParentElement() : 
                child1.getParentElement();

            fieldInfo = selectField(view, (wrap ? wrapLabel : convertLabel),
                fields, (status == CONVERTIBLE_TO_TEXT), false, context);
        }
        else
            fieldInfo = info;
        
        if (fieldInfo == null)
        {
            cleanUp();
            return Command.EXECUTION_FAILED;
        }
        else
        {
            executeCommand(view, parameter, fieldInfo);
            return null;
        }
    }
    
    /**
     * The history entry stores the resolved target, so replaying it needs no dialog. Choosing para
     * with parameter "[implicitNode]" records "[implicitNode] para".
     */
    protected void executeCommand(DocumentView view, String parameter,
        FieldChooser.Info fieldInfo)
    {
        MarkManager markMgr = view.getMarkManager();

        markMgr.beginBatchMarking();

        Node newNode = null;
        
        if (beginLocation != null)
        {
            TextEditor textEditor = view.getTextEditor();
            if (fieldInfo.text)
                newNode = textEditor.convertToText(beginLocation,
                    endLocation);
            else
                newNode = textEditor.convert(beginLocation, endLocation,
                    fieldInfo.field, fieldInfo.name); // convert or wrap
        }
        else
        {
            ElementEditor elementEditor = view.getElementEditor();
            if (fieldInfo.text)
                newNode = elementEditor.convertToText(child1, child2);
            else if (child1 == child2 && child1 instanceof Element &&
                wrap == false)
                newNode = elementEditor.convert((Element) child1,
                    fieldInfo.field, fieldInfo.name);
            else
                newNode = elementEditor.wrap(child1, child2,
                    fieldInfo.field, fieldInfo.name);
        }

        String label = (wrap ? wrapLabel : convertLabel);
        view.describeUndo(label);
        view.addToCommandHistory(this, makeParameter(parameter, fieldInfo), 
            label);

        // The old range marks no longer fit the edited tree. The new node, if still attached to
        // the document, becomes the selection and receives the dot.
        markMgr.remove("MARK");
        markMgr.remove("SELECTED2");

        if (newNode != null && newNode.getDocument() == null)
            // The new node is not part of the document.
            newNode = null;

        if (newNode != null)
        {
            markMgr.set("SELECTED", newNode);
            view.moveDotInto(newNode);
        }
        else
            markMgr.remove("SELECTED");

        markMgr.endBatchMarking();
        cleanUp();
    }

    private static final String makeParameter(String parameter, 
        FieldChooser.Info fieldInfo)
    {
        return makeParameter(parameter, 
            CommandUtil.fromFieldChooserInfo(fieldInfo));
    }

    /**
     * Keeps the implicit flag of the original parameter; implicitElement wins if both appear.
     */
    private static final String makeParameter(String parameter, 
        String s)
    {
        StringBuffer buf = new StringBuffer();
        if (isImplicitElement(parameter))
            buf.append("[implicitElement] ");
        else if (isImplicitNode(parameter))
            buf.append("[implicitNode] ");
        buf.append(s);

        return buf.toString();
    }

    /**
     * Returns alternating labels and parameters of the possible
     * conversions, or null if no conversion is possible.
     */
    public String[] getMenuItems(DocumentView view, String parameter)
    {            
        // Uses the range left by a prior prepareCommand. The list first receives the candidate
        // fields, then is cleared and reused for the returned strings.
        int status = canConvert(view, parameter, list);
        if (status == NOT_CONVERTIBLE)
        {
            cleanUp();
            return null;
        }
        
        Field[] fields = (Field[]) list.toArray(NO_FIELDS);
        Element context = (beginLocation != null) ?
            beginLocation.getTextNode().getParentElement() : 
            child1.getParentElement();
        
        FieldChooser.LabeledItem[][] groups = getSelectableItems(
            fields, false, context);
        FieldChooser.LabeledItem[] items = groups[0];
        
        list.clear();
        
        boolean separatorNeeded = false;
        // The text entry comes first, and an empty label/parameter pair separates it from the
        // field items; only the first group is listed. A text-convertible range with two fields
        // gives 8 strings.
        if (status == CONVERTIBLE_TO_TEXT)
        {
            list.add(Msg.msg("text"));
            list.add(makeParameter(parameter, "#text"));

            separatorNeeded = true;
        }
        
        final int len = items.length;
        for (int i = 0; i < len; i++)
        {
            FieldChooser.LabeledItem item = items[i];

            if (separatorNeeded)
            {
                list.add(""); // separator
                list.add("");
                separatorNeeded = false;
            }

            list.add(item.label);
            list.add(makeParameter(parameter, item));
        }

        String[] labelsAndCommands = new String[list.size()];
        list.toArray(labelsAndCommands);

        cleanUp();
        return labelsAndCommands;
    }

    private static final String makeParameter(String parameter, 
        FieldChooser.LabeledItem item)
    {
        return makeParameter(parameter,
            CommandUtil.fromFieldChooserItem(item));
    }

    /**
     * Status values of canConvert; the text editor's own result is compared with them as well.
     */
    private static final int NOT_CONVERTIBLE = 0;
    private static final int CONVERTIBLE = 1;
    private static final int CONVERTIBLE_TO_TEXT = 2;

    private TextLocation beginLocation = null, endLocation = null;
    private Node child1 = null, child2 = null;

    private FieldChooser.Info info = null;

    /**
     * Holds the candidate Fields during checks and the menu strings in getMenuItems; cleanUp
     * empties it.
     */
    private ArrayList list = new ArrayList();

    protected boolean wrap;

    private static final String convertLabel = Msg.msg("C.convert");
    private static final String wrapLabel = Msg.msg("C.wrap");

    private static final Field[] NO_FIELDS = new Field[0];
}
