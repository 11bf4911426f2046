package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.GadgetList;

/**
* 	View for a <code>TextNode</code>.
*/
public interface TextNodeView extends NodeView
{
    /**
     * The node whose content this view shows.
     */
    TextNode getTextNode();

    void getTextGadgets(GadgetList gadgets, int listenerIndex);

    /**
     * Asked for each control character. TextNodeOutline refuses every one.
     */
    boolean acceptsControlChar(char c);

    /**
    *	Notifies the view that a character has been inserted.
    */
    void charInserted(char c, int offset);

    /**
    *	Notifies the view that a character has been deleted.
    */
    void charDeleted(char c, int offset);
}
