/*
 * Shared groundwork for commands that set one attribute on one element: doPrepare parses the
 * command arguments and finds the target element, and selectAttributeValue asks the user for a
 * value. doPrepare stores the parsed name, the explicit value and the automatic value kind in
 * fields that subclasses read afterwards. It returns the view's ElementEditor aimed at the target,
 * or null when the arguments or the selection do not fit.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Container;

public abstract class EditAttribute
    extends RecordableCommand
{
    /**
     * Set by doPrepare; attributeName stays null when preparation fails before the name is parsed.
     */
    protected Name attributeName;
    protected String attributeValue;

    /**
     * Kind of value generated instead of an explicit one; NONE when no bracketed keyword was
     * given.
     */
    protected enum AutoValue
    {
        NONE, EMPTY, DUMMY, ID
    };
    protected AutoValue autoValue;

    /**
     * Accepts 1 to 4 arguments in this order: [implicitElement], one of [empty], [dummy] or [id],
     * the name, then an optional value. An explicit value and a keyword exclude each other. For
     * example, [implicitElement] [empty] lang yields autoValue EMPTY, name lang and no value.
     */
    protected ElementEditor doPrepare(DocumentView view, String arguments)
    {
        attributeName = null;
        attributeValue = null;
        autoValue = AutoValue.NONE;

        MarkManager mm = view.getMarkManager();
        if (mm == null)
            return null;

        if (arguments == null)
            return null;

        String[] args = StringUtil.splitArguments(arguments);
        if (!(args.length >= 1 && args.length <= 4))
            return null;

        int i = 0;

        boolean implicitElement = false;
        if ("[implicitElement]".equals(args[i]))
        {
            implicitElement = true;
            ++i;
        }
        if (i == args.length)
            return null;

        if ("[empty]".equals(args[i]))
        {
            autoValue = AutoValue.EMPTY;
            ++i;
        }
        else if ("[dummy]".equals(args[i]))
        {
            autoValue = AutoValue.DUMMY;
            ++i;
        }
        else if ("[id]".equals(args[i]))
        {
            autoValue = AutoValue.ID;
            ++i;
        }
        if (i == args.length)
            return null;

        attributeName = Name.fromString(args[i++]);
        if (attributeName == null)
            return null;

        // At most one argument may follow the name; any more makes the call fail.
        if (i == args.length - 1)
        {
            attributeValue = args[i];
        }
        else if (i != args.length)
            return null;

        if (attributeValue != null && autoValue != AutoValue.NONE)
            return null;

        Node node = null;

        // A single selected node is the target, and a second selection rejects the call. Without a
        // selected node, a caret with no range is accepted only with [implicitElement], and the
        // parent element of its text node becomes the target.
        NodeMark nm = mm.getSelected();
        if (nm != null)
        {
            if (mm.getSelected2() != null)
                return null;
            node = nm.getNode();
        }
        else
        {
            TextLocation dot = mm.getDot();
            if (dot == null)
                return null;

            TextLocation mark = mm.getMark();
            if (mark != null &&
                !(mark.getTextNode() == dot.getTextNode() && 
                  mark.getOffset() == dot.getOffset()))
            {
                return null;
            }

            if (!implicitElement)
                return null;

            node = dot.getTextNode().getParentElement();
        }

        if (node == null || node.getType() != Node.Type.ELEMENT)
            return null;

        ElementEditor ee = view.getElementEditor();
        ee.editElement((Element) node);
        return ee;
    }

    /**
     * Reads the current value to use as the default. When the attribute's data type is known and
     * SetAttribute accepts it, SetAttribute.set supplies the value; otherwise a prompt dialog
     * does, titled for adding or for changing.
     */
    protected String selectAttributeValue(DocumentView view, boolean adding)
    {
        Element element = view.getElementEditor().getEditedElement();

        DataType dt = DocumentTypeUtil.getAttributeDataType(element, 
                                                            attributeName);
        String value = DocumentTypeUtil.getElementAttribute(element, 
                                                            attributeName, 
                                                            null);
        Container parent = view.getPanel();

        if (dt != null && SetAttribute.canSet(element, attributeName, dt))
            return SetAttribute.set(element, attributeName, value, dt, parent);
        else
        {
            String name = attributeName.format(true, element);
            String title;
            if (adding)
                title = Msg.msg("AA.title", name);
            else
                title = Msg.msg("PA.title", name);
            String message = Msg.msg("PA.message", name);
            PromptDialog pd = new PromptDialog(parent);
            return pd.getValue(title, message, value, element.getBaseURL(),
                               true);
        }
    }
}
