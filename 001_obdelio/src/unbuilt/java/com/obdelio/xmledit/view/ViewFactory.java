package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TreeEvent;

/**
 * Creates node views.
 *
 * <p>A DocumentView asks a ViewFactory to create the ElementView's and
 * TextNodeView's needed to display a Document.
 */
public abstract class ViewFactory 
{
    /**
     * The document view is set once here and never reassigned, while the document stays null until
     * setDocument is called.
     */
    protected ViewFactory(DocumentView docView) {
	this.docView = docView;
    }

    public DocumentView getDocumentView() { return docView; }

    /**
     * Sets the document being displayed.
     */
    public void setDocument(Document doc) {
	this.doc = doc;
    }

    public Document getDocument() { return doc; }

    /**
     * The answer attributeChanged gives, going from leaving the view as is, to repainting only, to
     * rebuilding it.
     */
    public enum Effect {
	/* The changes made to the document did not modify the view. */
	SKIP,

	/* The view was not modified as the result of the changes made
	 to the document but the display should be updated. */
	REFRESH,

	/* The document changes affect the view. */
	REBUILD
    } ;
 
    /**
     * Notifies this factory that its document view is about to be rebuilt.
     */
    public void beginRebuildView(Node modifiedView) {
    }

    /**
     * Notifies this factory that its document view has been rebuilt.
     */
    public void endRebuildView(Node modifiedView) {
    }

    /**
     * Notifies this factory that the supplied document has changed.
     */
    public Effect attributeChanged(AttributeEvent event, int index) {
	// By default every attribute change is taken to alter the view. Subclasses that can tell
	// otherwise return SKIP or REFRESH and so avoid a rebuild.
	return Effect.REBUILD;
    }

    /**
     * Notifies this factory that the supplied document has changed.
     *
     * <p>Ideally, treeChanged should return true only if the changes
     * really affect the view so that the display could be updated
     * ASAP.
     * 
     * @return true if the document changes affect the view,
     * false otherwise.
     */ 
    public boolean treeChanged(TreeEvent event, int index) {
	// By default tree changes are reported as not affecting the view. A subclass whose views
	// depend on the tree must override this.
	return false;
    }

    /**
     * Creates *and* associates a new ElementView with an Element.
     */
    public abstract ElementView createElementView(
	    Element elem, ElementView parent);

    /**
     * Creates *and* associates a new TextNodeView with a text Node.
     */
    public abstract TextNodeView createTextView(
	    Text text, ElementView parent);

    /**
     * Creates *and* associates a new TextNodeView with a Comment.
     */
    public abstract TextNodeView createCommentView(
	    Comment comment, ElementView parent);

    /**
     * Creates *and* associates a new TextNodeView with a PI.
     */ 
    public abstract TextNodeView createProcessingInstructionView(
	    ProcessingInstruction pi, ElementView parent);

    protected DocumentView docView;
    protected Document doc;
}
