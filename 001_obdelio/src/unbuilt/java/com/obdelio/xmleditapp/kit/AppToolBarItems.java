package com.obdelio.xmleditapp.kit;

import javax.swing.JToolBar;

/**
 * Base class for app parts which contribute items to a tool bar.
 */
public abstract class AppToolBarItems extends AppPartBase
{
    protected AppToolBarItems()
    {}

    ///////////////////////////////////////////////////////////////////////
    // 

    protected JToolBar toolBar;

    /***
     * Sets the tool bar. May be invoked only once.
     */
    public void initToolBar(JToolBar toolBar)
    {
	// Passing null leaves the tool bar unset, so a later call is still accepted.
	if (this.toolBar != null) {
	    throw new IllegalStateException("toolBar already set to " + 
                this.toolBar);
	}

        this.toolBar = toolBar;
    }

    public JToolBar getToolBar()
    {
	return toolBar;
    }
}
