/*
 * Swing file filter that matches file names by one or more extensions, ignoring case, and always
 * accepts directories so they stay navigable. Each extension is stored lowercased with a leading
 * dot and the array is sorted. The sort lets equals compare element by element, so filters built
 * from the same extensions in any order are equal. The XOR in hashCode also ignores order.
 */
package com.obdelio.xmleditapp.urlchooser;

import com.obdelio.xmledit.util.StringUtil;

import java.io.File;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

public final class FileFilterImpl
	extends FileFilter
{
	private String[] suffixes;

	public FileFilterImpl(String suffix)
	{
		this(new String[] { suffix });
	}

	public FileFilterImpl(String[] suffixes)
	{
		this.suffixes = new String[suffixes.length];

		for (int i = 0; i < suffixes.length; ++i)
			this.suffixes[i] = "." + suffixes[i].toLowerCase();

		Arrays.sort(this.suffixes);
	}

	/**
	 * Gives the first suffix after sorting: {"xml", "HTML"} is stored as {".html", ".xml"}, so
	 * this returns ".html".
	 */
	public String getFileNameSuffix()
	{
		return suffixes[0];
	}

	public String[] getFileNameSuffixes()
	{
		return suffixes;
	}

	public boolean accept(File file)
	{
		if (file.isDirectory())
			return true;

		String filename = file.getName().toLowerCase();

		for (int i = 0; i < suffixes.length; ++i)
		{
			if (filename.endsWith(suffixes[i]))
				return true;
		}

		return false;
	}

	/**
	 * Drops the dot and uppercases each suffix, giving "HTML,XML" for the example above, inside
	 * the localized "fileWithExtension" message.
	 */
	public String getDescription()
	{
		String[] s = new String[suffixes.length];

		for (int i = 0; i < suffixes.length; ++i)
			s[i] = suffixes[i].substring(1).toUpperCase();

		return Msg.msg("fileWithExtension", 
			StringUtil.join(s, ","));
	}

	public String toString()
	{
		return getDescription();
	}

	// Overrides Object
	// --------------------------------------------------------------------

	public int hashCode()
	{
		// Starts from element 0, so a filter built from an empty array throws here, as it does in
		// getFileNameSuffix.
		int hash = suffixes[0].hashCode();

		int len = suffixes.length;
		for (int i = 1; i < len; ++i)
			hash ^= suffixes[i].hashCode();

		return hash;
	}

	public boolean equals(Object obj)
	{
		if (obj == null || (!(obj instanceof FileFilterImpl)))
			return false;

		FileFilterImpl other = (FileFilterImpl) obj;

		if (suffixes.length != other.suffixes.length)
			return false;

		for (int i = 0; i < suffixes.length; ++i)
		{
			if (!suffixes[i].equals(other.suffixes[i]))
				return false;
		}

		return true;
	}
}
