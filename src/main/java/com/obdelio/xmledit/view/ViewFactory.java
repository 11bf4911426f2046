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
 * A ViewFactory is in charge of creating (and maintaining up-to-date)
 * a view (in the sense of MVC) of a certain Document model. <p>
 *
 * A ViewFactory must implement a View whose Gadgets are 
 * NodeViews that reflect ("map to") the nodes making up the Document 
 * (top down in the nodes hierarchy).
 */
public abstract class ViewFactory
{
	/**
	 * Result of attributeChanged, ordered from least to most work for the view.
	 */
	public static enum Effect
	{
		// Ignore change/event.
		SKIP,
		// Some component(s) of (portions of) the current View is/are 
		// erroneous ==> a safer solution consists of repainting it
		// (them).
		REFRESH,
		// The event is of some significance ==> all or a portion of
		// the current View must be rebuilt.
		REBUILD
	};

	// ---
	
	protected DocumentView docView;

	/**
	 * Stays null until setDocument is called, so subclasses must check it before use.
	 */
	protected Document doc = null;

	// ---

	protected ViewFactory(DocumentView docView)
	{
		this.docView = docView;
	}
	
	public DocumentView getDocumentView()
	{
		return docView;
	}

	/* ----------------------------------------------------------------- */

	public void setDocument(Document doc)
	{
		this.doc = doc;
	}

	public Document getDocument()
	{
		return doc;
	}

	/* ----------------------------------------------------------------- */

	/**
	 * To be called before rebuildView.
	 * 
	 * @param node the same Node as passed to rebuildView.
	 */
	public void beginRebuildView(Node node)
	{}
	/**
	 * Counterpart of beginRebuildView, called with the same Node. It does nothing by default.
	 */
	public void endRebuildView(Node node)
	{}

	public Effect attributeChanged(AttributeEvent e, int listenerIndex)
	{
		// The default is the most expensive answer: every attribute change rebuilds the view.
		return Effect.REBUILD;
	}

	// Returning true signals that no view action is required.
	// By default false is returned.
	public boolean treeChanged(TreeEvent e, int listenerIndex)
	{
		// Because the default is false, every tree event leads to a view update.
		return false;
	}
	
	/* ----------------------------------------------------------------- */

	public abstract ElementView createElementView(
		Element e, ElementView parentView);	

	public abstract TextNodeView createTextView(
		Text text, ElementView parentView);

	public abstract TextNodeView createCommentView(
		Comment comment, ElementView parentView);

	public abstract TextNodeView createProcessingInstructionView(
		ProcessingInstruction pi, ElementView parentView);	
}
