/*
 * A modal dialog that edits a SearchForm and returns the search settings. getInfo() loads any
 * initial values, shows the dialog and blocks until ok() or cancel() closes it, then returns
 * result. ok() accepts the input only when the searched text is non-empty and, for regular
 * expressions, SearchUtil.createMatcher() can compile it. Otherwise it marks the field and the
 * dialog stays open.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Component;
import java.util.regex.Matcher;

public class SearchDialog extends DialogBase {
	public SearchDialog(Component dialogAnchor, String title) {
		this(dialogAnchor, title, false, new SearchForm());
	}

	public SearchDialog(Component dialogAnchor, String title,
		boolean showExtraButton)
	{
		this(dialogAnchor, title, showExtraButton, new SearchForm());
	}

	/**
	 * A form without a border gets a 3-pixel empty border. showExtraButton adds 0x40 to the button
	 * flags 27.
	 */
	public SearchDialog(Component dialogAnchor, String title,
		boolean showExtraButton, SearchForm searchForm)
	{
		super(dialogAnchor, title, true);

		this.searchForm = searchForm;
		if (searchForm.getBorder() == null) {
			searchForm.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
		}

		// Button flags passed to initialize().
		int buttons;
		if (!showExtraButton) {
			buttons = 27;
		} else {
			buttons = 27 | 0x40;
		}

		initialize(dialogAnchor, buttons);
	}

	protected Component createForm() {
		return searchForm;
	}

	public SearchForm getSearchForm() {
		return searchForm;
	}

	/**
	 * A null init leaves the form's current values in place. Returns null after a cancel.
	 */
	public SearchForm.Info getInfo(SearchForm.Info init) {
		if (init != null) {
			searchForm.setInfo(init);
		}

		// Enter triggers the first dialog button. pack() and placement run on each call, so the
		// layout follows the form's contents.
		getRootPane().setDefaultButton(dialogButtons[0]);
		pack();
		setLocationRelativeTo(dialogAnchor);

		searchForm.getSearchedField().requestFocus();

		// Modal. Will call ok() or cancel().
		setVisible(true);

		return result;
	}

	/**
	 * Returning without hiding keeps the modal dialog blocked so the user can fix the field.
	 * result goes back to null so a rejected attempt is never returned.
	 */
	public void ok() {
		result = searchForm.getInfo();

		if (result.searched.length() == 0) {
			DialogUtil.badField(searchForm.getSearchedField());
			result = null;
			return;
		}

		// Compiles the pattern only to validate it, and the matcher is discarded.
		if (result.regularExpression) {
			Matcher matcher = SearchUtil.createMatcher(
				result.searched, result.ignoreCase, this);
			if (matcher == null) {
				DialogUtil.badField(searchForm.getSearchedField());
				result = null;
				return;
			}
		}

		// Hide and dispose of this dialog.
		setVisible(false);
		dispose();
	}

	public void cancel() {
		result = null;

		// Hide and dispose of this dialog.
		setVisible(false);
		dispose();
	}

	private SearchForm searchForm;
	private SearchForm.Info result = null;
}
