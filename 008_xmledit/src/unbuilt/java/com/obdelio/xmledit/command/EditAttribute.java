/*
 * Base for commands that change one attribute of an element. doPrepareCommand parses the parameter
 * into attributeName, attributeValue and otherValue. It picks the target element: the single
 * selected node, or, with a collapsed caret and "[implicitElement]", the element holding the dot.
 * It aims the ElementEditor at that element and returns the editor, or null when the command does
 * not apply. selectAttributeValue then asks the user for a value for that same element and
 * attribute, so it assumes a successful doPrepareCommand.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.AttributeEditorUtil;
import com.obdelio.xmledit.dialog.ValueChooserDialog;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Frame;

/**
 * Editing an attribute of either the selected element or the element
 * containing the dot. 
 */
public abstract class EditAttribute implements Command
{
    /**
     * Codes for otherValue: NONE means no special value was requested, the other three record the
     * "[empty]", "[dummy]" or "[id]" argument.
     */
    protected static final int NONE = 0;
    protected static final int EMPTY = 1;
    protected static final int DUMMY = 2;
    protected static final int ID = 3;

    protected Name attributeName;
    protected String attributeValue;
    protected int otherValue;

    protected ElementEditor doPrepareCommand(DocumentView view, String param) {
        // All three results are reset first so a failed parse does not leave values from an
        // earlier call.
        attributeName = null;
        attributeValue = null;
        otherValue = NONE;

        boolean implicitNode = false;

        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return null;
        }

        if (param == null) {
            return null;
        }
        String[] args = StringUtil.splitArguments(param);

        // Allowed order is an optional "[implicitElement]", an optional special-value flag, the
        // attribute name, and an optional value, so at most four arguments.
        if (args.length < 1 || args.length > 4) {
            return null;
        }

        int p = 0;

        if ("[implicitElement]".equals(args[p])) {
            implicitNode = true;
            ++p;
        }
        // The name is required after the optional flags; args {"[implicitElement]"} alone is
        // rejected here.
        if (p == args.length) {
            return null;
        }

        if ("[empty]".equals(args[p])) {
            otherValue = EMPTY;
            ++p;
        } else if ("[dummy]".equals(args[p])) {
            otherValue = DUMMY;
            ++p;
        } else if ("[id]".equals(args[p])) {
            otherValue = ID;
            ++p;
        }
        if (p == args.length) {
            return null;
        }

        attributeName = Name.fromString(args[p++]);
        if (attributeName == null) {
            return null;
        }

        // E.g. args {"lang", "en"} gives name lang and value "en"; args {"[id]", "title"} gives
        // name title, otherValue ID and no value; a further argument is rejected.
        if (p == args.length-1) {
            attributeValue = args[p]; // Default.
        } else if (p == args.length) {
            ;
        } else {
            return null;
        }

        // A literal value and a special-value flag cannot be combined, e.g. {"[empty]", "lang",
        // "en"} is rejected.
        if (attributeValue != null && otherValue != NONE) {
            return null;
        }

        Node node = null;
        NodeMark sel = mm.getSelected();
        if (sel != null) {
            // Only a single selected node qualifies; a selection range is rejected.
            if (mm.getSelected2() != null) {
                return null;
            }
            node = sel.getNode();
        } else {
            TextLocation dot = mm.getDot();
            if (dot == null) {
                return null;
            }

            TextLocation mark = mm.getMark();
            // A non-empty text range also rejects the command.
            if (mark != null && 
                (mark.getTextNode() != dot.getTextNode() ||
                 mark.getOffset() != dot.getOffset())) {
                return null;
            }

            // Without "[implicitElement]" a caret position never selects an element.
            if (!implicitNode) {
                return null;
            }

            node = dot.getTextNode();
            node = node.getParentElement();
            if (node == null) {
                return null;
            }
        }
        // 4 is the node type of elements.
        if (node.getNodeType() != 4) {
            return null;
        }

        ElementEditor ee = view.getElementEditor();
        ee.editElement((Element)node);
        return ee;
    }

    /**
     * Reads the element from the ElementEditor left by doPrepareCommand and the attributeName it
     * parsed.
     */
    protected String selectAttributeValue(DocumentView view, 
                                          boolean add) {
        Element element = view.getElementEditor().getEditedElement();
        DataType dataType = 
            DocumentTypeUtil.getAttributeDataType(element, attributeName);
	String defaultValue = 
            DocumentTypeUtil.getElementAttribute(element, attributeName, null);
	Frame frame = AWTUtil.getFrame(view.getPanel());

        // When a data type exists and the attribute editor can offer choices for it, that chooser
        // is used; otherwise a free text dialog is shown.
        if (dataType != null && 
            AttributeEditorUtil.canSelectValue(element, dataType)) {
            return AttributeEditorUtil.selectValue(
                frame, element, attributeName, defaultValue,
                dataType);
        } else {
            String name = attributeName.format(true, element);
            String title;
            // The add flag only changes the dialog title; the message text is the same for both.
            if (add) {
                title = Msg.msg("AA.title", name);
            } else {
                title = Msg.msg("PA.title", name);
            }
            String message = Msg.msg("PA.message", name);
            
            ValueChooserDialog d = new ValueChooserDialog(frame);
            return d.getValue(title, message, defaultValue, 
                              element.getLocation(),
                              true); 
        }
    }
}
