/*
 * Runs an ebook check in the background by letting AppProcessor process the document in dry-run
 * mode with the chosen profile. Its console output goes to the dialog at INFO verbosity, and the
 * dialog is told whether processing produced a document.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.domutil.ConsoleHelper2;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.cmd.validate.CheckDocThread;

import java.io.File;
import java.net.URL;

import org.w3c.dom.Document;

final class CheckEbookThread extends CheckDocThread {
    private final ConsoleHelper2 consoleHelper;
    private final AppProcessor processor;
    private final File tmpDir;

    public CheckEbookThread(URL docURL, String[] profile,
                            CheckEbookDialog dialog) {
        super("CheckEbookThread", docURL, dialog);

        consoleHelper = new ConsoleHelper2(dialog);
        consoleHelper.setVerbosity(Console.MessageType.INFO);

        processor = new AppProcessor(consoleHelper);
        processor.setProfile(profile);
        processor.setDryRun(true);

        tmpDir = getTmpDir();
    }

    public void run() {
        Document doc = null;

        // AppXLoader.load reads this global element-pointer flag. The flag is set only around this
        // run and is cleared in finally, even when processing throws.
        LoaderImpl.setAddingElementPointer(true);
        try {
            doc = processor.process(docURL, tmpDir);
        } catch (Throwable e) {
            consoleHelper.error(ThrowableUtil.reason(e));
        } finally {
            LoaderImpl.setAddingElementPointer(false);
        }
        // A thrown error is reported and leaves doc null, which the dialog receives as a failed
        // check.
        dialog.checkComplete(doc != null);
    }    
}
