package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;

/** Center display on the dot or the selection. This command changes neither
  * the edited element nor dot or mark.
  */
public class Center implements Command
{
    private Node selectedNode;
    private TextLocation dot;
    private TextLocation mark;

    public Center()
    {
        selectedNode = null;
        dot = null;
        mark = null;
    }

    /**
     * Cleared first so values from a previous call cannot be used if this one returns false.
     */
    public boolean prepareCommand(Gadget c, String param, int x, int y)
    {
	selectedNode = null;
        dot = null;
        mark = null;

        DocumentView view = (DocumentView) c;
        MarkManager markMgr = view.getMarkManager();
        if( markMgr == null )
            return false;

        NodeMark selected = markMgr.getSelected();
        if( selected != null )
        {
            selectedNode = selected.getNode();
            // Selected2 ? Use parent only.
            if( markMgr.getSelected2() != null )
                selectedNode = selectedNode.getParentElement();
        }
        else
        {
            dot = markMgr.getDot();
            if( dot == null )
                return false;

            mark = markMgr.getMark();
            // A mark at the same place as the dot is an empty range, so only the caret is
            // centered.
            if( (mark != null) && (mark.getTextNode() == dot.getTextNode()) &&
                (mark.getOffset() == dot.getOffset()) )
                mark = null; // same as dot
        }

        return true;
    }

    public Object executeCommand(Gadget c, String param, int x, int y)
    {
        DocumentView view = (DocumentView) c;

        // Precedence is the selected node, then the mark-to-dot range, then the dot alone.
        Rectangle r;
        if( selectedNode != null )
            r = view.modelToView(selectedNode);
        else if( mark != null )
            r = view.modelToView(mark, dot);
        else
            r = view.modelToView(dot);

	if( r != null )
	{
	    Rectangle viewport = view.getVisibleRectangle();

	    int height = viewport.height/2;
	    int center = r.y + r.height/2;

	    // Ask for a half-viewport rectangle ending (or starting) at the
	    // center of r, so that minimal scrolling brings r to the middle.
	    int top = center - height;
	    // For example, with viewport.y 600 and height 400, the half height is 200. A center of
	    // 1010 gives top 810, which is greater than 600, so top becomes 1010. Rows 1010 to 1210
	    // are made visible, which puts 1010 in the middle.
	    if( top > viewport.y )
		top = center;

	    view.makeRectangleVisible(r.x, top, r.width, height);
	}

        // Speed up garbage collection.
        selectedNode = null;
        dot = null;
        mark = null;

        return null;
    }
}
