/*
 * Runs the search and replace commands on a DocumentView. prepare turns the command string into an
 * Op, and for find and findBackwards it also parses the criteria that follow the keyword.
 * doExecute then either opens a SearchReplaceDialog over a pane that is created once and reused,
 * or runs a search through SearchReplaceHelper. doExecute records the last successful search and
 * its direction, and notifyCommandListeners reports that search as an explicit find command, so a
 * recorded command replays it. prepare must run before doExecute because it sets op.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.Alert;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.CommandEvent;
import com.obdelio.xmledit.view.DocumentView;

import java.util.List;

/**
 * Implements a search/replace command.
 */
public final class SearchReplace extends RecordableCommand
{
    /**
     * Static, so it is shared by every instance; it is read each time the dialog opens to decide
     * whether to add a help button.
     */
    public static void setDialogHasHelp(boolean b)
    {
	dialogHasHelp = b;
    }

    public static boolean getDialogHasHelp()
    {
	return dialogHasHelp;
    }

    // ---

    private enum Op {
	SEARCH,
	SEARCH_BACKWARDS,
	REPLACE,
	REPLACE_BACKWARDS,

	FIND_AGAIN,
	FIND_AGAIN_BACKWARDS,
	REPLACE_AGAIN,
	REPLACE_AGAIN_BACKWARDS,

	FIND,
	FIND_BACKWARDS;

	public boolean isReplace()
	{
	    boolean b = false;

	    switch (this) {
	    case REPLACE:
	    case REPLACE_BACKWARDS:
	    case REPLACE_AGAIN:
	    case REPLACE_AGAIN_BACKWARDS:
		b = true;
		break;
	    }

	    return b;
	}

	public boolean isBackwards()
	{
	    boolean b = false;

	    switch (this) {
	    case REPLACE_BACKWARDS:
	    case REPLACE_AGAIN_BACKWARDS:
	    case SEARCH_BACKWARDS:
	    case FIND_AGAIN_BACKWARDS:
	    case FIND_BACKWARDS:
		b = true;
		break;
	    }

	    return b;
	}
    }

    /**
     * Set by prepare; read by doExecute and getHistoryEntry.
     */
    private Op op;

    // op == FIND or FIND_BACKWARDS must be remembered
    private SearchReplaceInfo searchInfo;

    private static boolean dialogHasHelp;

    //--- Subclassing hooks

    // This hook is responsible for parsing command.
    public boolean prepare(DocumentView view, String command,
	int x, int y) 
    {
	// Both fields are reset first, so a parse that fails leaves op null and prepare returns false.
	op = null;
	searchInfo = null;

	if (view.getDocument() == null) {
	    return false;
	}

	// A null command is treated as a plain search.
	if (command == null) {
	    op = Op.SEARCH;
	} else if (command.equals("search")) { //$NON-NLS-1$
	    op = Op.SEARCH;
	} else if (command.equals("searchBackwards")) { //$NON-NLS-1$
	    op = Op.SEARCH_BACKWARDS;
	} else if (command.equals("replace")) { //$NON-NLS-1$
	    op = Op.REPLACE;
	} else if (command.equals("replaceBackwards")) { //$NON-NLS-1$
	    op = Op.REPLACE_BACKWARDS;
	} else if (command.equals("findAgain")) { //$NON-NLS-1$
	    op = Op.FIND_AGAIN;
	} else if (command.equals("findAgainBackwards")) { //$NON-NLS-1$
	    op = Op.FIND_AGAIN_BACKWARDS;
	} else if (command.equals("replaceAgain")) { //$NON-NLS-1$
	    op = Op.REPLACE_AGAIN;
	} else if (command.equals("replaceAgainBackwards")) { //$NON-NLS-1$
	    op = Op.REPLACE_AGAIN_BACKWARDS;
	} else if (command.startsWith("findBackwards")) { //$NON-NLS-1$
	    // If the criteria fail to parse, the exception is swallowed and op stays null, so the
	    // command is refused.
	    try {
		searchInfo = SearchReplaceInfo.fromString(
		    command.substring(13).trim());
		op = Op.FIND_BACKWARDS;
	    } catch (Exception e) {
	    }
	} else if (command.startsWith("find")) { //$NON-NLS-1$
	    try {
		searchInfo = SearchReplaceInfo.fromString(
		    command.substring(4).trim());
		op = Op.FIND;
	    } catch (Exception e) {
	    }
	}

	return op != null;
    }

    /**
     * Created lazily and kept across executions, so its search history persists between uses.
     */
    private SearchReplacePane searchReplacePane = null;

    /**
     * Set by doExecute and read afterwards by notifyCommandListeners.
     */
    private SearchReplaceInfo lastSearchInfo;
    private boolean lastSearchWasBackwards;

