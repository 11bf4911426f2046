package com.obdelio.xmledit.cmd.select;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * The refresh command. An action starting with "rebuild" rebuilds the view
 * of the node instead of refreshing it.
 *
 * <ul>
 * <li> If a node is selected, the selected node is refreshed (its parent
 * element when two nodes are selected).
 * <li> action "...[implicitNode]" refreshes the text node under the text
 * insertion point.
 * <li> action "...[implicitElement]" refreshes the parent element of the
 * text node under the text insertion point.
 * <li> action "...[implicitDocument]" refreshes the document element.
 * </ul>
 * <p>
 * The implicit node and element actions are disabled when a text range
 * is selected.
 *
 */
public class Refresh extends RecordableCommand
{
    public Refresh()
    {
    }

    @Override
    public boolean prepare(DocumentView view,
                           String action, int x, int y)
    {
        // Cleared first so that a failed prepare never leaves a node from an earlier run.
        refreshed = null;

        MarkManager mm = view.getMarkManager();
        if (mm == null)
            return false;
        
        NodeMark selected = mm.getSelected();
        if (selected != null)
        {
            refreshed = selected.getNode();
            // With a second node selected, their parent element is refreshed instead. This assumes
            // both nodes share that parent.
            if (mm.getSelected2() != null)
                refreshed = refreshed.getParentElement();
                
            return true;
        }
        
        if (action == null)
            return false;
        
        // The document case is checked before the caret because it needs no text insertion point.
        if (action.endsWith("[implicitDocument]"))
        {
            refreshed = view.getDocument().getRootElement();
            return true;
        }

        TextLocation dot = mm.getDot();
        if (dot == null)
            return false;

        TextLocation m = mm.getMark();
        // The mark is counted as a range only when it differs from the caret; a mark sitting at
        // the caret counts as no selection.
        if (m != null && !(m.getTextNode() == dot.getTextNode() &&
                           m.getOffset() == dot.getOffset()))
        {
            // A text range is selected.
            // For the time being, do nothing.
            return false;
        }

        if (action.endsWith("[implicitNode]"))
        {
            refreshed = dot.getTextNode();
        }
        else if (action.endsWith("[implicitElement]"))
        {
            // Relies on a text node always having a parent element here.
            refreshed = dot.getTextNode().getParentElement();
        }
        else
            return false;
        
        return true;
    }

    @Override
    protected Object doExecute(DocumentView view,
                               String action, int x, int y)
    {
        if (action != null && action.startsWith("rebuild"))
        {
            view.rebuildView(refreshed);
            ShowStatus.showStatus(Msg.msg("RV.rebuilt", refreshed));
        }
        else
        {
            view.refreshView(refreshed);
            ShowStatus.showStatus(Msg.msg("RV.refreshed", refreshed));
        }

        // Dropped after use so that the node is not held between runs.
        refreshed = null;

        return null;
    }

    // -----------------------------------------------------------------
    // Implementation
    // -----------------------------------------------------------------

    private Node refreshed;
}
