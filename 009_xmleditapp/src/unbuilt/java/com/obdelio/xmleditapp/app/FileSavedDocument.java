/*
 * Saves a document to a local file, refusing files that cannot be written. Each save writes a
 * temporary sibling file first and, on the first save only, may keep the old file as a "~" backup
 * before the temporary file takes the target's name. After initialization and every successful
 * save, the file's last-modified time is recorded as a document property.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.structformat.StructuredFormat;
import com.obdelio.xmleditapp.upload.FileUpload;

import java.io.File;
import java.net.URL;

/**
 * A saved document which is stored in a local file.
 */
public class FileSavedDocument
    extends SavedDocument
{
    /**
     * Holds the file's last-modified time as a Long, refreshed after initialization and each
     * successful save.
     */
    public static final String LAST_MODIFIED_PROPERTY =
	"com.obdelio.xmleditapp.app.FileSavedDocument.lastModified";

    public FileSavedDocument(App app, Document document, StructuredFormat format,
			     Configuration configuration)
    {
	super(app, document, format, configuration);
    }

    public boolean initialize()
    {
	if (super.initialize() == false)
	    return false;

	File file = FileUtil.urlToFile(url);
	// A read-only target stops initialization with an info dialog rather than failing later on
	// save.
	if (file.canWrite() == false)
	{
	    CommonDialog.showInfo(app.getFrame(),
				  Msg.msg("readOnlyDocument", file));
	    return false;
	}

	updateLastModifiedProperty();
	return true;
    }

    private void updateLastModifiedProperty()
    {
	document.putProperty(LAST_MODIFIED_PROPERTY,
			     new Long(FileUtil.urlToFile(url).lastModified()));
    }

    public boolean initialize(URL url)
    {
	if (super.initialize(url) == false)
	    return false;

	updateLastModifiedProperty();
	return true;
    }

    public boolean update()
    {
	File file = FileUtil.urlToFile(url);
	// The temporary name appends the current time in base 36 to the full path, so it lands in the
	// same directory and the original stays untouched until the write succeeds.
	File tmp = new File(file.getPath() +
			    Long.toString(System.currentTimeMillis(), 36));

	String error = null;

	try
	{
	    saveDocument(document, tmp);
	}
	catch (Exception ex)
	{
	    error = MiscUtil.reason(ex);
	}

	if (error != null)
	{
	    CommonDialog.showError(
		app.getFrame(),
		Msg.msg("cannotSave", file, error));

	    // On a failed write only the partial temporary file is removed; the original file is
	    // unchanged.
	    tmp.delete();
	    return false;
	}

	// On the first save, keep the original file as a backup if requested.

	boolean makeBackupFiles =
	    firstUpdate &&
	    app.getPreferences().getBoolean("makeBackupFiles",
					    true);

	// The backup is made only on the first successful save when makeBackupFiles is on (default
	// true); an older "name~" file is replaced.
	if (makeBackupFiles && file.exists())
	{
	    File bak = new File(file.getPath() + '~');
	    if (bak.exists())
		bak.delete();

	    file.renameTo(bak);
	}

	// Still present only when no backup was renamed away; it is deleted so the rename below can
	// take its name.
	if (file.exists())
	    file.delete();

	// If the rename fails the error names the temporary path, which then holds the saved content,
	// and firstUpdate stays true.
	if (tmp.renameTo(file) == false)
	{
	    CommonDialog.showError(
		app.getFrame(),
		Msg.msg("cannotSave", file, tmp.getPath()));
	    return false;
	}
	firstUpdate = false;

	updateLastModifiedProperty();

	return true;
    }

    protected boolean copy(URL[] fromTo)
    {
	FileUpload upload = new FileUpload();
	String error;

	// Like the FTP variant, a single pair uploads directly and any other count uses the upload
	// dialog.
	if (fromTo.length == 2)
	{
	    upload.setInvoker(this);
	    error = upload.upload(fromTo, true);
	}
	else
	{
	    error = newUploadDialog().upload(upload, fromTo, true);
	}

        if (error != null)
	{
	    CommonDialog.showError(app.getFrame(), error);
	    return false;
	}

	return true;
    }
}
