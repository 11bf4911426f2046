/*
 * A recordable command that replaces the next occurrence, or all occurrences, of a text, starting
 * from the dot or from the beginning. prepare() parses the parameter and, when it is complete,
 * makes a trial search. doExecute() shows a ReplaceDialog when interactive, calls doSearch(), and
 * then replaces through the SearchReplaceText that doSearch() stored in searchReplaceText. That
 * field is shared between the two methods, so doSearch() must run before replace() or
 * replaceAll(), and it is cleared again on every path. On success the command records an undo
 * description, a count message and a command-history entry, and selects the last replaced text.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Container;
import java.util.regex.Matcher;

import javax.swing.JTextField;

// Replace Text

public class Replace extends RecordableCommand {
	public Replace() {
		replaceInfo = new ReplaceForm.Info();
	}

	/**
	 * Fails when there is no mark manager or no dot. When not interactive, it succeeds only if a
	 * match exists. The null parent keeps pattern errors silent here.
	 */
	public boolean prepare(DocumentView docView,
		String parameter, int x, int y)
	{
		MarkManager markManager = docView.getMarkManager();
		if (markManager == null) {
			return false;
		}

		TextLocation dot = markManager.getDot();
		if (dot == null) {
			return false;
		}

		interactive = parseParameter(parameter);
		if (interactive) {
			return true;
		} else {
			// Find single occurrence of replaceInfo.searched.
			TextOffset[] offsets = doSearch(docView, null);

			// Not kept; recomputed by doExecute().
			searchReplaceText = null;

			return (offsets != null && offsets != NOT_FOUND);
		}
	}

	protected Object doExecute(DocumentView docView,
		String parameter, int x, int y)
	{
		boolean done;

		if (interactive) {
			if (replaceForm == null) {
				// This form shows the replacement field and both check boxes.
				replaceForm = new ReplaceForm(true, true, true);
				replaceForm.getSearchedField().setActionCommand("ok");
				// Both fields send "ok" to the dialog, which listens to them while it is open.
				replaceForm.getReplacementField().setActionCommand("ok");
			}

			ReplaceDialog dialog = new ReplaceDialog(
				docView.getPanel(), Msg.msg("R.title"),
				false, replaceForm);

			// To be notified when field.postActionEvent() is called.
			JTextField searchedField = replaceForm.getSearchedField();
			searchedField.addActionListener(dialog);
			JTextField replacementField = replaceForm.getReplacementField();
			replacementField.addActionListener(dialog);

			ReplaceForm.Info info = dialog.getInfo(replaceInfo);

			// Removed after the modal dialog returns, because the form is reused across runs.
			searchedField.removeActionListener(dialog);
			replacementField.removeActionListener(dialog);

			if (info == null) {
				done = false;
			} else {
				done = true;

				// Add to search history.
				replaceForm.addToSearchHistory(info.searched);
				// Add to replace history.
				replaceForm.addToReplaceHistory(info.replacement);

				// Stored in the persistent replaceInfo so the next dialog opens pre-filled.
				replaceInfo.searched = info.searched;
				replaceInfo.replacement = info.replacement;
				replaceInfo.ignoreCase = info.ignoreCase;
				replaceInfo.wholeWord = info.wholeWord;
				replaceInfo.regularExpression = info.regularExpression;
				replaceInfo.smartMode = info.smartMode;
				replaceInfo.backwards = info.backwards;
				replaceInfo.fromBeginning = info.fromBeginning;
				replaceInfo.replaceAll = info.replaceAll;
			}
		} else {
			// replaceInfo was filled by parseParameter().
			done = true;
		}

		if (done) {
			// Find the occurrence to be replaced.
			TextOffset[] offsets = doSearch(docView, docView.getPanel());
			if (offsets == null || offsets == NOT_FOUND) {
				if (offsets == NOT_FOUND) {
					ShowStatus.showStatus(docView.getPanel(), Msg.msg(
						"SRP.searchedTextNotFound",
						ShowStatus.shorten(replaceInfo.searched, 20)));
				}

				done = false;
				searchReplaceText = null;
			}
		}

		TextRange reselection = null;

		if (done) {
			if (replaceInfo.replaceAll) {
				// Only the last replaced range is reselected. A null or empty result counts as
				// failure.
				TextRange[] reselections = searchReplaceText.replaceAll();
				if (reselections != null && reselections.length > 0) {
					reselection = reselections[reselections.length - 1];
				}
			} else {
				reselection = searchReplaceText.replace();
			}

			if (reselection == null) {
				done = false;
				searchReplaceText = null;
			}
		}

		if (done) {
			// How many replacements?
			int count;
			if (replaceInfo.replaceAll) {
				docView.describeUndo(Msg.msg("SRP.searchReplaceAllText"));
				// replaceAll() reports its count through the searcher. A single replace always
				// counts as 1.
				count = searchReplaceText.getReplacementCount();
			} else {
				docView.describeUndo(Msg.msg("SRP.searchReplaceText"));
				count = 1;
			}

			// Dropped so that no searcher is kept between runs.
			searchReplaceText = null;

			ShowStatus.showStatus(docView.getPanel(), Msg.msg(
				"SRP.replacedText",
				count, ShowStatus.shorten(replaceInfo.searched, 20)));

			// Add to command history: "[ir] "searched" "replacement""
			StringBuilder buf = new StringBuilder();
			buf.append('[');

			if (replaceInfo.ignoreCase) {
				buf.append('i');
			}
			if (replaceInfo.wholeWord) {
				buf.append('w');
			}
			if (replaceInfo.regularExpression) {
				buf.append('r');
			}
			if (replaceInfo.smartMode) {
				buf.append('s');
			}
			if (replaceInfo.backwards) {
				buf.append('b');
			}
			if (replaceInfo.fromBeginning) {
				buf.append('d');
			}
			if (replaceInfo.replaceAll) {
				buf.append('a');
			}

			buf.append("] ");
			buf.append(StringUtil.quoteArgument(replaceInfo.searched));
			buf.append(' ');
			buf.append(StringUtil.quoteArgument(replaceInfo.replacement));

			docView.addToCommandHistory(
				this, buf.toString(), Msg.msg("R.title")
				);

			// The range lies in one text node. An offset of 4 with a count of 3 selects from 4 to
			// 7.
			docView.selectShowText(
				reselection.text, reselection.offset,
				reselection.text, reselection.offset+reselection.count);

			return null; // success
		} else {
			return EXECUTION_FAILED;
		}
	}

	/**
	 * Returns true when the dialog is needed. Flags are reset only when a "[...]" prefix is
	 * present. The rest must split into exactly two arguments, the searched text and then the
	 * replacement. Any other count falls back to the dialog without changing searched or
	 * replacement.
	 */
	private boolean parseParameter(String parameter) {
		boolean interactive;

		String quotedArgs;

		if (parameter == null) {
			interactive = true;
			quotedArgs = null;
		} else {
			parameter = parameter.trim();
			if (parameter.length() == 0) {
				interactive = true;
				quotedArgs = null;
			} else {
				quotedArgs = parameter;
				interactive = false;

				if (parameter.startsWith("[")) {
					int start = parameter.indexOf(']', 1);
					if (start >= 1) {
						String options = parameter.substring(1, start);
						quotedArgs = parameter.substring(start + 1).trim();

						replaceInfo.ignoreCase =
							(options.indexOf('i') >= 0);
						replaceInfo.wholeWord =
							(options.indexOf('w') >= 0);
						replaceInfo.regularExpression =
							(options.indexOf('r') >= 0);
						replaceInfo.smartMode =
							(options.indexOf('s') >= 0);
						replaceInfo.backwards =
							(options.indexOf('b') >= 0);
						replaceInfo.fromBeginning =
							(options.indexOf('d') >= 0);
						replaceInfo.replaceAll =
							(options.indexOf('a') >= 0);
					}
				}
			}
		}

		if (!interactive) {
			String[] args = StringUtil.splitArguments(quotedArgs);
			if (args.length != 2) {
				interactive = true;
			} else {
				replaceInfo.searched = args[0];
				replaceInfo.replacement = args[1];
			}
		}

		return interactive;
	}

	/**
	 * Returns null when the pattern or the searcher cannot be built, NOT_FOUND when nothing
	 * matches, and the offsets otherwise. It always overwrites searchReplaceText. fromBeginning
	 * turns off searching from the dot.
	 */
	private TextOffset[] doSearch(DocumentView docView, Component parent) {
		Matcher matcher = null;

		if (replaceInfo.regularExpression) {
			// May fail.
			matcher = SearchUtil.createMatcher(
				replaceInfo.searched, replaceInfo.ignoreCase, parent);
			// Rollback.
			if (matcher == null) {
				return null;
			}
		}

		searchReplaceInfo.searched = replaceInfo.searched;
		searchReplaceInfo.replacement = replaceInfo.replacement;

		searchReplaceInfo.ignoreCase = replaceInfo.ignoreCase;
		searchReplaceInfo.wholeWord = replaceInfo.wholeWord;
		searchReplaceInfo.regularExpression = replaceInfo.regularExpression;
		searchReplaceInfo.smartMode = replaceInfo.smartMode;
		searchReplaceInfo.backwards = replaceInfo.backwards;

		searchReplaceText = SearchUtil.createSearchReplaceText(
			docView, !replaceInfo.fromBeginning,
			searchReplaceInfo, matcher,
			parent);

		// Rollback.
		if (searchReplaceText == null) {
			return null;
		}

		TextOffset[] offsets = searchReplaceText.search();

		return (offsets == null ? NOT_FOUND : offsets);
	}

	private boolean interactive;

	private ReplaceForm.Info replaceInfo;
	private ReplaceForm replaceForm;
	/**
	 * Set by doSearch() and used by doExecute(). It is null outside those calls.
	 */
	private SearchReplaceText searchReplaceText;

	// Sentinel meaning "searched text not found".
	//
	// Note that it must be compared using '=='.
	private static final TextOffset[] NOT_FOUND = new TextOffset[0];

	private SearchReplaceForm.Info searchReplaceInfo =
		new SearchReplaceForm.Info();
}
