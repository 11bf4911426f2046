/*
 * A modal dialog that edits a ReplaceForm and returns what the user entered. getInfo() pre-fills
 * the form, shows the dialog and blocks until ok() or cancel() closes it, then returns the Info
 * that those methods left in result. ok() closes the dialog only when the searched text is
 * non-empty and, in regular-expression mode, SearchUtil.createMatcher() accepts it. Otherwise it
 * flags the field and leaves the dialog open.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Component;
import java.util.regex.Matcher;

public class ReplaceDialog extends DialogBase {
	public ReplaceDialog(Component dialogAnchor, String title) {
		this(dialogAnchor, title, false, new ReplaceForm());
	}

	public ReplaceDialog(Component dialogAnchor, String title,
		boolean showExtraButton)
	{
		this(dialogAnchor, title, showExtraButton, new ReplaceForm());
	}

	/**
	 * A form that has no border gets a 3-pixel empty border. The button flags are 27, plus 0x40
	 * when showExtraButton is true.
	 */
	public ReplaceDialog(Component dialogAnchor, String title,
		boolean showExtraButton, ReplaceForm replaceForm)
	{
		super(dialogAnchor, title, true);

		this.replaceForm = replaceForm;
		if (replaceForm.getBorder() == null) {
			replaceForm.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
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
		return replaceForm;
	}

	public ReplaceForm getReplaceForm() {
		return replaceForm;
	}

	/**
	 * When init is null, the form keeps whatever values it already holds. Returns null when the
	 * user cancels.
	 */
	public ReplaceForm.Info getInfo(ReplaceForm.Info init) {
		if (init != null) {
			replaceForm.setInfo(init);
		}

		// Makes Enter activate the first dialog button. pack() and the placement are redone on
		// each call, so the dialog fits the form's current contents.
		getRootPane().setDefaultButton(dialogButtons[0]);
		pack();
		setLocationRelativeTo(dialogAnchor);

		replaceForm.getSearchedField().requestFocus();

		// Modal. Will call ok() or cancel().
		setVisible(true);

		return result;
	}

	/**
	 * Returning early without hiding keeps the modal setVisible(true) in getInfo() blocking, so
	 * the user can correct the field and press OK again. result is reset to null so that a failed
	 * attempt never counts as an answer.
	 */
	public void ok() {
		result = replaceForm.getInfo();

		if (result.searched.length() == 0) {
			DialogUtil.badField(replaceForm.getSearchedField());
			result = null;
			return;
		}

		// The matcher is built only to check that the pattern compiles, and it is then dropped.
		// createMatcher() is given this dialog as the parent for any error it reports.
		if (result.regularExpression) {
			Matcher matcher = SearchUtil.createMatcher(
				result.searched, result.ignoreCase, this);
			if (matcher == null) {
				DialogUtil.badField(replaceForm.getSearchedField());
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

	private ReplaceForm replaceForm;
	private ReplaceForm.Info result = null;
}
