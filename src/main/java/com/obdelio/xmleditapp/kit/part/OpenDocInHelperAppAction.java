/*
 * Opens the active document in an outside helper application chosen by the document's extension,
 * and in edit mode reopens it if the application changed the file. init checks the lock state,
 * looks up the command and offers to save unsaved changes. exec runs the command stored in
 * command, so init must succeed before exec is used. In edit mode, after the command runs, the
 * file's modification time is compared with the last save, and a reopen is queued through the
 * OpenDocumentAction part.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.run.Run;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenDocumentAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Open the document we're editing within a helper application. In edit
 * mode, the document is reopened if the helper application has modified
 * it.
 **/
public class OpenDocInHelperAppAction
    extends LengthyAction
{
    /**
     * Fixed when constructed: the public constructor gives view mode, and subclasses can pass
     * true.
     */
    private boolean editMode;
    /**
     * Set by init and read by exec.
     */
    private String command;

    public OpenDocInHelperAppAction()
    {
        this(false);
    }

    protected OpenDocInHelperAppAction(boolean editMode)
    {
        this.editMode = editMode;
    }

    protected boolean init()
    {
        OpenedDocument activeD = app.getActiveOpenedDocument();
        if (activeD == null) {
            return false;
        }

        URL location = activeD.getLocation();

        // A locked document is always accepted in view mode; in edit mode only a file: URL is
        // accepted.
        if (activeD.isLocked()) {
            boolean modifiedOK;
            if (editMode) {
                modifiedOK = "file".equals(location.getProtocol());
            } else {
                modifiedOK = true;
            }

            if (!modifiedOK) {
                Alert.showError(app.getDialogParent(), 
                                Msg.msg("ODHAA.lockedDocument", 
                                        activeD.getLabel()));
                return false;
            }
        }

        // Passed to findByURIExtension: edit mode passes 16, and view mode also sets the bits of
        // 3, giving 19.
        int which = 16;
        if (!editMode) {
            which |= 3;
        }

        command = HelperApplications.findByURIExtension(location, which, 
                                                        app.getDialogParent());
        if (command == null) {
            return false;
        }

        if (activeD.isSaveNeeded()) {
            if (!confirmSaveDocument(activeD)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Yes saves the document: saving() then save(), and both must succeed. No goes on without
     * saving. Cancel or closing the dialog aborts. After a failed save the status line is cleared
     * and false is returned.
     */
    private boolean confirmSaveDocument(OpenedDocument activeD)
    {
        String label = activeD.getLabel();

        String message = Msg.msg("saveChanges", label);
        int result = JOptionPane.showConfirmDialog(app.getDialogParent(),
                                                   message,
                                                   Msg.msg("confirm"), 
                                                   JOptionPane.YES_NO_CANCEL_OPTION);
        switch (result) {
        case JOptionPane.YES_OPTION:
            app.showStatus(Msg.msg("savingDocument", label), false);

            if (activeD.saving() && activeD.save()) {
                app.showStatus(Msg.msg("documentSaved", label), true);

                return true;
            }

            app.showStatus("", true);
            return false;

        case JOptionPane.NO_OPTION:
            return true;

        default:
            return false;
        }
    }

    protected void exec()
    {
        if (editMode) {
            Run.Launcher launcher = new Run.Launcher();
            // A null result stops here, with no reopen check.
            if (launcher.executeCommandLine(command, 
                                            app.getDialogParent()) == null) {
                return;
            }

            // Reopen the document if the helper application has
            // modified it.

            OpenedDocument activeD = app.getActiveOpenedDocument();
            // The active document is looked up again because it may have changed or closed while
            // the command ran.
            if (activeD == null) {
                return;
            }

            final URL url = activeD.getLocation();
            long lastSaved = activeD.lastSaved();
            long lastModified = URLUtil.lastModified(url);

            // Reopens only if the file is newer than the last save. A one-shot 250 ms Swing Timer
            // runs the reopen later on the event thread, in read-write mode.
            if (lastModified > lastSaved) {
                final AppPart openPart = app.getPart(OpenDocumentAction.PART_ID);
                if (openPart instanceof OpenDocumentAction) {
                    final OpenDocumentAction openAction = (OpenDocumentAction) openPart;
                    Timer timer = new Timer(250, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            openAction.openDocument(url, false);
                        }
                    });
                    timer.setRepeats(false);
                    timer.start();
                }
            }
        } else {
            HelperApplications.doInvokeCommand(command, 
                                               app.getDialogParent());
        }
    }

    //--------------------------------------------------------------------
    // Tool
    //--------------------------------------------------------------------

    public void updateEnabled()
    {
        // Enabled only for an active document that does not need Save As; saveStateChanged re-runs
        // this check.
        OpenedDocument activeD = app.getActiveOpenedDocument();
        setEnabled(activeD != null && !activeD.isSaveAsNeeded());
    }

    public void saveStateChanged()
    {
        updateEnabled();
    }
}
