/*
 * Wraps a BrowseFilesPane in a closeable tab. The label is read from the pane on every call, the
 * tooltip shows the pane's current folder, and closing the tab removes it through the pane's
 * application.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.app.CloseableTab;

import java.net.URL;

class BrowseFilesTab extends CloseableTab
{
    public BrowseFilesTab(BrowseFilesPane browseFilesPane)
    {
        super(browseFilesPane.getLabel(), browseFilesPane.getIcon(), 
            browseFilesPane, true, true, false);

        browseFilesPane.initTab(this);
    }

    public BrowseFilesPane getBrowseFilesPane()
    {
        // The cast holds because the constructor passes the pane as the tab's component.
        return (BrowseFilesPane) component;
    }

    // From CloseableTab.

    public String getLabel()
    {
        return getBrowseFilesPane().getLabel();
    }

    public String getToolTip()
    {
        URL currentFolderURL = getBrowseFilesPane().getCurrentFolderURL();

        return URLUtil.toLabel(currentFolderURL);
    }

    public void closeAction()
    {
        ApplicationBase app = (ApplicationBase) 
            getBrowseFilesPane().getApp();
        
        app.removeTab(this);
    }
}
