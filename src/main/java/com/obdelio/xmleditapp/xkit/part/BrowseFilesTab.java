/*
 * Wraps a BrowseFilesPane in a closeable tab. The label and tooltip are read from the pane on each
 * call, so they follow the pane's current folder, and closing the tab removes it from the
 * application.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.xkit.AppBase;
import com.obdelio.xmleditapp.xkit.CloseableTab;

class BrowseFilesTab extends CloseableTab {
    public BrowseFilesTab(BrowseFilesPane pane) {
	super(pane.getLabel(),
	      pane.getIcon(), 
	      pane,
	      true,
	      true,
	      false);

	pane.initTab(this);
    }

    public BrowseFilesPane getBrowseFilesPane() {
	return (BrowseFilesPane) component;
    }

    public String getLabel() {
	return getBrowseFilesPane().getLabel();
    }

    public String getToolTip() {
	return URLUtil.toLabel(getBrowseFilesPane().getCurrentFolderURL());
    }

    public void closeAction() {
	AppBase app = (AppBase) getBrowseFilesPane().getApp();
	app.removeTab(this);
    }
}
