/*
 * Uploads local files below a base URL through a single file transfer. Each copy action yields
 * source and destination URL pairs, either for one named file or for every file a pattern matches,
 * recursing into non-empty directories, with destinations resolved against the substituted base.
 * Before transferring, every destination must share the base's root and the base's protocol must
 * be registered with DriveFactories. The transfer runs with a progress monitor that forwards
 * messages to the console and stops once the process thread is canceled.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.Console.MessageType;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public final class UploadItem extends ProcessCommandItem {
    /**
     * With singleFile, pattern is one file path and destination the target path; otherwise pattern
     * is a glob and destination a directory receiving the matches. Both are substituted at
     * execution time.
     */
    public static final class CopyAction {
        private String pattern;
        private String destination;
        private boolean singleFile;

        public CopyAction(String pattern, String destination,
                boolean singleFile) {
            this.pattern = pattern;
            this.destination = destination;
            this.singleFile = singleFile;
        }

        public String getPattern() {
            return pattern;
        }

        public String getDestination() {
            return destination;
        }

        public boolean isSingleFile() {
            return singleFile;
        }
    }

    private String base;
    private CopyAction[] copyActions;

    public UploadItem(String base, CopyAction[] copyActions) {
        this.base = base;
        this.copyActions = copyActions;
    }

    // --------------------------------------------------------------------
    // Public
    // --------------------------------------------------------------------

    public String getBase() {
        return base;
    }

    public CopyAction[] getCopyActions() {
        return copyActions;
    }

    // --------------------------------------------------------------------
    // ProcessCommandItem
    // --------------------------------------------------------------------

    public String execute(Document doc, File workingDir, String[] args,
            String allArgs, String[] vars, final Console console)
            throws Exception {
        String baseString = substitute(base, args, allArgs, vars);

        if (baseString.endsWith("//") && baseString.length() > 2) {
            baseString = baseString.substring(0, baseString.length() - 1);
        }

        URL baseURL = new URL(baseString);
        console.showMessage(
                Msg.msg("uploadingFilesTo", URLUtil.toDisplayForm(baseURL)),
                MessageType.INFO);

        // Filled with pairs: each even index holds a local source URL, the following odd index its
        // destination.
        ArrayList fileURLs = new ArrayList();

        for (int i = 0; i < copyActions.length; ++i) {
            CopyAction copyAction = copyActions[i];

            if (copyAction.singleFile) {
                String path = substitute(copyAction.pattern, args, allArgs,
                        vars);
                File file = resolve(path, workingDir);

                if (!file.isFile()) {
                    throw new ProcessCommandItemException(Msg.msg("notAFile",
                            file));
                }

                fileURLs.add(FileUtil.fileToURL(file));

                path = substitute(copyAction.destination, args, allArgs,
                        vars);

                // The destination is resolved relative to the base, so an absolute URL replaces
                // the base entirely.
                URL url = new URL(baseURL, path);
                fileURLs.add(url);
            } else {
                String pattern = substitute(copyAction.pattern, args,
                        allArgs, vars);
                File[] files = glob(resolve(pattern, workingDir));

                String path = substitute(copyAction.destination, args,
                        allArgs, vars);
                // The trailing slash makes the path a directory for URL resolution; without it,
                // resolving a file name against "docs" would replace "docs" instead of going
                // inside it.
                if (!path.endsWith("/")) {
                    path += '/';
                }

                URL directoryURL = new URL(baseURL, path);
                addAll(files, directoryURL, fileURLs);
            }
        }

        int count = fileURLs.size();

        // Nothing to upload: returns before the root and protocol checks and without any transfer.
        if (count == 0) {
            return null;
        }

        URL[] array = new URL[count];
        fileURLs.toArray(array);

        URL rootURL = URLUtil.getRoot(baseURL);

        // Even entries are the sources ("file:" URLs). Only check the
        // destinations.

        for (int i = 1; i < array.length; i += 2) {
            // A destination on another root fails the whole item before anything is uploaded.
            if (!URLUtil.sameRoot(array[i], rootURL)) {
                throw new ProcessCommandItemException(
                        Msg.msg("useMultipleUploadItems", URLUtil
                                .toDisplayForm(array[i])));
            }
        }

        String protocol = baseURL.getProtocol();

        if (!DriveFactories.isRegisteredProtocol(protocol)) {
            throw new ProcessCommandItemException(Msg.msg(
                    "uploadProtocolNotSupported", protocol));
        }

        FileTransfer fileTransfer = new FileTransfer(array, null, 1,
                FileTransfer.Label.UPLOAD);

        // Each callback returns false once the process thread is canceled, which lets the transfer
        // stop early; messages go straight to the console.
        final ProgressMonitor progressMonitor = new ProgressMonitor() {
            public void start() {
            }

            public boolean stepCount(int count) {
                return !ProcessThread.canceled();
            }

            public boolean step(int step) {
                return !ProcessThread.canceled();
            }

            public boolean message(String text, MessageType messageType) {
                console.showMessage(text, messageType);
                return !ProcessThread.canceled();
            }

            public void stop() {
            }
        };

        String error = fileTransfer.execute(progressMonitor);
        // A non-null result is an error message and becomes the item's exception.
        if (error != null) {
            throw new ProcessCommandItemException(error);
        }

        return null;
    }

    private static final void addAll(File[] files, URL targetDirectoryURL,
            ArrayList fileURLs) throws MalformedURLException {
        for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            // The name is quoted for use in a URL path before it is resolved against the target
            // directory.
            String name = URIComponent.quotePath(file.getName());

            if (file.isDirectory()) {
                File[] children = file.listFiles();

                // Empty or unlistable directories produce no pairs, so no empty remote directory
                // is created.
                if (children != null && children.length > 0) {
                    if (!name.endsWith("/")) {
                        name += '/';
                    }

                    URL newTargetDirectoryURL = new URL(targetDirectoryURL,
                            name);
                    addAll(children, newTargetDirectoryURL, fileURLs);
                }
            } else {
                // Appends the source then its destination, keeping the even/odd pairing.
                URL fileURL = FileUtil.fileToURL(file);
                fileURLs.add(fileURL);

                URL targetURL = new URL(targetDirectoryURL, name);
                fileURLs.add(targetURL);
            }
        }
    }
}
