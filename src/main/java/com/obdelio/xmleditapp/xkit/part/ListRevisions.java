/*
 * Lets the user pick revisions of a document in a dialog and then opens them, or opens them and
 * compares two of them, in the editor. run stores the drive in a field that getRevisionURL and
 * openRevisionSource read later, so run must be called first. doOpenRevisions turns each chosen
 * index into a Runnable, and animate plays those runnables one after another on Swing timers 250
 * ms apart. openRevision treats index 0 as the working copy opened from its URL, and any other
 * index as a stored revision read through openRevisionSource; subclasses can override those two
 * hooks.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppFileChooser;
import com.obdelio.xmleditapp.kit.CompareRevisionsService;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Revision;
import com.obdelio.xmleditapp.xkit.AppBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Timer;

import org.xml.sax.InputSource;

class ListRevisions {
    public final App app;
    /**
     * Set by run and read by getRevisionURL and openRevisionSource; null until run is called.
     */
    private Drive drive;

    public ListRevisions(App app) {
        this.app = app;
    }

    public void run(Drive drive, Revision[] revisions, String title,
            boolean allowMultiSelection, boolean canCompareRevisions) {
        this.drive = drive;

        ListRevisionsDialog dialog = new ListRevisionsDialog(app.getHostComponent());
        ListRevisionsDialog.Selection sel =
            dialog.selectRevisions(drive, revisions, title,
                    allowMultiSelection, canCompareRevisions);
        if (sel == null) {
            // User clicked on "Cancel".
            return;
        }

        if (sel.compare) {
            compareRevisions(sel.revisions, sel.indices);
        } else {
            openRevisions(sel.revisions, sel.indices, null);
        }
    }

    /**
     * @param openedDocs if non-null, on return, {@link OpenedDocument}
     * corresponding to opened versions.
     */
    protected void openRevisions(Revision[] revisions, int[] indices,
            final List<OpenedDocument> openedDocs) {
        LinkedList<Runnable> runnables = doOpenRevisions(revisions, indices, openedDocs);
        // animate needs a non-empty list, because it calls removeFirst without checking.
        if (!runnables.isEmpty()) {
            animate(runnables, 250);
        }
    }

    protected LinkedList<Runnable> doOpenRevisions(Revision[] revisions,
            int[] indices, final List<OpenedDocument> openedDocs) {
        LinkedList<Runnable> runnables = new LinkedList<Runnable>();
        // Captured by every runnable so that openRevision can derive serial numbers from the index
        // and the count.
        final int revisionCount = revisions.length;

        // Reverse indices because we want to open older revisions first...
        for (int n = indices.length, i = n-1; i >= 0; --i) {
            final int index = indices[i];
            final Revision revision = revisions[index];

            // Nothing opens until animate runs the runnable on the Swing event thread; the finally
            // block resets the wait cursor even if opening throws.
            runnables.add(
                new Runnable() {
                    public void run() {
                        app.waitCursor(true);
                        try {
                            openRevision(revision, index,
                                         revisionCount, openedDocs);
                        } finally {
                            app.waitCursor(false);
                        }
                    }
                }
            );
        }

        return runnables;
    }

    protected void openRevision(Revision revision, int revisionIdx,
            int revisionCount, List<OpenedDocument> openedDocs) {
        URL revisionURL = getRevisionURL(revision, revisionIdx, revisionCount);
        if (revisionURL == null) {
            return;
        }

        {
            // A revision already open under the same URL is only brought to the front, but it is
            // still added to openedDocs, so a compare can still see two documents.
            OpenedDocument opened = app.getOpenedDocument(revisionURL);
            if (opened != null) {
                app.setActiveOpenedDocument(opened);
                if (openedDocs != null) {
                    openedDocs.add(opened);
                }
                return;
            }
        }

        // Most recent revision === working copy.
        boolean fromFile = (revisionIdx == 0);

        OpenedDocument opened = app.createOpenedDocument();

        // opening can abort the whole operation; its second argument is true for stored revisions
        // and false for the working copy.
        if (!opened.opening(revisionURL, !fromFile)) {
            return;
        }

        boolean success = false;
        if (fromFile) {
            success = opened.open(revisionURL, false);
        } else {
            InputSource src = openRevisionSource(revision, revisionURL);
            if (src != null) {
                try {
                    success = opened.open(src, true);
                } finally {
                    // The byte stream is closed whether or not open succeeded, and a failure to
                    // close is ignored.
                    try {
                        src.getByteStream().close();
                    } catch (IOException e) {}
                }
            }
        }

        // A failed open only beeps; for the working copy, the URL is also handed to
        // AppFileChooser.removeLastOpenedFileUnlessExists.
        if (!success) {
            app.getHostComponent().getToolkit().beep();

            if (fromFile) {
                AppFileChooser.removeLastOpenedFileUnlessExists(app, revisionURL);
            }

            return;
        }

        app.addOpenedDocument(opened);

        // Only the working copy's URL is recorded with addLastOpenedURL; stored revisions are
        // never added.
        if (fromFile) {
            AppFileChooser.addLastOpenedURL(app, revisionURL);
        }

        if (opened.canCheckValidity()) {
            opened.checkValidity(Reason.OPEN, null);
        }

        if (openedDocs != null) {
            openedDocs.add(opened);
        }
    }

    protected URL getRevisionURL(Revision revision, int revisionIdx,
            int revisionCount) {
        String path = revision.getPath();
        if (path == null) {
            return null;
        }

        // Most recent revision === working copy.
        if (!(revisionIdx == 0)) {
            // Index 0 is the most recent revision, so serial numbers count up from the oldest:
            // with 5 revisions, index 1 gets serial 4 and index 4 gets serial 1, which turns a
            // path like "a.xml" into "a.xml 4".
            int serialNumber = revisionCount - revisionIdx;
            path += " " + Integer.toString(serialNumber);
        }

        return PathUtil.toURL(path, drive.getRootURI());
    }

    /**
     * Shows an error and returns null if the drive cannot open the revision; openRevision then
     * treats the null as a failure and beeps.
     */
    protected InputSource openRevisionSource(Revision revision, URL url) {
        InputSource src = null;
        try {
            InputStream str = drive.openRevision(revision);
            src = new InputSource(str);
            src.setSystemId(url.toExternalForm());
        } catch (IOException e) {
            Alert.showError(
                app.getHostComponent(),
                Msg.msg("BFP.cannotOpenRevision",
                        URLUtil.toLabel(url), ThrowableUtil.reason(e)));
        }

        return src;
    }

    /**
     * Used to open 2 revisions to diff them.
     */
    protected void compareRevisions(Revision[] revisions, int[] indices) {
        final ArrayList<OpenedDocument> openedDocs = new ArrayList<OpenedDocument>();
        // openedDocs fills in the order the open runnables run, which is the reverse of indices.
        LinkedList<Runnable> runnables = doOpenRevisions(revisions, indices, openedDocs);

        CompareRevisionsService svc =
            ((AppBase) app).getCompareRevisionsService();
        if (svc != null) {
            // Appended after the open runnables, so animate runs it only after every open has
            // finished.
            runnables.add(
                new Runnable() {
                    public void run() {
                        OpenedDocument v1 = null;
                        OpenedDocument v2 = null;

                        // Comparing needs exactly two opened documents; with any other count,
                        // including a failed open, nothing happens.
                        if (openedDocs.size() == 2) {
                            // v1/doc1 => vOlder/docOlder
                            // v2/doc2 => vNewer/docNewer
                            //
                            v1 = openedDocs.get(0);
                            v2 = openedDocs.get(1);
                        }

                        if (v1 != null && v2 != null) {
                            if (svc.canCompareRevisions(v1, v2)) {
                                svc.compareRevisions(v1, v2, true);
                            } else {
                                Alert.showInfo(
                                    app.getHostComponent(),
                                    Msg.msg("BFP.cannotCompareDocs",
                                            v1.getLabel(), v2.getLabel()));
                            }
                        }

                    }
                }
            );
        }

        if (!runnables.isEmpty()) {
            animate(runnables, 250);
        }
    }

    /**
     * Each call takes the head of the list and runs it once, millis later, on a non-repeating
     * timer. The listener then schedules the rest, so the runnables run in order on the event
     * thread, with millis between one finishing and the next starting.
     */
    protected static void animate(final LinkedList<Runnable> runnables, final int millis) {
        final Runnable runnable = runnables.removeFirst();

        Timer timer = new Timer(millis,
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    runnable.run();

                    if (!runnables.isEmpty()) {
                        animate(runnables, millis);
                    }
                }
            }
        );

        timer.setRepeats(false);
        timer.start();
    }
}
