/*
 * Saving support for documents stored as local files, built on LockSavedDocument. Both initialize
 * variants first use canWrite to check that the target URL maps to a writable local file, and stop
 * with a dialog if it does not: an information alert for the document's own URL, an error for a
 * new save URL. Locking is exclusive only when the lockLocalDocuments preference is on. An update
 * saves the document, and on the first update an existing file is first copied to a backup beside
 * it.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.vdrive.Drive;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Handles a document saved to a local file.
 */
public class FileSavedDocument extends LockSavedDocument
{
    public FileSavedDocument(App app, Document document,
        Configuration config)
    {
        super(app, document, config);
    }
    
    @Override
    public boolean initialize()
    {
        // A document without a source URL is a caller error, so this throws instead of showing a
        // dialog.
        URL url = document.getSourceURL();
        if (url == null) {
            throw new IllegalArgumentException(
                "document has no sourceURL property");
        }
        
        if (!canWrite(url)) {
            Alert.showInfo(app.getDialogParent(),
                Msg.msg("readOnlyDocument", URLUtil.toLabel(url)));
            return false;
        }
                
        // Read-only documents return false before the superclass initialization runs.
        return super.initialize();
    }

    /**
     * Specified URL should be a <i>file</i> URL.
     */
    protected static final boolean canWrite(URL url)
    {
        // A URL that maps to no File cannot be written. A file that does not exist yet counts as
        // writable, a directory or other non-regular file does not, and an existing file is judged
        // by File.canWrite.
        File file = URLUtil.urlToFile(url);
        
        if (file == null) {
            return false;
        }
        else if (!file.exists()) {
            return true;
        }
        else if (!file.isFile()) {
            return false;
        }
        else {
            return file.canWrite();
        }
    }
    
    @Override
    public boolean initialize(URL url)
    {
        if (!canWrite(url)) {
            Alert.showError(app.getDialogParent(),
                Msg.msg("readOnlySaveFile", URLUtil.toLabel(url)));
            return false;
        }
 
        return super.initialize(url);
    }
    
    @Override
    protected Drive.LockMode getPreferredLockMode()
    {
        if (app.getPreferences().getBoolean("lockLocalDocuments", false)) {
            return Drive.LockMode.EXCLUSIVE;
        }
        else {
            return Drive.LockMode.NONE;
        }
    }
    
    @Override
    protected void doUpdate()
        throws IOException
    {
        saveDocument();
    }
    
    @Override
    protected void backupDocument(Drive drive, String path)
        throws IOException
    {
        // firstUpdate is inherited. A backup needs both the first update and the makeBackupFiles
        // preference, which defaults to true.
        boolean doBackup = firstUpdate &&
            app.getPreferences().getBoolean("makeBackupFiles", true);
        
        if (!doBackup) {
            return;
        }
        
        // Example: the path notes.xml gives the backup path notes.xml~.
        String backupPath = path + '~';
        
        try {
            // Nothing is copied when the path is not yet a file, and an existing backup is
            // overwritten.
            if (drive.isFile(path)) {
                drive.copy(path, backupPath, /*overwrite*/true, 
                    /*preserveModTime*/false);
            }
        }
        catch (Exception e) {
            // Any failure, from isFile or from copy, is rethrown as an IOException whose message
            // names both locations and the reason.
            throw new IOException(
                Msg.msg("cannotBackupDocument", 
                    toLabel(drive, path), toLabel(drive, backupPath),
                        ThrowableUtil.reason(e)));
        }
    }
    
    /**
     * Local files are not relocked; this override does nothing.
     */
    @Override
    protected void relockDocument(Drive drive, String path)
        throws IOException
    {
    }
}
