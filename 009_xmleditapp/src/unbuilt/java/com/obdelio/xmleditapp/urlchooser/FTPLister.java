/*
 * Lists and deletes entries on an FTP server through a single FTPClient, which is opened in the
 * constructor from the URL's host, port and any user name and password embedded in the URL.
 * Directory checks change into the directory and then go back to "/", and doList and doDelete also
 * leave the server's current directory at "/". Deletion recurses through directories by changing
 * into them. dispose quits the session.
 */
package com.obdelio.xmleditapp.urlchooser;

import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.upload.FTPClient;
import com.obdelio.xmleditapp.upload.FTPException;

import java.io.IOException;
import java.net.URL;

public class FTPLister extends DirectoryLister
{
	private FTPClient ftpClient;

	public FTPLister(URL url)
		throws IOException, FTPException
	{
		super(url);

		String serverName = url.getHost();
		int serverPort = url.getPort(); // may be -1

		// The user name and password are stored percent-encoded in the URL, so each is decoded
		// before login; either may be null.
		String userName = URLUtil.getRawUserName(url);
		if (userName != null)
			userName = URIComponent.decode(userName);
		String password = URLUtil.getRawUserPassword(url);
		if (password != null)
			password = URIComponent.decode(password);

		ftpClient = new FTPClient(serverName, serverPort, 
			userName, password);
	}

	/**
	 * A directory is detected by trying to change into it: a failed chdir means the path is not a
	 * directory.
	 */
	protected boolean doIsDirectory(String dir)
		throws FTPException
	{
		try
			{ ftpClient.chdir(dir); }
		catch (FTPException e)
			{ return false; }

		// Returns to "/" so the session's current directory is the same after every successful
		// check.
		ftpClient.chdir("/");
		return true;
	}

	protected FileInfo[] doList(String dir)
		throws FTPException
	{
		// A path that is not a directory lists as null, as in the other listers.
		if (!doIsDirectory(dir))
			return null;

		FTPClient.DirEntry[] dets = ftpClient.dirDetails(dir);

		FileInfo[] infos = new FileInfo[dets.length];

		for (int i = 0; i < dets.length; ++i)
		{
			FTPClient.DirEntry det = dets[i];
			infos[i] = new FileInfo(det.name, det.isDirectory, 
				det.length, det.lastModified, null);
		}

		return infos;
	}

	protected void doDelete(String name)
		throws FTPException
	{
		deleteFile(name);
		// deleteFile may have moved the current directory, so it is reset to "/".
		ftpClient.chdir("/");
	}

	/**
	 * Deletes recursively. Names from dir() are relative to the directory just entered, so each
	 * recursive call resolves them there. The saved pwd is restored before rmdir. For example,
	 * deleting "a" that holds "b.txt": chdir a, delete b.txt, chdir back, rmdir a.
	 */
	private void deleteFile(String name)
		throws FTPException
	{
		String dir = ftpClient.pwd();

		// If we can change to it, name designates a directory.

		boolean isDir = false;

		try
		{
			ftpClient.chdir(name);
			isDir = true;
			trace("current dir. is now '" + name + "'");
		}
		catch (FTPException e)
		{
			isDir = false;
		}

		if (isDir)
		{
			// File is actually a directory. 

			String[] names = ftpClient.dir();

			for (int i = 0; i < names.length; ++i)
			{
				String entryName = names[i];

				// Skip . and ..
				if (".".equals(entryName) || "..".equals(entryName))
					continue;

				deleteFile(entryName);
			}

			ftpClient.chdir(dir);

			trace("back to dir. '" + dir + "'");
			trace("removing emptied dir. '" + name + "'");
			ftpClient.rmdir(name);
		}
		else
		{
			trace("deleting file '" + name + "'");
			ftpClient.delete(name);
		}
	}

	/**
	 * Quit errors are ignored, and the client is set to null so a second call does nothing.
	 */
	public void dispose()
	{
		if (ftpClient != null)
		{
			try
				{ ftpClient.quit(); }
			catch (Exception e)
				{}
			ftpClient = null;
		}
	}
}
