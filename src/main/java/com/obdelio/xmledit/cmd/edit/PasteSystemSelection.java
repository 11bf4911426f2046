/*
 * Pastes the system selection at a pointer position. prepare picks the text location under x and
 * y. doExecute clears the mark and both selections, moves the dot there and runs the "paste"
 * command with "into[systemSelection]".
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

public class PasteSystemSelection extends RecordableCommand
{
    private TextOffset textOffset;

    public PasteSystemSelection()
    {
        textOffset = new TextOffset();
    }

    public boolean prepare(DocumentView docView, String param, int x, int y)
    {
        // Cleared so that a failed pick keeps no location from an earlier call.
        textOffset.text = null;

        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) {
            return false;
        }

        return docView.pickText(x, y, textOffset);
    }

    protected Object doExecute(DocumentView docView, String param, int x, int y)
    {
        MarkManager markManager = docView.getMarkManager();
        markManager.beginMark();

        // Remove MARK, SELECTED and SELECTED2 and set DOT from pickText().

        markManager.remove("MARK");
        markManager.remove("SELECTED");
        markManager.remove("SELECTED2");
        markManager.getDot().moveTo(textOffset.text, textOffset.offset);

        // This runs between this command's beginMark and endMark, so its mark changes are grouped
        // with the ones above.
        docView.executeCommand("paste", "into[systemSelection]", -1, -1);
        
        markManager.endMark(); 

        return null;
    }
}
