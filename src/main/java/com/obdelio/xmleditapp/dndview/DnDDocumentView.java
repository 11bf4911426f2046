/*
 * Root document view for the drag-and-drop pane; it differs from StyledDocumentView only in
 * building its views through a TagViewFactory.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.tagview.TagViewFactory;
import com.obdelio.xmledit.view.ViewFactory;

import java.awt.Container;

public class DnDDocumentView extends StyledDocumentView
{
    public DnDDocumentView(Container container)
    {
        super(container);
    }

    protected ViewFactory createViewFactory()
    {
        return new TagViewFactory(this);
    }
}
