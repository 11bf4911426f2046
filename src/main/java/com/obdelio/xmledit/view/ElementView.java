package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;

/**
   A view for a document element.
*/
public interface ElementView extends NodeView
{
    /**
       Returns the XML element associated with this view.
    */
    Element getElement();

    /**
       Called upon insertion of a new child view. Adds to a container
       all the gadgets associated with a child view.

       @param childView The child view.
       @param listenerIndex The index of the document view among the
       listeners of the document.

       @return The gadget added and associated with <tt>childView</tt>.
       Normally, <tt>childView</tt>.{@link NodeView#getGadgets getGadgets} (listenerIndex).
    */
    Gadget addChildViewGadgets(NodeView childView, int listenerIndex);

    /**
       Called upon removal of a child view. Removes from a container
       all the gadgets associated with a child view.

       @param childView The child view.
       @param listenerIndex The index of the document view among the
       listeners of the document.

       @return The gadget removed and associated with <tt>childView</tt>.
       Normally, <tt>childView</tt>.{@link NodeView#getGadgets getGadgets} (listenerIndex).
    */
    Gadget removeChildViewGadgets(NodeView childView, int listenerIndex);
}
