/*
 * Builds the search panel: a SearchReplaceForm whose replacement is neither set nor read back,
 * optionally followed by an "extend selection" check box, in a one-column grid. setInfo() and
 * getInfo() translate between SearchForm.Info and the inner form's Info, with extendSelection held
 * by the check box. History calls are forwarded to the inner form.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SearchForm
    extends JPanel
{
    /**
     * Value holder exchanged with SearchDialog and kept by Search between executions.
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

    public 
    SearchForm()
    {
        // By default history is shown and there is no extend-selection box.
        this(true, false);
    }

    public 
    SearchForm(boolean hasHistory, boolean hasExtendSelection)
    {
        super(new GridBagLayout());
        this.hasExtendSelection = hasExtendSelection;

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top    = 2;
        c.insets.left   = 2;
        c.insets.right  = 2;
        c.anchor        = GridBagConstraints.WEST; // align left

        // The inner form is built with false where ReplaceForm passes true.
        form = new SearchReplaceForm(false, hasHistory);

        // The etched frame is drawn only when the check box row follows.
        if (hasExtendSelection) {
            form.setBorder( 
                BorderFactory.createCompoundBorder(
                    BorderFactory.createEtchedBorder(),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        }

        c.gridx         = 0;
        c.gridy         = 0;
        c.fill          = GridBagConstraints.HORIZONTAL;
        c.weightx       = 1.0;
        add(form, c);

        String label = Msg.msg("SF.extendTextSelection");

        // The check box is created even when it is not added, so setInfo() and getInfo() need no
        // hasExtendSelection check. A hidden box reports the value setInfo() last gave it.
        extendSelection = new JCheckBox(
            DialogUtil.buttonLabel(label));

        DialogUtil.setMnemonic(extendSelection, label);

        if (hasExtendSelection) {
            c.gridy++;
            c.fill          = GridBagConstraints.NONE;
            c.weightx       = 0.0;
            c.insets.top    = 5;
            c.insets.bottom = 2;
            add(extendSelection, c);
        }
    }

    public JTextField
    getSearchedField()
    {
        return form.getSearchedField();
    }

    public void
    setInfo(Info info)
    {
        SearchReplaceForm.Info sri = new SearchReplaceForm.Info();

        sri.searched          = info.searched;
        // replacement is always null: this form never reads a replacement back.
        sri.replacement       = null;
        sri.ignoreCase        = info.ignoreCase;
        sri.wholeWord         = info.wholeWord;
        sri.regularExpression = info.regularExpression;
        sri.smartMode         = info.smartMode;
        sri.backwards         = info.backwards;

        form.setInfo(sri);

        extendSelection.setSelected(info.extendSelection);
    }

    public Info
    getInfo()
    {
        // A new Info is returned on each call. The inner form's replacement is dropped.
        Info result = new Info();

        SearchReplaceForm.Info sri = form.getInfo();

        result.searched          = sri.searched;
        result.ignoreCase        = sri.ignoreCase;
        result.wholeWord         = sri.wholeWord;
        result.regularExpression = sri.regularExpression;
        result.smartMode         = sri.smartMode;
        result.backwards         = sri.backwards;

        result.extendSelection = extendSelection.isSelected();

        return result;
    }

    /**
     * This and the following history methods delegate to the inner form.
     */
    public void
    addToSearchHistory(String historyItem)
    {
        form.addToSearchHistory(historyItem);
    }

    public void
    setSearchHistory(String[] history)
    {
        form.setSearchHistory(history);
    }

    public String[]
    getSearchHistory()
    {
        return form.getSearchHistory();
    }
}
