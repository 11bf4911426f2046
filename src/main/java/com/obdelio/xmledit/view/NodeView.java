package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.GadgetList;

/**
   A basic view for a document node.
   @see com.obdelio.xmledit.view.ElementView
*/
public interface NodeView
{
    /**
       Returns the XML node associated with this view.
    */
    Node getModel();

    /**
       Appends to a list all the gadgets associated with this view.
       Called upon creation of a view (positionChange = -1) and upon
       change of the position of this view inside its parent view
       (positionChange = index in the parent view of this view).
    */
    void getGadgets(GadgetList list, int positionChange);

    /**
       Detaches the view from the XML document. Called when a view is
       removed during the update of its parent view. Performs cleanup
       actions like removing marks, and so on.
       @param doc The document for which the detaching operation occurs.
       @param positionChange The current position of this view inside its
       parent view, or -1 if the view is no longer part of a view hierarchy.
    */
    void detachingFromModel(Document doc, int positionChange);
}
