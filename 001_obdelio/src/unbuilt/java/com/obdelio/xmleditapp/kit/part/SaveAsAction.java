/*
 * Saves the active document under a new URL chosen by the user. init() proposes a starting URL
 * from a per-directory preference that records where documents from each directory were last
 * saved. It then asks for the target through the file chooser, updates that preference and keeps
 * the choice in outURL. exec() hands over to doExec(), which reads outURL, resolves any clash with
 * another open document at that URL, optionally checks validity, saves and reports the outcome in
 * the status bar. outURL is shared state, so it must be set, by init() or directly by a caller,
 * before doExec() runs.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.kit.AppFileChooser;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The Save As action.
 */
public class SaveAsAction extends LengthyAction {
    /**
     * Read by doExec() but never cleared here, so whoever sets it directly is responsible for
     * resetting it afterwards.
     */
    protected URL outURL; // output, to be saved

    @Override
    protected boolean init() {
        OpenedDocument doc = app.checkActiveOpenedDocument();
        if (doc == null) {
            return false;
        }
        URL docURL = doc.getLocation();
        URL defaultURL = null; // default/initial URL

        // Keep a map entry that associates directory URLs with
        // their last used corresponding save URL.

        Preferences prefs = app.getPreferences();
        // May be null, and then no per-directory preference is read or written at all.
        URL docDirURL = URLUtil.getParent(docURL);

        URL lastSaveURL = null;
        if (docDirURL != null) {
            // The key is the document's directory; the stored value is the directory that a
            // document from there was last saved into.
            lastSaveURL = prefs.getURLEntry("lastSaveURLForDir", docDirURL, null);

            if (lastSaveURL != null) {
                String base = URLUtil.getRawBaseName(docURL);
                if (base != null) {
                    try {
                        // Resolves the document's raw base name against the remembered directory,
                        // so the dialog opens in that directory with the current name. A malformed
                        // result is ignored and leaves defaultURL null.
                        defaultURL = URLUtil.createURL(lastSaveURL, base);
                    } catch (MalformedURLException ignored) {
                    }
                }
            }
        }

        if (defaultURL == null) {
            defaultURL = docURL;
        }

        AppFileChooser fileChooser = app.getFileChooser();
        // A null result, which leads to a false return, means no target was chosen.
        outURL = fileChooser.selectSaveURL(app, defaultURL, AppFileChooser.extensionOrXML(defaultURL));

        if (outURL != null) {
            if (docDirURL != null) {
                // Update prefs map.
                URL dirURL = URLUtil.getParent(outURL);
                // Stores null instead of the document's own directory, because saving next to the
                // original adds nothing to the fallback to docURL.
                if (dirURL != null && dirURL.equals(docDirURL)) {
                    dirURL = null;
                }
                prefs.putURLEntry("lastSaveURLForDir", docDirURL, dirURL, 10);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void exec() {
        doExec();
    }

    // Save As action works with an URL specified using the Save As dialog box,
    // SaveAsCmd (and its associated DocumentView command) must work with an URL
    // specified as a command argument. Therefore, once init() was called
    // and outURL was nicely initialized, we need to call doExec().
    protected Object doExec() {
        // Fails when no document is active or when the user refuses to discard or close another
        // open document already at outURL.
        if (!checkOpenedDocument(outURL)) {
            return Command.EXECUTION_FAILED;
        }

        OpenedDocument doc = app.getActiveOpenedDocument(); // won't change
        Preferences prefs = app.getPreferences();

        // The validity report never blocks the save; it only decides whether the validity pane is
        // brought into view, and only when the showValidityPaneOnSave preference is true.
        if (doc.canCheckValidity()) {
            if (doc.checkValidity(Reason.SAVE_AS, outURL) != null &&
                    prefs.getBoolean("showValidityPaneOnSave", false)) {
                app.ensurePartIsVisible("checkValidityPane");
            }
        }

        // ---- Save doc.

        String name = Msg.msg("savingDocument", URLUtil.toLabel(outURL));
        // A non-transient message stays visible for the whole save, and either outcome below
        // replaces it with a transient one.
        app.showStatus(name, /*transient*/ false);

        // Short-circuit order matters: saveAs() is called only when savingAs() returns true.
        if (doc.savingAs(outURL) && doc.saveAs(outURL)) {
            name = Msg.msg("documentSaved", URLUtil.toLabel(outURL));
            app.showStatus(name, /*transient*/ true);

            // Adds the new URL to the application's recently opened list.
            AppFileChooser.addLastOpenedURL(app, outURL);

            // Null means success; callers compare against Command.EXECUTION_FAILED.
            return null;
        } else {
            app.showStatus("", /*transient*/ true);
            return Command.EXECUTION_FAILED;
        }
    }

    /**
     * Returns true right away when outURL is the document's own location. Otherwise, another open
     * document at outURL with unsaved changes needs the user's consent, then its closing() must
     * return true, and then it is closed before the save overwrites its file.
     */
    protected boolean checkOpenedDocument(URL outURL) {
        OpenedDocument doc = app.checkActiveOpenedDocument();
        if (doc == null) {
            return false;
        }

        if (outURL.equals(doc.getLocation())) {
            // Fine.
            return true;
        }

        OpenedDocument sameDoc = app.getOpenedDocument(outURL);
        if (sameDoc != null) {
            if (sameDoc.isSaveNeeded() &&
                    !canDiscardOpenedDocument(outURL, doc.getLabel())) {
                return false;
            }

            if (!sameDoc.closing()) {
                return false;
            }

            sameDoc.close();
        }

        // Fine.
        return true;
    }

    /**
     * Shows a confirmation dialog naming both the target URL and the document being saved; the
     * user's answer is the result.
     */
    protected boolean canDiscardOpenedDocument(URL outURL, String docName) {
        return Alert.confirm(app.getHostComponent(),
                Msg.msg("saveAsOpenedDocument", URLUtil.toLabel(outURL), docName));
    }

    @Override
    public void updateEnabled() {
        // Enabled exactly when there is an active opened document.
        setEnabled(app.checkActiveOpenedDocument() != null);
    }

}

// end of file
