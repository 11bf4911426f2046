/*
 * Closeable tab holding a ComparePane. Its label is read from the pane on each call, and closing
 * removes the tab through the pane's app, cast to ApplicationBase.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.app.CloseableTab;

class CompareTab
extends CloseableTab
{
    public CompareTab(ComparePane comparePane)
    {
	super(comparePane.getLabel(), comparePane.getIcon(),
	    comparePane, true, true, false);

	// toolTip is static and shared by every CompareTab, so the message is looked up only once.
	if (toolTip == null) {
	    toolTip = Msg.msg("CT.compareTwoRevisions");
	}
    }

    public ComparePane getComparePane()
    {
	return (ComparePane)component;
    }

    @Override public String getLabel()
    {
	return getComparePane().getLabel();
    }

    @Override public String getToolTip()
    {
	return toolTip;
    }

    @Override public void closeAction()
    {
	((ApplicationBase)getComparePane().getApp()).removeTab(this);
    }

    private static String toolTip;
}
