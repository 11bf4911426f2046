/*
 * Saves a document and then copies it to its destination by FTP upload. A pair of URLs is uploaded
 * directly with this document as invoker; any other count goes through an upload dialog. An error
 * message is shown to the user and turns into a false result.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.structformat.StructuredFormat;
import com.obdelio.xmleditapp.upload.FTPUpload;

import java.net.URL;

/**
 * A saved document which is copied to its destination using an FTP upload.
 */
public class FTPSavedDocument
    extends SavedDocument
{
    public FTPSavedDocument(App app, Document document, StructuredFormat format,
			    Configuration configuration)
    {
	super(app, document, format, configuration);
    }

    protected boolean copy(URL[] fromTo)
    {
	FTPUpload upload = new FTPUpload();
	String error;

	// Two URLs form one source-destination pair.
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
