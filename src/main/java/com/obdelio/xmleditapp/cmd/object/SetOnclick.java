/*
 * Inserts or edits an "onclick" processing instruction. prepare finds the target either from a
 * single selected node or from the text cursor when no mark is set. An existing onclick
 * instruction is replaced, an element without content gets a new one, and a cursor position gets
 * one inserted at its offset. prepare stores the parent, the existing instruction, the text node
 * and the offset in fields. doExecute takes and clears those fields, opens OnclickEditor for the
 * content, and applies the insert or replace between beginMark and endMark with an undo
 * description.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Container;

public final class SetOnclick extends RecordableCommand
{
    // Arguments

    private ProcessingInstruction piTemplate = 
        new ProcessingInstruction("onclick", "");
    /**
     * The fields select the action in doExecute. A non-null onclickPI means replace; otherwise a
     * non-null textNode means insert at textOffset; otherwise the instruction is inserted into
     * parentElement at a null position.
     */
    private Element parentElement;
    private ProcessingInstruction onclickPI;
    private Text textNode;
    private int textOffset;

    // Command

    public SetOnclick()
    {
    }

    public boolean prepare(DocumentView view,
                           String arguments, int x, int y)
    {
        parentElement = null;
        onclickPI = null;
        textNode = null;
        // -1 marks "no cursor offset". The TEXT case relies on it to refuse a text node that was
        // selected rather than reached by the cursor.
        textOffset = -1;

        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        Node node;

        NodeMark mark1 = markManager.getSelected();
        if (mark1 != null) {
            // A second selected node means several nodes are selected, which this command refuses.
            if (markManager.getSelected2() != null) {
                // Many nodes are currently selected.
                return false;
            }
            node = mark1.getNode();

        } else {
            if (markManager.getMark() != null) {
                // A mark or region is currently defined.
                return false;
            }

            TextLocation dot = markManager.getDot();
            if (dot == null) {
                // The character cursor (aka dot) is currently not defined.
                return false;
            }

            node = dot.getTextNode();
            // The cursor offset within its text node is where a new instruction would be inserted.
            textOffset = dot.getOffset();
        }

        switch (node.getType()) {
        case PROCESSING_INSTRUCTION:
            if ("onclick".equals(((ProcessingInstruction) node).getTarget())) {
                parentElement = node.getParentElement();
                onclickPI = (ProcessingInstruction) node;
                textNode = null;
                textOffset = -1;

                ElementEditor elementEditor = view.getElementEditor();
                elementEditor.editElement(parentElement);
                // The checks use piTemplate, an empty onclick instruction, because the real
                // content is only known after the dialog in doExecute.
                return elementEditor.canReplace(onclickPI, onclickPI, 
                                                piTemplate);
            }
            break;

        case ELEMENT:
            // Only an element without content accepts a new instruction inserted at a null
            // position.
            if (((Element) node).hasNoContent()) {
                parentElement = (Element) node;
                onclickPI = null;
                textNode = null;
                textOffset = -1;

                ElementEditor elementEditor = view.getElementEditor();
                elementEditor.editElement(parentElement);
                return elementEditor.canInsert(null, piTemplate);
            }
            break;

        case TEXT:
            if (textOffset >= 0) {
                parentElement = node.getParentElement();
                onclickPI = null;
                textNode = (Text) node;

                ElementEditor elementEditor = view.getElementEditor();
                elementEditor.editElement(parentElement);
                return elementEditor.canInsert(textNode, textOffset, piTemplate);
            }
            break;

        default:
            // Operation not allowed.
            break;
        }

        return false;
    }

    protected Object doExecute(DocumentView view, 
                               String arguments, int x, int y)
    {
        // The fields are copied into locals and cleared before the dialog runs, so no references
        // outlast this execution whatever its result.
        Element parentElement = this.parentElement;
        ProcessingInstruction onclickPI = this.onclickPI;
        Text textNode = this.textNode;
        int textOffset = this.textOffset;

        this.parentElement = null;
        this.onclickPI = null;
        this.textNode = null;
        this.textOffset = -1;

        Container parent = view.getPanel();
                
        OnclickEditor editor = new OnclickEditor(parent);
        editor.setHelpId("media__actions");

        String content = (onclickPI == null ? null : onclickPI.getText());
        String content2 = editor.edit(content);
        // A null result or unchanged content returns EXECUTION_FAILED without touching the
        // document.
        if (content2 == null || content2.equals(content)) {
            return EXECUTION_FAILED;
        }

        MarkManager markManager = view.getMarkManager();
        // beginMark and endMark bracket the insert or replace.
        markManager.beginMark();

        ElementEditor elementEditor = view.getElementEditor();
        elementEditor.editElement(parentElement);

        String undoKey;
        ProcessingInstruction onclickPI2;

        // On replace, the old instruction is passed as both ends of the range, so exactly that
        // node is swapped for the new one.
        onclickPI2 = new ProcessingInstruction("onclick", content2);
        if (onclickPI == null) {
            if (textNode != null) {
                elementEditor.insert(textNode, textOffset, onclickPI2);
            } else {
                elementEditor.insert(null, onclickPI2);
            }
            undoKey = "SOC.insert";
        } else {
            elementEditor.replace(onclickPI, onclickPI, onclickPI2);
            undoKey = "SOC.edit";
        }

        view.describeUndo(Msg.msg(undoKey));
        // The new instruction is selected, so running the command again edits it.
        view.selectNode(onclickPI2);
        markManager.endMark();

        return null;
    }
}
