/*
 * A document pane whose root gadget is a styled document view, with tool tips on and focus moves
 * handled by the shared styled traversal policy; getStyledDocumentView's cast relies on
 * createRootGadget.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.view.DocumentPane;

/**
 * @exclude
 */
public class StyledDocumentPane extends DocumentPane
{
	public 
	StyledDocumentPane()
	{
		super();

		setToolTipEnabled(true);
		setFocusTraversalPolicy(StyledDocFocusTraversalPolicy.INSTANCE);
	}

	// ---

	protected RootGadget 
	createRootGadget()
	{
		return new StyledDocumentView(this);
	}

	public StyledDocumentView 
	getStyledDocumentView()
	{
		return (StyledDocumentView) root;
	}
}
