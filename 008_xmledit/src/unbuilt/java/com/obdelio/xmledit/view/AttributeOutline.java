/*
 * Gives an element's attributes an Outline: the element goes to the Outline base as its node, and
 * the parent, cast to ElementView, is reported as the owning view.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;

public class AttributeOutline extends Outline implements ElementViewPart
{
    private Element element;

    public AttributeOutline(Element element, Settings settings)
    {
        super(settings);
        this.element = element;
    }

    protected Node getNode() 
    {
        return element;
    }

    public NodeView getView()
    {
        return getElementView();
    }
    
    public ElementView getElementView()
    {
        return (ElementView) (parent);
    }
}
