/*
 * Base class for listers that browse a directory tree reached through a URL. Subclasses supply
 * doIsDirectory, doList and doDelete, and the public wrappers strip a trailing slash, except from
 * "/", before calling them. isDirectory and list catch every exception from the subclass and
 * report it as false or null, while delete lets exceptions reach the caller. getInitialDir builds
 * on isDirectory, walking up from the initial URL's decoded path.
 */
package com.obdelio.xmleditapp.urlchooser;

import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;

import java.net.URL;

public abstract class DirectoryLister
{
	protected URL initialURL;

	protected DirectoryLister(URL initialURL)
	{
		this.initialURL = initialURL;
	}

	public URL getInitialURL()
	{
		return initialURL;
	}

	public String getInitialDir()
	{
		// If initialURL does not designate an existing directory, returns
		// its nearest existing ancestor directory (or "/").

		String dir = URIComponent.decode(initialURL.getPath());
		// For example "/docs/" becomes "/docs" while "/" is kept as is, so a subclass never
		// receives a path with a trailing slash other than the root.
		if (dir.endsWith("/") && !dir.equals("/"))
			dir = dir.substring(0, dir.length()-1);

		// A check that throws counts as "not a directory", so the walk moves on to the parent;
		// reaching "/" ends it even when "/" itself fails the check.
		while (dir != null)
		{
			if (isDirectory(dir))
				return dir;
			else if (dir.equals("/"))
				return dir;
			else
				dir = URLPathUtil.parent(dir);
		}

		return dir;
	}

	public boolean isDirectory(String dir)
	{
		if (dir.endsWith("/") && !dir.equals("/"))
			dir = dir.substring(0, dir.length()-1);

		boolean val = false;
		String error = null;

		try
			{ val = doIsDirectory(dir); }
		catch (Exception e)
			{ error = MiscUtil.reason(e); }

		if (error != null)
		{
			trace("cannot check directory '" + dir + "': " + error);
		}

		return val;
	}

	protected final void trace(String s)
	{
	}

	/**
	 * Returns null when doList returns null or throws, so callers must handle null as well as an
	 * empty array.
	 */
	public FileInfo[] list(String dir)
	{
		if (dir.endsWith("/") && !dir.equals("/"))
			dir = dir.substring(0, dir.length()-1);

		FileInfo[] val = null;
		String error = null;

		try
			{ val = doList(dir); }
		catch (Exception e)
			{ error = MiscUtil.reason(e); }

		if (error != null)
		{
			trace("cannot list directory '" + dir + "': " + error);
		}

		return val;
	}

	/**
	 * Unlike isDirectory and list, errors from doDelete are not caught here.
	 */
	public void delete(String file)
		throws Exception
	{
		if (file.endsWith("/") && !file.equals("/"))
			file = file.substring(0, file.length()-1);

		doDelete(file);
	}

	protected abstract boolean doIsDirectory(String dir)
		throws Exception;

	protected abstract FileInfo[] doList(String dir)
		throws Exception;

	protected abstract void doDelete(String file)
		throws Exception;

	public void dispose()
	{
	}
}
