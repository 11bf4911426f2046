/*
 * Box that wraps an AWT component as one part of a StyledElementView, recording the view and the
 * role of that part. When the view is detached from the model, a component that is a custom view
 * is unregistered from the factory's CustomViewManager for that element.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.styledgadget.ComponentBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Component;

public class ComponentBoxVP extends ComponentBox 
    implements StyledElementViewPart
{
    private StyledElementView view;
    private Role role;

    public ComponentBoxVP(Style style, Component component, 
                          StyledElementView view, Role role)
    {
        super(style, component);

        this.view = view;
        this.role = role;
    }

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public Role getRole()
    {
        return role;
    }

    public void detachingViewFromModel(Document document, int listenerIndex)
    {
        // A custom view is unregistered from the factory's CustomViewManager for this element. The
        // casts require the listener at listenerIndex to be a DocumentView whose factory is a
        // StyledViewFactory. Other components need no cleanup.
        if (component instanceof CustomViewManager.CustomView) {
            DocumentView docView = (DocumentView) 
                document.getDocumentListener(listenerIndex, true);

            StyledViewFactory factory = (StyledViewFactory)
                docView.getViewFactory();
            factory.getCustomViewManager().remove(
                (CustomViewManager.CustomView) component, view.getElement());
        }
    }

    /**
     * The view's element is added to the label so instances can be told apart in debug output.
     */
    public String toString()
    {
        return "ComponentBoxVP_" + view.getElement();
    }
}
