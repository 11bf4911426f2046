/*
 * Shows an element's content model in a frame, and is enabled only when the document's type
 * property is one DocumentTypeUtil accepts as actual.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

public class ShowContentModel extends RecordableCommand {
    public boolean prepare(DocumentView docView, String parameters,
                           int from, int to) {
        Document doc = docView.getDocument();
        if (doc == null) {
            return false;
        }

        return DocumentTypeUtil.isActualDocumentType((DocumentType)
            doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY));
    }

    protected Object doExecute(DocumentView docView, String parameters,
                               int from, int to) {
        // One frame per command instance, created on first use and reused afterwards.
        if (frame == null) {
            frame = new ShowContentModelFrame();
        }

        Element elem = docView.getSelectedElement(true);
        // With no selected element, the root element is shown instead.
        if (elem == null) {
            elem = docView.getDocument().getRootElement();
        }
        frame.showContentModel(elem);

        return null;
    }

    private ShowContentModelFrame frame = null;
}
