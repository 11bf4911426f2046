/*
 * Closeable tab wrapping a ComparePane. It takes its label from the pane and closes by removing
 * itself from the app, which must be an AppBase.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.xmleditapp.xkit.AppBase;
import com.obdelio.xmleditapp.xkit.CloseableTab;

class CompareTab extends CloseableTab
{
    /**
     * Shared by all instances and loaded from the messages by the first constructor call.
     */
    private static String toolTip;

    public CompareTab(ComparePane comparePane)
    {
        super(comparePane.getLabel(), comparePane.getIcon(), comparePane,
              true, true, false);

        if (toolTip == null) {
            toolTip = Msg.msg("CT.compareTwoRevisions");
        }
    }

    public ComparePane getComparePane()
    {
        return (ComparePane) component;
    }

    @Override
    public String getLabel()
    {
        return getComparePane().getLabel();
    }

    @Override
    public String getToolTip()
    {
        return toolTip;
    }

    @Override
    public void closeAction()
    {
        AppBase appBase = (AppBase) getComparePane().getApp();
        appBase.removeTab(this);
    }
}
