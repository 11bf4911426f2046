/*
 * Binds a box that hosts an AWT component to the styled element view and role it was made for,
 * and, when the view leaves its document, unregisters a hosted custom view from the view factory's
 * custom view manager.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.ComponentBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Component;

/**
 * A ComponentBox bound to a view part.
 */
public class ComponentBoxVP extends ComponentBox
    implements StyledElementViewPart
{
    private StyledElementView view;
    private byte role;

    public ComponentBoxVP(Style style, Component component,
        StyledElementView view, int role)
    {
        super(style, component);

        this.view = view;
        this.role = (byte) role;
    }

    public NodeView getView()
    {
        return(view);
    }

    public ElementView getElementView()
    {
        return(view);
    }

    public StyledElementView getStyledElementView()
    {
        return(view);
    }

    public int getRole()
    {
        return(role);
    }

    public void detachingViewFromModel(Document doc, int docListenerIdx)
    {
        // Other kinds of component need no cleanup here.
        if(component instanceof CustomViewManager.CustomView) {
            // The document listener at docListenerIdx is taken to be the document view; its
            // factory must be a StyledViewFactory, otherwise a cast fails.
            DocumentView docView = (DocumentView) doc.getDocumentListener(docListenerIdx, true);
            StyledViewFactory viewFactory = (StyledViewFactory) docView.getViewFactory();
            CustomViewManager mgr = viewFactory.getCustomViewManager();
            mgr.remove((CustomViewManager.CustomView) component, view.getElement());
        }
    }
}
