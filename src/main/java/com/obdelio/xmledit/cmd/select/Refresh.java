/*
 * Command that refreshes or rebuilds the document view for one node, picked from the current
 * selection or caret. prepare() decides the node and reports whether the command applies;
 * doExecute() then calls refreshView or rebuildView on it, shows a status message and clears the
 * stored node, so prepare must run before each execution.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public class Refresh
    extends RecordableCommand
{
    /**
     * Set by prepare and consumed and cleared by doExecute.
     */
    private Node refreshed;

    public Refresh()
    {}

    public boolean prepare(DocumentView view,
        String variant, int x, int y)
    {
        refreshed = null;
        
        MarkManager mm = view.getMarkManager();
        if (mm == null)
            return false;

        // A node selection takes priority over the variant-based choices below.
        NodeMark selectedNodeMark = mm.getSelected();

        if (selectedNodeMark != null)
        {
            refreshed = selectedNodeMark.getNode();

            // A second selection mark means a range of siblings is selected, so their common
            // parent element is refreshed.
            if (mm.getSelected2() != null)
            {
                refreshed = refreshed.getParentElement();
            }
        }
        else
        {
            // Without a node selection, only the [implicit...] variants can pick a node.
            if (variant == null)
                return false;

            // Targets the root element whether or not a caret exists.
            if (variant.endsWith("[implicitDocument]"))
            {
                refreshed = view.getDocument().getRootElement();
                return true;
            }

            TextLocation dot = mm.getDot();
            if (dot == null)
                return false;

            TextLocation mark = mm.getMark();
            if (mark != null)
            {
                // A non-empty text selection (mark and dot differ in node or offset) disables the
                // command.
                if (mark.getTextNode() != dot.getTextNode() ||
                    mark.getOffset() != dot.getOffset())
                {
                    // Not really empty.
                    return false;
                }
            }

            // The variant suffix picks the text node at the caret or its parent element; any other
            // suffix disables the command.
            if (variant.endsWith("[implicitNode]"))
            {
                refreshed = dot.getTextNode();
            }
            else if (variant.endsWith("[implicitElement]"))
            {
                refreshed = dot.getTextNode().getParentElement();
            }
            else
                return false;
        }

        return true;
    }

    protected Object doExecute(DocumentView view, 
        String variant, int x, int y)
    {
        // Variants starting with "rebuild" rebuild the node's view; all others do a plain refresh.
        if (variant != null && variant.startsWith("rebuild"))
        {
            view.rebuildView(refreshed);

            ShowStatus.showStatus(view.getPanel(), 
                Msg.msg("RV.rebuilt", refreshed));
        }
        else
        {
            view.refreshView(refreshed);

            ShowStatus.showStatus(view.getPanel(), 
                Msg.msg("RV.refreshed", refreshed));
        }

        // Cleared so a stale node is not reused by a later run.
        refreshed = null;

        return null;
    }
}
