/*
 * Pastes the string from the inherited formatting command as a new element right after the
 * selected node. prepare finds that node from a node selection or an empty caret selection, then
 * checks that the template element may be inserted after it. doExecute hands the formatted text,
 * with an "after" target prepended, to a private Paste subclass.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.edit.Paste;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public final class PasteAfterAs extends FormatTextAs
{
    /**
     * Re-declares doExecute as public so the enclosing command can run it directly once prepared.
     */
    private static final class PasteCmd extends Paste
    {
        public PasteCmd()
        {
        }

        public Object doExecute(DocumentView view, String arguments,
            int x, int y)
        {
            return super.doExecute(view, arguments, x, y);
        }
    };

    private PasteCmd pasteCmd;

    public PasteAfterAs()
    {
        pasteCmd = new PasteCmd();
    }

    public boolean prepare(DocumentView view, String arguments, 
        int x, int y)
    {
        if (!super.prepare(view, arguments, x, y))
            return false;

        MarkManager markManager = view.getMarkManager();
        if (markManager == null)
            return false;

        Node node;
        // With a node selection, Paste.whichNode chooses between the two marks. Otherwise only a
        // caret with no text range is accepted, and the parent element of its text node becomes
        // the node.
        NodeMark nodeMark = markManager.getSelected();
        if (nodeMark != null)
        {
            NodeMark nodeMark2 = markManager.getSelected2();
            node = Paste.whichNode(false, nodeMark, nodeMark2);
        }
        else
        {
            TextLocation dot = markManager.getDot();
            if (dot == null)
                return false;

            TextLocation mark = markManager.getMark();
            if (mark == null || 
                (mark.getTextNode() == dot.getTextNode() && 
                 mark.getOffset() == dot.getOffset()))
                node = dot.getTextNode().getParentElement();
            else
                return false;
        }

        if (node == null)
            return false;

        Element parentElement = node.getParentElement();
        if (parentElement == null) // Cannot paste result after document element.
            return false;

        ElementEditor editor = view.getElementEditor();
        editor.editElement(parentElement);
        // Sets the editor on the parent element and asks whether the template element may go
        // before the node's next sibling, that is, directly after the node.
        return editor.canInsert(node.getNextSibling(), 
                                elementTemplate.getElement());
    }

    protected Object doExecute(DocumentView view, String arguments,
        int x, int y)
    {
        Object res = super.doExecute(view, arguments, x, y);
        if (res != null && res instanceof String)
        {
            StringBuilder buf = new StringBuilder();
            // For a result "x" the paste arguments become "after[implicitElement] x".
            buf.append("after[implicitElement]");
            buf.append(' ');
            buf.append((String) res);

            arguments = buf.toString();
            // If Paste refuses these arguments, an error naming the element is shown and the
            // command fails without pasting.
            if  (!pasteCmd.prepare(view, arguments, x, y))
            {
                String elemName = elementName.format(false, 
                                                     view.getDocument()); 
                String msg = Msg.msg("PAA.mayNotPasteAfter", elemName);
                Alert.showError(view.getPanel(), msg);
                return EXECUTION_FAILED;
            }

            // A non-string result from the formatting step also fails, so nothing is pasted.
            pasteCmd.doExecute(view, arguments, x, y);
            return null;
        }
        else
        {
            return EXECUTION_FAILED;
        }
    }
}
