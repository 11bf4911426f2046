/*
 * Turns the dot into a text selection. It clears node selections and sets MARK at the dot. It then
 * moves MARK and the dot apart to bound a word, the whole document, a line or, by default, the
 * dot's text node, and finally passes the range to the system selection. Needs the mark manager
 * and dot that prepareCommand checks.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
  Selects the word, the line, the text node or the whole document around
  the dot.

  <p>SYNTAX: selectText [word|all|line]
*/
public class SelectText implements Command
{
    public SelectText()
    {
    }

    public boolean prepareCommand(Gadget gadget, String parameter, int x, int y)
    {
        DocumentView docView = (DocumentView) gadget;
        MarkManager markManager = docView.getMarkManager();

        if (markManager == null) {
            return false;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return false;
        }

        return true;
    }

    public Object executeCommand(Gadget gadget, String parameter, int x, int y)
    {
        DocumentView docView = (DocumentView) gadget;
        MarkManager markManager = docView.getMarkManager();
        TextLocation dot = markManager.getDot();

        markManager.beginBatchMarking();

        markManager.remove("SELECTED");
        markManager.remove("SELECTED2");

        TextLocation mark = markManager.set("MARK",
                dot.getTextNode(), dot.getOffset());

        // Any other parameter, including null, selects the whole text node.
        if ("word".equals(parameter)) {
            mark.moveToWordBegin();
            dot.moveToWordEnd();
        }
        else if ("all".equals(parameter)) {
            mark.moveToDocumentBegin();
            dot.moveToDocumentEnd();
        }
        else if ("line".equals(parameter)) {
            // For line, selectTo only runs after moveDotTo succeeds; if moveDotTo fails, MARK
            // stays at the dot.
            if (docView.executeCommand("moveDotTo", "lineBegin", -1, -1)) {
                docView.executeCommand("selectTo", "lineEnd", -1, -1);
            }
        }
        else {
            mark.moveToTextNodeBegin();
            dot.moveToTextNodeEnd();
        }

        // Runs inside the batch, after both ends are final.
        CommandUtil.updateSystemSelection(docView, mark, dot);

        markManager.endBatchMarking();

        return null;
    }
}
