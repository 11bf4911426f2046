package com.obdelio.xmleditapp.kit;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.vdrive.Drive;

import java.io.IOException;

/**
 * Local (java.io.File) document.
 *
 * The purpose of this class is merely to precise some methods of
 * <STRONG>LockSavedDocument</STRONG>.
 */
public class FileSavedDocument extends LockSavedDocument {
    public FileSavedDocument(OpenedDocument openedDoc) {
        super(openedDoc);
    }

    /**
     * By default, no lock is set on local documents being edited.
     * However, if the "lockLocalDocuments" preference is set, an exclusive
     * lock is set on local documents being edited.
     */
    @Override
    protected Drive.LockMode getPreferredLockMode() {
        if (getApp().getPreferences().getBoolean("lockLocalDocuments", false)) {
            return (Drive.LockMode.EXCLUSIVE);
        }

        return (Drive.LockMode.NONE);
    }

    @Override
    protected void doSave(boolean interactive) throws IOException {
        saveDocument();
    }

    /**
     * Local documents are backuped only on first save.
     */
    @Override
    protected void backupDocument(Drive drive, String path) throws IOException {
        boolean doit = false;

        if (firstSave) {
            doit = getApp().getPreferences().getBoolean("makeBackupFiles", true);
        }

        if (doit) {
            String backupPath = path + "~";

            try {
                if (drive.isFile(path)) {
                    drive.copy(path, backupPath, true, false);
                }
            } catch (Exception ex) {
                throw new IOException(
                    Msg.msg("cannotBackupDocument",
                        toLabel(drive, path),
                        toLabel(drive, backupPath),
                        ThrowableUtil.reason(ex)));
            }
        }
    }

    @Override
    protected void relockDocument(Drive drive, String path) throws IOException {
    }
}
