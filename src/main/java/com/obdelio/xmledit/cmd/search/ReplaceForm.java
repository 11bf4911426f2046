/*
 * Builds the panel for a replace dialog: a SearchReplaceForm on top, with optional "from
 * beginning" and "replace all" check boxes stacked below it in a one-column grid. Info carries the
 * inner form's seven search fields plus the two check box states. setInfo() and getInfo() copy
 * field by field between the two Info shapes. The history methods delegate to the inner form.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReplaceForm
    extends JPanel
{
    /**
     * Plain value holder exchanged with ReplaceDialog. fromBeginning and replaceAll come from the
     * check boxes; every other field comes from the inner form.
     */
    public static class Info
    {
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

    private SearchReplaceForm form;

    private JCheckBox fromBeginning;
    private JCheckBox replaceAll;

    public 
    ReplaceForm()
    {
        // By default history is on and neither extra check box is shown.
        this(true, false, false);
    }

    public 
    ReplaceForm(boolean hasHistory, boolean hasFromBeginning, 
                boolean hasReplaceAll)
    {
        super(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top    = 2;
        c.insets.left   = 2;
        c.insets.right  = 2;
        c.anchor        = GridBagConstraints.WEST; // align left

        form = new SearchReplaceForm(true, hasHistory) {
                // Overridden to disable the "replace" toggle button.
                //
                @Override
                public void
                setReplacing(boolean replacing)
                {
                    // super runs first, so whatever enabled state it gives replaceToggle is
                    // overwritten afterwards. This holds on every setReplacing() call, including
                    // the one in setInfo().
                    super.setReplacing(replacing);
                    replaceToggle.setEnabled(false);
                }
            };

        // The etched frame is drawn only when check boxes follow, to separate the inner form from
        // them.
        if (hasFromBeginning || hasReplaceAll) {
            form.setBorder( 
                BorderFactory.createCompoundBorder(
                    BorderFactory.createEtchedBorder(),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        }

        // Row 0 stretches horizontally. Later rows reset fill and weightx, so the check boxes keep
        // their natural width and stay left-aligned.
        c.gridx         = 0;
        c.gridy         = 0;
        c.fill          = GridBagConstraints.HORIZONTAL;
        c.weightx       = 1.0;
        add(form, c);

        String fromBeginningLabel = Msg.msg("RF.fromBeginning");

        // Both check boxes are created even when they are not added. This lets setInfo() and
        // getInfo() use them unconditionally; a hidden box simply returns what setInfo() last gave
        // it.
        fromBeginning = new JCheckBox(
            DialogUtil.buttonLabel(fromBeginningLabel));

        DialogUtil.setMnemonic(fromBeginning, fromBeginningLabel);

        if (hasFromBeginning) {
            c.gridy++;
            c.fill          = GridBagConstraints.NONE;
            c.weightx       = 0.0;
            c.insets.top    = 5;
            // The extra bottom inset goes only on the last row. Here that is this row, because no
            // replace-all row follows.
            if (!hasReplaceAll) {
                c.insets.bottom = 2;
            }
            add(fromBeginning, c);
        }

        String replaceAllLabel = Msg.msg("RF.replaceAll");

        replaceAll = new JCheckBox(
            DialogUtil.buttonLabel(replaceAllLabel));

        DialogUtil.setMnemonic(replaceAll, replaceAllLabel);

        if (hasReplaceAll) {
            c.gridy++;
            c.fill          = GridBagConstraints.NONE;
            c.weightx       = 0.0;
            c.insets.top    = 5;
            // The replace-all row is always last when present, so it always takes the bottom
            // inset.
            c.insets.bottom = 2;
            add(replaceAll, c);
        }
    }

    public JTextField
    getSearchedField()
    {
        return form.getSearchedField();
    }

    public JTextField
    getReplacementField()
    {
        return form.getReplacementField();
    }

    public void
    setInfo(Info info)
    {
        // A new SearchReplaceForm.Info is built on each call. The seven shared fields are copied
        // into it, and the two extra flags go straight to the check boxes.
        SearchReplaceForm.Info sri = new SearchReplaceForm.Info();

        sri.searched          = info.searched;
        sri.replacement       = info.replacement;
        sri.ignoreCase        = info.ignoreCase;
        sri.wholeWord         = info.wholeWord;
        sri.regularExpression = info.regularExpression;
        sri.smartMode         = info.smartMode;
        sri.backwards         = info.backwards;

        // setReplacing(true) runs after form.setInfo(), so the inner form ends in replace mode
        // with the toggle disabled, whatever setInfo() did.
        form.setInfo(sri);
        form.setReplacing(true); // Disable "replace" toggle.

        fromBeginning.setSelected(info.fromBeginning);
        replaceAll.setSelected(info.replaceAll);
    }

    public Info
    getInfo()
    {
        // A new Info is returned each time, so changing it does not affect the form.
        Info result = new Info();

        SearchReplaceForm.Info sri = form.getInfo();

        result.searched          = sri.searched;
        result.replacement       = sri.replacement;
        result.ignoreCase        = sri.ignoreCase;
        result.wholeWord         = sri.wholeWord;
        result.regularExpression = sri.regularExpression;
        result.smartMode         = sri.smartMode;
        result.backwards         = sri.backwards;

        result.fromBeginning = fromBeginning.isSelected();
        result.replaceAll    = replaceAll.isSelected();

        return result;
    }

    /**
     * This and the following history methods pass straight through to the inner form.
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

    public void
    addToReplaceHistory(String historyItem)
    {
        form.addToReplaceHistory(historyItem);
    }

    public void
    setReplaceHistory(String[] history)
    {
        form.setReplaceHistory(history);
    }

    public String[]
    getReplaceHistory()
    {
        return form.getReplaceHistory();
    }
}
