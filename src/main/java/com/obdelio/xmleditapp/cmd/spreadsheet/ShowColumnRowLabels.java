/*
 * Turns the column and row labels of styled tables on or off, or reports whether they are on. The
 * parameters "on", "off" and "toggle" set the view's flag through TableView. The gadget tree is
 * then walked to update each standard-view table body whose state differs, and the view is
 * refreshed only if one changed. Any other parameter, null included, changes nothing, and the
 * command returns the resulting flag as a Boolean.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.TableBodyVP;
import com.obdelio.xmledit.styledview.TableView;
import com.obdelio.xmledit.view.DocumentView;

public class ShowColumnRowLabels extends RecordableCommand
{
    public ShowColumnRowLabels()
    {
    }

    public boolean prepare(DocumentView view, String param, int x, int y)
    {
        // The StyledDocumentView casts in doExecute rely on this check.
        return (view instanceof StyledDocumentView) && (view.getDocument() != null);
    }

    protected Object doExecute(DocumentView view, String param, int x, int y)
    {
        Boolean on;
        boolean apply = true;

        if ("on".equals(param))
        {
            on = Boolean.TRUE;
            TableView.setAddingColumnRowLabels((StyledDocumentView) view, on);
        }
        else if ("off".equals(param))
        {
            on = Boolean.FALSE;
            TableView.setAddingColumnRowLabels((StyledDocumentView) view, on);
        }
        else if ("toggle".equals(param))
        {
            StyledDocumentView styledView = (StyledDocumentView) view;
            // Example: labels currently on give on = FALSE, so each standard-view table body still
            // showing labels is switched off.
            on = TableView.isAddingColumnRowLabels(styledView) ?
                Boolean.FALSE : Boolean.TRUE;

            TableView.setAddingColumnRowLabels(styledView, on);
        }
        else
        {
            apply = false;

            StyledDocumentView styledView = (StyledDocumentView) view;
            on = TableView.isAddingColumnRowLabels(styledView) ?
                Boolean.TRUE : Boolean.FALSE;
        }

        if (apply)
        {
            if (apply((GadgetContainer) view, on)) {
                view.refresh();
            }
        }

        return on;
    }

    /**
     * Returns true when this container or any descendant table body changed; only bodies in the
     * STANDARD_VIEW role are updated.
     */
    private final static boolean apply(GadgetContainer container, boolean on)
    {
        boolean result = false;

        if (container instanceof TableBodyVP)
        {
            TableBodyVP tableBody = (TableBodyVP) container;
            if ((tableBody.getRole() == StyledElementViewPart.Role.STANDARD_VIEW) &&
                (on != tableBody.isAddingColumnRowLabels()))
            {
                tableBody.setAddingColumnRowLabels(on);
                result = true;
            }
        }

        for (Gadget gadget : container.getChildren())
        {
            if (gadget instanceof GadgetContainer)
            {
                // Recursing before the OR keeps every subtree visited even after a change is
                // found, which a short-circuiting || with the call on its right would skip.
                boolean r = apply((GadgetContainer) gadget, on);
                result = result || r;
            }
        }

        return result;
    }
}
