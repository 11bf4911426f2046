/*
 * Shows a dialog listing choices and returns the value of the one the user selects, or
 * EXECUTION_FAILED if none is chosen. prepareCommand splits the argument string and stores the
 * result in args, which executeCommand then reads, so prepare must run first. The items come
 * either directly from the arguments or, in the "@" form, from the non-empty lines of a file or
 * URL. In pair mode they are read as label/value pairs.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.SelectItemDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Lets the user pick an item in a dialog and returns its value.
 * Arguments: title, "true" if the items are label/value pairs, then the
 * items, or "@", a file name or URL and an encoding to load the items
 * from a file, one per non-empty line.
 */
public class Pick
    implements Command
{
    /**
     * The dialog shows the label through toString, and the command returns the value. The
     * one-argument constructor uses the label as the value.
     */
    private static final class Item
    {
	public String label;
	public String value;

	public Item(String label)
	{
	    this.label = label;
	    this.value = label;
	}

	public Item(String label, String value)
	{
	    this.label = label;
	    this.value = value;
	}

	public String toString()
	{
	    return label;
	}
    }

    // ------------------------------------------------------------------

    private String[] args = null;

    public Pick()
    {
    }

    public boolean prepareCommand(
	Gadget gadget, String arguments, int argStart, int argEnd)
    {
	// Cleared first, so a failed prepare leaves no stale arguments behind.
	args = null;

	DocumentView view = (DocumentView)gadget;

	Document document = view.getDocument();
	if (document == null)
	{
	    return false;
	}

	if (arguments == null)
	{
	    return false;
	}

	args = StringUtil.splitArguments(arguments);

	// Needs at least a title, the pairs flag and one item.
	return args.length >= 3;
    }

    public Object executeCommand(
	Gadget gadget, String arguments, int argStart, int argEnd)
    {
	DocumentView view = (DocumentView)gadget;
	Frame frame = AWTUtil.getFrame(view.getPanel());

	String runid = args[0];
	boolean pairs = "true".equals(args[1]);

	String[] items = args;
	int start = 2;
	int numberOfItems = args.length - 2;

	// The load form needs exactly five arguments: title, flag, "@", name and encoding. An "@" with
	// any other count is kept as an ordinary item.
	if (numberOfItems == 3 && "@".equals(args[2]))
	{
	    // Time to load a file.

	    try
	    {
		items = loadFile(args[3], args[4]);
		start = 0;
		numberOfItems = items.length;
	    }
	    catch (IOException e)
	    {
		CommonDialog.showError(
		    frame, Msg.msg("PICK.cannotLoadFile", args[3], MiscUtil.reason(e)));
		return EXECUTION_FAILED;
	    }
	}

	// Item[] matching args.

	Item[] choices;

	if (pairs)
	{
	    // An odd trailing item is dropped; for example, 5 items give 2 pairs and the fifth is
	    // ignored.
	    choices = new Item[numberOfItems / 2];

	    int k = 0;
	    for (int i = start, n = i + 2 * (numberOfItems / 2);
		i < n; i += 2)
	    {
		choices[k++] = new Item(items[i], items[i + 1]);
	    }
	}
	else
	{
	    choices = new Item[numberOfItems];

	    int k = 0;
	    for (int i = start, n = i + numberOfItems;
		i < n; ++i)
	    {
		choices[k++] = new Item(items[i]);
	    }
	}

	SelectItemDialog dlg = new SelectItemDialog(frame, runid);
	Item item = (Item)dlg.selectItem(choices);

	// A null selection, such as a cancelled dialog, counts as failure.
	return item == null ? EXECUTION_FAILED : item.value;
    }

    private static final String[] loadFile(String filename, String encoding)
	throws IOException
    {
	// "default" maps to the encoding returned by FileUtil.defaultEncoding.
	if ("default".equals(encoding))
	{
	    encoding = FileUtil.defaultEncoding();
	}

	URL url = null;
	// The name is tried as a URL first. If it is malformed, it is taken as a path, which must name
	// an existing regular file.
	try
	{
	    url = new URL(filename);
	}
	catch (MalformedURLException ignored)
	{
	}

	if (url == null)
	{
	    File file = new File(filename);
	    if (file.isFile())
	    {
		url = FileUtil.fileToURL(file);
	    }
	}

	if (url == null)
	{
	    throw new IOException(Msg.msg("PICK.notAFileName", filename));
	}

	return doLoadFile(url, encoding);
    }

    private static final String[] doLoadFile(URL url, String encoding)
	throws IOException
    {
	URLConnection conn = url.openConnection();
	conn.setAllowUserInteraction(true);
	// Disables caching and sets If-Modified-Since to zero, so the content is read afresh each
	// time.
	conn.setUseCaches(false);
	conn.setIfModifiedSince(0L);

	LineNumberReader reader = new LineNumberReader(
	    new InputStreamReader(conn.getInputStream(), encoding));

	ArrayList<String> list = new ArrayList<>();

	try
	{
	    String line;
	    while ((line = reader.readLine()) != null)
	    {
		// Only truly empty lines are skipped; lines holding only whitespace become items.
		if (line.length() > 0)
		{
		    list.add(line);
		}
	    }
	}
	finally
	{
	    reader.close();
	}

	String[] array = new String[list.size()];
	list.toArray(array);
	return array;
    }
}
