/*
 * Shows a list dialog and returns the value of the item the user picks. prepare splits the
 * arguments into a title, a hasLabel flag and items, and keeps them in args for doExecute, so
 * prepare must run first. The items come from the remaining arguments or, in the "@" form, from
 * the non-empty lines of a file. With labels, consecutive items pair up, and the dialog is sized
 * from the item count and the longest first element.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;

/**
 * Command Pick<br>
 *
 * Pick an item from a list. Display a dialog showing a list of
 * string items. The user must select one of these items. Returned value
 * is a string, {@link RecordableCommand#EXECUTION_FAILED} being returned
 * if no item was selected.
 */
public class Pick extends RecordableCommand
{
    /**
     * Tokens from the latest prepare; cleared first, so a rejected call leaves null.
     */
    private String[] args;

    public Pick()
    {
    }

    public boolean prepare(DocumentView view, String arguments, 
        int x, int y)
    {
        args = null;

        if (view.getDocument() == null || arguments == null)
            return false;

        args = StringUtil.splitArguments(arguments);
        // At least three tokens are required: title, hasLabel and one item.
        return (args.length >= 3);
    }

    protected Object doExecute(DocumentView view, String arguments, int x, 
        int y)
    {
        Container container = view.getPanel();

        // For example, "Choose an acronym". May be null.
        String title = args[0];

        // Only the exact string "true" turns on pairing; any other value makes each item its own
        // value.
        boolean hasLabel = "true".equals(args[1]);

        String[] items = args;
        int offset = 2;
        int count2 = args.length - offset;

        // Arguments are: "title hasLabel @ fileName {inputEncoding|default}"
        // (for example: "title hasLabel @ foo.css default").
        if (count2 == 3 && "@".equals(args[2]))
        {
            try
            {
                // The file form applies only to exactly five tokens with "@" third; with any other
                // count "@" is an ordinary item. The loaded lines replace the items entirely.
                String[] out = loadFile(args[3], args[4]);
                items = out;
                offset = 0;
                count2 = out.length;
            }
            catch (IOException e)
            {
                com.obdelio.guiutil.Alert.showError(container,
                    Msg.msg("PICK.cannotLoadFile", args[3], 
                        ThrowableUtil.reason(e)));
                return EXECUTION_FAILED;
            }
        }

        boolean spaceToAppend = true;
        int maxLength = 0;
        LabeledValue[] labeledValues;
        if (hasLabel)
        {
            // Pairs are built from consecutive items, and an odd last item is dropped, so five
            // items give 2 pairs.
            labeledValues = new LabeledValue[count2 / 2];
            int i = 0;
            for (int j = offset, limit = offset + 2 * (count2 / 2); j < limit; j += 2)
            {
                String s = items[j];
                int length = s.length();
                if (length > maxLength) 
                    maxLength = length;

                labeledValues[i++] = new LabeledValue(s, items[j+1]);

                // A first element containing a space passes false to setPressSpaceToAppend.
                if (spaceToAppend && s.indexOf(' ') >= 0) 
                    spaceToAppend = false;
            }
        }
        else
        {
            labeledValues = new LabeledValue[count2];
            int i = 0;
            for (int j = offset, limit = offset + count2; j < limit; j++)
            {
                String s = items[j];
                int length = s.length();
                if (length > maxLength) 
                    maxLength = length;

                labeledValues[i++] = new LabeledValue(s, s);

                if (spaceToAppend && s.indexOf(' ') >= 0)
                    spaceToAppend = false;
            }
        }

        // Rows follow the item count, clamped to 10..30, so 45 items give 30 rows. Columns follow
        // the longest first element, clamped to 10..60, so a longest of 4 characters gives 10.
        int rows = labeledValues.length;
        if (rows < 10)
            rows = 10;
        else if (rows > 30)
            rows = 30;

        int columns = maxLength;
        if (columns < 10) 
            columns = 10;
        else if (columns > 60)
            columns = 60;

        ItemSelectorDialog d = 
            new ItemSelectorDialog(container, title, rows, columns);

        d.setSingleClick(true);
        d.setPressSpaceToAppend(spaceToAppend);

        LabeledValue res = 
            (LabeledValue) d.selectItem(labeledValues, false, null);

        // A null selection becomes EXECUTION_FAILED.
        return (res == null) ? EXECUTION_FAILED : res.value;
    }

    private static final String[] loadFile(String fileName, java.lang.String encoding)
        throws IOException
    {
        // The literal "default" stands for the system default encoding; any other value is passed
        // to the reader as a charset name.
        if ("default".equals(encoding))
            encoding = SystemUtil.defaultEncoding();

        URL url = URLUtil.urlOrFile(fileName);
        // A name that urlOrFile cannot resolve becomes an IOException, which doExecute shows in an
        // error dialog.
        if (url == null)
        {
            throw new IOException(
                Msg.msg("PICK.notAFileName", fileName));
        }
                       
        return doLoadFile(url, encoding);
    }

    private static final String[] doLoadFile(URL url, java.lang.String encoding)
        throws IOException
    {
        InputStream inputStream = url.openStream();

        LineNumberReader reader = 
            new LineNumberReader(new InputStreamReader(inputStream, encoding));

        // Get list of non empty strings from input stream
        ArrayList<String> list = new ArrayList<String>();
        String line;        // Line of text excluding any carriage return

        try
        {
            while ((line = reader.readLine()) != null)
            {
                // Empty lines are skipped, so blank lines never become items; a file with no text
                // yields an empty array.
                if (line.length() > 0)
                    list.add(line);
            }
        }
        finally
        {
            // Closing the reader also closes the URL's stream, even when reading fails.
            reader.close();
        }

        // Convert to simple String array
        String[] target = new String[list.size()];
        list.toArray(target);       
        return target;
    }
}
