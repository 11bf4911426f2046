/*
 * Swing file filter that accepts every file and directory and is described by the localized
 * "allFiles" message, which toString also returns.
 */
package com.obdelio.xmleditapp.urlchooser;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class NoFileFilter extends FileFilter
{
	public boolean accept(File f)
	{
		return true;
	}

	public String getDescription()
	{
		return Msg.msg("allFiles");
	}

	public String toString()
	{
		return getDescription();
	}
}
