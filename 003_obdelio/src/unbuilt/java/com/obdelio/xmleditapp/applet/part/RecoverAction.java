/*
 * Rebuilds the active document's directory from the contents of another directory the user picks,
 * then reloads the document into the same Document object. init chooses the source file and stores
 * it in srcFile, refusing the document's own directory, so init must run before exec. exec asks
 * for confirmation twice, checks that the root elements match, keeps any META-INF/MANIFEST.MF,
 * empties the directory, copies the source directory recursively, renames the main file, restores
 * the manifest, and reopens the file. The reloaded tree then replaces the root's attributes and
 * children in one batch, and the marks and undo history are reset.
 */
package com.obdelio.xmleditapp.applet.part;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.ChooseFile;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JOptionPane;

public class RecoverAction extends LengthyAction
{
//-------------------------------------------------------------------------
// Variables
//-------------------------------------------------------------------------

    protected File srcFile;

//-------------------------------------------------------------------------
// LengthyAction implementation
//-------------------------------------------------------------------------

    protected boolean init()
    {
        // Without an active document there is nothing to recover, and the action is not started.
        OpenedDocument openedDocument = app.getActiveOpenedDocument();
        if (openedDocument == null)
            return false;

        // Only documents stored as local files qualify; a location that maps to no File stops the
        // action.
        File xxeFile = FileUtil.urlToFile(openedDocument.getLocation());
        if (xxeFile == null)
            return false;

        // The chooser starts in the parent of the document's directory; the next step rejects that
        // document directory itself.
        File projectDir = xxeFile.getParentFile();
        if (projectDir != null)
            projectDir = projectDir.getParentFile();

        srcFile = ChooseFile.chooseOpenFile(app.getDialogParent(),
            new File(projectDir, "any"));
        if (srcFile == null)
            return false;

        File xxeDir = xxeFile.getParentFile();

        File srcDir = srcFile.getParentFile();

        // Both directories are made canonical so that different spellings of the same path compare
        // equal; if that fails, the raw paths are compared.
        try {
            xxeDir = xxeDir.getCanonicalFile();
            srcDir = srcDir.getCanonicalFile();
        } catch (IOException e) {
        }

        if (srcDir.equals(xxeDir)) {
            Alert.showError(app.getDialogParent(),
                Msg.msg("cannotRecoverFromSameDir", srcDir));
            return false;
        }

        return true;
    }

