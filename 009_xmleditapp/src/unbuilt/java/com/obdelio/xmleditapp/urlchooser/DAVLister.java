package com.obdelio.xmleditapp.urlchooser;

import HTTPClient.ModuleException;

import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.upload.DAVClient;
import com.obdelio.xmleditapp.upload.DAVException;
import com.obdelio.xmleditapp.upload.DAVLock;
import com.obdelio.xmleditapp.upload.DAVProperties;

import java.io.IOException;
import java.net.URL;

public class DAVLister extends DirectoryLister
{
	private DAVClient davClient;

	// Raw path, ending with '/', of the nearest ancestor of the
	// WebDAV-enabled directory which is not itself WebDAV-enabled.
	private String nonDAVRawPath;

	public DAVLister(URL url)
		throws IOException, ModuleException, DAVException
	{
		super(url);

		// URL.getPort returns -1 when the URL has no explicit port, so fall back to the protocol
		// default.
		int port = url.getPort();
		if (port < 0)
			port = url.getDefaultPort();

		davClient = new DAVClient(url.getProtocol(), 
			url.getHost(), port, true);

		// 1. We first check that initialURL is WebDAV-enabled.

		// Trying to get the DAV level of url itself, if this fails
		// then successively trying to get the DAV level of each parent
		// directory until the root of the site.

		String rawPath = url.getPath();
		int level;
		boolean notDAVEnabled = true;

		// Walks up toward the site root; a DAVException at one level just means try the parent.
		while (true)
		{
			try
			{
				level = davClient.getDAVLevel(rawPath);
				if (level > 0)
				{
					notDAVEnabled = false;
					break;
				}
			}
			catch (DAVException e)
				{}

			rawPath = URLPathUtil.parent(rawPath);
			if (rawPath == null)
				break;
		}

		// rawPath is null here only when no path up to the root answered with a positive DAV
		// level.
		if (notDAVEnabled)
		{
			throw new IOException(Msg.msg("notDAVEnabled", 
				URLUtil.toLabel(url)));
		}

		// 2. Then we look for the nearest ancestor of this WebDAV-enabled
		// directory which is not WebDAV-enabled and keep it in
		// nonDAVRawPath. Listing such a directory is later emulated.

		rawPath = URLPathUtil.parent(rawPath);

		// Reset so a parent that throws counts as not WebDAV-enabled rather than keeping the
		// earlier level.
		level = 0;
		nonDAVRawPath = null;

		while (rawPath != null)
		{
			try
				{ level = davClient.getDAVLevel(rawPath); }
			catch (DAVException e)
				{ level = 0; }

			if (level <= 0)
			{
				nonDAVRawPath = rawPath;
				break;
			}

			rawPath = URLPathUtil.parent(rawPath);
		}

		// The trailing slash lets startsWith tests in doIsDirectory and doList match whole path
		// segments.
		if (nonDAVRawPath != null && !nonDAVRawPath.endsWith("/"))
			nonDAVRawPath = nonDAVRawPath + '/';
	}

	protected boolean doIsDirectory(String dir)
		throws IOException, ModuleException, DAVException
	{
		String rawDir = URIComponent.quotePath(dir);

		DAVProperties[] props = null;

		try
		{
			// Depth 0 asks only about the resource itself, not its members.
			props = davClient.propfind(rawDir, 0, 0);
		}
		catch (DAVException e)
		{
			if (!rawDir.endsWith("/"))
				rawDir = rawDir + '/';

			// An ancestor of the non-WebDAV-enabled directory is
			// considered to be a directory.

			if (nonDAVRawPath != null && nonDAVRawPath.startsWith(rawDir))
				return true;
			else
				throw e;
		}

		// An empty answer is treated as "not a directory" rather than an error.
		return (props.length > 0 && props[0].isCollection);
	}

	protected FileInfo[] doList(String dir)
		throws IOException, ModuleException, DAVException
	{
		// Don't try to guess if dir designates a collection,
		// this is found out by the propfind operation itself.

		String rawDir = URIComponent.quotePath(dir);
		FileInfo[] infos = null;

		DAVProperties[] props;
		
		try
		{
			// Depth 1 returns the collection plus its direct members.
			props = davClient.propfind(rawDir, 324, 1);
		}
		catch (DAVException e)
		{
			if (!rawDir.endsWith("/"))
				rawDir = rawDir + '/';

			// Emulate the listing of an ancestor of the non-WebDAV-enabled
			// directory: its only entry leads to the initial URL.

			if (nonDAVRawPath != null && nonDAVRawPath.startsWith(rawDir))
			{
				// Keeps only the first path segment below rawDir, e.g. rawDir "/a/" and initial
				// path "/a/b/c.xml" give "b".
				String elementName = initialURL.getPath();
				elementName = elementName.substring(rawDir.length());

				int i = elementName.indexOf('/');
				if (i < 0)
					;
				else
					elementName = elementName.substring(0, i);

				return new FileInfo[] {
					new FileInfo(URIComponent.decode(elementName), true,
						0, 0, null)
				};
			}
			else
				throw e;
		}
		
		// One of the properties is the collection element itself (the one
		// having an empty relative path).
			
		if (props.length > 0)
		{
			// Sized one less than props because the entry with an empty relative path is the
			// collection itself and is not listed.
			infos = new FileInfo[props.length-1];

			int l = 0;

			for (int k = 0; k < props.length; ++k)
			{
				DAVProperties p = props[k];

				if (p.relativePath.length() == 0)
				{
					// A non-collection target yields null, the same result callers get for a
					// failed listing.
					if (!p.isCollection)
						return null;
				}
				else
				{
					String relativePath = p.relativePath;
					if (relativePath.endsWith("/"))
					{
						relativePath = relativePath.substring(0, 
							relativePath.length() - 1);
					}

					long contentLength = p.getcontentlength;
					// A negative length means the server did not report one; 0 is used instead.
					if (contentLength < 0)
						contentLength = 0;

					long lastModified;
					if (p.getlastmodified == null)
						lastModified = 0;
					else
						lastModified = p.getlastmodified.getTime();

					String lockOwner = null;

					DAVLock[] locks = p.lockdiscovery;
					if (locks != null && locks.length > 0)
					{
						StringBuffer buf = new StringBuffer();

						// Several lock owners are joined with newlines into one string.
						for (int i = 0; i < locks.length; ++i)
						{
							if (i > 0)
								buf.append('\n');

							buf.append(URIComponent.decode(locks[i].owner));
						}

						if (buf.length() > 0)
							lockOwner = buf.toString();
					}

					infos[l++] = new FileInfo(
						URIComponent.decode(relativePath), p.isCollection, 
						contentLength, lastModified, lockOwner);
				}
			}
		}

		return infos;
	}

	protected void doDelete(String dir)
		throws Exception
	{
		dir = URIComponent.quotePath(dir);
		davClient.delete(dir);
	}
}
