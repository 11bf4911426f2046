/*
 * Document pane that installs the shared styled focus traversal policy and creates a
 * StyledDocumentView as its root gadget, which getStyledDocumentView returns from the inherited
 * root field.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.view.DocumentPane;

public class StyledDocumentPane extends DocumentPane
{
    public StyledDocumentPane()
    {
	setFocusTraversalPolicy(StyledDocFocusTraversalPolicy.INSTANCE);
    }

    protected RootGadget createRootGadget()
    {
	return new StyledDocumentView(this);
    }

    public StyledDocumentView getStyledDocumentView()
    {
	return (StyledDocumentView)root;
    }
}
