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
       @param listenerIndex The index of the document view among the
       listeners of the document.
    */
    void getGadgets(GadgetList list, int listenerIndex);

    /**
       Detaches the view from the XML document. Called when a view is
       removed during the update of its parent view. Performs cleanup
       actions like removing marks, and so on.
       @param doc The document for which the detaching operation occurs.
       @param listenerIndex The index of the document view among the
       listeners of the document.
    */
    void detachingFromModel(Document doc, int listenerIndex);
}
