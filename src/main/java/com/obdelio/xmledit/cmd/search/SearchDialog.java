/*
 * Shows a SearchForm in a modal dialog and returns the confirmed SearchForm.Info, or null on
 * cancel. getInfo() blocks in setVisible(true) while ok() or cancel() set result and close the
 * window; input that fails validation keeps the dialog open. Search.doExecute() supplies a shared
 * form whose searched field has the action command "ok" and this dialog as a listener while
 * getInfo() runs.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Component;

import javax.swing.BorderFactory;

public class SearchDialog
    extends DialogBase
{
    private SearchForm searchForm;

    // null means "cancelled"
    private SearchForm.Info result = null;

    public
    SearchDialog(Component dialogAnchor, String title)
    {
        this(dialogAnchor, title, false, new SearchForm());
    }

    public
    SearchDialog(Component dialogAnchor, String title, boolean hasHelp)
    {
        this(dialogAnchor, title, hasHelp, new SearchForm());
    }

    public
    SearchDialog(Component dialogAnchor, String title, boolean hasHelp,
                 SearchForm searchForm)
    {
        super(dialogAnchor, title, true); // modal

        this.searchForm = searchForm;

        // Only a borderless form gets the margin; a caller's border, such as the etched one
        // SearchForm sets, is kept.
        if (searchForm.getBorder() == null) {
            searchForm.setBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }

        int whichButtons = 27;
        if (hasHelp) {
            // Adds the help button.
            whichButtons |= 0x40;
        }
        initialize(dialogAnchor, whichButtons);
    }

    @Override
    protected Component
    createForm()
    {
        return searchForm;
    }

    public SearchForm
    getSearchForm()
    {
        return searchForm;
    }

    public SearchForm.Info
    getInfo(SearchForm.Info initialInfo)
    {
        // Search passes its persistent searchInfo, so the dialog opens with the previous options.
        if (initialInfo != null) {
            searchForm.setInfo(initialInfo);
        }

        // Makes dialogButtons[0] the default button, so Enter triggers it.
        getRootPane().setDefaultButton(dialogButtons[0]);

        // Place the dialog but before displaying it.

        pack();
        // Placed relative to the anchor after pack() has fixed its size.
        setLocationRelativeTo(dialogAnchor);

        // Give the focus to the searched text field.

        searchForm.getSearchedField().requestFocus();

        // Display this dialog. Comes back when it's dismissed.

        setVisible(true);

        return result;
    }

    @Override
    public void
    ok()
    {
        // Each OK reads a new Info from the form. result is reset to null on every rejection,
        // because getInfo() returns it.
        result = searchForm.getInfo();

        // Check that searched string is valid.

        if (result.searched.length() == 0) {
            DialogUtil.badField(searchForm.getSearchedField());

            result = null;
            return;
        }

        // The pattern is compiled here only as a check; Search.doSearch() compiles it again before
        // searching.
        if (result.regularExpression && 
            SearchUtil.createMatcher(result.searched, result.ignoreCase, 
                                     this) == null) {
            DialogUtil.badField(searchForm.getSearchedField());

            result = null;
            return;
        }

        setVisible(false);
        dispose();
    }

    @Override
    public void
    cancel()
    {
        // Forces null so that getInfo() reports cancellation.
        result = null;

        setVisible(false);
        dispose();
    }
}