    protected void exec()
    {
        // Works on whatever document is active when exec runs, using the srcFile chosen in init.
        OpenedDocument openedDocument = app.getActiveOpenedDocument();
        if (openedDocument == null)
            return;

        // Ask the user for confirmation whenever there is an unsaved version.

        if (openedDocument.isSaveNeeded()) {
            if (JOptionPane.showConfirmDialog(app.getDialogParent(),
                    Msg.msg("confirmDiscardChanges",
                            openedDocument.getLabel()),
                    Msg.msg("confirm"),
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                return;
        }

        // The document file and its directory are derived again here; init kept only srcFile.
        File xxeFile = FileUtil.urlToFile(openedDocument.getLocation());
        if (xxeFile == null)
            return;

        File xxeDir = xxeFile.getParentFile();

        File srcDir = srcFile.getParentFile();

        // Confirm once more.

        if (JOptionPane.showConfirmDialog(app.getDialogParent(),
                Msg.msg("confirmRecovery", xxeDir, srcDir, xxeFile, srcFile),
                Msg.msg("confirm"),
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;

        app.showStatus(Msg.msg("recovering", openedDocument.getName(), srcFile),
                       false);

        // Load source document and verify that its root element has the
        // same XML name as our document's root element.

        OpenedDocument srcOpenedDocument;
        // The source is opened only to compare its root element name, and it is disposed on every
        // path after the comparison.
        srcOpenedDocument = app.createOpenedDocument();

        if (! open(srcOpenedDocument, FileUtil.fileToURL(srcFile))) {
            app.showStatus("", true);
            return;
        }

        Element srcRoot = srcOpenedDocument.getDocument().getRootElement();
        Document document = openedDocument.getDocument();
        Element root = document.getRootElement();

        // The root names are compared by reference; if they differ, an error is shown, the source
        // is disposed, and nothing on disk changes.
        if (srcRoot.getName() != root.getName()) {
            Alert.showError(app.getDialogParent(),
                Msg.msg("differentRoots", openedDocument.getName(),
                        root.getName().format(false, root),
                        srcRoot.getName().format(false, root)));
            app.showStatus("", true);

            srcOpenedDocument.dispose();
            return;
        }
        srcOpenedDocument.dispose();

        // Save manifest, empty document dir, copy all files from src dir.

        byte[] manifestData = null;
        // manifestData stays null when the directory has no META-INF/MANIFEST.MF.
        try {
            manifestData = loadManifest(xxeDir);
        } catch (IOException e) {
            Alert.showError(app.getDialogParent(),
                Msg.msg("cannotLoadManifest", xxeDir, MiscUtil.reason(e)));
            app.showStatus("", true);
            return;
        }

        // From this step on, the original files are removed, so a later failure leaves the
        // directory holding only what was copied up to that point.
        if (! FileUtil.emptyDirectory(xxeDir)) {
            Alert.showError(app.getDialogParent(),
                Msg.msg("cannotEmptyDir", xxeDir));
            app.showStatus("", true);
            return;
        }

        try {
            copyAllFiles(srcDir, xxeDir);
        } catch (IOException e) {
            Alert.showError(app.getDialogParent(),
                Msg.msg("cannotCopyAllFiles", srcDir, xxeDir,
                        MiscUtil.reason(e)));
            app.showStatus("", true);
            return;
        }

        // For example, a source "draft.xml" and a document "doc.xml": the copy "draft.xml" in the
        // document directory is renamed to "doc.xml".
        if (! srcFile.getName().equals(xxeFile.getName())) {
            // Rename the copied source file to the name of the current file.

            File renamedFile = new File(xxeDir, srcFile.getName());
            if (! renamedFile.renameTo(xxeFile)) {
                Alert.showError(app.getDialogParent(),
                    Msg.msg("cannotRenameFile", renamedFile, xxeFile));
                app.showStatus("", true);
                return;
            }
        }

        // The saved manifest is written after the copy, so it replaces any META-INF brought over
        // from the source directory.
        if (manifestData != null) {
            try {
                saveManifest(manifestData, xxeDir);
            } catch (IOException e) {
                Alert.showError(app.getDialogParent(),
                    Msg.msg("cannotSaveManifest", xxeDir, MiscUtil.reason(e)));
                app.showStatus("", true);
                return;
            }
        }

        // Reopen xxeFile.

        OpenedDocument newOpenedDocument = app.createOpenedDocument();
        // The replaced file is parsed as a separate document; its tree is then copied into the
        // existing Document rather than swapping documents.
        if (! open(newOpenedDocument, FileUtil.fileToURL(xxeFile))) {
            app.showStatus("", true);
            return;
        }

        // Copy newDocument onto document and reset the marks.

        Document newDocument = newOpenedDocument.getDocument();
        Element newRoot = newDocument.getRootElement();

        // Mark and edit changes are batched, so the whole replacement is reported as one change.
        MarkManager	markManager = (MarkManager)
            document.getProperty("MARK_MANAGER");

        markManager.beginBatchMarking();
        document.beginBatchEditing();

        // The root element object is kept and only emptied; the new content is added to it, so
        // references to the root remain valid.
        root.removeAllChildren();

        Attribute[] rootAttrs = root.getAllAttributes();
        for (int i = 0; i < rootAttrs.length; ++i)
            root.removeAttribute(rootAttrs[i].name);

        // The old location information is dropped and replaced by the reloaded document's, when
        // present.
        root.removeProperty("LOCATION_INFO");
        document.removeProperty("LOCATION_INFO");

        Object  locationInfo = newDocument.getProperty("LOCATION_INFO");
        if (locationInfo != null)
            document.putProperty("LOCATION_INFO", locationInfo);

        locationInfo = newRoot.getProperty("LOCATION_INFO");
        if (locationInfo != null)
            root.putProperty("LOCATION_INFO", locationInfo);

        Enumeration em = newRoot.getAttributes();
        while (em.hasMoreElements()) {
            Attribute attr = (Attribute) em.nextElement();
            root.putAttribute(attr.name, attr.value);
        }

        // Children are copied because the originals belong to newDocument, which is disposed at
        // the end.
        for (Node child = newRoot.getFirstChild();
             child != null; child = child.getNextSibling()) {
            root.appendChild(child.copy());
        }

        document.endBatchEditing();

        // Marks that may point into the removed nodes are cleared, and the selection is placed on
        // the root.
        markManager.remove("SELECTED2");
        markManager.remove("MARK");

        markManager.set("SELECTED", root);

        app.getActiveDocumentView().moveDotInto(root);

        // After marking ends, the undo history is reset, because earlier edits refer to the
        // replaced content.
        markManager.endBatchMarking();

        ((UndoManager) document.getProperty("UNDO_MANAGER")).reset();

        app.showStatus(Msg.msg("recovered", openedDocument.getName()), true);

        newOpenedDocument.dispose();
    }

    /**
     * Turns off two preference-controlled messages while the file opens, and restores their
     * previous values in finally, even if open throws; returns the result of open.
     */
    protected boolean open(OpenedDocument openedDocument, URL url)
    {
        // Temporarily turn off the warnings about loss of physical structure
        // and read-only inclusions.

        Preferences prefs = app.getPreferences();

        boolean warnLoss = prefs.getBoolean("warnAboutLossOfPhysicalStructure", true);
        boolean infoRO = prefs.getBoolean("infoAboutReadOnlyInclusions", true);

        prefs.putBoolean("warnAboutLossOfPhysicalStructure", false);
        prefs.putBoolean("infoAboutReadOnlyInclusions", false);

        try {
            return openedDocument.open(url);
        } finally {
            // Restore.

            prefs.putBoolean("warnAboutLossOfPhysicalStructure", warnLoss);
            prefs.putBoolean("infoAboutReadOnlyInclusions", infoRO);
        }
    }

//-------------------------------------------------------------------------
// Static helpers
//-------------------------------------------------------------------------

    protected static final void copyAllFiles(File srcDir, File dstDir)
        throws IOException
    {
        // list returns null for a directory it cannot read, which is reported as an IOException.
        String[] names = srcDir.list();
        if (names == null) {
            throw new IOException("cannot list directory '" +
                                  srcDir + "'");
        }

        for (int i = 0; i < names.length; ++i) {
            String name = names[i];

            File srcFile = new File(srcDir, name);
            File dstFile = new File(dstDir, name);

            // Subdirectories are created and copied recursively; if mkdir fails, for example
            // because the directory already exists, the whole copy stops with an IOException.
            if (srcFile.isDirectory()) {
                if (! dstFile.mkdir()) {
                    throw new IOException("cannot create directory '" +
                                          dstFile + "'");
                }

                copyAllFiles(srcFile, dstFile);
            } else
                FileUtil.copyFile(srcFile, dstFile);
        }
    }

    /**
     * Returns the raw manifest bytes, or null when META-INF/MANIFEST.MF is not a regular file.
     */
    protected static final byte[] loadManifest(File xxeDir)
        throws IOException
    {
        File metaInfFile = new File(xxeDir,
                "META-INF" + File.separatorChar + "MANIFEST.MF");
        if (! metaInfFile.isFile())
            return null;

        return FileUtil.loadBytes(metaInfFile);
    }

    protected static final void saveManifest(byte[] data, File xxeDir)
        throws IOException
    {
        File metaInfDir = new File(xxeDir, "META-INF");

        // Any existing META-INF is removed first, so the new directory can be created and holds
        // only the restored manifest.
        if (metaInfDir.exists())
            FileUtil.removeFile(metaInfDir, true);

        if (! metaInfDir.mkdir()) {
            throw new IOException("cannot create directory '" +
                                  metaInfDir + "'");
        }

        File manifestFile = new File(metaInfDir, "MANIFEST.MF");
        FileUtil.saveBytes(data, manifestFile);
    }

//-------------------------------------------------------------------------
// updateEnabled
//-------------------------------------------------------------------------

    public void updateEnabled()
    {
        // The action is enabled exactly when a document is active.
        boolean enabled = (app.getActiveOpenedDocument() != null);
        setEnabled(enabled);
    }
}
