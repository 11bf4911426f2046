/*
 * A recordable command that maps its argument to one of six operations and drives a single
 * SearchReplacePane, created on first use. prepare() checks that the view has a dot and picks the
 * operation. doExecute() attaches the pane to the view. Find-again operations run directly and
 * return. Search and replace operations call the pane and then open a modal SearchReplaceDialog
 * around it. The view is detached from the pane once the dialog returns.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public class SearchReplace
    extends RecordableCommand
{
    /**
     * Static, so it applies to every instance. It is read each time a dialog is built.
     */
    private static boolean dialogHasHelp = false;

    public static void
    setDialogHasHelp(boolean hasHelp)
    {
        dialogHasHelp = hasHelp;
    }

    public static boolean
    getDialogHasHelp()
    {
        return dialogHasHelp;
    }

    // -----------------------------------------------------------------------

    private enum Op {
        SEARCH,
        SEARCH_BACKWARDS,
        REPLACE,
        REPLACE_BACKWARDS,
        FIND_AGAIN,
        FIND_AGAIN_BACKWARDS
    };

    /**
     * Set by prepare() and consumed by the next doExecute().
     */
    private Op op;

    /**
     * Created on the first execution and reused, so pane state carries over between dialogs.
     */
    private SearchReplacePane searchReplacePane = null;

    public
    SearchReplace()
    {
    }

    // -----------------------------------------------------------------------
    // Overridden for Command
    // -----------------------------------------------------------------------

    @Override
    public boolean
    prepare(DocumentView view, String argument, int x, 
            int y)
    {
        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        TextLocation dotLocation = markManager.getDot();
        if (dotLocation == null) {
            return false;
        }

        // A null argument means plain search; an unrecognized argument disables the command.
        op = Op.SEARCH;

        if (argument != null) {
            if ("search".equals(argument)) {
                op = Op.SEARCH;
            } else if ("searchBackwards".equals(argument)) {
                op = Op.SEARCH_BACKWARDS;
            } else if ("replace".equals(argument)) {
                op = Op.REPLACE;
            } else if ("replaceBackwards".equals(argument)) {
                op = Op.REPLACE_BACKWARDS;
            } else if ("findAgain".equals(argument)) {
                op = Op.FIND_AGAIN;
            } else if ("findAgainBackwards".equals(argument)) {
                op = Op.FIND_AGAIN_BACKWARDS;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected Object
    doExecute(DocumentView view, String argument, int x, 
              int y)
    {
        if (searchReplacePane == null) {
            searchReplacePane = new SearchReplacePane(true);
        }

        // The pane must be attached to the view before any operation runs.
        searchReplacePane.setDocumentView(view);

        switch (op) {
        // The find-again variants return without opening a dialog.
        case FIND_AGAIN:
            searchReplacePane.findAgain(false);
            return null;

        case FIND_AGAIN_BACKWARDS:
            searchReplacePane.findAgain(true);
            return null;

        // The search and replace cases break out of the switch so that the dialog below opens
        // after the pane call.
        case SEARCH:
            searchReplacePane.search(false);
            break;

        case SEARCH_BACKWARDS:
            searchReplacePane.search(true);
            break;

        case REPLACE:
            searchReplacePane.searchReplace(false);
            break;

        case REPLACE_BACKWARDS:
            searchReplacePane.searchReplace(true);
            break;
        }

        SearchReplaceDialog dialog = 
            new SearchReplaceDialog(view.getPanel(), Msg.msg("SR.title"),
                                    dialogHasHelp, searchReplacePane);
        // open() returns only after the modal dialog is dismissed.
        dialog.open(9);

        // Detached after the dialog returns, so the reused pane holds no view between executions.
        searchReplacePane.setDocumentView(null);

        return null;
    }
}
