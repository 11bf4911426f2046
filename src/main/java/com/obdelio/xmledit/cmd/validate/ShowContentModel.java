/*
 * Opens a frame showing an element's content model, as a recordable command. prepare allows the
 * command only when the view has a document whose document-type property
 * DocumentTypeUtil.isActualDocumentType accepts. doExecute shows the selected element, or the root
 * element when nothing is selected.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

public final class ShowContentModel extends RecordableCommand {
	private ShowContentModelFrame frame;
	
	public boolean prepare(DocumentView dv, String args,
		int x, int y) {

		Document doc = dv.getDocument();
		if (doc == null) {
			return false;
		}

		// A missing property yields null here, and whether that counts as an actual type is left
		// to DocumentTypeUtil.
		DocumentType dt =
			(DocumentType)
			doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

		return DocumentTypeUtil.isActualDocumentType(dt);
	}

	protected Object doExecute(DocumentView dv,
		String args, int x, int y)
	{
		// The frame is created on first execution and reused by later ones on this command object.
		if (frame == null) {
			frame = new ShowContentModelFrame();
		}

		Element element = dv.getSelectedElement(true);
		if (element == null) {
			element = dv.getDocument().getRootElement();
		}

		frame.showContentModel(element);

		return null;
	}
}
