/*
 * Shows a NavigationPane as a closeable tab. The icon, background and first label come from the
 * pane, getLabel and getToolTip read the specification name and label of its document set, and
 * closing removes the tab through the app.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.xmleditapp.xkit.AppBase;
import com.obdelio.xmleditapp.xkit.CloseableTab;

class NavigationTab extends CloseableTab
{
    public NavigationTab(NavigationPane pane)
    {
        super(pane.getLabel(), pane.getIcon(), pane, true, true, false);

        this.background = pane.getBackground();
    }

    public NavigationPane getNavigationPane()
    {
        return (NavigationPane) component;
    }

    //---

    public String getLabel()
    {
        return getNavigationPane().getDocumentSet().getSpecificationName();
    }

    public String getToolTip()
    {
        return getNavigationPane().getDocumentSet().getSpecificationLabel();
    }

    public void closeAction()
    {
        ((AppBase) getNavigationPane().getApp()).removeTab(this);
    }
}
