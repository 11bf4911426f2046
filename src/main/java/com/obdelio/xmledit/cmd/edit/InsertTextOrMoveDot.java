/*
 * Inserts a text after or before the selected element, or the element holding the dot, by
 * delegating to the insertNode command. When that is refused, it moves the dot into the adjacent
 * text instead. prepare chooses which path applies and records the choice in insert. doExecute
 * follows that choice and relies on prepare having already checked the argument.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

/**
 * <p>
 * Insert a new text after (or before) the selected element or the element
 * containing the dot, using command <tt>insertNode</tt>. When this is not
 * possible and the element is followed (or preceded) by a text, move the
 * dot to the start (or end) of this text.
 * </p>
 * 
 * @param  <tt>after</tt> (default) or <tt>before</tt>.
 */
public class InsertTextOrMoveDot extends RecordableCommand
{
    @Override
    public boolean prepare(DocumentView documentView, 
                           String arg, int x, int y)
    {
        // The insertNode command is looked up once and cached.
        if (insertNodeCmd == null) {
            insertNodeCmd = Commands.getCommand("insertNode");
            if (insertNodeCmd == null) {
                return false;
            }
        }

        String op;
        int side;

        if (arg == null || "after".equals(arg)) {
            op = "textAfter[implicitElement]";
            side = 1;
        } else if ("before".equals(arg)) {
            op = "textBefore[implicitElement]";
            side = 0;
        } else {
            return false;
        }

        // If insertNode accepts, its prepared state is used when executeCommand runs in doExecute.
        insert = insertNodeCmd.prepareCommand(documentView, op, x, y);
        if (insert) {
            return true;
        }

        MarkManager markManager = documentView.getMarkManager();
        if (markManager == null) {
            return false;
        }

        if (markManager.getDot() == null) {
            return false;
        }

        Element element = documentView.getSelectedElement(true);
        if (element == null) {
            return false;
        }

        // The fallback applies only when the sibling on the chosen side is a text node.
        Node other = (side != 0 ? 
                      element.getNextSibling() : element.getPreviousSibling());

        return other != null && other.getType() == Node.Type.TEXT;
    }

    @Override
    protected Object doExecute(DocumentView documentView, 
                               String arg, int x, int y)
    {
        String op;
        int side;

        if (arg == null || "after".equals(arg)) {
            op = "textAfter[implicitElement]";
            side = 1;
        } else {
            op = "textBefore[implicitElement]";
            side = 0;
        }

        if (insert) {
            insertNodeCmd.executeCommand(documentView, op, x, y);
        } else {
            MarkManager markManager = documentView.getMarkManager();
            TextLocation dot = markManager.getDot();

            Element element = documentView.getSelectedElement(true);
            Text sibling;

            markManager.beginMark();
            // Selections are cleared so only the dot remains. The dot then goes to the start of
            // the next text or the end of the previous one; for a previous text of length 5, the
            // offset is 5.
            markManager.remove("MARK");
            markManager.remove("SELECTED");
            markManager.remove("SELECTED2");

            if (side != 0) {
                sibling = (Text) element.getNextSibling();
                dot.moveTo(sibling, 0);
            } else {
                sibling = (Text) element.getPreviousSibling();
                dot.moveTo(sibling, sibling.getTextLength());
            }

            markManager.endMark();
        }

        return null;
    }

    // ---

    private boolean insert;
    /**
     * The cached insertNode command. The insert flag above records whether prepare chose insertion
     * over moving the dot.
     */
    private Command insertNodeCmd;
}
