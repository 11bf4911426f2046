/*
 * Keeps a document saved on an FTP server; saving goes through copy, which uploads with an
 * FTPUpload.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.structformat.StructuredFormat;
import com.obdelio.xmleditapp.upload.FTPUpload;

import java.net.URL;

public class FTPSavedDocument extends SavedDocumentBase {
    public FTPSavedDocument(App app, Document doc, StructuredFormat format,
                            Configuration cfg) {
        super(app, doc, format, cfg);
    }

    protected boolean copy(URL[] urls) {
        FTPUpload upload = new FTPUpload();
        String reason1;

        // Two URLs upload directly with this document as invoker; other counts use an upload
        // dialog. A non-null result is shown as the error.
        if (urls.length == 2) {
            upload.setInvoker(this);        
            reason1 = upload.upload(urls, true);
        } else {
            reason1 = newUploadDialog().upload(upload, urls, true);
        }

        if (reason1 != null) {
            Alert.showError(app.getDialogParent(), reason1);
            return false;
        }

        return true;
    }
}
