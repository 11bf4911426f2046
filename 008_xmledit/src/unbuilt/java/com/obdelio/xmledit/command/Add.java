/*
 * Inserts a new node beside a chosen node in two steps that share instance state. prepareCommand
 * splits the parameter at its last space into a position name and a node specification. It then
 * finds the start node and its parent, asks the element editor where a node of the requested kind
 * may go, and keeps target, after, info and fieldList in fields. executeCommand uses those fields,
 * so it must follow a successful prepareCommand on the same instance. It inserts the node, selects
 * it, moves the dot into it and resets the fields.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.FieldChooser;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.HashMap;

/** Insert a new node before or after the "current node". The parameter
  * string is one of the parameter names (e.g. "before" or
  * "after[implicitElement]") followed by a space and by the specification
  * of the node to be inserted.
  */
public class Add implements Command
{
    /**
     * Each code equals the index of its string in parameterNames, because the static block gives
     * the ParameterInfo built for parameterNames[i] the code i; reordering either list breaks the
     * switch in prepareCommand.
     */
    public static final int BEFORE          = 0;
    public static final int BEFORE_IMPLICIT_NODE    = 1;
    public static final int BEFORE_IMPLICIT_ELEMENT = 2;
    public static final int AFTER       = 3;
    public static final int AFTER_IMPLICIT_NODE = 4;
    public static final int AFTER_IMPLICIT_ELEMENT  = 5;

    private static final String[] parameterNames = {
        "before",
        "before[implicitNode]",
        "before[implicitElement]",
        "after",
        "after[implicitNode]",
        "after[implicitElement]"
    };
    /**
     * Parallel to parameterNames by index; the message key is "A." plus the label, so each
     * implicit form shares the text of its plain form.
     */
    private static final String[] parameterLabels = {
        "before",
        "before",
        "before",
        "after",
        "after",
        "after"
    };
    /**
     * Maps each parameter name to its ParameterInfo; filled once by the static block and only read
     * afterwards.
     */
    private static HashMap parameters = new HashMap();

    /**
     * These four fields are set by prepareCommand and read by executeCommand; after is true for
     * the three after codes.
     */
    private Node target = null;
    private boolean after = false;
    private FieldChooser.Info info = null;
    private ArrayList fieldList = new ArrayList();

    static
    {
        for( int i = 0; i < parameterNames.length; ++i )
        {
            String parameter = parameterNames[i];
            ParameterInfo p = new ParameterInfo(
                                parameter, i, Msg.msg("A."+parameterLabels[i]));
            parameters.put(parameter, p);
        }
    }

    public Add()
    {
    }

