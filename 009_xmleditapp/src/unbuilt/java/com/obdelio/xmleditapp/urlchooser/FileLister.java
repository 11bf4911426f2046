/*
 * Lists and deletes entries of the local file system. Each slash-separated path is quoted, turned
 * into a file: URL and converted to a File. Entries are reported with their size and modification
 * time and no lock owner.
 */
package com.obdelio.xmleditapp.urlchooser;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.util.URIComponent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class FileLister extends DirectoryLister
{
	public FileLister(URL url)
	{
		super(url);
	}

	protected boolean doIsDirectory(String dir)
	{
		return urlToFile(dir).isDirectory();
	}

	/**
	 * Returns null if the quoted path does not form a valid URL.
	 */
	private static final File urlToFile(String dir)
	{
		dir = URIComponent.quotePath(dir);

		URL url = null;

		try
		{
			url = new URL("file://" + dir);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return null;
		}

		return FileUtil.urlToFile(url);
	}

	protected FileInfo[] doList(String dir)
	{
		// listFiles returns null for a path that is not a directory or cannot be read, and that
		// null is passed on as the listing.
		File[] files = urlToFile(dir).listFiles();
		if (files == null)
			return null;

		ArrayList infos = new ArrayList();

		for (int i = 0; i < files.length; ++i)
		{
			File file = files[i];
			String name = file.getName();

			// Skip . and ..
			if (".".equals(name) || "..".equals(name))
				continue;

			infos.add(new FileInfo(name, file.isDirectory(), file.length(), 
				file.lastModified(), null));
		}

		return (FileInfo[]) infos.toArray(new FileInfo[infos.size()]);
	}

	protected void doDelete(String file)
		throws Exception
	{
		File f = urlToFile(file);

		// A false result from FileUtil.removeFile is turned into an IOException naming the file.
		if (!FileUtil.removeFile(f, true))
		{
			throw new IOException("'" + f + 
				"' cannot be deleted");
		}
	}
}
