/*
 * Checks a document on a background daemon thread by running the preprocessor over it in dry-run
 * mode. The constructor sets up the preprocessor and picks an output file. run() does the
 * processing and then reports success or failure to the dialog. The dialog also serves as the
 * console, receiving each message with the element's location placed in front of it.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Filter;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.ditac.preprocess.PreProcessor;
import com.obdelio.ditac.util.ConsoleHelper;
import com.obdelio.ditac.util.LoadDocument;
import com.obdelio.ditac.util.NodeLocation;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.net.URL;

import org.w3c.dom.Element;

final class CheckMapThread extends Thread
{
    private final URL docURL;
    private final CheckMapDialog dialog;

    private final ConsoleHelper2 consoleHelper;
    private final PreProcessor preProc;
    private final File outFile;

    public CheckMapThread(
        URL docURL, Media media, Filter filter, CheckMapDialog dialog)
    {
        super("CheckMapThread");
        setDaemon(true);

        this.docURL = docURL;
        this.dialog = dialog;

        this.consoleHelper = new ConsoleHelper2(dialog);
        this.consoleHelper.setVerbosity(Console.MessageType.INFO);

        this.preProc = new PreProcessor(consoleHelper);
        preProc.setDryRun(true);
        preProc.setResourceHandler(null);

        preProc.setFilter(filter);

        // A null media falls back to SCREEN, which also makes the output name below end in html
        // rather than pdf.
        if (media == null)
            media  = Media.SCREEN;
        preProc.setMedia(media);

        File dir = null;

        // The output goes into the temporary directory only when that property names an existing
        // directory; otherwise it goes into the current directory as an absolute path.
        String tmp = System.getProperty("java.io.tmpdir");
        if (tmp != null) {
            dir = new File(tmp);

            if (!dir.isDirectory())
                dir = null;
        }

        if (dir == null)
            dir = new File(".").getAbsoluteFile();

        String name = URLUtil.getBaseName(docURL);

        // A document URL with no base name still yields a file name, tmp with the extension chosen
        // by media.
        if (name == null)
            name = "tmp";

        if (media == Media.PRINT)
            name = FileUtil.setExtension(name, "pdf");
        else
            name = FileUtil.setExtension(name, "html");

        outFile = new File(dir, name);
    }

    private static final class ConsoleHelper2 extends ConsoleHelper
    {
        public ConsoleHelper2(Console console)
        {
            super(console);
        }

        protected String prependLocation(Element elem, String message)
        {
            if (elem != null) {
                NodeLocation loc = (NodeLocation)
                        elem.getUserData("NODE_LOCATION");
                if (loc == null)
                    loc = NodeLocation.UNKNOWN_LOCATION;

                StringBuilder def = new StringBuilder();

                if (loc.systemId != null) {
                    def.append(loc.systemId);

                    if (loc.elementPointer != null) {
                        def.append("#element(");
                        def.append(loc.elementPointer);
                        def.append(')');
                    }
                }

                def.append('\ueeee');

                if (loc.lineNumber > 0)
                    def.append(Integer.toString(loc.lineNumber));

                def.append(':');

                if (loc.columnNumber > 0)
                    def.append(Integer.toString(loc.columnNumber));

                def.append(": ");
                def.append(message);

                message = def.toString();
            }

            return message;
        }
    }

    public void run()
    {
        File[] files = null;

        // This is a static switch, so it is turned on only around processing, and the finally
        // block turns it off again even when processing throws.
        LoadDocument.setAddingElementPointer(true);

        try {
            files = preProc.process(new URL[] { docURL }, outFile);
        } catch (Throwable th) {
            // Any throwable leaves files null, so the dialog is told the check failed.
            consoleHelper.error(ThrowableUtil.reason(th));
        } finally {
            LoadDocument.setAddingElementPointer(false);
        }

        dialog.checkComplete(files != null);
    }
}
