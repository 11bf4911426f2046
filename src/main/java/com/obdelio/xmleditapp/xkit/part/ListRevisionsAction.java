/*
 * Lists the revisions recorded inside an XML document's own history and opens or compares them
 * through ListRevisions. getCurrentRevision finds the document that holds that history: either the
 * active document, or the working copy still open behind an active document that is one opened
 * revision. doIt builds one RevisionImpl per revision number, newest first, and passes them with
 * no drive to ListRevisionsImpl. ListRevisionsImpl overrides the URL and content hooks, so
 * revisions are named by path plus number and read from the Revisions data. A delta with no stored
 * content is rebuilt in a PossiblyLengthyTask.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.PossiblyLengthyTask;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.cmd.diff.Revisions;
import com.obdelio.xmleditapp.cmd.diff.SerialNumber;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.vdrive.Revision;
import com.obdelio.xmleditapp.xkit.AppBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.xml.sax.InputSource;

public class ListRevisionsAction extends AppAction {
    public void doIt() {
        Document doc = getCurrentRevision();
        if (doc == null) {
            return;
        }

        Revisions revisions = DiffSupport.getRevisions(doc);
        if (revisions == null) {
            return;
        }

        URL source = doc.getSourceURL();
        if (source == null) {
            return;
        }

        // A local file is named by its file path; any other source keeps its full URL text, which
        // ListRevisionsImpl later tries as a URL first.
        File file = URLUtil.urlToFile(source);
        String path = (file != null) ?
            file.getPath() : source.toExternalForm();

        // Entry i gets revision number n-i, so index 0 is the working copy: with n = 3 the numbers
        // are 3, 2, 1, which matches the base class's rule that index 0 is the working copy.
        int n = revisions.getCurrentRevisionNumber();
        Revision[] revisionObjs = new RevisionImpl[n];

        for (int i = 0; i < n; ++i) {
            revisionObjs[i] = new RevisionImpl(path, revisions, n, n-i);
        }

        boolean canCompareRevisions =
            (((AppBase) app).getCompareRevisionsService() != null);

        ListRevisionsImpl list = new ListRevisionsImpl(app);
        // No drive is passed; the getRevisionURL and openRevisionSource overrides in
        // ListRevisionsImpl do not read it.
        list.run(/* drive */null, revisionObjs, path,
                 /* allowMultiSelection */true,
                 canCompareRevisions);
    }

    public void updateEnabled() {
        // Enabled only when a document with revisions can be found, either the active one or the
        // working copy behind an opened revision.
        setEnabled(getCurrentRevision() != null);
    }

    private Document getCurrentRevision() {
        Document doc = app.checkActiveDocument();
        if (doc == null) {
            return null;
        }

        if (DiffSupport.hasRevisions(doc)) {
            return doc;
        }

        URL source = doc.getSourceURL();
        SerialNumber sn = DiffSupport.getSerialNumber(doc.getRootElement());
        if (source == null || sn == null) {
            return null;
        }

        // Must look like "<URL> <revisionNumber>"...
        // Can actually look like something completely different since any
        // editor can open a URL that looks like ".../something%20number"...
        String src = source.toExternalForm();
        // Example: "file:/d/a.xml%202" splits at the last %20 into revision 2 and base URL
        // "file:/d/a.xml"; a tail that is not a number, or is below 1, returns null.
        int i = src.lastIndexOf("%20");
        if (i < 0) {
            return null;
        }

        int revisionNumber = -1;
        try {
            revisionNumber = Integer.parseInt(src.substring(i + 3));
        } catch (NumberFormatException e) {
        }
        if (revisionNumber < 1) {
            return null;
        }

        String currentSource = src.substring(0, i);
        URL currentURL = null;
        try {
            currentURL = new URL(currentSource);
        } catch (MalformedURLException e) {
        }
        if (currentURL == null) {
            return null;
        }

        // The base URL must be open in the editor; the revision history is then taken from that
        // document, not from the revision being viewed.
        OpenedDocument opened = app.getOpenedDocument(currentURL);
        if (opened == null) {
            return null;
        }

        doc = opened.getDocument();

        // Do not rely solely on URL for determining whether the same file is
        // currently opened.
        if (!sn.equals(DiffSupport.getSerialNumber(doc.getRootElement()))) {
            return null;
        }

        if (!DiffSupport.hasRevisions(doc)) {
            return null;
        }

        return doc;
    }

    public void saveStateChanged() {
        updateEnabled();
    }

    /**
     * Describes one revision by its number in a Revisions history. The current number is the
     * working copy, the number just below it is the previous revision with its own content, date
     * and editor, and lower numbers map to deltas.
     */
    private static final class RevisionImpl implements Revision {
        public final String path;
        public final Revisions revisions;
        public final int currentRevisionNumber;
        public final int revisionNumber;

        public RevisionImpl(String path, Revisions revisions,
                int currentRevisionNumber, int revisionNumber) {
            this.path = path;
            this.revisions = revisions;
            this.currentRevisionNumber = currentRevisionNumber;
            this.revisionNumber = revisionNumber;
        }

        public String getPath() {
            return path;
        }

        public Date getDate() {
            if (revisionNumber == currentRevisionNumber) {
                // Working copy...
                return revisions.getCurrentRevisionDate();
            } else if (revisionNumber == currentRevisionNumber - 1) {
                return revisions.previousRevisionDate;
            } else {
                // Lower revisions index deltas from the end: with 3 deltas, revision 3 maps to
                // deltas[0] and revision 1 to deltas[2].
                int i = revisions.deltas.length - revisionNumber;
                return revisions.deltas[i].date;
            }
        }

        public String getCreator() {
            if (revisionNumber == currentRevisionNumber) {
                // Working copy...
                return revisions.getCurrentRevisionEditor();
            } else if (revisionNumber == currentRevisionNumber - 1) {
                return revisions.previousRevisionEditor;
            } else {
                int i = revisions.deltas.length - revisionNumber;
                return revisions.deltas[i].editor;
            }
        }

        /**
         * -1 means the size is unknown: always for the working copy, and for a delta whose content
         * is not stored.
         */
        public long getSize() {
            if (revisionNumber == currentRevisionNumber) {
                // Working copy: size unknown.
                return -1L;
            } else if (revisionNumber == currentRevisionNumber - 1) {
                return revisions.previousRevisionContent.length;
            } else {
                int i = revisions.deltas.length - revisionNumber;
                byte[] content = revisions.deltas[i].getContent();
                return (content != null) ? content.length : -1L;
            }
        }

        public String getLabel() {
            return null;
        }
    }

    private static final class ListRevisionsImpl extends ListRevisions {
        public ListRevisionsImpl(App app) {
            super(app);
        }

        /**
         * Uses the revision number itself as the suffix; this equals revisionCount - revisionIdx
         * in the base class because doIt numbered the entries n-i. The path may be URL text or a
         * file path, so it is tried as a URL first and otherwise converted from a File.
         */
        protected URL getRevisionURL(Revision revision, int revisionIdx,
                int revisionCount) {
            RevisionImpl revisionImpl = (RevisionImpl) revision;

            String path = revisionImpl.path;
            if (!(revisionImpl.revisionNumber ==
                        revisionImpl.currentRevisionNumber)) {
                // Not working copy: add a serial number.
                path += " " + Integer.toString(revisionImpl.revisionNumber);
            }

            URL url = null;
            try {
                url = new URL(path);
            } catch (MalformedURLException e) {}
            if (url == null) {
                url = FileUtil.fileToURL(new File(path));
            }

            return url;
        }

        protected InputSource openRevisionSource(Revision revision, URL url) {
            InputSource src = null;

            RevisionImpl revisionImpl = (RevisionImpl) revision;
            // openRevision reads index 0 from the file without calling this method, and the guard
            // also returns null for the working copy.
            if (revisionImpl.revisionNumber ==
                        revisionImpl.currentRevisionNumber) {
                // Working copy: open from file.
                return src;
            }

            byte[] content = null;
            if (revisionImpl.revisionNumber ==
                    revisionImpl.currentRevisionNumber - 1) {
                content = revisionImpl.revisions.previousRevisionContent;
            } else {
                int i = revisionImpl.revisions.deltas.length -
                    revisionImpl.revisionNumber;
                // A delta without stored content is rebuilt. Any failure there is shown as an
                // alert and turned into null, which openRevision treats as a failed open.
                content = revisionImpl.revisions.deltas[i].getContent();
                if (content == null) {
                    try {
                        content = getRevisionContent(revisionImpl, url);
                    } catch (Exception e) {
                        Alert.showError(
                            app.getHostComponent(),
                            Msg.msg("BFP.cannotOpenRevision",
                                    URLUtil.toLabel(url), ThrowableUtil.reason(e)));
                        return null;
                    }
                }
            }

            src = new InputSource(new ByteArrayInputStream(content));
            src.setSystemId(url.toExternalForm());

            return src;
        }

        private byte[] getRevisionContent(final RevisionImpl revisionImpl, URL url)
                throws RuntimeException {
            // A one-element array carries the result out of the anonymous Runnable, which cannot
            // assign to the captured local.
            final byte[][] holder = new byte[1][];

            Runnable task = new Runnable() {
                    public void run() {
                        try {
                            holder[0] = revisionImpl.revisions.getRevision(
                                revisionImpl.revisionNumber, null);
                        } catch (IOException e) {
                            // Runnable.run cannot throw IOException, so it is wrapped unchecked,
                            // carrying only the reason text.
                            throw new RuntimeException(ThrowableUtil.reason(e));
                        }
                    }
                };

            PossiblyLengthyTask t =
                new PossiblyLengthyTask(app.getHostComponent(),
                    Msg.msg("LRA.openingRevision", URLUtil.toLabel(url)),
                    task, 1000);
            // A non-null result from execute is taken as an error message and rethrown, so the
            // catch in openRevisionSource shows it as an alert.
            String msg = t.execute();
            if (msg != null) {
                throw new RuntimeException(msg);
            }

            return holder[0];
        }
    }
}
