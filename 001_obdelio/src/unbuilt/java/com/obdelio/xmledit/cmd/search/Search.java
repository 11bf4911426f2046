/*
 * A recordable command that finds the next occurrence of a text, searching from the dot, and
 * selects it. prepare() parses the parameter. An empty or unusable parameter makes the run
 * interactive. Otherwise prepare() performs a trial search and reports whether a match exists.
 * doExecute() shows a SearchDialog when interactive, searches again, shows a status message,
 * records the command with its option letters so that parseParameter() can replay it, and selects
 * the match. searchInfo and searchForm outlive each run, so the dialog is pre-filled with the last
 * values and keeps its history.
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
import java.awt.Container;
import java.util.regex.Matcher;

import javax.swing.JTextField;

// Search Text

public class Search extends RecordableCommand {
	/**
	 * searchInfo lives as long as the command and carries options from one run to the next.
	 */
	public Search() {
		searchInfo = new SearchForm.Info();
	}

	/**
	 * Fails when there is no mark manager or no dot. In non-interactive mode it succeeds only if
	 * the text is found. The null parent lets an invalid pattern fail quietly here.
	 */
	public boolean prepare(DocumentView docView,
		String parameter, int data1, int data2)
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
			// Find single occurrence of searchInfo.searched.
			TextOffset[] offsets = doSearch(docView, null);
			// null means the pattern or the searcher could not be built. NOT_FOUND means the
			// search ran but found nothing.
			return (offsets != null && offsets != NOT_FOUND);
		}
	}

	protected Object doExecute(DocumentView docView,
		String parameter, int data1, int data2)
	{
		boolean done;

		if (interactive) {
			if (searchForm == null) {
				// Created once and reused, so the search history survives across runs.
				searchForm = new SearchForm(true, true);
				// The field's action events carry the "ok" command to the dialog, which is
				// registered as a listener just below.
				searchForm.getSearchedField().setActionCommand("ok");
			}

			SearchDialog dialog = new SearchDialog(
				docView.getPanel(), Msg.msg("S.title"),
				false, searchForm);

			// To be notified when field.postActionEvent() is called.
			JTextField searchedField = searchForm.getSearchedField();
			searchedField.addActionListener(dialog);

			SearchForm.Info info = dialog.getInfo(searchInfo);

			// Removed once the modal dialog has closed, because the form and its field are reused
			// and each run adds a new dialog as a listener.
			searchedField.removeActionListener(dialog);

			if (info == null) {
				done = false;
			} else {
				done = true;

				// Add to search history.
				searchForm.addToSearchHistory(info.searched);

				// Copies field by field into the persistent searchInfo, so the next dialog opens
				// with these values.
				searchInfo.searched = info.searched;
				searchInfo.ignoreCase = info.ignoreCase;
				searchInfo.wholeWord = info.wholeWord;
				searchInfo.regularExpression = info.regularExpression;
				searchInfo.smartMode = info.smartMode;
				searchInfo.backwards = info.backwards;

				searchInfo.extendSelection = info.extendSelection;
			}
		} else {
			// searchInfo was filled by parseParameter().
			done = true;
		}

		TextOffset[] offsets = null;

		if (done) {
			// Searches again with the panel as parent, so pattern errors can be reported against
			// the view.
			offsets = doSearch(docView, docView.getPanel());
			if (offsets == null || offsets == NOT_FOUND) {
				if (offsets == NOT_FOUND) {
					ShowStatus.showStatus(docView.getPanel(), Msg.msg(
						"SRP.searchedTextNotFound",
						ShowStatus.shorten(searchInfo.searched, 20)));
				}

				done = false;
			} else {
				// Clears any earlier not-found message.
				ShowStatus.showStatus(docView.getPanel(), "");
			}
		}

		if (done) {
			// Add to command history: "[irb] "searched""
			StringBuilder buf = new StringBuilder();
			buf.append('[');

			if (searchInfo.ignoreCase) {
				buf.append('i');
			}
			if (searchInfo.wholeWord) {
				buf.append('w');
			}
			if (searchInfo.regularExpression) {
				buf.append('r');
			}
			if (searchInfo.smartMode) {
				buf.append('s');
			}
			if (searchInfo.backwards) {
				buf.append('b');
			}
			if (searchInfo.extendSelection) {
				buf.append('x');
			}

			buf.append("] ");
			buf.append(StringUtil.quoteArgument(searchInfo.searched));

			docView.addToCommandHistory(
				this, buf.toString(), Msg.msg("S.title")
				);

			// offsets[0] and offsets[1] are the start and end of the match. With extendSelection
			// they may be moved in place below.
			TextOffset beg = offsets[0], end = offsets[1];

			if (searchInfo.extendSelection) {
				MarkManager markManager = docView.getMarkManager();

				// Original selection.
				TextLocation dot = markManager.getDot();
				TextLocation mark = markManager.getMark();

				// Puts mark at or before dot, so that mark is the lower end and dot the upper end
				// of the old selection.
				if (mark == null) {
					mark = dot;
				} else if (mark.isAfter(dot)) {
					TextLocation tmp = dot;
					dot = mark;
					mark = tmp;
				}

				// Grows the match to cover the old selection. For example, a selection from 2 to 5
				// and a match from 8 to 11 give a selection from 2 to 11.
				if (!mark.isAfter(beg)) {
					// fix beg.
					beg.text = mark.getTextNode();
					beg.offset = mark.getOffset();
				}

				if (dot.isAfter(end)) {
					// fix end;
					end.text = dot.getTextNode();
					end.offset = dot.getOffset();
				}
			}

			// For backward searches the end is passed to selectShowText() first.
			if (searchInfo.backwards) {
				// Swap.
				TextOffset tmp = end;
				end = beg;
				beg = tmp;
			}

			docView.selectShowText(beg.text, beg.offset, end.text, end.offset);

			return null; // success
		} else {
			return EXECUTION_FAILED;
		}
	}

	/**
	 * Returns true when the dialog is needed. Flags change only when a "[...]" prefix is present,
	 * so a bare text keeps the previous flags. For example, "[wb] foo" sets wholeWord and
	 * backwards and searches for foo, while "foo" alone keeps the earlier options.
	 */
	private boolean parseParameter(String parameter) {
		boolean interactive;

		String text;

		if (parameter == null) {
			interactive = true;
			text = null;
		} else {
			parameter = parameter.trim();
			if (parameter.length() == 0) {
				interactive = true;
				text = null;
			} else {
				text = parameter;
				interactive = false;

				if (parameter.startsWith("[")) {
					// When there is no ']', indexOf returns -1 and the whole parameter, '['
					// included, is taken as the text. A match found from index 1 is always at
					// least 1.
					int start = parameter.indexOf(']', 1);
					if (start >= 1) {
						String options = parameter.substring(1, start);
						text = parameter.substring(start + 1).trim();

						searchInfo.ignoreCase =
							(options.indexOf('i') >= 0);
						searchInfo.wholeWord =
							(options.indexOf('w') >= 0);
						searchInfo.regularExpression =
							(options.indexOf('r') >= 0);
						searchInfo.smartMode =
							(options.indexOf('s') >= 0);
						searchInfo.backwards =
							(options.indexOf('b') >= 0);
						searchInfo.extendSelection =
							(options.indexOf('x') >= 0);
					}
				}
			}
		}

		if (text != null) {
			// A quoted text must split into exactly one argument. Anything else falls back to the
			// dialog.
			if (text.startsWith("\"") || text.startsWith("'")) {
				String[] args = StringUtil.splitArguments(text);
				if (args.length == 1) {
					text = args[0];
				} else {
					text = null;
				}
			}
		}

		// An empty or missing text forces the dialog and leaves searchInfo.searched unchanged.
		if (text == null || text.length() == 0) {
			interactive = true;
		} else {
			searchInfo.searched = text;
		}

		return interactive;
	}

	/**
	 * Returns null when the pattern or the searcher cannot be built, NOT_FOUND when there is no
	 * match, and the start and end offsets otherwise. The search always starts at the dot.
	 */
	private TextOffset[] doSearch(DocumentView docView, Component parent) {
		Matcher matcher = null;

		if (searchInfo.regularExpression) {
			// May fail.
			matcher = SearchUtil.createMatcher(
				searchInfo.searched, searchInfo.ignoreCase, parent);
			// Rollback.
			if (matcher == null) {
				return null;
			}
		}

		searchReplaceInfo.searched = searchInfo.searched;
		// Nothing is replaced by this command.
		searchReplaceInfo.replacement = null;

		searchReplaceInfo.ignoreCase = searchInfo.ignoreCase;
		searchReplaceInfo.wholeWord = searchInfo.wholeWord;
		searchReplaceInfo.regularExpression = searchInfo.regularExpression;
		searchReplaceInfo.smartMode = searchInfo.smartMode;
		searchReplaceInfo.backwards = searchInfo.backwards;

		SearchReplaceText searchReplaceText = SearchUtil.createSearchReplaceText(
			docView, true, // always from the dot
			searchReplaceInfo, matcher, parent);

		// Rollback.
		if (searchReplaceText == null) {
			return null;
		}

		TextOffset[] offsets = searchReplaceText.search();

		return (offsets == null ? NOT_FOUND : offsets);
	}

	private boolean interactive;

	private SearchForm.Info searchInfo;
	private SearchForm searchForm = null;

	// Sentinel meaning "searched text not found".
	//
	// Note that it must be compared using '=='.
	private static final TextOffset[] NOT_FOUND = new TextOffset[0];

	/**
	 * Reused on each search and refilled from searchInfo by doSearch().
	 */
	private SearchReplaceForm.Info searchReplaceInfo =
		new SearchReplaceForm.Info();
}
