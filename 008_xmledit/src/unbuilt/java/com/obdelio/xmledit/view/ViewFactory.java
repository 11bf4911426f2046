package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;

/**
 * Builds the views of a DocumentView's nodes and says how attribute changes affect them.
 */
public abstract class ViewFactory {
    /**
     * Don't regenerate given view (or views).
     */
    public static final int SKIP_VIEW = 0;

    /**
     * Refresh given view (or views).
     */
    public static final int REFRESH_VIEW = 1;

    /**
     * Rebuild given view (or views). 
     */
    public static final int REBUILD_VIEW = 2;

    protected DocumentView docView;
    /**
     * Stays null until setDocument is called, and becomes null again when a null document is set.
     */
    protected Document doc = null;
    
    protected ViewFactory(DocumentView docView) {
	this.docView = docView;
    }

    public DocumentView getDocumentView() {
	return docView;
    }

    /**
     * Document set; or null when
     * {@link DocumentView#setDocument(com.obdelio.xmledit.doc.Document)}
     * has received a null document.
     */
    public void setDocument(Document doc) {
	this.doc = doc;
    }

    public Document getDocument() {
	return doc;
    }

    /**
     * Indicates other views which need to be rebuilt or
     * refreshed. 
     *
     * @return SKIP_VIEW (don't regenerate given view), REFRESH_VIEW
     * (refresh given view), REBUILD_VIEW (rebuild given view)
     */
    public int elementAttributeChanged(ElementAttributeEvent e, int pos) {
	return REBUILD_VIEW;
    }

    public abstract ElementView createElementView
	(Element elem, ElementView parent);

    public abstract TextNodeView createTextView
	(Text text, ElementView parent);
    public abstract TextNodeView createCommentView
	(Comment comment, ElementView parent);
    public abstract TextNodeView createProcessingInstructionView
	(ProcessingInstruction pi, ElementView parent);
}
