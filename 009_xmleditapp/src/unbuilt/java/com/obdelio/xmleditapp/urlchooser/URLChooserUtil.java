/*
 * Builds and installs the extension filters of a JFileChooser. getFileFilters fills the given list
 * and picks a preferred filter. addFileFilters then adds the list to the chooser and selects the
 * preferred one, or the accept-all filter when there is none.
 */
package com.obdelio.xmleditapp.urlchooser;

import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;

import java.net.URL;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public final class URLChooserUtil
{
	public static void addFileFilters(JFileChooser parent, ArrayList fileFilters,
		FileFilter preferred)
	{
		// The accept-all filter is only switched on when there is no preferred filter, since it is
		// then the one selected.
		if (preferred == null)
			parent.setAcceptAllFileFilterUsed(true);

		int len = fileFilters.size();
		for (int i = 0; i < len; ++i)
			parent.addChoosableFileFilter((FileFilter) fileFilters.get(i));

		if (preferred != null)
			parent.setFileFilter(preferred);
		else
			parent.setFileFilter(parent.getAcceptAllFileFilter());
	}

	/**
	 * The preferred filter comes from url's extension if it has one, otherwise from the first new
	 * extension among mainURLs. "xml" is added last if missing. Duplicates are detected through
	 * FileFilterImpl.equals. Example: url "a.html", mainURLs {"b.xml", "c.html"} gives HTML, XML,
	 * with HTML preferred.
	 */
	public static FileFilterImpl getFileFilters(URL[] mainURLs, URL url, ArrayList fileFilters)
	{
		FileFilterImpl preferred = null;
		FileFilterImpl fileFilter;

		if (url != null)
		{
			// Provide a suitable file extension filter.

			String extension = URIComponent.decode(URLUtil.getRawExtension(url));
			if (extension.length() > 0)
			{
				fileFilter = new FileFilterImpl(extension);
				fileFilters.add(fileFilter);
				preferred = fileFilter;
			}
		}

		int i, len = mainURLs.length;

		for (i = 0; i < len; ++i)
		{
			String extension = URIComponent.decode(URLUtil.getRawExtension(mainURLs[i]));
			if (extension.length() > 0)
			{
				fileFilter = new FileFilterImpl(extension);
				if (!fileFilters.contains(fileFilter))
				{
					fileFilters.add(fileFilter);

					if (preferred == null)
						preferred = fileFilter;
				}
			}
		}

		fileFilter = new FileFilterImpl("xml");
		if (!fileFilters.contains(fileFilter))
			fileFilters.add(fileFilter);

		return preferred;
	}
}
