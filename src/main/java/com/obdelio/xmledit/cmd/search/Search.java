/*
 * Implements a recordable search command that either asks for options in a modal SearchDialog or
 * takes them from its argument, then selects the match in the document view. prepare() parses the
 * argument into the persistent searchInfo; for a non-interactive call it also searches once to
 * decide whether the command is enabled. doExecute() searches again, records the options as
 * "[flags] text" in the command history, and selects the match, optionally widened to cover the
 * current selection. doSearch() copies searchInfo into a SearchReplaceForm.Info and runs a
 * SearchReplaceText search. It returns null when the search can't be set up and NOT_FOUND when
 * nothing matches.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.regex.Matcher;

import javax.swing.JTextField;

public class Search
    extends RecordableCommand
{
    /**
     * Set by prepare() and read by the following doExecute(), so prepare() must run first.
     */
    private boolean interactive;

    // -----------------------------------------------------------------------

    private SearchForm.Info searchInfo;
    /**
     * Created once and reused, so its search history survives across executions of this command
     * instance.
     */
    private SearchForm searchForm = null; // updated by doExecute()


    public
    Search()
    {
        // searchInfo persists between executions: the dialog is preloaded from it, and a parsed
        // argument overwrites it.
        searchInfo = new SearchForm.Info();
    }

    // -----------------------------------------------------------------------
    // Overridden for Command
    // -----------------------------------------------------------------------

    @Override
    public boolean
    prepare(DocumentView view, String argument, int x, 
            int y)
    {
        // The command is disabled when the view has no mark manager or no dot.
        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        TextLocation dotLocation = markManager.getDot();
        if (dotLocation == null) {
            return false;
        }

        // parseParameter() also writes the parsed options and text into searchInfo.
        interactive = parseParameter(argument);
        if (interactive) {
            return true;
        } else {
            // Non-interactive: the command is enabled only if the searched
            // string can actually be found.

            TextOffset[] offsets = doSearch(view, null);

            // null means the search couldn't be set up, for example because of an invalid pattern;
            // NOT_FOUND means no match. Either one disables the command.
            return (offsets != null && offsets != NOT_FOUND);
        }
    }

    @Override
    protected Object
    doExecute(DocumentView view, String argument, int x, 
              int y)
    {
        if (interactive) {
            if (searchForm == null) {
                // The interactive form has both history and the extend-selection check box.
                searchForm = new SearchForm(/*hasHistory*/true, 
                                            true/*hasExtendSelection*/);

                // This causes SearchDialog.actionPerformed() == 
                // SearchDialog.ok() to be executed on Enter
                // on a text field.

                searchForm.getSearchedField().setActionCommand("ok");
            }

            // A new dialog is built for each execution, but every one wraps the same searchForm.
            SearchDialog searchDialog = 
                new SearchDialog(view.getPanel(), Msg.msg("S.title"),
                                 /*hasHelp*/false, searchForm);

            // See comment above.

            JTextField tf = searchForm.getSearchedField();
            // The listener is attached only while getInfo() runs and is removed right after. This
            // keeps repeated executions from piling listeners for disposed dialogs onto the shared
            // field.
            tf.addActionListener(searchDialog);

            SearchForm.Info dialogInfo = searchDialog.getInfo(searchInfo);

            tf.removeActionListener(searchDialog);

            // null from getInfo() means the user cancelled.
            if (dialogInfo == null) {
                return EXECUTION_FAILED;
            }

            // Only confirmed searched strings enter the history.
            searchForm.addToSearchHistory(dialogInfo.searched);

            // Update all the search options.

            searchInfo.searched          = dialogInfo.searched;
            searchInfo.ignoreCase        = dialogInfo.ignoreCase;
            searchInfo.wholeWord         = dialogInfo.wholeWord;
            searchInfo.regularExpression = dialogInfo.regularExpression;
            searchInfo.smartMode         = dialogInfo.smartMode;
            searchInfo.backwards         = dialogInfo.backwards;
            searchInfo.extendSelection   = dialogInfo.extendSelection;
        }

        // Searches again even if prepare() already did; this time the view panel is passed as the
        // dialog anchor.
        TextOffset[] offsets = doSearch(view, view.getPanel());

        // Only NOT_FOUND gets a status message here; a null result fails without one.
        if (offsets == null || offsets == NOT_FOUND) {
            if (offsets == NOT_FOUND) {
                ShowStatus.showStatus(
                    Msg.msg("SRP.searchedTextNotFound", 
                            ShowStatus.shorten(searchInfo.searched, 20)));
            }

            return EXECUTION_FAILED;
        }

        // Clears any earlier not-found message.
        ShowStatus.showStatus("");

        // Record the command with its options, e.g. "[iw] text".

        StringBuilder sb = new StringBuilder();
        // Example: with ignoreCase and backwards set and text foo, the recorded argument is "[ib]
        // " followed by quoteArgument("foo"). parseParameter() reads this same format back.
        sb.append('[');
        if (searchInfo.ignoreCase) {
            sb.append('i');
        }
        if (searchInfo.wholeWord) {
            sb.append('w');
        }
        if (searchInfo.regularExpression) {
            sb.append('r');
        }
        if (searchInfo.smartMode) {
            sb.append('s');
        }
        if (searchInfo.backwards) {
            sb.append('b');
        }
        if (searchInfo.extendSelection) {
            sb.append('x');
        }
        sb.append(']');

        sb.append(' ');
        sb.append(StringUtil.quoteArgument(searchInfo.searched));

        view.addToCommandHistory(this, sb.toString(), Msg.msg("S.title")); 

        // Select the search() result.

        TextOffset offset1 = offsets[0];
        // offsets[0] and offsets[1] are the start and end of the match. These same TextOffset
        // objects are modified in place below.
        TextOffset offset2 = offsets[1];

        // The text range [offset1, offset2] is what has been matched.
        // This range corresponds to what must be selected.

        if (searchInfo.extendSelection) {
            // Extend the current text selection.

            MarkManager markManager = view.getMarkManager();

            // Dot and mark are ordered so that loc2 is the earlier one. With no mark, both ends
            // are the dot.
            TextLocation loc1 = markManager.getDot();
            TextLocation loc2 = markManager.getMark();
            if (loc2 == null) {
                loc2 = loc1;
            } else if (loc2.isAfter(loc1)) {
                TextLocation loc = loc1;
                loc1 = loc2;
                loc2 = loc;
            }

            // loc1 and loc2 are now such that loc2 <= loc1

            if (!(/*beg_selection*/loc2.isAfter(offset1))) {
                offset1.text = loc2.getTextNode();
                offset1.offset = loc2.getOffset();
                // ==> offset1 == beg_selection
            }

            // A selection that ends past the match pushes the end out to the selection end.
            if (/*end_selection*/loc1.isAfter(offset2)) {
                offset2.text = loc1.getTextNode();
                offset2.offset = loc1.getOffset();
                // ==> offset2 == end_selection
            }
        }

        // For backwards searches the ends are swapped, so selectShowText() receives the later
        // offset as its first pair.
        if (searchInfo.backwards) {
            TextOffset swap = offset2;
            offset2 = offset1;
            offset1 = swap;
        }
        view.selectShowText(
            offset1.text, offset1.offset, offset2.text, offset2.offset); 

        // null signals success; every failure path returns EXECUTION_FAILED.
        return null;
    }

    // -----------------------------------------------------------------------
    // Misc
    // -----------------------------------------------------------------------

    private boolean
    parseParameter(String argument)
    {
        // Options between brackets:
        // "ignoreCase" -> i
        // "wholeWord" -> w
        // "regularExpression" -> r
        // "smartMode" -> s
        // "backwards" -> b
        // "extendSelection" -> x

        boolean interactive = true;

        // A null or blank argument, or one holding only bracketed options, leaves interactive
        // true; in the options-only case the flags are still updated. Example: "[iw] foo" sets
        // ignoreCase and wholeWord, clears the other four flags, and searches for foo without a
        // dialog.
        if (argument != null) {
            String param = argument.trim();
            if (param.length() != 0) {
                if (param.startsWith("[")) {
                    // The search for ']' starts at index 1. If there is no closing bracket, the
                    // whole string, "[" included, becomes the search text; for example "[foo"
                    // searches for "[foo".
                    int k = param.indexOf(']', 1);
                    if (k >= 1) {
                        String options = param.substring(1, k);

                        param = param.substring(k + 1).trim();

                        // Every flag is reassigned, so a letter missing from the brackets clears
                        // its flag rather than keeping an earlier value.
                        searchInfo.ignoreCase = options.indexOf('i') >= 0;
                        searchInfo.wholeWord = options.indexOf('w') >= 0;
                        searchInfo.regularExpression = (options.indexOf('r') >= 0);
                        searchInfo.smartMode = options.indexOf('s') >= 0;
                        searchInfo.backwards = options.indexOf('b') >= 0;
                        searchInfo.extendSelection = options.indexOf('x') >= 0; 
                    }
                }

                // A quoted text must split into exactly one argument. Otherwise param becomes null
                // and the command falls back to the dialog.
                if (param.startsWith("\"") || param.startsWith("'")) {
                    String[] args = StringUtil.splitArguments(param);
                    if (args.length == 1) {
                        param = args[0];
                    } else {
                        param = null;
                    }
                }

                if (param != null && param.length() != 0) {
                    interactive = false;
                    searchInfo.searched = param;
                }
            }
        }

        return interactive;
    }

    /**
     * Scratch object reused by each doSearch() call. replacement is always set to null because
     * this command only searches.
     */
    private SearchReplaceForm.Info searchReplaceInfo = 
        new SearchReplaceForm.Info();

    /**
     * Empty-array marker compared by identity. It is distinct from null, which means the search
     * could not start.
     */
    private static final TextOffset[] NOT_FOUND = new TextOffset[0];

    private TextOffset[]
    doSearch(DocumentView view, Component dialogAnchor)
    {
        Matcher matcher = null;

        // A matcher is built only for regular expressions; otherwise null is passed on.
        if (searchInfo.regularExpression) {
            matcher = SearchUtil.createMatcher(
                searchInfo.searched, searchInfo.ignoreCase, dialogAnchor);
            if (matcher == null) {
                return null; // invalid pattern
            }
        }

        searchReplaceInfo.searched          = searchInfo.searched;
        searchReplaceInfo.replacement       = null;
        searchReplaceInfo.ignoreCase        = searchInfo.ignoreCase;
        searchReplaceInfo.wholeWord         = searchInfo.wholeWord;
        searchReplaceInfo.regularExpression = searchInfo.regularExpression;
        searchReplaceInfo.smartMode         = searchInfo.smartMode;
        searchReplaceInfo.backwards         = searchInfo.backwards;

        // A null SearchReplaceText is reported as a setup failure, the same as an invalid pattern.
        SearchReplaceText srt =
            SearchUtil.createSearchReplaceText(
                view, true/*searching*/, searchReplaceInfo, matcher, 
                dialogAnchor);
        if (srt == null) {
            return null;
        }

        // search() returning null means no match, which is mapped to NOT_FOUND.
        TextOffset[] offsets = srt.search();
        if (offsets == null) {
            return NOT_FOUND;
        }

        return offsets;
    }
}
