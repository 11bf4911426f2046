/*
 * Closeable tab that wraps a SearchFilesPane. Its label is the pane's label, and its tooltip is
 * the pane's current folder URL shown as a label; both are read at call time. Closing the tab
 * removes it from the application.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.xkit.AppBase;
import com.obdelio.xmleditapp.xkit.CloseableTab;

class SearchFilesTab extends CloseableTab 
{
    // ---------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------

    public SearchFilesTab(SearchFilesPane pane)
    {
        super(pane.getLabel(), pane.getIcon(), pane, true, true, false);
    }

    public SearchFilesPane getSearchFilesPane()
    {
        // component is the pane passed to the superclass constructor, so this cast always holds.
        return (SearchFilesPane) component;
    }

    // ---------------------------------------------------------------------
    // Misc.
    // ---------------------------------------------------------------------

    public String getLabel()
    {
        return getSearchFilesPane().getLabel();
    }

    public String getToolTip()
    {
        return URLUtil.toLabel(getSearchFilesPane().getCurrentFolderURL());
    }

    /**
     * Removal goes through the pane's app, cast to AppBase.
     */
    public void closeAction()
    {
        ((AppBase) getSearchFilesPane().getApp()).removeTab(this);
    }
}
