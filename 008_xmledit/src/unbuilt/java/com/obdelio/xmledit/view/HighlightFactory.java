/*
 * Base for objects that create highlights for a document view: it keeps the view given at
 * construction and a document that stays null until setDocument is called, and subclasses turn a
 * mark into a highlight.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.Mark;

public abstract class HighlightFactory
{
	protected DocumentView docView;
	protected Document doc = null;

	protected HighlightFactory(DocumentView docView)
	{
		this.docView = docView;
	}

	public DocumentView getDocumentView()
	{
		return docView;
	}

	public void setDocument(Document doc)
	{
		this.doc = doc;
	}

	public Document getDocument()
	{
		return doc;
	}

	//--------------------------------------------------------------------

	abstract public Highlight createHighlight(Mark mark);
}
