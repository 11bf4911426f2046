/*
 * Presents a search-only panel by wrapping a SearchReplaceForm built without the replace row and,
 * optionally, adding an extend-selection checkbox beneath it. Its Info mirrors the inner form's
 * Info, minus the replacement and plus extendSelection. setInfo translates into the inner Info
 * with a null replacement, and getInfo reads the inner form back and appends the checkbox state.
 * History calls pass straight through to the inner form's searched combo box.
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

/**
 * Reusable form for searching a string into a parsed XML document (in XML
 * mode).
 */
@SuppressWarnings("serial")
public class SearchForm extends JPanel
{
    /**
     * Snapshot of every option the panel shows; setInfo and getInfo exchange whole snapshots
     * rather than single fields.
     */
    public static class Info
    {
	public String searched;
	public boolean ignoreCase;
	public boolean wholeWord;
	public boolean regularExpression;
	public boolean smartMode;
	public boolean backwards;
	public boolean extendSelection;
    }

    private boolean hasExtendSelection;

    private SearchReplaceForm form;
    private JCheckBox extendSelection;

    public SearchForm()
    {
	this(true, false); // hasSmartMode, !hasExtendSelection
    }

    public SearchForm(boolean hasSmartMode, boolean hasExtendSelection)
    {
	super(new GridBagLayout());
	this.hasExtendSelection = hasExtendSelection;

	GridBagConstraints gbc = new GridBagConstraints();

	gbc.insets.top = 2;
	gbc.insets.left = 2;
	gbc.insets.right = 2;

	gbc.anchor = GridBagConstraints.WEST;

	// ---

	form = new SearchReplaceForm(false, hasSmartMode); // hasReplace

	// When the checkbox row is present, a titled border with no title frames the inner form so its
	// search options read as one group, apart from the checkbox below.
	if(hasExtendSelection) {
	    form.setBorder(
		BorderFactory.createCompoundBorder(
		    BorderFactory.createTitledBorder((Border) null),
		    DialogUtil.pxEmptyBorder(3, 3, 3, 3)));
	}

	gbc.gridx = 0;
	gbc.gridy = 0;

	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;

	add(form, DialogUtil.px(gbc));

	// ---

	final String extendSelectionLabel =
	    Msg.msg("SF.extendTextSelection");

	// The checkbox is built even when it is not added to the panel, so setInfo and getInfo can use
	// it unconditionally; while hidden it simply echoes the last value set.
	extendSelection = new JCheckBox(DialogUtil.buttonLabel(extendSelectionLabel));
	DialogUtil.setMnemonic(extendSelection, extendSelectionLabel);

	if(hasExtendSelection) {
	    ++gbc.gridy;

	    gbc.fill = GridBagConstraints.NONE;
	    gbc.weightx = 0.0;
	    gbc.insets.top = 5;
	    gbc.insets.bottom = 2;

	    add(extendSelection, DialogUtil.px(gbc));
	}
    }

    public JTextField getSearchedField()
    {
	return form.getSearchedField();
    }

    public void setInfo(Info info)
    {
	SearchReplaceForm.Info riInfo = new SearchReplaceForm.Info();

	riInfo.searched = info.searched;
	riInfo.replacement = null; // !hasReplace
	riInfo.ignoreCase = info.ignoreCase;
	riInfo.wholeWord = info.wholeWord;
	riInfo.regularExpression = info.regularExpression;
	riInfo.smartMode = info.smartMode;
	riInfo.backwards = info.backwards;

	form.setInfo(riInfo);

	// ---

	extendSelection.setSelected(info.extendSelection);
    }

    public Info getInfo()
    {
	Info info = new Info();

	// ---

	SearchReplaceForm.Info riInfo = form.getInfo();

	info.searched = riInfo.searched;
	// !hasReplace
	info.ignoreCase = riInfo.ignoreCase;
	info.wholeWord = riInfo.wholeWord;
	info.regularExpression = riInfo.regularExpression;
	info.smartMode = riInfo.smartMode;
	info.backwards = riInfo.backwards;

	info.extendSelection = extendSelection.isSelected();

	return info;
    }

    public void addToSearchHistory(String searched)
    {
	form.addToSearchHistory(searched);
    }

    public void setSearchHistory(String[] historyList)
    {
	form.setSearchHistory(historyList);
    }

    public String[] getSearchHistory()
    {
	return form.getSearchHistory();
    }
}
