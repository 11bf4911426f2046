package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;

import java.io.File;

/**
 * Creates a directory.
 * Corresponds to element &lt;mkdir&gt;.
 *
 * @see ProcessCommandItem
 **/
public final class MkdirItem extends ProcessCommandItem
{
	private String path;
	private boolean quiet;

	/**
	 * Constructor.
	 *
	 * @param path corresponds to mkdir's path attribute.
	 * @param quiet corresponds to mkdir's quiet attribute.
	 **/
	public MkdirItem(String path, boolean quiet)
	{
		this.path = path;
		this.quiet = quiet;
	}

	/**
	 * <code>mkdir.getPath();</code> is equivalent to mkdir's path attribute.
	 **/
	public String getPath()
	{
		return path;
	}

	/**
	 * <code>mkdir.isQuiet();</code> is equivalent to mkdir's quiet attribute.
	 **/
	public boolean isQuiet()
	{
		return quiet;
	}

	public String execute(Document doc, File baseDir, 
		String[] varNames, String[] varValues, Console console) throws Exception
	{		
		// Variables in the path are replaced before the path is resolved against baseDir.
		String p = ProcessCommandItem.substitute(path, varNames, varValues);

		console.showMessage(Msg.msg("creatingDirectory", p), 0);

		File dir = ProcessCommandItem.resolve(p, baseDir);

		// An existing directory is accepted silently only when quiet. Otherwise mkdirs returns
		// false because the directory exists, and the item fails.
		if (dir.isDirectory())
		{
			if (quiet)
			{
				return null;
			}
		}

		boolean ok = dir.mkdirs();

		if (! ok)
		{
			throw new ProcessCommandItemException(
				Msg.msg("cannotCreateDirectory", dir));
		}

		return null;
	}
}