    // This hook is responsible for instantiating, positioning and opening
    // various dialogs or auxiliary windows.
    protected Object doExecute(DocumentView view, String command,
	int x, int y) 
    {
	boolean ownDialog = false;
	boolean done = false;

	if (searchReplacePane == null) {
	    searchReplacePane = new SearchReplacePane();
	}

	switch (op) {
	case REPLACE:
	case REPLACE_BACKWARDS:
	case SEARCH_BACKWARDS:
	case SEARCH:
	    searchReplacePane.init(view, op.isReplace(), op.isBackwards());
	    ownDialog = done = true;
	    break;

	case REPLACE_AGAIN:
	case REPLACE_AGAIN_BACKWARDS:
	case FIND_AGAIN_BACKWARDS:
	case FIND_AGAIN:
	    // Repeats the most recent history entry; null means an alert has already been shown.
	    searchInfo = getHistoryEntry(view);
	    if (searchInfo != null) {
		// The location is taken before the search moves the marks and is added to the navigation
		// history only after a successful search.
		NavigationHistory.Location location =
		    NavigationHistory.locationFromMarks(
			view.getMarkManager());

		if (op.isReplace()) {
		    boolean[] canFindAgain = new boolean[1];
		    done = new SearchReplaceHelper(view).replace(
			searchInfo, op.isBackwards(), canFindAgain);
		} else {
		    done = new SearchReplaceHelper(view).find(
			searchInfo, op.isBackwards());
		}

		if (done) {
		    NavigationHistory.add(view.getPanel(), location);
		}
	    }
	    break;

	case FIND_BACKWARDS:
	case FIND:
	    // Uses the criteria parsed from the command itself, not the pane's history.
	    done = (new SearchReplaceHelper(view)).find(
		searchInfo, op.isBackwards());
	    break;
	}

	// The dialog path never reports EXECUTION_FAILED, whatever the user does in it.
	if (ownDialog) {
	    SearchReplaceDialog dialog = new SearchReplaceDialog(
		view.getPanel(),
		op.isReplace() ?
		    Msg.msg("SR.replace") :
		    Msg.msg("SR.search"),
		dialogHasHelp,
		searchReplacePane);

	    dialog.open(9);

	    // The dialog may have run a search: remember the latest one.
	    lastSearchInfo = doGetHistoryEntry();
	    // The direction is read from the pane's up toggle, since the user may change it in the
	    // dialog.
	    lastSearchWasBackwards = searchReplacePane.directionUp.isSelected();
	} else {
	    if (done) {
		lastSearchInfo = searchInfo;
		lastSearchWasBackwards = op.isBackwards();
	    } else {
		// Cleared on failure so that notifyCommandListeners leaves the command unchanged.
		lastSearchInfo = null;
		lastSearchWasBackwards = false;
	    }

	    if (!done) {
		return EXECUTION_FAILED;
	    }
	}

	return null;
    }

    private SearchReplaceInfo getHistoryEntry(DocumentView view)
    {
	SearchReplaceInfo entry = doGetHistoryEntry();

	// Repeating a replace needs an entry that is itself a replace; an entry that only searches
	// gets the same alert.
	if (entry == null || (op.isReplace() && !entry.isReplace())) {
	    Alert.showError(view.getPanel(),
		Msg.msg("SR.noPreviousOp",
			op.isReplace() ?
			    Msg.msg("SR.replace") :
			    Msg.msg("SR.search")));
	    entry = null;

	}

	return entry;
    }

    private SearchReplaceInfo doGetHistoryEntry()
    {
	SearchReplaceInfo entry = null;

	List history = searchReplacePane.getHistory();
	// Index 0 is taken as the most recent entry; an empty history gives null.
	if (history.size() > 0) {
	    entry = (SearchReplaceInfo) history.get(0);
	}

	return entry;
    }

    // Hook; Called after the command has been executed.
    protected boolean notifyCommandListeners(DocumentView view,
	String command, int x, int y,
	CommandEvent.Status status, Object result)
    {
	// Only executed searches that do not replace are rewritten. For example, a backward search
	// becomes "findBackwards " plus lastSearchInfo.toString(), which prepare parses back through
	// SearchReplaceInfo.fromString.
	if (
	    status == CommandEvent.Status.EXECUTED	&&
	    lastSearchInfo != null			&&
	    !lastSearchInfo.isReplace()
	) {
	    StringBuilder buffer = new StringBuilder();
	    if (lastSearchWasBackwards) {
		buffer.append("findBackwards "); //$NON-NLS-1$
	    } else {
		buffer.append("find "); //$NON-NLS-1$
	    }
	    buffer.append(lastSearchInfo.toString());
	    command = buffer.toString();
	}

	return view.notifyCommandListeners(this,
	    command, x, y, status, result);
    }
}