    public boolean prepareCommand(
        Gadget c, String param, int x, int y)
    {
        DocumentView view = (DocumentView) c;
        target = null;
        after = false;
        info = null;
        fieldList.clear();

        ParameterInfo paramInfo = null;
        if( param != null )
            paramInfo = getParameterInfo(param);
        if( paramInfo == null )
            return false;

        MarkManager markMgr = view.getMarkManager();
        if( markMgr == null )
            return false;
        // A text range (a mark) or a second selected node disables the command; only one selected
        // node or a bare dot is accepted.
        if( (markMgr.getMark() != null) || (markMgr.getSelected2() != null) )
            return false;

        // 1st condition. Find the parent element into which the new
        // node is to be inserted.

        NodeMark selected = markMgr.getSelected();
        TextLocation dot = markMgr.getDot();

        Node start = null;
        Element t = null;

        switch( paramInfo.code )
        {
        // The plain forms need a selected node and insert next to it, inside its parent.
        case BEFORE:
        case AFTER:
            if( selected == null )
                return false;

            start = selected.getNode();
            t = start.getParentElement();  // parent of the start node
            if( t == null )
                return false;

            if( paramInfo.code == AFTER )
                after = true;
            break;

        case BEFORE_IMPLICIT_NODE:
        case AFTER_IMPLICIT_NODE:
            // With no selection, the text node holding the dot becomes the start node.
            if( selected == null )
            {
                if( dot != null )
                    start = dot.getTextNode();
                else
                    return false;
            }
            else
                start = selected.getNode();

            t = start.getParentElement();
            if( t == null )
                return false;

            if( paramInfo.code == AFTER_IMPLICIT_NODE )
                after = true;
            break;

        case BEFORE_IMPLICIT_ELEMENT:
        case AFTER_IMPLICIT_ELEMENT:
            // With no selection, the start node is the element holding the dot's text node, so the
            // new node goes beside that element, inside its parent.
            if( selected == null )
            {
                if( dot != null )
                    start = dot.getTextNode().getParentElement();
                else
                    return false;
            }
            else
                start = selected.getNode();

            t = start.getParentElement();
            if( t == null )
                return false;

            if( paramInfo.code == AFTER_IMPLICIT_ELEMENT )
                after = true;
            break;
        }

        // 2nd condition. Find new element to be inserted.

        ElementEditor edit = view.getElementEditor();

        // The node specification is read in the context of t, the parent of the start node.
        info = getFieldChooserInfo(param, t);
        if( info == null )
            return false;

        Name name;
        // A null name stands for a text node; otherwise the explicit name, or else the template's
        // name, is what the editor looks for.
        if( info.name != null )
            name = info.name;
        else if( info.text )
            name = null;
        else
            name = info.template.getTemplateName();

        // The editor is handed fieldList, which executeCommand later searches with
        // CommandUtil.findField; a null target means no allowed position.
        if( after )
            target = edit.findInsertAfter(start, name, fieldList);
        else
            target = edit.findInsertBefore(start, name, fieldList);
        if( target == null )
            return false;

        // A template may require a parent matching its XPath; the command is refused when target's
        // parent does not match.
        if( info.template != null )
        {
            XPath path = info.template.getParentXPath();
            if( (path != null) && !path.match(target.getParent()) )
                return false;
        }
        return true;
    }

    private static final ParameterInfo getParameterInfo(String param)
    {
        // The key is the text before the last space, trimmed: "after[implicitElement] para" gives
        // "after[implicitElement]". With no space the whole string is the key.
        int pos = param.lastIndexOf(' ');
        String key;

        if( pos < 0 )
            key = param;
        else
            key = param.substring(0, pos).trim();

        return (ParameterInfo) parameters.get(key);
    }

    private static final FieldChooser.Info
    getFieldChooserInfo(String param, Element parent)
    {
        int pos = param.lastIndexOf(' ');
        // Rejects a parameter with no space, such as "before", and one ending in a space, such as
        // "before ", since either leaves no specification.
        if( pos < 0 || pos == param.length() - 1 )
            return null; // node specification is required

        return CommandUtil.toFieldChooserInfo(
                            param.substring(pos + 1).trim(), parent);
    }

    public Object executeCommand(Gadget c, String param, int x, int y)
    {
        DocumentView view = (DocumentView) c;

        Name name;
        // Element and template insertions need the field found among the positions collected by
        // prepareCommand; a text insertion does not.
        if( (info.name != null) || (info.template != null) )
        {
            if( info.name != null )
                name = info.name;
            else
                name = info.template.getTemplateName();

            info.field = CommandUtil.findField(name, fieldList);
            if( info.field == null )
                throw new RuntimeException("cannot happen");
        }

        ElementEditor edit = view.getElementEditor();
        edit.editElement(target.getParentElement());

        Node ancestor;
        // ancestor is the node passed to insert: target itself for a before insertion, target's
        // next sibling for an after insertion.
        if( after )
            ancestor = target.getNextSibling();
        else
            ancestor = target;

        MarkManager markMgr = view.getMarkManager();
        markMgr.beginBatchMarking();
        {
            Node inserted;

            if( info.name != null )
                inserted = edit.insert(ancestor, info.field, info.name);
            else if( info.text )
            {
                inserted = new Text();
                edit.insert(ancestor, inserted);
            }
            else
                inserted = edit.insert(ancestor, info.field, info.template);

            // The undo description comes from the ParameterInfo of the same parameter.
            ParameterInfo paraminfo = getParameterInfo(param);
            view.describeUndo(paraminfo.description);

            markMgr.set("SELECTED", inserted);
            view.moveDotInto(inserted);
        }
        markMgr.endBatchMarking();

        // Make sure these fields can be garbage collected.
        target = null;
        after  = false;
        info   = null;
        fieldList.clear();

        return null;
    }
}
