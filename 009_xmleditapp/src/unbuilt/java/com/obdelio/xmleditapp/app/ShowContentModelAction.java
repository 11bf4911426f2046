/*
 * Shows the content model of the active view's selected element, or of the document's root element
 * when nothing is selected, in one ContentModelFrame that is created on first use and then reused.
 * The action is enabled only when a view is active and its document's DOCUMENT_TYPE property is a
 * constrained type according to DocumentTypeUtil.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.view.DocumentView;

/**
 * The action that shows the content model of the selected element, or of
 * the root element when no element is selected.
 */
public class ShowContentModelAction extends AppAction {

    //-----------------------------------------------------------------
    // Fields
    //-----------------------------------------------------------------

    private ContentModelFrame contentModelFrame = null;

    //-----------------------------------------------------------------
    // Public methods
    //-----------------------------------------------------------------

    public ShowContentModelAction(App app) {
        super(app);
    }

    public void doIt() {
	// The frame is created before the view check, so it exists after the first call even when no
	// view is active.
	if (contentModelFrame == null) {
	    contentModelFrame = new ContentModelFrame();
	}

	DocumentView view = app.getActiveDocumentView();

	if (view == null)
	    return;

	Element element = view.getSelectedElement(true);

	// A null result means no element is selected, and the root element is used instead.
	if (element == null) {
	    // Empty selection.
	    element = view.getDocument().getRootElement();
	}

	contentModelFrame.showContentModel(element);
    }

    public void updateEnabled() {
	boolean enabled = false;

	DocumentView view = app.getActiveDocumentView();
	if (view != null) {
	    DocumentType type = (DocumentType) view.getDocument().getProperty(
		   	"DOCUMENT_TYPE");

	    // The property is cast to DocumentType and passed as it is to isConstrainedDocumentType.
	    enabled = DocumentTypeUtil.isConstrainedDocumentType(type);
	}

	setEnabled(enabled);
    }
}
