/*
 * A panel that wraps a SearchReplaceForm and adds two check boxes, "from beginning" and "replace
 * all", each shown only on request. Its Info type holds the seven search fields copied to and from
 * SearchReplaceForm.Info plus the two check-box states. setInfo() and getInfo() convert between
 * the two Info types field by field. The wrapped form is an anonymous subclass that keeps
 * replacing switched on by disabling its toggle, so this panel always describes a replacement.
 * History calls go straight to the wrapped form.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ReplaceForm extends JPanel {
	/**
	 * Plain data holder. searched and replacement are copied from the wrapped form without checks,
	 * so callers such as ReplaceDialog.ok() validate them.
	 */
	public static class Info {
		public String searched;
		public String replacement;

		public boolean ignoreCase;
		public boolean wholeWord;
		public boolean regularExpression;
		public boolean smartMode;
		public boolean backwards;

		public boolean fromBeginning;
		public boolean replaceAll;
	}

	/**
	 * Shows the replacement field but neither check box.
	 */
	public ReplaceForm() {
		this(true, false, false);
	}

	public ReplaceForm(boolean withReplacement,
		boolean showFromBeginning, boolean showReplaceAll)
	{
		super(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();
		gc.insets.top = 2;
		gc.insets.left = 2;
		gc.insets.right = 2;
		gc.anchor = GridBagConstraints.WEST;

		// Each call to setReplacing(), including the one from setInfo(), disables replaceToggle
		// again after the superclass has updated it, so the user can never turn replacing off.
		form = new SearchReplaceForm(true, withReplacement) {
			// Override.
			public void setReplacing(boolean replacing) {
				super.setReplacing(replacing);

				// Always replace.
				replaceToggle.setEnabled(false);
			}
		};

		// The titled border with a null title is drawn only when a check box follows, and it sets
		// the search fields apart from the check boxes below them.
		if (showFromBeginning || showReplaceAll) {
			form.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder((Border) null),
				DialogUtil.pxEmptyBorder(3, 3, 3, 3)));
		}

		// The wrapped form sits in row 0 and stretches horizontally. Each check box that is shown
		// takes the next row at its natural width.
		gc.gridx = 0;
		gc.gridy = 0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 1.0;
		add(form, DialogUtil.px(gc));

		// The check box is created even when it is not added to the panel, so setInfo() and
		// getInfo() can always read and write it. A hidden box simply keeps the state that
		// setInfo() last gave it.
		String s = Msg.msg("RF.fromBeginning");
		fromBeginning = new JCheckBox(DialogUtil.buttonLabel(s));
		DialogUtil.setMnemonic(fromBeginning, s);

		if (showFromBeginning) {
			gc.gridy++;
			gc.fill = GridBagConstraints.NONE;
			gc.weightx = 0;
			gc.insets.top = 5;
			// A bottom inset is added here only when this check box is the last row. Otherwise the
			// replace-all row below supplies it.
			if (!showReplaceAll) {
				gc.insets.bottom = 2;
			}
			add(fromBeginning, DialogUtil.px(gc));
		}

		s = Msg.msg("RF.replaceAll");
		replaceAll = new JCheckBox(DialogUtil.buttonLabel(s));
		DialogUtil.setMnemonic(replaceAll, s);

		if (showReplaceAll) {
			gc.gridy++;
			gc.fill = GridBagConstraints.NONE;
			gc.weightx = 0;
			gc.insets.top = 5;
			gc.insets.bottom = 2;
			add(replaceAll, DialogUtil.px(gc));
		}
	}

	public JTextField getSearchedField() {
		return form.getSearchedField();
	}

	public JTextField getReplacementField() {
		return form.getReplacementField();
	}

	/**
	 * Copies the seven shared fields into a fresh SearchReplaceForm.Info, then forces replacing
	 * mode, which through the override also disables the toggle.
	 */
	public void setInfo(Info info) {
		SearchReplaceForm.Info i = new SearchReplaceForm.Info();
		i.searched = info.searched;
		i.replacement = info.replacement;
		i.ignoreCase = info.ignoreCase;
		i.wholeWord = info.wholeWord;
		i.regularExpression = info.regularExpression;
		i.smartMode = info.smartMode;
		i.backwards = info.backwards;
		form.setInfo(i);
		form.setReplacing(true);

		fromBeginning.setSelected(info.fromBeginning);
		replaceAll.setSelected(info.replaceAll);
	}

	/**
	 * Returns a new Info on each call, so callers may keep or change it without affecting the
	 * form.
	 */
	public Info getInfo() {
		Info info = new Info();

		SearchReplaceForm.Info i = form.getInfo();
		info.searched = i.searched;
		info.replacement = i.replacement;
		info.ignoreCase = i.ignoreCase;
		info.wholeWord = i.wholeWord;
		info.regularExpression = i.regularExpression;
		info.smartMode = i.smartMode;
		info.backwards = i.backwards;

		info.fromBeginning = fromBeginning.isSelected();
		info.replaceAll = replaceAll.isSelected();

		return info;
	}

	/**
	 * The history methods below pass through to the wrapped form unchanged, so both histories
	 * belong to that SearchReplaceForm instance.
	 */
	public void addToSearchHistory(String item) {
		form.addToSearchHistory(item);
	}

	public void setSearchHistory(String[] items) {
		form.setSearchHistory(items);
	}

	public String[] getSearchHistory() {
		return form.getSearchHistory();
	}

	public void addToReplaceHistory(String item) {
		form.addToReplaceHistory(item);
	}

	public void setReplaceHistory(String[] items) {
		form.setReplaceHistory(items);
	}

	public String[] getReplaceHistory() {
		return form.getReplaceHistory();
	}

	private SearchReplaceForm form;

	private JCheckBox fromBeginning;
	private JCheckBox replaceAll;
}
