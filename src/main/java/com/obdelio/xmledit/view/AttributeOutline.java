/*
 * Shows an element's outline row inside an element view. The inherited Outline layout and paint
 * code gets its node from the wrapped element, so an enabled auto label reads as the element's
 * attribute count. The owning view is found by casting the parent gadget to ElementView. A parent
 * of any other kind makes that cast throw ClassCastException, and a null parent yields null.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

/**
 * Draw the element's outline and display the attribute count for the
 * specified element, or its label (when specified).
 */
public class AttributeOutline extends Outline implements ElementViewPart
{
    //////////////////////////////////////////////////////////////////////
    // Dynamic data.
    //////////////////////////////////////////////////////////////////////

    private Element element;

    //////////////////////////////////////////////////////////////////////
    // Constructor.
    //////////////////////////////////////////////////////////////////////

    public AttributeOutline(Element element, Settings settings)
    {
        super(settings);
        this.element = element;
    }

    //////////////////////////////////////////////////////////////////////
    // Outline overrides.
    //////////////////////////////////////////////////////////////////////

    protected Node getNode() {
        // Supplies the node that Outline's size, label and arc code describe.
        return element;
    }

    //////////////////////////////////////////////////////////////////////
    // ElementViewPart implementation.
    //////////////////////////////////////////////////////////////////////

    public NodeView getView() {
        return getElementView();
    }

    public ElementView getElementView() {
        return (ElementView) this.parent;
    }
}
