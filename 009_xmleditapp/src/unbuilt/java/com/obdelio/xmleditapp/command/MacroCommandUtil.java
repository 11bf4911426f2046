/*
 * Fills the values of the eight single-letter macro variables in VAR_NAMES from a document URL.
 * Each VAR_ constant is an index into both VAR_NAMES and the value array, so the two must keep the
 * same order, and varValues needs at least eight slots.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.io.File;
import java.net.URL;

/**
 * @exclude
 * @xxe-internal
 **/
class MacroCommandUtil
{
	/**
	 * A letter's position is its index in the value array; for example, 'N' at index 4 is
	 * VAR_NAME.
	 */
	public static final char[] VAR_NAMES = 
	{
		'D', 'd', 'P', 'p', 'N', 'R', 'E', 'S'
	};

	private static final int VAR_DOCUMENT = 0;
	private static final int VAR_DOCUMENT_URL = 1;
	private static final int VAR_PARENT = 2;
	private static final int VAR_PARENT_URL = 3;
	private static final int VAR_NAME = 4;
	private static final int VAR_NAME_NO_EXT = 5;
	private static final int VAR_EXTENSION = 6;
	private static final int VAR_SEPARATOR = 7;

	public static final void setVariables(URL doc, String[] varValues)
	{
		// The separator is set whatever the document, so when doc is null it is the only non-empty
		// value.
		varValues[VAR_SEPARATOR] = File.separator;

		if (doc == null)
		{
			varValues[VAR_DOCUMENT] = "";
			varValues[VAR_DOCUMENT_URL] = "";
			varValues[VAR_PARENT] = "";
			varValues[VAR_PARENT_URL] = "";
			varValues[VAR_NAME] = "";
			varValues[VAR_NAME_NO_EXT] = "";
			varValues[VAR_EXTENSION] = "";
		}
		else
		{
			varValues[VAR_DOCUMENT_URL] = doc.toExternalForm();
			varValues[VAR_PARENT_URL] = 
				dirToExternalForm(URLUtil.getDirectory(doc));

			// The base name is percent-decoded before the name without extension and the extension
			// are derived from it.
			String name = URIComponent.decode(URLUtil.getRawBaseName(doc));
			varValues[VAR_NAME] = name;
			varValues[VAR_NAME_NO_EXT] = URLPathUtil.trimExtension(name);
			varValues[VAR_EXTENSION] = URLPathUtil.extension(name);

			// Only a URL that converts to a local file yields D and P; otherwise those two are
			// empty while the URL-based values stay set.
			File file = FileUtil.urlToFile(doc);
			if (file != null)
			{
				varValues[VAR_DOCUMENT] = file.getPath();
				varValues[VAR_PARENT] = file.getParent();
			}
			else
			{
				varValues[VAR_DOCUMENT] = "";
				varValues[VAR_PARENT] = "";
			}
		}
	}

	public static final String dirToExternalForm(URL url)
	{
		String s = url.toExternalForm();

		// For example, "file:/home/docs/" becomes "file:/home/docs", but a URL whose path is just
		// "/" keeps its trailing slash.
		if (s.endsWith("/") && !"/".equals(url.getPath()))
		{
			s = s.substring(0, s.length()-1);
		}

		return s;
	}
}
