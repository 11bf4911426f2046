/*
 * Abstract base for application actions: Swing's actionPerformed forwards to doIt, subclasses
 * supply doIt and updateEnabled, and all of them share the App passed in.
 * isEditingContextSensitive is false unless overridden.
 */
package com.obdelio.xmleditapp.app;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class AppAction extends AbstractAction
{
	protected AppAction(App app)
	{
		this.app = app;
	}

	/*-public-methods----------------------------------------------------*/

	public boolean isEditingContextSensitive()
	{
		return false;
	}

	public abstract void doIt();

	public abstract void updateEnabled();

	/*-actions-----------------------------------------------------------*/

	public void actionPerformed(ActionEvent event)
	{
		doIt();
	}

	/*-variables---------------------typically-shared-by-all-children---*/

	protected App app;
}
