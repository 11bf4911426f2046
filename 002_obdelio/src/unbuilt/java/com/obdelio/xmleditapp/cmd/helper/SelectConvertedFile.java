/*
 * Lets the user pick the file a conversion writes to, building on the generic file selector.
 * parseAction handles two save actions that carry an extension and an optional template URL, and
 * passes every other action to the superclass. In save mode the default is the URL last chosen for
 * this document, or the document's own URL, with the extension set. The final choice is stored
 * back in the preferences under the document's source URL.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Command SelectConvertedFile<br>
 *
 * Show a file selector dialog which can be used to select the file
 * resulting from a conversion. In save mode, the last selected URL is
 * remembered per document.
 */
public class SelectConvertedFile extends SelectFile
{
    /**
     * Extension parsed from the action; prepare clears it on each run so a value from an earlier
     * run never carries over.
     */
    private String extension = null;

    public SelectConvertedFile()
    {
    }

    public boolean prepare(DocumentView view, String arguments, 
        int arg, int count)
    {
        extension = null;
        return super.prepare(view, arguments, arg, count);
    }
 
    protected boolean parseAction(DocumentView view, String action)
    {
        int length = action.length();
        int index = 0;

        // 25 is the prefix length. The extension runs from there to the first space, or to the
        // end, and needs at least two characters, or extension stays null and the action is
        // rejected. For example, "saveFileURLWithExtension=pdf" gives index 28 and extension
        // "pdf".
        if (action.startsWith("saveFileURLWithExtension="))
        {
            urlMode = true;
            saveMode = true;
            dirMode = false;

            index = action.indexOf(' ');
            if (index < 0)
                index = length;

            if (index > 25 + 1)
                extension = action.substring(25, index);

            if (extension == null)
                return false;
        }
        else if (action.startsWith("saveFileWithExtension="))
        {
            urlMode = false;
            saveMode = true;
            dirMode = false;

            index = action.indexOf(' ');
            if (index < 0)
                index = length;

            // 22 is this prefix's length; the same two-character minimum applies.
            if (index > 22 + 1)
                extension = action.substring(22, index);

            if (extension == null)
                return false;
        }
        else
        {
            return super.parseAction(view, action);
        }

        // The trimmed text after the first space is the template URL. If there is none, template
        // is null; if it is malformed, the action is rejected.
        template = null;
        if (index < length)
        {
            String tpl = action.substring(index).trim();
            if (tpl.length() > 0)
            {
                try
                {
                    template = new URL(tpl);
                }
                catch (MalformedURLException e)
                {
                    return false;
                }
            }
        }

        return true;
    }

    protected URL getDefaultTemplate(DocumentView arg)
    {
        if (!saveMode)
            return super.getDefaultTemplate(arg);

        URL sourceURL = arg.getDocument().getSourceURL();
        if (sourceURL == null)
            return null;

        Preferences prefs = Preferences.getPreferences();

        URL key = sourceURL;
        URL defaultValue = sourceURL;
        // Looks up the URL last chosen for this document, keyed by its source URL, and falls back
        // to that source URL; without a source URL no default is offered.
        URL value = prefs.getURLEntry("lastConvertURLForDocument", key, 
            defaultValue);

        URL res = null;
        if (dirMode)
        {
            res = URLUtil.setExtension(value, null);
        }
        else 
        {
            String file = value.getPath();
            if (file == null)
                return null;

            // Drops a trailing slash, except on the root path, so the extension goes on the last
            // name rather than after a slash.
            if (file.endsWith("/") && !"/".equals(file))
                file = file.substring(0, file.length()-1); 

            file = URIComponent.setExtension(file, 
                (extension != null) ? extension : "out");

            // Rebuilds the URL from protocol, user info, host, port and the new path, passing null
            // for the remaining components.
            String res2 = URIComponent.joinQuotedComponents(
                value.getProtocol(), value.getUserInfo(), null, 
                value.getHost(), value.getPort(), file, null, null);

            try
            {
                res = new URL(res2);
            }
            catch (MalformedURLException e)
            {
                res = null;
            }
        }

        // A default equal to the source URL is withheld, so the dialog never proposes overwriting
        // the document being converted.
        if (res != null && sourceURL.equals(res))
            res = null;

        return res;
    }

    protected Object doExecute(DocumentView view, String arguments, int arg, 
        int count)
    {
        Object res = super.doExecute(view, arguments, arg, count);

        // Only on Windows, and only when saving to a file, an existing regular file is checked
        // before it is accepted.
        if (SystemUtil.IS_WINDOWS && saveMode && !dirMode)
        {
            File file = null;
            if (res instanceof URL)
                file = URLUtil.urlToFile((URL) res);
            else if (res instanceof File)
                file = (File) res;

            if (file != null && file.isFile())
            {
                // Check that the existing file can be opened for writing.
                String error = null;
                RandomAccessFile raf = null;

                try
                {
                    // Mode "rw" opens an existing file without truncating it, so the check leaves
                    // its contents intact; a failure records the reason.
                    raf = new RandomAccessFile(file, "rw");
                }
                catch (IOException e)
                {
                    error = ThrowableUtil.reason(e);
                }

                if (raf != null)
                {
                    try
                    {
                        raf.close();
                    }
                    catch (IOException neverHappens) 
                    {
                    }
                }

                if (error != null)
                {
                    // If the user declines, the selection becomes EXECUTION_FAILED; if they
                    // confirm, it stands despite the error.
                    boolean ok = com.obdelio.guiutil.Alert.confirm(view.getPanel(),
                        Msg.msg("SCF.confirmSelection", file, error));
                    if (!ok)
                        res = EXECUTION_FAILED;
                }
            }
        }

        return res;
    }

    protected List<URL> createLastSelectedURLs()
    {
        ArrayList<URL> urls = new ArrayList<URL>();

        Preferences prefs = Preferences.getPreferences();
        URL[] array = prefs.getURLs("lastConvertURLForDocument", null);
        if (array != null)
        {
            // Walks the stored array from its end in steps of two, so six entries yield indices 5,
            // 3 and 1 and the even indices are skipped.
            for (int i = array.length-1; i >= 0; i -= 2)
                urls.add(array[i]);
        }

        return urls;
    }

    protected void setDefaultTemplate(DocumentView view, URL selectedURL)
    {
        if (!saveMode)
        {
            super.setDefaultTemplate(view, selectedURL);
            return;
        }

        URL sourceURL = view.getDocument().getSourceURL();
        if (sourceURL == null)
            return;

        Preferences prefs = Preferences.getPreferences();
        // Records the choice under the document's source URL, capped at 10 entries; a document
        // without a source URL records nothing.
        prefs.putURLEntry("lastConvertURLForDocument", sourceURL, 
            selectedURL, /* maxLength= */ 10);
    }
}
