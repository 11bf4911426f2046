/*
 * Gives link commands access to the application: a document is taken from its open editor when
 * possible and otherwise loaded from its URL, and lengthy operations switch the wait cursor on and
 * off.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xmleditapp.cmd.link.LinkSchemeHost;

import java.io.IOException;
import java.net.URL;

public class AppLinkSchemeHost implements LinkSchemeHost {
    public AppLinkSchemeHost(App app) {
        this.app = app;
    }

    // LinkSchemeHost interface.

    public Document loadDocument(URL url) throws IOException {
        Document document;

        OpenedDocument odoc = app.getOpenedDocument(url);

        // An open document with unsaved changes is not reused, so the link resolves against the
        // content stored at the URL.
        if (odoc != null && !odoc.isSaveNeeded()) {
            document = odoc.getDocument();
        } else {
            app.showStatus(Msg.msg("loadingDocument", URLUtil.toLabel(url)),
                           false);
            // The finally clears the status message even when loading throws, and the IOException
            // still reaches the caller.
            try {
                document = LoadDocument.load(url);
            } finally {
                app.showStatus("", true);
            }
        }

        return document;
    }

    public void beginLengthyOperation() {
        app.waitCursor(true);
    }

    public void endLengthyOperation() {
        app.waitCursor(false);
    }

    // Protected.

    protected App app;
}
