/*
 * Checks one document on a worker thread by running the DITA preprocessor with validation on and
 * dry run set. Its messages go to the dialog through a console helper at INFO verbosity. When
 * done, it tells the dialog whether processing returned any files.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Filter;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.ditac.preprocess.PreProcessor;
import com.obdelio.ditac.util.ConsoleHelper2;
import com.obdelio.ditac.util.LoadDocument;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.cmd.validate.CheckDocThread;

import java.io.File;
import java.net.URL;

final class CheckMapThread extends CheckDocThread {
    private final ConsoleHelper2 consoleHelper;
    private final PreProcessor preProc;
    private final File tmpFile;

    public CheckMapThread(URL docURL, Media targetMedia,
                          Filter filter, CheckMapDialog dialog) {
        super("CheckMapThread", docURL, dialog);
        consoleHelper = new ConsoleHelper2(dialog);
        consoleHelper.setVerbosity(Console.MessageType.INFO);

        preProc = new PreProcessor(consoleHelper);
        preProc.setDryRun(true);
        preProc.setValidating(true);
        preProc.setResourceHandler(null);
        preProc.setFilter(filter);

        // A null media falls back to SCREEN. The temporary output gets a pdf extension only for
        // PRINT and html otherwise, so SCREEN gives an html file.
        if (targetMedia == null) {
            targetMedia = Media.SCREEN;
        }
        preProc.setMedia(targetMedia);

        tmpFile = getTmpFile(docURL, (targetMedia == Media.PRINT ? "pdf" : "html"));
    }

    public void run() {
        File[] files = null;

        // Element pointers are switched on only for this processing and switched off in finally,
        // even when process throws. Any throwable is reported as an error and leaves files null,
        // so checkComplete receives false.
        LoadDocument.setAddingElementPointer(true);
        try {
            files = preProc.process(new URL[] { docURL }, tmpFile);
        } catch (Throwable ex) {
            consoleHelper.error(ThrowableUtil.reason(ex));
        } finally {
            LoadDocument.setAddingElementPointer(false);
        }

        dialog.checkComplete(files != null);
    }
}
