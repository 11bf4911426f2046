package com.obdelio.xmleditapp.command;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.guiutil.SystemSelection;
import com.obdelio.xmledit.edit.ClipboardFormat;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Convert system selection or Clipboard contents into paragraphs.
 * <p>
 * The command parameter is <code>[options]name</code>, where name
 * (the text following the last "]") is the name of the element that
 * must encapsulate each paragraph, e.g.:
 * <pre>
 * "Hello World!"
 *
 * [systemSelection][blocks]p
 * =>
 * &lt;p&gt;"Hello World!"&lt;/p&gt;
 * </pre>
 * Without option [systemSelection] the command acts on the contents of
 * the Clipboard.
 * <p>
 * With option [blocks], each maximal block of consecutive lines of
 * text is converted into a paragraph. Otherwise each non-blank line
 * is converted into a paragraph.
 **/
public class MakeParagraphs implements Command
{
	private Name elementName;
	private boolean systemSelection;
	private boolean blocks;
	private String pastable;

	public MakeParagraphs()
	{
	}

	////////////////////////////////////////////////////////////////////////

	public boolean prepareCommand(Gadget gadget, String command, 
		int position, int index)
	{
		DocumentView view = (DocumentView) gadget;

		if (view.getDocument() == null)
		{
			return false;
		}

		if (command == null || command.length() == 0)
		{
			return false;
		}

		elementName = null;
		pastable = null;

		// The element name is the text after the last "]", or the whole command if there is no
		// "]". A command ending in "]" yields no name, and the command is refused.
		int rb = command.lastIndexOf(']');
		String s = null;

		if (rb < 0)
		{
			// Assume command contains just a local name.

			s = command;
		}
		else if (rb+1 < command.length())
		{
			s = command.substring(rb+1);
		}

		if (s != null)
		{
			elementName = Name.fromString(s.trim());
		}

		if (elementName == null)
		{
			return false;
		}

		// Options are matched anywhere in the command string.
		systemSelection = (command.indexOf("[systemSelection]") >= 0);
		blocks = (command.indexOf("[blocks]") >= 0);

		// The text is captured here and consumed by executeCommand, so execution depends on a
		// successful prepareCommand.
		if (systemSelection)
		{
			pastable = 
				SystemSelection.get(view.getPanel());
		}
		else
		{
			pastable = 
				Clipboard.get(view.getPanel());
		}

		if (pastable == null || pastable.length() == 0)
		{
			return false;
		}

		// Content that already starts with an XML declaration is refused.
		if (pastable.startsWith("<?xml "))
		{
			return false;
		}

		return true;
	}

	public Object executeCommand(Gadget gadget, String command, 
		int position, int index)
	{
		ArrayList list = new ArrayList();

		StringBuffer paragraph = new StringBuffer();

		LineNumberReader reader = 
			new LineNumberReader(new StringReader(pastable));

		String line;

		while ((line = readLine(reader)) != null)
		{
			String s = XMLUtil.collapseWhiteSpace(line);

			// In blocks mode, a blank line closes the current paragraph; consecutive blank lines
			// never produce empty paragraphs.
			if (s.length() == 0)
			{
				if (blocks && paragraph.length() > 0)
				{
					list.add(paragraph.toString());
					paragraph = new StringBuffer();
				}

				continue;
			}

			s = XMLUtil.filterText(s);

			if (blocks)
			{
				if (paragraph.length() > 0)
				{
					// Lines of one block are joined with a single space, so "Hello" and "World"
					// give "Hello World".
					paragraph.append(' ');
				}
				paragraph.append(s);
			}
			else
			{
				// paragraph is always empty.

				list.add(s);
			}
		}

		if (blocks && paragraph.length() > 0)
		{
			list.add(paragraph.toString());
		}

		int size = list.size();
		// Text made only of blank lines gives nothing to paste.
		if (size == 0)
		{
			return EXECUTION_FAILED;
		}

		StringBuffer xml = new StringBuffer();

		// Builds the clipboard envelope, with one element per paragraph.
		xml.append("<?xml version='1.0'?>");
		openTag(ClipboardFormat.ENVELOPE_NAME, xml);

		for (int i = 0; i < size; ++i)
		{
			String s = (String) list.get(i);

			openTag(elementName, xml);
			XMLUtil.escapeXML(s, xml);
			closeTag(elementName, xml);
		}

		closeTag(ClipboardFormat.ENVELOPE_NAME, xml);

		return xml.toString();
	}

	private static final String readLine(LineNumberReader reader)
	{
		try
		{
			return reader.readLine();
		}
		catch (IOException e)
		{
			// A read error ends the text as if end of input had been reached.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each start tag declares the name's namespace as the default, which is why closeTag needs no
	 * prefix.
	 */
	private static final void openTag(Name name, StringBuffer xml)
	{
		xml.append('<');
		xml.append(name.getLocalPart());
		xml.append(" xmlns='");
		xml.append(name.getNamespace().getURI());
		xml.append("'>");
	}

	private static final void closeTag(Name name, StringBuffer xml)
	{
		xml.append("</");
		xml.append(name.getLocalPart());
		xml.append('>');
	}
}
