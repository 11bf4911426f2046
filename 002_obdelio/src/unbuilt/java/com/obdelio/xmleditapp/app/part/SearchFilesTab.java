/*
 * Presents a SearchFilesPane as a closeable tab. The tab takes its label from the pane and its
 * tooltip from the pane's current folder URL, and closing it removes the tab from the application.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.app.CloseableTab;

class SearchFilesTab extends CloseableTab {
    public SearchFilesTab(SearchFilesPane sfp) {
	super(sfp.getLabel(), sfp.getIcon(), sfp, true, true, false);
    }
    
    // -----------------------------------------------------------------------
    // CloseableTab
    // -----------------------------------------------------------------------
    
    public SearchFilesPane getSearchFilesPane() {
	// The component is the pane passed to the constructor.
	return (SearchFilesPane)component;
    }
    
    public String getLabel() {
	return getSearchFilesPane().getLabel();
    }
    
    public String getToolTip() {
	return URLUtil.toLabel(getSearchFilesPane().getCurrentFolderURL());
    }
    
    public void closeAction() {
	((ApplicationBase)getSearchFilesPane().getApp()).removeTab(this);
    }
}
