/*
 * Loads an XML document from a file, URL or SAX InputSource through the library loader and reports
 * any problems, either in a dialog or on a console. The overloads funnel into the five-argument
 * load. That method collects errors and warnings into lists and shows them with showErrors when a
 * parent component is given, or with reportErrors otherwise. It also turns a thrown exception into
 * a single localized "cannot load" message. showErrors builds HTML that groups sorted messages
 * under category headings, reportErrors builds plain text, and reportError prints to standard
 * error when no console is given.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.LoadOptions;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class LoadDocument implements LoadOptions
{
    private LoadDocument()
    {
    }

    //--

    public static Document load(File sourceFile, Component parent)
    {
        // Uses the loader's default options and no console, so problems appear in dialogs over
        // parent or, when parent is null, on standard error.
        return load(sourceFile,
            com.obdelio.xml.load.LoadDocument.getDefaultOptions(), null,
                parent);
    }

    public static Document load(URL sourceURL, Component parent)
    {
        return load(sourceURL,
            com.obdelio.xml.load.LoadDocument.getDefaultOptions(), null,
                parent);
    }

    public static Document load(
        File sourceFile, int options, Console console, Component parent)
    {
        // Files are converted to URLs so that every path ends in the InputSource-or-URL form
        // below.
        return load(FileUtil.fileToURL(sourceFile), options, console, parent);
    }

    public static Document load(
        URL sourceURL, int options, Console console, Component parent)
    {
        return load(null, sourceURL, options, console, parent);
    }

    public static Document load(
        InputSource is, int options, Console console, Component parent)
    {
        return load(is, null, options, console, parent);
    }

    /**
     * Only one source is read: the InputSource when it is not null, otherwise sourceURL. When
     * loading throws, the failure has already been reported to the user by the time null is
     * returned.
     */
    public static Document load(
        InputSource is, URL sourceURL, int options, Console console, 
            Component parent)
    {
        Document doc = null;
        String msg;

        try
        {
            ArrayList<LoadError> errors = new ArrayList<LoadError>();
            ArrayList<LoadError> warnings = new ArrayList<LoadError>();

            if (is != null)
            {
                // givenURL keeps the caller's URL, possibly null, for the loader; sourceURL is
                // filled in from the system id only so that reports and the failure message can
                // name the source.
                URL givenURL = sourceURL;
                if (sourceURL == null)
                    sourceURL = getURL(is);

                doc = com.obdelio.xml.load.LoadDocument.load(
                    is, givenURL, options, console, errors, warnings);
            }
            else
            {
                doc = com.obdelio.xml.load.LoadDocument.load(
                    sourceURL, options, console, errors, warnings);
            }

            // Problems are reported even when a document was returned, so a document loaded with
            // warnings or recoverable errors still has them listed.
            if (parent != null)
                showErrors(parent, sourceURL, errors, warnings);
            else
                reportErrors(console, sourceURL, errors, warnings);

            return doc;
        }
        catch (SAXParseException ex)
        {
            // Parse exceptions are formatted by DocumentLoader.format, other SAX and I/O errors
            // give only their reason, and any other exception gets the detailed reason.
            msg = DocumentLoader.format(ex);
        }
        catch (SAXException ex)
        {
            msg = ThrowableUtil.reason(ex);
        }
        catch (IOException ex)
        {
            msg = ThrowableUtil.reason(ex);
        }
        catch (Exception ex)
        {
            msg = ThrowableUtil.detailedReason(ex);
        }

        // The reason is wrapped into the localized cannot-load message, together with a label for
        // the source URL.
        msg = Msg.msg("LD.cannotLoadDoc", URLUtil.toLabel(sourceURL), msg);

        if (parent != null)
            Alert.showError(parent, msg);
        else
            reportError(console, msg, Console.MessageType.ERROR);

        return null;
    }

    /**
     * When the system id is missing or malformed, the fallback is a file URL built from the
     * localized "LD.unknown" text, so reports still have something to label.
     */
    public static URL getURL(InputSource is)
    {
        URL url = null;

        String systemId = is.getSystemId();
        if (systemId != null)
        {
            try
            {
                url = URLUtil.createURL(systemId);
            }
            catch (MalformedURLException ex)
            {
                // Ignore.
            }
        }

        if (url == null)
            url = FileUtil.fileToURL(new File(Msg.msg("LD.unknown")));

        return url;
    }

    //--

    public static final boolean showErrors(
        Component parent, URL sourceURL, 
            List<LoadError> errors, List<LoadError> warnings)
    {
        int nerrors = errors.size();
        int nwarnings = warnings.size();

        // Returns false and shows nothing when both lists are empty; otherwise it returns true
        // after showing the dialog.
        if (nerrors == 0 && nwarnings == 0)
            return false;

        String title;
        if (sourceURL != null)
        {
            title = Msg.msg("LD.docHasErrors", URLUtil.toLabel(sourceURL), 
                nerrors, nwarnings);
        }
        else
        {
            title = Msg.msg("LD.foundErrors", nerrors, nwarnings);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>\n");
        if (nerrors > 0)
            formatHTML(errors, false, sb);
        if (nwarnings > 0)
            formatHTML(warnings, true, sb);
        sb.append("</body></html>\n");

        // An error dialog is used if there is at least one error; a warning dialog is used only
        // when there are warnings alone.
        if (nerrors > 0)
            Alert.showErrorHTML(parent, title, sb.toString(), 600, 400);
        else
            Alert.showWarningHTML(parent, title, sb.toString(), 600, 400);

        return true;
    }

    /**
     * Sorts the caller's list in place with COMPARE_LOAD_ERRORS before formatting it.
     */
    private static final void formatHTML(List<LoadError> errors, 
        boolean warnings, StringBuilder sb)
    {
        int nerrors = errors.size();
        if (nerrors > 1)
        {
            Collections.sort(errors, 
                LoadErrorImpl.COMPARE_LOAD_ERRORS);
        }

        String last = null;
        for (int i = 0; i < nerrors; ++i)
        {
            String error = LoadErrorImpl.format(errors.get(i), warnings);

            // Splits a message such as "f.xml:12:syntax: bad tag": colon marks the ": " and colon2
            // the ':' before it, giving category "syntax" and message "f.xml:12: bad tag".
            int colon2 = -1;
            int colon = error.indexOf(": ");
            if (colon > 0)
                colon2 = error.lastIndexOf(':', colon-1);

            String category;
            String message;

            // If there is no ": " at a positive index, or no ':' before it, the whole text goes
            // under an empty category with no heading.
            if (colon2 < 0 || colon <= colon2)
            {
                category = "";
                message = error;
            }
            else
            {
                category = error.substring(colon2+1, colon);
                message = error.substring(0, colon2) + error.substring(colon);
            }

            // Consecutive messages with the same category share one list; when the category
            // changes, the previous list is closed, and a heading is written only for a non-empty
            // category.
            if (!category.equals(last))
            {
                if (last != null)
                    sb.append("</ul>\n");

                last = category;

                if (last.length() > 0)
                {
                    sb.append("<h3>");
                    // Category and message text are escaped so that markup characters inside
                    // messages cannot alter the HTML.
                    XMLText.escapeXML(last, sb);
                    sb.append("</h3>\n");
                }
                    
                sb.append("<ul>\n");
            }

            sb.append("<li>");
            XMLText.escapeXML(message, sb);
            sb.append('\n');
        }

        if (last != null)
            sb.append("</ul>\n");
    }

    /**
     * Plain-text counterpart of showErrors: the title, a blank line, then each error and warning
     * followed by a blank line, sent as one message. The type is ERROR if any error exists,
     * otherwise WARNING; returns false with no output when both lists are empty.
     */
    public static final boolean reportErrors(
        Console console, URL sourceURL, 
            List<LoadError> errors, List<LoadError> warnings)
    {
        int nerrors = errors.size();
        int nwarnings = warnings.size();

        if (nerrors == 0 && nwarnings == 0)
            return false;

        StringBuilder sb = new StringBuilder();

        String title;
        if (sourceURL != null)
        {
            title = Msg.msg("LD.docHasErrors", URLUtil.toLabel(sourceURL), 
                nerrors, nwarnings);
        }
        else
        {
            title = Msg.msg("LD.foundErrors", nerrors, nwarnings);
        }

        sb.append(title);
        sb.append("\n\n");

        if (nerrors > 0)
            format(errors, false, sb);
        if (nwarnings > 0)
            format(warnings, true, sb);
            
        reportError(console, sb.toString(), 
            (nerrors > 0) ? Console.MessageType.ERROR:Console.MessageType.WARNING);

        return true;
    }

    /**
     * Without a console, the message goes to standard error whatever its type.
     */
    private static final void reportError(
        Console console, String msg, Console.MessageType type)
    {
        if (console == null)
            System.err.println(msg);
        else 
            console.showMessage(msg, type);
    }

    /**
     * Also sorts the caller's list in place before appending each formatted entry.
     */
    private static final void format(
        List<LoadError> errors, boolean warnings, StringBuilder sb)
    {
        int nerrors = errors.size();
        if (nerrors > 1)
        {
            Collections.sort(errors, 
                LoadErrorImpl.COMPARE_LOAD_ERRORS);
        }

        for (int i = 0; i < nerrors; ++i)
        {
            sb.append(LoadErrorImpl.format(errors.get(i), warnings));
            sb.append("\n\n");
        }
    }
}
