/*
 * Document view whose view factory is a StyledViewFactory bound to this view; getStyledViewFactory
 * casts the inherited factory back to that type.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ViewFactory;

import java.awt.Container;

public class StyledDocumentView extends DocumentView
{
    public StyledDocumentView(Container container)
    {
	super(container);
    }

    protected ViewFactory createViewFactory()
    {
	return new StyledViewFactory(this);
    }

    public StyledViewFactory getStyledViewFactory()
    {
	return (StyledViewFactory)getViewFactory();
    }
}
