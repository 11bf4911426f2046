package com.obdelio.xmledit.cmd.select;

import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Create or extend a text selection from the caret to the text under the
 * pointer. Actions "begin", "extend" and "end" are meant to be used while
 * the mouse is pressed, dragged and released; any other action extends the
 * selection to the pointer at once.
 *
 */
public class SelectAt extends RecordableCommand
    implements RecordMacro.Abort
{
    public SelectAt()
    {
        textOffset = new TextOffset();
    }

    @Override
    public boolean prepare(DocumentView view,
                           String action, int x, int y)
    {
        // The text under the pointer (when the mouse button was pressed
        // or when the mouse button was dragged). If this remains null
        // we do nothing. Otherwise we extend or modify the selection.
        textOffset.text = null;

        return (view.getDocument() != null);
    }

    @Override
    protected Object doExecute(DocumentView view,
                               String action, int x, int y)
    {
        MarkManager mm = view.getMarkManager();

        TextLocation dot = mm.getDot();
        // Without a caret there is no text selection to make, and only the node selection on
        // release remains.
        if (dot == null)
        {
            // No caret: on "end", select the node under the pointer.
            if ("end".equals(action))
                view.executeCommand("selectNodeAt", null, x, y);

            return null;
        }

        if ("begin".equals(action)) 
        {
            extendingSelection = false;
            updateSystemSelection = false;

            // When nothing is picked, extendingSelection stays false, so later "extend" actions
            // are ignored and "end" selects the node instead.
            if (!view.pickText(x, y, textOffset))
                return null;

            // Move the caret to the start point.
            mm.beginMark();
            mm.remove("MARK");
            mm.remove("SELECTED");
            mm.remove("SELECTED2");
            dot.moveTo(textOffset.text, textOffset.offset);
            mm.endMark();

            extendingSelection = true;
        }
        else if ("extend".equals(action))
        {
            if (extendingSelection)
            {
                selectTo(view, mm, dot, x, y);    
            }
        }
        else if ("end".equals(action))
        {
            if (extendingSelection)
            {
                extendingSelection = false;

                // The system selection is only updated on release, and only when a drag actually
                // picked text, which keeps clipboard work out of every drag step.
                if (updateSystemSelection)
                {
                    updateSystemSelection = false;

                    SelectText.updateSystemSelection(view, mm.getMark(), dot);
                    mm.notifyContextChangeListeners();
                }
            }
            else
            {
                // Select the node under the pointer.
                view.executeCommand("selectNodeAt", null, x, y);
            }
        }
        else
        {
            // Extend the selection from the caret to the pointer at once.
            extendingSelection = false;
            // Cleared first so that the flag shows whether this very call moved the caret.
            updateSystemSelection = false;

            selectTo(view, mm, dot, x, y);

            if (updateSystemSelection)
            {
                updateSystemSelection = false;

                SelectText.updateSystemSelection(view, mm.getMark(), dot);
                mm.notifyContextChangeListeners();
            }
        }
        
        return null;
    }

    private void selectTo(DocumentView view, MarkManager mm,
                          TextLocation dot, int x, int y)
    {
        // Scrolls the view so the pointer stays visible while the drag goes past the edges.
        view.makeRectangleVisible(x, y, 1, 1);
        
        if (!view.pickText(x, y, textOffset))
            return;

        mm.beginMark();
        TextLocation mark = mm.getMark();
        // A new range is anchored at the current caret, replacing any node selection.
        if (mark == null)
        {
            mm.remove("SELECTED");
            mm.remove("SELECTED2");
            mark = mm.add("MARK", dot.getTextNode(), dot.getOffset());
        }

        dot.moveTo(textOffset.text, textOffset.offset);
        if (mark.getTextNode() == dot.getTextNode() &&
            mark.getOffset() == dot.getOffset())
        { // Empty range: keep only the caret.
            mark.remove();
        }
            
        mm.endMark();
        
        // Set even when the range collapsed, so the system selection is refreshed from the current
        // mark, which may be null.
        updateSystemSelection = true;
    }

    // -----------------------------------------------------------------
    // Implementation
    // -----------------------------------------------------------------

    // True while a selection started by "begin" is being extended.
    private boolean extendingSelection;
    /**
     * Set by selectTo once the caret has moved and read when the action finishes.
     */
    private boolean updateSystemSelection;
    private TextOffset textOffset;
}
