/*
 * Window listener that turns a click on the window's close control into a cancel of the
 * URLChooserDialog it was built with.
 */
package com.obdelio.xmleditapp.urlchooser;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseCanceller extends WindowAdapter
{
	private final URLChooserDialog dialog;

	WindowCloseCanceller(URLChooserDialog dialog)
	{
		this.dialog = dialog;
	}

	public void windowClosing(WindowEvent e)
	{
		// Closing the window cancels the dialog.
		dialog.cancel();
	}
}
